/*
 * Runs one supplier call as a pool task. exec claims dep and fn, clears both, and computes a value
 * only while dep has no result. It then fires the steps waiting on dep and returns true to mark
 * the task itself done.
 */
package com.ralterel.sdk;

/**
 * Runs a ResultSupplier on the executor and completes dep with its value or its exception.
 */
public final class AsyncSupplyTask extends TaskFuture implements Runnable {
    public FutureResult dep;
    public ResultSupplier fn;

    public AsyncSupplyTask(FutureResult dep, ResultSupplier fn) {
        this.dep = dep;
        this.fn = fn;
    }

    @Override
    public final boolean exec() {
        FutureResult d = dep;
        ResultSupplier f = fn;
        if (d != null && f != null) {
            // Clearing the fields makes a second exec of the same task do nothing.
            dep = null;
            fn = null;
            if (d.result == null) {
                try {
                    d.completeValue(f.get());
                } catch (Throwable ex) {
                    d.completeThrowable(ex);
                }
            }
            d.postComplete();
        }
        return true;
    }

    @Override
    public final Object getRawResult() {
        return null;
    }
}
