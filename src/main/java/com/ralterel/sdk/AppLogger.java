package com.ralterel.sdk;

import android.util.Log;

/**
 * Writes to android.util.Log where R.bool.DEBUG is set. With loggingEnabled, each record also goes
 * into the next 500-byte slot of logFilePath through a LogWriter.
 */
public abstract class AppLogger {
    public static boolean loggingEnabled = false;
    public static String logFilePath;
    private static int nextSlot = 0;

    public static void debug(String tag, String msg) {
        if (R.bool.DEBUG != 0) Log.d(tag, msg);
        log(tag, msg, "D");
    }

    public static void info(String tag, String msg) {
        if (R.bool.DEBUG != 0) Log.i(tag, msg);
        log(tag, msg, "I");
    }

    public static void error(String tag, String msg) {
        if (R.bool.DEBUG != 0) Log.e(tag, msg);
        log(tag, msg, "E");
    }

    public static void log(String tag, String msg) {
        if (R.bool.DEBUG != 0) Log.v(tag, msg);
        log(tag, msg, "V");
    }

    /**
     * level is one letter, as the slot layout of LogWriter counts it.
     */
    public static synchronized void log(String tag, String msg, String level) {
        if (loggingEnabled)
            new LogWriter(tag, msg, level, nextSlot++).start();
    }
}
