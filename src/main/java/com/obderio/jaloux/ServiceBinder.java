/*
 * A Binder that carries a weak reference to the bound service, so a client in the same process can
 * call the service's methods directly.
 */
package com.obderio.jaloux;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * hands a bound client the service itself; the weak reference lets the service go once it is
 * destroyed, so clients check get() for null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
