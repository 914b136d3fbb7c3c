/*
 * Lets a same-process client cast the IBinder it gets and call the service object directly.
 */
package com.dev.ZegdeWallpapersRingtones;

import android.os.Binder;

/**
 * Hands the bound service to a client in the same process.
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
