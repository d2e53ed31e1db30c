package com.ralterel.sdk;

import java.util.Arrays;

/**
 * A worker's own tasks. Its worker pushes and pops at the top; other workers take from the bottom.
 */
public final class WorkQueue {
    // null until the worker runs
    public volatile TaskFuture[] array;
    public int top;

    public final synchronized void push(TaskFuture task) {
        if (top == array.length)
            array = Arrays.copyOf(array, top * 2);
        array[top++] = task;
    }

    public final synchronized TaskFuture pop() {
        if (top == 0)
            return null;
        TaskFuture task = array[--top];
        array[top] = null;
        return task;
    }

    public final synchronized TaskFuture poll() {
        if (top == 0)
            return null;
        TaskFuture task = array[0];
        System.arraycopy(array, 1, array, 0, --top);
        array[top] = null;
        return task;
    }

    /**
     * Takes the task back if it is still on top.
     */
    public final synchronized boolean tryUnpush(TaskFuture task) {
        if (top == 0 || array[top - 1] != task)
            return false;
        array[--top] = null;
        return true;
    }
}
