/*
 * Generic holder whose getService returns the object given to its constructor.
 */
package com.zalralix.any;

import android.os.Binder;

/**
 * Binder returned by the app's services to clients in the same process. It hands back the
 * service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
