package com.mivorio.dev698216.app739285;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process, through which they reach the service itself.
 * The reference is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
