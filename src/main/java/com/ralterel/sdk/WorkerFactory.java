package com.ralterel.sdk;

/**
 * Makes the worker threads of a WorkerPool.
 */
public interface WorkerFactory {
    WorkerThread createWorker(WorkerPool pool);
}
