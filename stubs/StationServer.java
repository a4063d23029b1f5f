// Stands in for the radio stations' host (streams, files, playlists and the SHOUTCAST v1 status page).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run as `java stubs/StationServer.java [port]` (default 8000; loopback only). Serves for every station NNNN:
 * /radioNNNN/live, /radioNNNN/live2 and /radioNNNN/live3 (endless MP3 streams of silence), /radioNNNN/track.mp3 (a short tagged MP3),
 * /radioNNNN/more.pls (a .pls naming live2 and live3) and /7.html (the SHOUTCAST v1 status of this server).
 */
public class StationServer {
	static final int BITRATE = 128; // kbit/s of every frame served
	static final int SAMPLE_RATE = 44100;
	static final int FRAME_BYTES = 144 * BITRATE * 1000 / SAMPLE_RATE; // MPEG-1 Layer III, no padding
	static final int MAX_LISTENERS = 32; // the "max" that the status page reports
	static final int BURST_FRAMES = 40; // about a second sent at once so that players start quickly
	static final Pattern PATH = Pattern.compile("/radio(\\d+)/(live[23]?|track\\.mp3|more\\.pls)");

	static final AtomicInteger open = new AtomicInteger();
	static final AtomicInteger peak = new AtomicInteger();
	static final AtomicInteger liveRequests = new AtomicInteger();
	static final Set<String> clients = ConcurrentHashMap.newKeySet();
	static volatile String songTitle = "";
	static int port;

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", StationServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Station server on http://localhost:" + port + "/");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Matcher m = PATH.matcher(path);
			if (path.equals("/7.html")) {
				status(ex);
			} else if (!m.matches()) {
				send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
			} else if (m.group(2).equals("track.mp3")) {
				send(ex, 200, "audio/mpeg", track(m.group(1)));
			} else if (m.group(2).equals("more.pls")) {
				send(ex, 200, "audio/x-scpls", pls(m.group(1)).getBytes(StandardCharsets.UTF_8));
			} else {
				live(ex, m.group(1), m.group(2));
			}
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** Streams silent MP3 frames at the real-time rate until the listener disconnects. */
	static void live(HttpExchange ex, String station, String stream) throws IOException {
		// Nothing checks this count against MAX_LISTENERS, so this stub never turns a listener
		// away. A real SHOUTCAST server refuses listeners once its maximum is reached.
		int listeners = open.incrementAndGet();
		try {
			peak.accumulateAndGet(listeners, Math::max);
			clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
			songTitle = "Radio " + station + " " + stream + " #" + liveRequests.incrementAndGet();
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The stub sends no icy-metaint and ignores a client's Icy-MetaData request, so titles
			// never arrive inside the stream. A real SHOUTCAST server interleaves them when asked.
			ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			ex.getResponseHeaders().set("icy-name", "Radio " + station);
			ex.sendResponseHeaders(200, 0); // chunked
			OutputStream out = ex.getResponseBody();
			byte[] frame = frame();
			long start = System.nanoTime();
			for (long sent = 0; ; sent++) {
				long due = start + (sent - BURST_FRAMES) * 1152L * 1_000_000_000L / SAMPLE_RATE;
				long waitMs = (due - System.nanoTime()) / 1_000_000;
				if (waitMs > 0) {
					Thread.sleep(waitMs);
				}
				out.write(frame);
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			open.decrementAndGet();
		}
	}

	/** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono, whose zeroed side info decodes to silence. */
	static byte[] frame() {
		byte[] frame = new byte[FRAME_BYTES];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC4;
		return frame;
	}

	/** An ID3v2.3 tag (title, artist, album, year) and two seconds of frames. */
	static byte[] track(String station) {
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		textFrame(tags, "TIT2", "Radio " + station + " track");
		textFrame(tags, "TPE1", "Radio " + station);
		textFrame(tags, "TALB", "Radio " + station + " files");
		textFrame(tags, "TYER", String.valueOf(Year.now().getValue()));
		int n = tags.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 127), (byte) (n >> 14 & 127),
				(byte) (n >> 7 & 127), (byte) (n & 127)});
		file.writeBytes(tags.toByteArray());
		for (int i = 0; i < 2 * SAMPLE_RATE / 1152; i++) {
			file.writeBytes(frame());
		}
		return file.toByteArray();
	}

	static void textFrame(ByteArrayOutputStream out, String id, String text) {
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1; // with the encoding byte
		out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
		out.writeBytes(value);
	}

	static String pls(String station) {
		String base = "http://localhost:" + port + "/radio" + station;
		return "[playlist]\nNumberOfEntries=2\n"
				+ "File1=" + base + "/live2\nTitle1=Radio " + station + " live 2\nLength1=-1\n"
				+ "File2=" + base + "/live3\nTitle2=Radio " + station + " live 3\nLength2=-1\nVersion=2\n";
	}

	/** SHOUTCAST v1: current,status,peak,max,unique,bitrate,songtitle; like the real servers, for browsers only. */
	static void status(HttpExchange ex) throws IOException {
		String agent = ex.getRequestHeaders().getFirst("User-Agent");
		if (agent == null || !agent.contains("Mozilla")) {
			send(ex, 403, "text/plain", "browsers only\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// The status field is always 1 here. The song title is the name of the latest live
		// request, not metadata sent by a source.
		String line = open.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + clients.size() + "," + BITRATE + ","
				+ songTitle;
		send(ex, 200, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
				+ "</body></html>").getBytes(StandardCharsets.UTF_8));
	}
}
