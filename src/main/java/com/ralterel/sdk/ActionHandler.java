package com.ralterel.sdk;

import android.content.Intent;

/**
 * Runs for an ActionReceiver broadcast whose "action" extra maps to it.
 */
public interface ActionHandler {
    void handle(Intent intent);
}
