/*
 * Stores one string under a key in the private Ralterel shared preferences; apply writes to disk
 * in the background.
 */
package com.ralterel.sdk;

import android.content.Context;

public abstract class KeyValueStore {
    public static void save(Context context, String key, String value) {
        context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).edit()
                .putString(key, value)
                .apply();
    }
}
