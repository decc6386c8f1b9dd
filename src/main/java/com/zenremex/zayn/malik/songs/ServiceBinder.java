package com.zenremex.zayn.malik.songs;

import android.os.Binder;

// The Binder that a service returns from onBind. A client in the same process gets the service
// from it.
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
