/*
 * Each run call builds a new InnocuousWorkerThread for pool; unlike WorkerThreadAction, it passes
 * no class loader.
 */
package com.ralterel.sdk;

import java.security.PrivilegedAction;

/**
 * Makes an InnocuousWorkerThread.
 */
public final class WorkerThreadPermissionAction implements PrivilegedAction<WorkerThread> {
    public final WorkerPool pool;

    public WorkerThreadPermissionAction(WorkerPool pool) {
        this.pool = pool;
    }

    @Override
    public final WorkerThread run() {
        return new InnocuousWorkerThread(pool);
    }
}
