/*
 * Wraps a service instance in a Binder. A caller bound within the same process casts the binder
 * and calls the service directly.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import android.os.Binder;

/**
 * Hands a bound caller in the same process the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
