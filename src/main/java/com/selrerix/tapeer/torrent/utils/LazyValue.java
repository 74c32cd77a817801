/*
 * Holds a value computed on the first get() by a supplier that may throw, and returns the default
 * until a load succeeds.
 */
package com.selrerix.tapeer.torrent.utils;

public class LazyValue<T> {
    ThrowingSupplier<T> supplier;
    T value;
    boolean loaded = false;

    public LazyValue(ThrowingSupplier<T> supplier, T defaultValue) {
        this.supplier = supplier;
        this.value = defaultValue;
    }

    public T get() {
        if(!loaded) {
            load();
        }
        return value;
    }

    /**
     * Can be called directly to recompute even after a success; a failure leaves both value and
     * loaded as they were.
     */
    public void load() {
        try {
            value = supplier.get();
            loaded = true;
        } catch (Exception ignore) {
            // keep the previous value and retry on the next get()
        }
    }
}
