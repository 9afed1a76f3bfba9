/*
 * A Binder that holds its service only through a weak reference, so binding alone doesn't keep the
 * service reachable.
 */
package com.mivorio.dev794332.app980307;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it is bound to.
 */
public class ServiceBinder<S> extends Binder
{
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
