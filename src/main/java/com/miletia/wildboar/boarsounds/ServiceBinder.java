/*
 * Lets a client in the same process turn the IBinder it receives back into the service object
 * through getService().
 */
package com.miletia.wildboar.boarsounds;

import android.os.Binder;

// The Binder that a service hands to clients in the package, through which they reach it.
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
