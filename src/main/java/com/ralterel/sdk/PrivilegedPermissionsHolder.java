/*
 * Worker factory that builds each WorkerThread through WorkerThreadPermissionAction inside
 * AccessController.doPrivileged, under a context built once at class load. Its single protection
 * domain grants WorkerPool.SYSTEM plus runtime permissions to override, set and get class loaders
 * and to modify thread groups.
 */
package com.ralterel.sdk;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.ProtectionDomain;

public final class PrivilegedPermissionsHolder implements WorkerFactory {
    public static final AccessControlContext accessControlContext;

    static {
        final Permission[] SET_CONTEXT_LOADER_PERMISSION = {
                WorkerPool.SYSTEM,
                new RuntimePermission("enableContextClassLoaderOverride"),
                new RuntimePermission("modifyThreadGroup"),
                new RuntimePermission("getClassLoader"),
                new RuntimePermission("setContextClassLoader")
        };
        Permissions perms = new Permissions();
        for (Permission perm : SET_CONTEXT_LOADER_PERMISSION)
            perms.add(perm);
        ProtectionDomain[] domains = {
                new ProtectionDomain(null, perms)
        };
        accessControlContext = new AccessControlContext(domains);
    }

    public PrivilegedPermissionsHolder() {
    }

    @Override
    public final WorkerThread createWorker(WorkerPool pool) {
        // The new thread's creation runs with no more than the context's permissions, intersected
        // with those of the caller.
        return AccessController.doPrivileged(
                new WorkerThreadPermissionAction(pool), accessControlContext
        );
    }

    /**
     * The int argument is ignored; this only delegates to the no-argument constructor.
     */
    public PrivilegedPermissionsHolder(int i) {
        this();
    }
}
