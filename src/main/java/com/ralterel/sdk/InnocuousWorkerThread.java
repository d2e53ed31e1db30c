package com.ralterel.sdk;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.ProtectionDomain;

/**
 * Worker thread without permissions that uses the system class loader.
 */

public final class InnocuousWorkerThread extends WorkerThread {
    /** ThreadGroup for all worker threads */
    public static final ThreadGroup threadGroup;

    /** An AccessControlContext with minimal permissions */
    public static final AccessControlContext accessContext;

    /**
     * sets one ThreadGroup object for all and one AccessControlContext
     */
    static {
        threadGroup = AccessController.doPrivileged(new CreateThreadGroupAction());
        // A domain with no code source and no permissions, so these threads run with no
        // permissions.
        accessContext = new AccessControlContext(
                new ProtectionDomain[] {
                        new ProtectionDomain(null, null)
                });
    }

    /**
     * Creates an InnocuousWorkerThread in the shared thread group and access control context,
     * using the system class loader.
     *
     * @param pool the pool this thread works in
     */
    public InnocuousWorkerThread(WorkerPool pool) {
        super(pool, ClassLoader.getSystemClassLoader(), threadGroup, accessContext);
    }

    @Override
    public final void onStart() {
        // Thread locals are cleared when the worker starts.
        ThreadSupport.eraseThreadLocals(this);
    }

    /**
     * Only allows the system class loader as context class loader.
     */
    @Override
    public final void setContextClassLoader(ClassLoader cl) {
        // Even an allowed value is not stored; the loader stays as the constructor set it.
        if (cl != null && ClassLoader.getSystemClassLoader() != cl)
            throw new SecurityException("setContextClassLoader");
    }

    /**
     * Prevents replacing the uncaught exception handler
     */
    @Override
    public final void setUncaughtExceptionHandler(UncaughtExceptionHandler x) { }

}
