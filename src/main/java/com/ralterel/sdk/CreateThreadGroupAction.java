package com.ralterel.sdk;

import java.security.PrivilegedAction;

/**
 * Makes the thread group of innocuous workers, directly under the root thread group.
 */
public final class CreateThreadGroupAction implements PrivilegedAction<ThreadGroup> {

    @Override
    public final ThreadGroup run() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        for (ThreadGroup parent; (parent = group.getParent()) != null; )
            group = parent;
        return new ThreadGroup(group, "InnocuousWorkerThreadGroup");
    }
}
