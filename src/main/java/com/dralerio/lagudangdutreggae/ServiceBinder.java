/*
 * Clients read the service through the package-visible field; each get() result must be checked
 * before use, as the service can be collected between calls.
 */
package com.dralerio.lagudangdutreggae;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients. It holds the service weakly, so a client's
 * binder does not keep a destroyed service alive; service.get() is then null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
