/*
 * Dispatches broadcasts to a handler chosen from a map supplied at construction, using the
 * intent's "action" string extra as the key.
 */
package com.ralterel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ActionReceiver extends BroadcastReceiver {

    public final Map<String, ActionHandler> actions;

    public ActionReceiver(HashMap<String, ActionHandler> actions) {
        this.actions = actions;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("RalterelClientReceiver", "onReceive: ");
        String action = intent.getStringExtra("action");
        // An action extra that is missing or has no entry in the map drops the intent silently; a
        // match gets the whole intent.
        if (actions.containsKey(action))
            actions.get(action).handle(intent);
    }

}
