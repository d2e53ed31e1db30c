/*
 * Runs a unit of work once and tracks its outcome in a single int status. The top bits hold the
 * completion kind (normal, cancelled or exceptional), bit 16 marks a blocked waiter and the low 16
 * bits hold a tag. doExec runs exec and then either sets the completion bits or stores the thrown
 * exception in a shared, lock-guarded table keyed by identity hash. A pool worker waits by joining
 * through its pool. Any other thread first tries to pull the task back from the common pool and
 * run it inline, then blocks on the task's monitor until setStatusBits wakes it.
 */
package com.ralterel.sdk;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Constructor;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import sun.misc.Unsafe;

/**
 * Abstract base class for tasks run by the worker pool. Almost all methods
 * are final to control these base mechanics.
 */
public abstract class TaskFuture implements Future, Serializable {

    /**
     * Mask of the completion bits within the status
     */
    static final int DONE_MASK = 0xf0000000;

    /**
     * Every completion value sets the sign bit, so any negative status means done. Because
     * setStatusBits only ORs into a non-negative status, the first completion kind wins. For
     * example, EXCEPTION masked by DONE_MASK stays 0x80000000, while NORMAL reads back as
     * 0xf0000000.
     */
    static final int NORMAL = 0xf0000000;
    static final int CANCELLED = 0xc0000000;
    static final int EXCEPTION = 0x80000000;

    /**
     * Status bit marking that a thread waits on this task
     */
    static final int EXTERNAL_WAITER = 0x10000;

    /**
     * Mask of the 16-bit tag within the status
     */
    static final int TAG_MASK = 0x0000ffff;

    /**
     * Tag value set by {@link #markActiveTask()}
     */
    static final int IS_ACTIVE = 0x00000001;

    /**
     * Shared by all tasks: chained buckets of nodes, each pairing a failed task with its
     * exception, guarded by the lock. Nodes taken from the queue are unlinked by
     * expungeStaleEntries.
     */
    public static final ExceptionNode[] exceptionTable;
    public static final ReentrantLock exceptionTableLock;
    public static final ReferenceQueue exceptionTableQueue;
    public static final Unsafe unsafe;
    public static final long statusOffset;

    /**
     * Completion bits, waiter bit and tag; looked up by name for its field offset
     */
    public volatile int a;

    static {
        // The table length must stay a power of two, because buckets are picked with hash &
        // (length - 1). With 32 buckets, a hash of 42 lands in bucket 10.
        exceptionTable = new ExceptionNode[32];
        exceptionTableLock = new ReentrantLock();
        exceptionTableQueue = new ReferenceQueue();
        unsafe = UnsafeHolder.UNSAFE;
        try {
            // The CAS calls below update the status field through this offset. If the field is
            // renamed, the lookup fails and class initialisation throws
            // ExceptionInInitializerError.
            statusOffset = unsafe.objectFieldOffset(TaskFuture.class.getDeclaredField("a"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Removes the table entries of tasks that have been garbage collected.
     */
    public static void expungeStaleEntries() {
        // Drains every reference currently on the queue and ignores any that are not
        // ExceptionNode. Each caller here holds exceptionTableLock, because the chains are
        // unlinked without other synchronisation.
        for (Reference x; (x = exceptionTableQueue.poll()) != null; ) {
            if (x instanceof ExceptionNode) {
                int hashCode = ((ExceptionNode) x).hash;
                ExceptionNode[] t = exceptionTable;
                // Operator precedence makes this hash & (length - 1), the node's stored hash
                // picking its bucket.
                int index = hashCode & t.length - 1;
                ExceptionNode e = t[index];
                ExceptionNode pred = null;
                while (e != null) {
                    ExceptionNode next = e.next;
                    // Matches by reference identity and stops at the first match.
                    if (e == x) {
                        if (pred == null) t[index] = next;
                        else pred.next = next;
                        break;
                    }
                    pred = e;
                    e = next;
                }
            }
        }
    }

    /**
     * Expunges stale entries only if the table lock is free.
     */
    public static final void tryExpungeStaleEntries() {
        // Skips cleanup when another thread holds the lock, so callers never block on it.
        final ReentrantLock lock = exceptionTableLock;
        if (lock.tryLock()) {
            try {
                expungeStaleEntries();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Hook called after this task completed with the given exception.
     */
    public void onExceptionalCompletion(Throwable ex) {}

    /**
     * Runs the task unless already done, recording a thrown exception.
     * Returns the status after running.
     */
    public final int doExec() {
        // A negative status means the task has already completed, so exec is not run again.
        int s = a;
        if (s >= 0) {
            boolean completed;
            try {
                // If exec returns false, the status is left untouched: the task stays pending and
                // the non-negative status is returned.
                completed = exec();
            } catch (Throwable ex) {
                int s1 = a;
                // Records the exception only if no other completion got there first. A task
                // cancelled while running keeps its cancelled status and stores nothing.
                if (s1 >= 0) {
                    int h = System.identityHashCode(this);
                    final ReentrantLock lock = exceptionTableLock;
                    lock.lock();
                    try {
                        expungeStaleEntries();
                        ExceptionNode[] t = exceptionTable;
                        int i = h & t.length - 1;
                        // Walks the chain looking for a node for this task. If none exists, a new
                        // node is pushed at the bucket head. An existing node is never replaced,
                        // so a task keeps the first exception recorded for it.
                        for (ExceptionNode e = t[i]; ; e = e.next) {
                            if (e == null) {
                                t[i] = new ExceptionNode(this, ex, t[i], exceptionTableQueue);
                                break;
                            }
                            if (e.get() == this) // already present
                                break;
                        }
                    } finally {
                        lock.unlock();
                    }
                    // EXCEPTION is set after the node is stored, so any thread that sees the
                    // exceptional status can find the exception.
                    s1 = setStatusBits(EXCEPTION);
                }
                // The hook runs only when the final status is exceptional, which also covers
                // another thread having set EXCEPTION concurrently.
                if ((s1 & DONE_MASK) == EXCEPTION)
                    onExceptionalCompletion(ex);
                return s1;
            }
            if (completed)
                s = setStatusBits(NORMAL);
        }
        return s;
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Returns true only if the returned status carries CANCELLED. A task already done normally
        // or exceptionally returns its own status and so reports false. An already cancelled task
        // still reports true.
        return (setStatusBits(CANCELLED) & DONE_MASK) == CANCELLED;
    }

    /**
     * Blocks a thread that is not a worker until this task is done,
     * restoring its interrupt status afterwards.
     */
    public final int externalAwaitDone() {
        boolean interrupted = false;
        // If the common pool hands the task back unstarted, it runs here on the calling thread.
        // Otherwise 0 stands for still pending.
        int s = WorkerPool.common.tryExternalUnpush(this) ? doExec() : 0;
        if (s >= 0) {
            s = a;
            if (s >= 0) {
                do {
                    // Setting the waiter bit first tells setStatusBits to notify. A failed CAS
                    // means the status changed, so the loop re-reads it and retries.
                    if (unsafe.compareAndSwapInt(this, statusOffset, s, s | EXTERNAL_WAITER)) {
                        synchronized (this) {
                            // Re-checking under the monitor closes the gap where the task finishes
                            // between the CAS and the wait, because setStatusBits notifies under
                            // the same monitor. If the task has already finished, the other
                            // waiters are woken too.
                            if (a >= 0) {
                                try {
                                    wait(0L);
                                } catch (InterruptedException ie) {
                                    // An interrupt does not end the wait; the flag is restored
                                    // once the task is done.
                                    interrupted = true;
                                }
                            } else {
                                notifyAll();
                            }
                        }
                    }
                    s = a;
                } while (s >= 0);
                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }
        return s;
    }

    /**
     * Blocks a thread that is not a worker until this task is done or the thread is interrupted.
     */
    public final int externalInterruptibleAwaitDone() throws InterruptedException {
        // Unlike externalAwaitDone, an interrupt before or during the wait propagates as
        // InterruptedException, leaving the waiter bit set.
        if (Thread.interrupted())
            throw new InterruptedException();
        int s = a;
        if (s >= 0) {
            s = WorkerPool.common.tryExternalUnpush(this) ? doExec() : 0;
            if (s >= 0) {
                while ((s = a) >= 0) {
                    if (unsafe.compareAndSwapInt(this, statusOffset, s, s | EXTERNAL_WAITER)) {
                        synchronized (this) {
                            if (a >= 0) {
                                wait(0L);
                            } else {
                                notifyAll();
                            }
                        }
                    }
                }
            }
        }
        return s;
    }

    @Override
    public final Object get() throws InterruptedException, ExecutionException {
        int s;
        // A pool worker first tries to take the task back from its own queue and run it, then
        // joins through its pool. Any other thread uses the interruptible external wait.
        if (Thread.currentThread() instanceof WorkerThread) {
            s = a;
            if (s >= 0) {
                Thread thread = Thread.currentThread();
                if (thread instanceof WorkerThread) {
                    WorkerThread w = (WorkerThread) thread;
                    WorkQueue q = w.workQueue;
                    if (q.tryUnpush(this)) {
                        s = doExec();
                        if (s >= 0)
                            s = w.pool.awaitJoin(q, this, 0L);
                    } else {
                        s = w.pool.awaitJoin(q, this, 0L);
                    }
                } else {
                    s = externalAwaitDone();
                }
            }
        } else {
            s = externalInterruptibleAwaitDone();
        }
        // For example, a status of 0xc0010000 masks to CANCELLED and throws CancellationException.
        // NORMAL falls through to the subclass's raw result.
        int state = s & DONE_MASK;
        if (state == CANCELLED)
            throw new CancellationException();
        if (state == EXCEPTION)
            throw new ExecutionException(getThrowableException());
        return getRawResult();
    }

    /**
     * Returns the recorded exception of this task, if any. When it was thrown
     * on another thread, a new exception of the same type wrapping it is
     * returned where it can be constructed.
     */
    public final Throwable getThrowableException() {
        // Looks up this task's node under the lock, expunging stale nodes first.
        int h = System.identityHashCode(this);
        final ReentrantLock lock = exceptionTableLock;
        lock.lock();
        ExceptionNode e;
        try {
            expungeStaleEntries();
            for (e = exceptionTable[h & exceptionTable.length - 1]; e != null && e.get() != this; e = e.next) {}
        } finally {
            lock.unlock();
        }
        Constructor noArgConstructor = null;
        if (e != null) {
            Throwable ex = e.ex;
            if (ex != null) {
                // An exception recorded on a different thread is rebuilt as a new instance of its
                // own class wrapping the original, so the new stack trace starts in the calling
                // thread.
                if (e.threadId != Thread.currentThread().getId()) {
                    try {
                        // A public constructor taking exactly one Throwable is used as soon as it
                        // is found. A no-argument constructor is only remembered and used after
                        // the loop, with initCause linking the original. Any reflective failure
                        // falls back to returning the original exception.
                        for (Constructor constructor : ex.getClass().getConstructors()) {
                            Class[] parameterTypes = constructor.getParameterTypes();
                            if (parameterTypes.length == 0) {
                                noArgConstructor = constructor;
                            } else if (parameterTypes.length == 1 && parameterTypes[0] == Throwable.class) {
                                return (Throwable) constructor.newInstance(ex);
                            }
                        }
                        if (noArgConstructor != null) {
                            Throwable wrapped = (Throwable) noArgConstructor.newInstance();
                            wrapped.initCause(ex);
                            return wrapped;
                        }
                    } catch (Exception ignored) {}
                }
                return ex;
            }
        }
        // Null means no exception is recorded for this task, for example one that completed
        // normally or was cancelled.
        return null;
    }

    @Override
    public final boolean isCancelled() {
        return (a & DONE_MASK) == CANCELLED;
    }

    @Override
    public final boolean isDone() {
        // True for normal, cancelled and exceptional completion alike, since each sets the sign
        // bit.
        return a < 0;
    }

    /**
     * Runs this task, waits for it and rethrows its exception if it failed.
     */
    public final void invoke() {
        // Runs the task on the calling thread first. The thread waits only if exec did not
        // complete the task, joining through the pool for workers or using the external wait
        // otherwise.
        int s = doExec();
        if (s >= 0) {
            Thread thread = Thread.currentThread();
            if (thread instanceof WorkerThread) {
                WorkerThread w = (WorkerThread) thread;
                s = w.pool.awaitJoin(w.workQueue, this, 0L);
            } else {
                s = externalAwaitDone();
            }
        }
        int state = s & DONE_MASK;
        if (state != NORMAL) {
            if (state == CANCELLED)
                throw new CancellationException();
            if (state == EXCEPTION) {
                Throwable ex = getThrowableException();
                if (ex != null)
                    throw TaskFuture.<RuntimeException>sneakyThrow(ex);
                // Reached when the status is exceptional but no recorded exception is found.
                throw new Error("Unknown Exception");
            }
        }
        // The result is fetched but discarded, since invoke returns nothing.
        getRawResult();
    }

    public void run() {
        invoke();
    }

    /**
     * Sets the given completion bits unless the task is already done and
     * wakes up waiting threads. Returns the mask, or the status if already done.
     */
    public final int setStatusBits(int mask) {
        int s;
        // Loops only while the status is non-negative, so a done task is never overwritten; its
        // status is returned instead.
        while (((s = a) >= 0))
            if (unsafe.compareAndSwapInt(this, statusOffset, s, s | mask)) {
                // In a non-negative status, a bit at position 16 or above can only be the waiter
                // bit, so this notifies only when someone set EXTERNAL_WAITER. For example, s =
                // 0x10001 with NORMAL becomes 0xf0010001; 0x10001 >>> 16 is 1, so waiters are
                // woken and NORMAL is returned.
                if ((s >>> 16) != 0) {
                    synchronized (this) {
                        notifyAll();
                    }
                }
                return mask;
            }
        return s;
    }

    /**
     * Waits up to the given milliseconds for this task to complete.
     */
    public final void internalWait(long timeout) {
        int s = a;
        // Sets the waiter bit so completion will notify. If the CAS loses a race, the method
        // returns at once without waiting. Interrupts and timeouts end the wait silently, so
        // callers learn only that it returned.
        if (s >= 0 && unsafe.compareAndSwapInt(this, statusOffset, s, s | EXTERNAL_WAITER)) {
            synchronized (this) {
                if (a >= 0) {
                    try {
                        wait(timeout);
                    } catch (InterruptedException ignored) {}
                } else {
                    notifyAll();
                }
            }
        }
    }

    /**
     * Sets the tag to {@link #IS_ACTIVE} if it is still zero,
     * returning whether this call set it.
     */
    public final boolean markActiveTask() {
        int s;
        do {
            // Any non-zero tag blocks the claim, not only IS_ACTIVE. The CAS loop retries only
            // when other bits changed concurrently, so at most one caller gets true.
            if (((s = a) & TAG_MASK) != 0)
                return false;
        } while (!unsafe.compareAndSwapInt(this, statusOffset, s, (s & ~TAG_MASK) | IS_ACTIVE));
        return true;
    }

    @Override
    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A non-positive timeout on an unfinished task goes straight to the final check and throws
        // TimeoutException.
        long nanos = unit.toNanos(timeout);
        if (Thread.interrupted())
            throw new InterruptedException();
        int s = a;
        if (s >= 0 && nanos > 0L) {
            long deadline = System.nanoTime() + nanos;
            // The untimed paths pass 0 to awaitJoin, so a deadline that wraps to exactly 0 is
            // shifted to 1.
            if (deadline == 0L)
                deadline = 1L;
            Thread thread = Thread.currentThread();
            if (thread instanceof WorkerThread) {
                WorkerThread w = (WorkerThread) thread;
                s = w.pool.awaitJoin(w.workQueue, this, deadline);
            } else {
                s = WorkerPool.common.tryExternalUnpush(this) ? doExec() : 0;
                if (s >= 0) {
                    while ((s = a) >= 0) {
                        long remaining = deadline - System.nanoTime();
                        if (remaining <= 0L)
                            break;
                        // Less than a millisecond left rounds to 0, and the loop then spins
                        // re-reading the status without waiting until the deadline passes. For
                        // example, 2.7 ms left waits 2 ms.
                        long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                        if (millis > 0L && unsafe.compareAndSwapInt(this, statusOffset, s, s | EXTERNAL_WAITER)) {
                            synchronized (this) {
                                if (a >= 0) {
                                    wait(millis);
                                } else {
                                    notifyAll();
                                }
                            }
                        }
                    }
                }
            }
        }
        // A still-pending status masks to 0, which is neither CANCELLED nor EXCEPTION, and so
        // becomes TimeoutException.
        int state = (s >= 0 ? a : s) & DONE_MASK;
        if (state != NORMAL) {
            if (state == CANCELLED)
                throw new CancellationException();
            if (state != EXCEPTION)
                throw new TimeoutException();
            throw new ExecutionException(getThrowableException());
        }
        return getRawResult();
    }

    /**
     * The actual execution of this task
     */
    public abstract boolean exec();

    /**
     * Implemented in subclasses to provide source of result
     */
    public abstract Object getRawResult();

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as it
        // is.
        throw (T) thrown;
    }
}
