package com.ralterel.sdk;

/**
 * The action of a thenApply step: it takes the source's value and gives nothing back.
 */
public interface ValueFunction {
    void apply(Object value);
}
