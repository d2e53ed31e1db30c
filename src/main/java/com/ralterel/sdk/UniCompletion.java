package com.ralterel.sdk;

import java.util.concurrent.Executor;

/**
 * A dependent step: once src has a result, tryFire completes dep. Steps wait on src's stack,
 * linked through next.
 */
public abstract class UniCompletion extends TaskFuture implements Runnable {
    public Executor executor;
    public FutureResult dep;
    public FutureResult src;
    public volatile UniCompletion next;

    public UniCompletion(Executor executor, FutureResult dep, FutureResult src) {
        this.executor = executor;
        this.dep = dep;
        this.src = src;
    }

    /**
     * Mode 0 is a direct call, 1 a run on the executor, -1 a call from postComplete. Returns the
     * dependent when it still has steps to run.
     */
    public abstract FutureResult tryFire(int mode);

    @Override
    public final void run() {
        tryFire(1);
    }

    @Override
    public final boolean exec() {
        tryFire(1);
        return false;
    }

    @Override
    public final Object getRawResult() {
        return null;
    }
}
