/*
 * Exercises a work-stealing task pool and a chainable future using small lambda-driven tasks. Task
 * wraps a Body as a TaskFuture: exec runs the body once, keeps its return value for getRawResult,
 * and rethrows any exception as an IllegalStateException. await polls a FutureResult's result
 * field, since the tests that use it have no blocking get. The tests cover running on worker
 * threads, joining a forked task, failures surfacing through ExecutionException, timeouts and
 * cancellation, the workers made for a permissions holder, and how thenApply and UniCompose pass
 * values and failures along.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class WorkerPoolTest {

    /**
     * Lets test lambdas throw checked exceptions, which Task.exec then converts.
     */
    interface Body {
        Object run() throws Exception;
    }

    static final class Task extends TaskFuture implements Runnable {
        final Body body;
        /**
         * Stays null until exec has run the body; get is expected to report it through
         * getRawResult.
         */
        Object value;

        Task(Body body) {
            this.body = body;
        }

        @Override
        public boolean exec() {
            try {
                value = body.run();
            } catch (Exception e) {
                // Only the message is carried over, so the caller's cause is this
                // IllegalStateException and not the original exception. Errors such as
                // AssertionError are not caught here at all.
                throw new IllegalStateException(e.getMessage());
            }
            return true;
        }

        @Override
        public Object getRawResult() {
            return value;
        }
    }

    static Object await(FutureResult f) throws InterruptedException {
        // 500 rounds of 10 ms cap the wait at about 5 seconds. If result is still null by then,
        // null is returned and the caller's assertion fails instead of hanging.
        for (int i = 0; f.result == null && i < 500; i++) Thread.sleep(10);
        return f.result;
    }

    @Test
    public void taskRunsOnWorkerAndJoinsTheTaskItForked() throws Exception {
        // The outer task forks inner from inside a worker and then blocks on inner.get(), so this
        // checks that a worker can join a task it forked itself.
        Task outer = new Task(() -> {
            Task inner = new Task(() -> Thread.currentThread());
            WorkerPool.common.execute(inner);
            return new Object[] {Thread.currentThread(), inner.get()};
        });
        WorkerPool.common.execute(outer);
        while (!outer.isDone()) Thread.sleep(5); // else get() would take it back and run it here
        Object[] threads = (Object[]) outer.get();
        assertTrue(threads[0] instanceof WorkerThread);
        assertTrue(threads[1] instanceof WorkerThread); // run by this worker, or stolen by another

        // No execute call is made, so the expected 7 shows that invoke completes the task before
        // get is called.
        Task invoked = new Task(() -> 7);
        invoked.invoke();
        assertEquals(7, invoked.get());
    }

    @Test
    public void exceptionComesBackAsExecutionException() {
        Task task = new Task(() -> {
            throw new Exception("boom");
        });
        WorkerPool.common.execute(task);
        // The IllegalStateException thrown by exec is expected to arrive as the cause of an
        // ExecutionException from get.
        ExecutionException e = assertThrows(ExecutionException.class, task::get);
        assertTrue(e.getCause() instanceof IllegalStateException);
        assertTrue(e.getCause().getMessage().contains("boom"));
    }

    @Test
    public void getTimesOutOnABlockedTaskAndCancelStopsIt() throws Exception {
        // started makes sure the body is running before the timed get. release lets it finish,
        // after which await returns true, the value checked at the end.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Task blocked = new Task(() -> {
            started.countDown();
            return release.await(5, TimeUnit.SECONDS);
        });
        WorkerPool.common.execute(blocked);
        started.await();
        // After 50 ms the body is still waiting on release, so the timed get must time out.
        assertThrows(TimeoutException.class, () -> blocked.get(50, TimeUnit.MILLISECONDS));
        release.countDown();
        assertEquals(true, blocked.get(5, TimeUnit.SECONDS));

        Task cancelled = new Task(() -> {
            throw new AssertionError("ran after cancel");
        });
        // Cancelled before it is ever submitted. Executing it afterwards must not run the body,
        // whose AssertionError would escape exec's catch, and get must report the cancellation.
        assertTrue(cancelled.cancel(true));
        WorkerPool.common.execute(cancelled);
        assertThrows(CancellationException.class, cancelled::get);
    }

    @Test
    public void permissionsHolderWorkersAreInnocuous() throws Exception {
        // The test expects a pool built with a PrivilegedPermissionsHolder to run tasks on
        // InnocuousWorkerThread workers. Those workers must be pinned to the system class loader
        // and refuse a replacement loader with a SecurityException.
        WorkerPool pool = new WorkerPool(new PrivilegedPermissionsHolder(), 1);
        Task task = new Task(() -> Thread.currentThread());
        pool.execute(task);
        Thread worker = (Thread) task.get();
        assertTrue(worker instanceof InnocuousWorkerThread);
        assertSame(ClassLoader.getSystemClassLoader(), worker.getContextClassLoader());
        assertThrows(SecurityException.class, () -> worker.setContextClassLoader(new URLClassLoader(new URL[0])));
    }

    @Test
    public void suppliedValueReachesThenApply() throws Exception {
        FutureResult source = new FutureResult();
        AtomicReference<Object> seen = new AtomicReference<>();
        // The step is registered while source is still incomplete, so it must fire when the supply
        // task completes source. seen::set yields no value, so applied completes with the NIL
        // marker, which await sees as non-null.
        FutureResult applied = source.thenApply(seen::set);
        FutureResult.defaultExecutor.execute(new AsyncSupplyTask(source, () -> "value"));
        assertSame(FutureResult.NIL, await(applied));
        assertEquals("value", seen.get());

        // source is already complete here, so thenApply runs the function at once on this thread
        // and late.result is set without waiting.
        FutureResult late = source.thenApply(v -> seen.set("late " + v));
        assertSame(FutureResult.NIL, late.result);
        assertEquals("late value", seen.get());
    }

    @Test
    public void exceptionPassesThenApplyAndUniComposeMapsIt() throws Exception {
        FutureResult source = new FutureResult();
        // The function fails the test if it is called. A failed source must therefore skip it and
        // complete applied exceptionally.
        FutureResult applied = source.thenApply(v -> fail("applied to a failure"));
        FutureResult handled = new FutureResult();
        UniCompose step = new UniCompose(handled, applied, error -> "mapped " + ((Throwable) error).getMessage());
        // The push succeeds because applied cannot have completed yet: source stays incomplete
        // until the supply task below runs.
        assertTrue(applied.tryPush(step));
        FutureResult.defaultExecutor.execute(new AsyncSupplyTask(source, () -> {
            throw new IllegalArgumentException("boom");
        }));
        assertEquals("mapped boom", await(handled));
        // applied keeps the failure as an AltResult whose exception message is exactly "boom".
        // UniCompose turned that failure into the string "mapped boom" in handled.
        assertEquals("boom", ((AltResult) applied.result).ex.getMessage());

        FutureResult ok = new FutureResult();
        FutureResult relayed = new FutureResult();
        ok.completeValue("fine");
        // ok already holds a normal value, so firing the step directly relays "fine" unchanged and
        // never uses the mapping function.
        new UniCompose(relayed, ok, error -> "mapped").tryFire(0);
        assertEquals("fine", relayed.result);
    }
}
