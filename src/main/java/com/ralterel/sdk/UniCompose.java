/*
 * Recovers from a failed source FutureResult. When the source completed with an exception, the
 * ErrorMapper turns that exception into a value for the dependent. Any other result, including a
 * plain value, is relayed to the dependent unchanged. An exception thrown by the mapper completes
 * the dependent exceptionally.
 */
package com.ralterel.sdk;

import java.util.concurrent.Executor;

public final class UniCompose extends UniCompletion {

    public ErrorMapper fn;

    public UniCompose(FutureResult dep, FutureResult src, ErrorMapper fn) {
        super(null, dep, src);
        this.fn = fn;
    }

    /**
     * Completes the dependent with the value mapped from the source's exception,
     * or else with the source's result.
     */
    @Override
    public final FutureResult tryFire(int mode) {
        Object r;
        FutureResult d, a;
        ErrorMapper f;
        UniCompose c;
        if ((a = src) != null
                && (r = a.result) != null
                && (d = dep) != null
                && (f = fn) != null) {
            // Positive modes skip the tag claim and the executor hand-off, so the mapping runs
            // directly on this thread.
            if (mode > 0)
                c = null;
            else
                c = this;
            // If the dependent already has a result, nothing is computed, but the fields are still
            // cleared and postFire still runs.
            if (d.result == null) {
                try {
                    if (c != null) {
                        Executor e = c.executor;
                        // Claiming the tag ensures at most one caller maps the result. With an
                        // executor set, it is used once and this call returns null.
                        if (!c.markActiveTask())
                            return null;
                        else if (e != null) {
                            c.executor = null;
                            e.execute(c);
                            return null;
                        }
                    }
                    Throwable x = null;
                    if (r instanceof AltResult && (x = ((AltResult) r).ex) != null) {
                        d.completeValue(f.apply(x));
                    } else {
                        d.completeRelay(r);
                    }
                } catch (Throwable ex) {
                    d.completeThrowable(ex);
                }
            }
            // With src cleared, a repeat call fails the first check and returns null.
            src = null;
            dep = null;
            fn = null;
            return d.postFire(a, mode);
        }
        return null;
    }
}
