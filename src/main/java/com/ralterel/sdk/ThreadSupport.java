/*
 * Caches the memory offsets of four private Thread fields once, when the class loads. It then
 * writes them through Unsafe, so a thread's context class loader, inherited access control context
 * and thread-local maps can be set or cleared without Thread's own methods.
 */
package com.ralterel.sdk;

import java.security.AccessControlContext;

import sun.misc.Unsafe;

/**
 * Writes Thread fields directly, bypassing overrides such as
 * InnocuousWorkerThread.setContextClassLoader.
 */
public final class ThreadSupport {
    private static final Unsafe U = UnsafeHolder.UNSAFE;
    private static final long CONTEXT_CLASS_LOADER;
    private static final long ACCESS_CONTROL_CONTEXT;
    private static final long THREAD_LOCALS;
    private static final long INHERITABLE_THREAD_LOCALS;

    static {
        try {
            CONTEXT_CLASS_LOADER = U.objectFieldOffset(Thread.class.getDeclaredField("contextClassLoader"));
            ACCESS_CONTROL_CONTEXT = U.objectFieldOffset(Thread.class.getDeclaredField("inheritedAccessControlContext"));
            THREAD_LOCALS = U.objectFieldOffset(Thread.class.getDeclaredField("threadLocals"));
            // These exact private field names must exist; if one is absent, class loading fails
            // with ExceptionInInitializerError and every later use raises NoClassDefFoundError.
            INHERITABLE_THREAD_LOCALS = U.objectFieldOffset(Thread.class.getDeclaredField("inheritableThreadLocals"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ThreadSupport() {
    }

    public static void setContextClassLoader(Thread thread, ClassLoader cl) {
        U.putObjectVolatile(thread, CONTEXT_CLASS_LOADER, cl);
    }

    public static void setAccessControlContext(Thread thread, AccessControlContext context) {
        U.putObjectVolatile(thread, ACCESS_CONTROL_CONTEXT, context);
    }

    public static void eraseThreadLocals(Thread thread) {
        // Nulling both maps drops every ThreadLocal and InheritableThreadLocal value of the
        // thread; these are plain writes, unlike the volatile ones in the setters.
        U.putObject(thread, THREAD_LOCALS, null);
        U.putObject(thread, INHERITABLE_THREAD_LOCALS, null);
    }
}
