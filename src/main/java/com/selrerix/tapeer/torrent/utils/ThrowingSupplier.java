/*
 * Supplies a value and may throw any exception, as LazyValue expects of its supplier.
 */
package com.selrerix.tapeer.torrent.utils;

public interface ThrowingSupplier<T> {
    T get() throws Exception;
}
