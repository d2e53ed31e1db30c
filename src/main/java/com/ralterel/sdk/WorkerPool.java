/*
 * Runs tasks on at most parallelism worker threads. execute queues a task on the caller's
 * WorkQueue when the caller is one of this pool's workers, and otherwise on the shared deque.
 * signalWork then wakes an idle worker or starts a new one. Each worker loops in runWorker, taking
 * work through scan. awaitJoin lets a waiting thread run queued work instead of only blocking.
 */
package com.ralterel.sdk;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Runs TaskFutures on WorkerThreads made by its WorkerFactory, up to its parallelism. Tasks from
 * outside the pool wait in a shared queue; a worker's own tasks go on its WorkQueue. Idle workers
 * end after a minute without work.
 */
public class WorkerPool implements Executor {
    public static final Permission SYSTEM = new RuntimePermission("modifyThread");
    public static final PrivilegedContextHolder defaultFactory = new PrivilegedContextHolder();
    public static final WorkerPool common = new WorkerPool(
            System.getSecurityManager() == null ? defaultFactory : new PrivilegedPermissionsHolder(),
            Runtime.getRuntime().availableProcessors());

    private static final long KEEP_ALIVE_MILLIS = 60_000L;

    public final WorkerFactory factory;
    public final int parallelism;
    private final LinkedBlockingDeque<TaskFuture> submissions = new LinkedBlockingDeque<>();
    private final List<WorkQueue> queues = new CopyOnWriteArrayList<>();
    private int idle;

    public WorkerPool(WorkerFactory factory, int parallelism) {
        this.factory = factory;
        this.parallelism = parallelism;
    }

    @Override
    public void execute(Runnable runnable) {
        // A TaskFuture is queued as it is; any other Runnable gets a wrapper whose exec runs it
        // and returns true as done.
        TaskFuture task = (runnable instanceof TaskFuture) ? (TaskFuture) runnable : new TaskFuture() {
            @Override
            public boolean exec() {
                runnable.run();
                return true;
            }

            @Override
            public Object getRawResult() {
                return null;
            }
        };
        Thread thread = Thread.currentThread();
        if (thread instanceof WorkerThread && ((WorkerThread) thread).pool == this)
            ((WorkerThread) thread).workQueue.push(task);
        else
            submissions.offer(task);
        signalWork();
    }

    private synchronized void signalWork() {
        // With no idle worker, a new daemon worker starts only while fewer queues than parallelism
        // are registered; otherwise the task waits for a busy worker's next scan.
        if (idle > 0) {
            notify();
        } else if (queues.size() < parallelism) {
            WorkerThread worker = factory.createWorker(this);
            worker.setDaemon(true);
            worker.start();
        }
    }

    public final WorkQueue registerWorker(WorkerThread worker) {
        WorkQueue queue = new WorkQueue();
        queues.add(queue);
        return queue;
    }

    public final void deregisterWorker(WorkerThread worker, Throwable ex) {
        synchronized (this) {
            queues.remove(worker.workQueue);
        }
        // The departing worker's leftover tasks move to the shared deque, oldest first, and
        // signalWork gets them picked up.
        for (TaskFuture task; (task = worker.workQueue.poll()) != null; )
            submissions.offer(task);
        if (!submissions.isEmpty())
            signalWork();
    }

    private TaskFuture scan(WorkQueue queue) {
        // Search order: own newest task, then the oldest shared task, then the oldest task of each
        // registered queue in turn.
        TaskFuture task = queue.pop();
        if (task == null)
            task = submissions.poll();
        for (int i = 0; task == null && i < queues.size(); i++)
            task = queues.get(i).poll();
        return task;
    }

    public final void runWorker(WorkQueue queue) {
        queue.array = new TaskFuture[16];
        for (;;) {
            TaskFuture task = scan(queue);
            if (task == null) {
                synchronized (this) {
                    // Scanning again under the monitor closes the gap before wait: signalWork
                    // takes the same monitor, so a task queued in between is either found here or
                    // its notify arrives once wait has begun.
                    if ((task = scan(queue)) == null) {
                        idle++;
                        try {
                            wait(KEEP_ALIVE_MILLIS);
                        } catch (InterruptedException ignored) {
                        } finally {
                            idle--;
                        }
                        if ((task = scan(queue)) == null)
                            return;
                    }
                }
            }
            task.doExec();
        }
    }

    /**
     * Helps with queued tasks, or waits, until the task is done or the deadline (System.nanoTime,
     * 0 for none) passes. Returns the task's status.
     */
    public final int awaitJoin(WorkQueue queue, TaskFuture task, long deadline) {
        int s;
        while ((s = task.a) >= 0) {
            // If the awaited task is still on top of the caller's queue, it runs directly;
            // otherwise the caller runs whatever scan finds before it waits.
            TaskFuture next = queue.tryUnpush(task) ? task : scan(queue);
            if (next != null) {
                next.doExec();
                continue;
            }
            long millis = 0L;
            if (deadline != 0L) {
                long nanos = deadline - System.nanoTime();
                if (nanos <= 0L)
                    break;
                // Rounding up keeps a short remainder from becoming 0, the value used for no
                // deadline: 400,000 ns left gives toMillis 0, which is raised to 1.
                millis = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(nanos));
            }
            task.internalWait(millis);
        }
        return s;
    }

    /**
     * Takes the task back from the shared queue if it is still the last one submitted.
     */
    public final boolean tryExternalUnpush(TaskFuture task) {
        return submissions.peekLast() == task && submissions.removeLastOccurrence(task);
    }
}
