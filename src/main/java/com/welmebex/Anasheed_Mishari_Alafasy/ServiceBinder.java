package com.welmebex.Anasheed_Mishari_Alafasy;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; they read the service through
 * serviceReference, which does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
