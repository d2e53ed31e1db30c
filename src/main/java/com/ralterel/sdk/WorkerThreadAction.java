/*
 * Each run call builds a new WorkerThread bound to pool and hands it the system class loader.
 */
package com.ralterel.sdk;

import java.security.PrivilegedAction;

/**
 * Makes a WorkerThread with the system class loader.
 */
public final class WorkerThreadAction implements PrivilegedAction<WorkerThread> {
    public final WorkerPool pool;

    public WorkerThreadAction(WorkerPool pool) {
        this.pool = pool;
    }

    @Override
    public final WorkerThread run() {
        return new WorkerThread(pool, ClassLoader.getSystemClassLoader());
    }
}
