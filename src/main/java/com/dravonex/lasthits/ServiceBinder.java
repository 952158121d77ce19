/*
 * Returned from a local service's onBind, so a client in the same process can cast the binder and
 * call the service directly.
 */
package com.dravonex.lasthits;

import android.os.Binder;

/**
 * Hands a local service to the clients that bind it.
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
