package com.ralterel.sdk;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Entry of TaskFuture's exception table: the task is held weakly, so the entry goes stale once the
 * task is collected.
 */
public final class ExceptionNode extends WeakReference<TaskFuture> {
    public final Throwable ex;
    public ExceptionNode next;
    public final long threadId;
    public final int hash;

    public ExceptionNode(TaskFuture task, Throwable ex, ExceptionNode next, ReferenceQueue<? super TaskFuture> queue) {
        super(task, queue);
        this.ex = ex;
        this.next = next;
        this.threadId = Thread.currentThread().getId();
        this.hash = System.identityHashCode(task);
    }
}
