/*
 * Reads and writes whole UTF-8 text files by name under the context's files directory. Failures
 * are logged under the tag FileStorage and swallowed, so callers see null on a read and nothing on
 * a write.
 */
package com.ralterel.sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Text files in the app's private files directory.
 */
public abstract class FileStorage {

    /**
     * Returns the file's text, or null when it is missing or unreadable.
     */
    public static String readFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        // A missing file gives null without a log line; only a failed read is logged.
        if (!file.exists())
            return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLogger.error("FileStorage", "Failed to read " + name);
            return null;
        }
    }

    public static void writeFile(Context context, String name, String text) {
        try {
            // Files.write creates the file or truncates an existing one, so the new text replaces
            // all earlier content.
            Files.write(new File(context.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AppLogger.error("FileStorage", "Failed to write " + name);
        }
    }
}
