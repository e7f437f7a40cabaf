/*
 * Binds within one process: onBind returns it, and the client calls getService to reach the
 * service object directly.
 */
package unnamed;

import android.os.Binder;

/**
 * The Binder that a service of this process returns from onBind: it hands the service itself to
 * the bound client.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
