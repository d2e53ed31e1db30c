/*
 * Hands the binder from onServiceConnected to another thread through a one-slot blocking queue; a
 * disconnect does nothing here.
 */
package com.ralterel.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

public final class BinderServiceConnection implements ServiceConnection {

    /**
     * Capacity 1: a second connect callback blocks in put until the first binder has been taken
     * from the queue.
     */
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
    public boolean bound = false;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        try {
            this.binderQueue.put(service);
        } catch (InterruptedException e) {
            // interrupted while handing over the binder; ignored
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }
}
