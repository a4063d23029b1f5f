/*
 * A Binder that carries a direct reference to the service, so a client in the same process calls
 * its methods without IPC.
 */
package com.mivorio.dev130378.app146691;

import android.os.Binder;

/**
 * Hands a bound client the local service instance.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
