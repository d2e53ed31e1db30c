/*
 * Builds API endpoint URLs from path segments, choosing one base URL below Android Q and another
 * from Q on.
 */
package com.ralterel.sdk;

import android.net.Uri;
import android.os.Build;

public abstract class ApiUrls {

    public static String buildUrl(String... path) {

        Uri.Builder uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            uri = Uri.parse("https://push-api.notify-legacy.example/api/v1").buildUpon();

        } else {
            uri = Uri.parse("https://app.notify.example/api/v1").buildUpon();
        }
        for (String p : path) {
            uri.appendPath(p);
        }
        // Each segment is appended encoded and a trailing slash is always added, so
        // buildUrl("device", "create") gives the base plus "/device/create/".
        return uri.build().toString() + "/";
    }

}
