/*
 * Once the source FutureResult has a result, passes the source value to a ValueFunction and
 * completes the dependent with null. An exceptional source is relayed to the dependent unchanged.
 * An exception thrown by the function completes the dependent exceptionally.
 */
package com.ralterel.sdk;

import java.util.concurrent.Executor;

public final class UniApply extends UniCompletion {

    public ValueFunction fn;

    public UniApply(Executor executor, FutureResult dep, FutureResult src, ValueFunction fn) {
        super(executor, dep, src);
        this.fn = fn;
    }

    @Override
    public final FutureResult tryFire(int mode) {
        Object r;
        FutureResult d;
        FutureResult a;
        ValueFunction f;
        if ((a = src) != null
                && (r = a.result) != null
                && (d = dep) != null
                && (f = fn) != null) {
            if (d.result == null) {
                Throwable x;
                // An AltResult carrying an exception is relayed without calling the function; one
                // without an exception stands for a null value.
                if (r instanceof AltResult && (x = ((AltResult) r).ex) != null) {
                    d.completeRelayThrowable(x, r);
                } else {
                    if (r instanceof AltResult)
                        r = null;
                    try {
                        if (mode <= 0) {
                            Executor e = executor;
                            // In non-positive modes, the tag claim lets this completion run at
                            // most once. If an executor is set, it is cleared, the completion is
                            // handed to it, and this call returns null.
                            if (!markActiveTask())
                                return null;
                            else if (e != null) {
                                executor = null;
                                e.execute(this);
                                return null;
                            }
                        }
                        f.apply(r);
                        d.completeNull();
                    } catch (Throwable ex) {
                        d.completeThrowable(ex);
                    }
                }
            }
            // Clearing the fields drops the references and makes any later call return null,
            // because src is null.
            src = null;
            dep = null;
            fn = null;
            return d.postFire(a, mode);
        }
        return null;
    }
}
