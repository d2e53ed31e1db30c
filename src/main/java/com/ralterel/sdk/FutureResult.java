package com.ralterel.sdk;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A result that is set once, with the steps (UniCompletion) that wait for it on a stack. A null
 * value is stored as NIL, an exception as an AltResult.
 */
public class FutureResult {
    public static final AltResult NIL = new AltResult(null);
    public static final Executor defaultExecutor = WorkerPool.common;

    private static final AtomicReferenceFieldUpdater<FutureResult, Object> RESULT =
            AtomicReferenceFieldUpdater.newUpdater(FutureResult.class, Object.class, "result");
    private static final AtomicReferenceFieldUpdater<FutureResult, UniCompletion> STACK =
            AtomicReferenceFieldUpdater.newUpdater(FutureResult.class, UniCompletion.class, "stack");

    public volatile Object result;
    public volatile UniCompletion stack;

    public final boolean completeNull() {
        return RESULT.compareAndSet(this, null, NIL);
    }

    public final boolean completeValue(Object value) {
        return RESULT.compareAndSet(this, null, value == null ? NIL : value);
    }

    public final boolean completeThrowable(Throwable x) {
        return RESULT.compareAndSet(this, null, new AltResult(x));
    }

    /**
     * Completes with x, reusing r when it already is the AltResult that carries x.
     */
    public final boolean completeRelayThrowable(Throwable x, Object r) {
        return RESULT.compareAndSet(this, null,
                (r instanceof AltResult && ((AltResult) r).ex == x) ? r : new AltResult(x));
    }

    public final boolean completeRelay(Object r) {
        return RESULT.compareAndSet(this, null, r);
    }

    public final boolean tryPush(UniCompletion c) {
        UniCompletion h = stack;
        setNext(c, h);
        return STACK.compareAndSet(this, h, c);
    }

    public static void setNext(UniCompletion c, UniCompletion next) {
        c.next = next;
    }

    /**
     * Pops and fires each waiting step, and the steps of the dependents they complete.
     */
    public final void postComplete() {
        UniCompletion h;
        while ((h = stack) != null) {
            if (STACK.compareAndSet(this, h, h.next)) {
                setNext(h, null);
                FutureResult d = h.tryFire(-1);
                if (d != null)
                    d.postComplete();
            }
        }
    }

    /**
     * Runs what waits on the source a and on this one after a step fired. In mode -1 this is
     * returned to postComplete instead.
     */
    public final FutureResult postFire(FutureResult a, int mode) {
        if (a != null && a.stack != null && a.result != null && mode >= 0)
            a.postComplete();
        if (result != null && stack != null) {
            if (mode < 0)
                return this;
            postComplete();
        }
        return null;
    }

    public final FutureResult thenApply(ValueFunction fn) {
        FutureResult d = new FutureResult();
        UniApply c = new UniApply(null, d, this, fn);
        if (result == null) {
            while (!tryPush(c)) {
                if (result != null) {
                    setNext(c, null);
                    break;
                }
            }
        }
        if (result != null)
            c.tryFire(0);
        return d;
    }
}
