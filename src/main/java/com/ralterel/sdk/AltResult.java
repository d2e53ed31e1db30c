package com.ralterel.sdk;

/**
 * A FutureResult's result when it is null (ex null) or exceptional (ex set).
 */
public final class AltResult {
    public final Throwable ex;

    public AltResult(Throwable ex) {
        this.ex = ex;
    }
}
