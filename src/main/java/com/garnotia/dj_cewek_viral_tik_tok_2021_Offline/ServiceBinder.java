/*
 * A client that receives this binder in the same process casts it back to ServiceBinder and calls
 * getService to use the service directly.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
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
