/*
 * Worker factory that creates each WorkerThread inside AccessController.doPrivileged, under a
 * context built once at class load whose single protection domain grants only the getClassLoader
 * runtime permission.
 */
package com.ralterel.sdk;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.ProtectionDomain;

public final class PrivilegedContextHolder implements WorkerFactory {
    public static final AccessControlContext accessControlContext;

    static {
        final Permission[] GET_CLASS_LOADER_PERMISSION = {
                new RuntimePermission("getClassLoader")
        };
        // reading the field initializes WorkerPool
        PrivilegedContextHolder poolFactory = WorkerPool.defaultFactory;
        Permissions perms = new Permissions();
        for (Permission perm : GET_CLASS_LOADER_PERMISSION) {
            perms.add(perm);
        }
        ProtectionDomain[] domains = {
                new ProtectionDomain(null, perms)
        };
        // Code run with this context gets at most the granted permission, intersected with what
        // the calling code itself holds.
        accessControlContext = new AccessControlContext(domains);
    }

    public PrivilegedContextHolder() {
    }

    @Override
    public final WorkerThread createWorker(WorkerPool pool) {
        return AccessController.doPrivileged(
                new WorkerThreadAction(pool), accessControlContext
        );
    }

    /**
     * The int argument is ignored; this only delegates to the no-argument constructor.
     */
    public PrivilegedContextHolder(int i) {
        this();
    }
}
