/*
 * Makes sure the station server answers on local port 8000 before a screen launches. If a TCP
 * connect succeeds, the running server is used as it is; otherwise StationServer.java is started
 * as a source-file java process from the project root, once unless that process died. It then
 * polls every 200 ms until the port answers or 20 seconds pass. Synchronized, so concurrent
 * launches start only one server.
 */
package com.mivorio.dev130378.app146691;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts stubs/StationServer.java on localhost:8000 when nothing answers there, for the tests and the start.
 */
public final class StationHost {
	private static final int PORT = 8000;
	private static final long START_TIMEOUT_MS = 20000;
	private static Process server;

	private StationHost() {
	}

	public static synchronized void ensureRunning() {
		if (answers()) {
			return;
		}
		if (server == null || !server.isAlive()) {
			// Uses the running JVM's own java launcher, with its output discarded.
			ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"stubs/StationServer.java", String.valueOf(PORT))
					.directory(projectRoot())
					.redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			try {
				server = builder.start();
			} catch (IOException e) {
				throw new IllegalStateException("cannot start the station server", e);
			}
			// A shutdown hook destroys the process when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		}
		long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (!answers()) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("the station server does not answer on localhost:" + PORT);
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
	}

	private static boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("localhost", PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The nearest directory up from the working directory that holds stubs/StationServer.java. */
	private static File projectRoot() {
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			if (new File(dir, "stubs/StationServer.java").isFile()) {
				return dir;
			}
		}
		throw new IllegalStateException("stubs/StationServer.java not found above " + System.getProperty("user.dir"));
	}
}
