package com.ralterel.sdk;

import java.security.AccessControlContext;

public class WorkerThread extends Thread {
    public final WorkerPool pool;                // the pool this thread works in
    public final WorkQueue workQueue;            // the queue registered for this thread

    /**
     * Creates a worker thread in the given pool with the given context class loader
     */
    public WorkerThread(WorkerPool pool, ClassLoader ccl) {
        super("aForkJoinWorkerThread");
        ThreadSupport.setContextClassLoader(this, ccl);
        this.pool = pool;
        // The thread registers in its constructor, before it starts, so the pool sees it from then
        // on.
        this.workQueue = pool.registerWorker(this);
    }

    /**
     * Runs the pool's worker loop and deregisters this thread when it ends
     */
    final public void run() {
        if (workQueue.array == null) {
            Throwable exception = null;
            try {
                // The loop runs only while the queue has no array yet.
                onStart();
                pool.runWorker(workQueue);
            } catch (Throwable ex) {
                exception = ex;
            } finally {
                // Deregistration always happens, with the throwable that ended the loop or null.
                pool.deregisterWorker(this, exception);
            }
        }
    }

    /*
     * Creates a worker thread in the given thread group with the given
     * context class loader and access control context
     */
    public WorkerThread(WorkerPool pool, ClassLoader cl, ThreadGroup tg, AccessControlContext c) {
        super(tg, "aForkJoinWorkerThread");
        // super is called to bypass a subclass override, which may refuse or ignore the loader.
        super.setContextClassLoader(cl);
        ThreadSupport.setAccessControlContext(this, c);
        ThreadSupport.eraseThreadLocals(this);
        this.pool = pool;
        this.workQueue = pool.registerWorker(this);
    }

    /**
     * Hook for subclasses, called when the worker starts to run; does nothing here
     */
    public void onStart() { }
}
