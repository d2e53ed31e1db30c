/*
 * Supplies one value; AsyncSupplyTask calls get and records any exception it throws as the result.
 */
package com.ralterel.sdk;

public interface ResultSupplier<T> {
    T get();
}
