/*
 * Writes one timestamped log line into its own fixed 500-byte slot of the file at
 * AppLogger.logFilePath, so a record overwrites only the slot whose number it was given.
 */
package com.ralterel.sdk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class LogWriter extends Thread {

    public final String message;
    public final String level;
    public final String tag;

    public final int slot;

    public LogWriter(String tag, String message, String level, int slot) {
        this.tag = tag;
        this.message = message;
        this.level = level;
        this.slot = slot;
    }

    @Override
    public final void run() {
        long millis = System.currentTimeMillis();
        Date date = new Date(millis);
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String record = "\n" + simple.format(date) + " - " + this.level + "/" + this.tag + ": " + this.message;
        // The fixed part of a record is 30 characters plus the level. With a one-character level,
        // the padding brings the record to exactly 500: a tag of 10 and a message of 50 give 91
        // characters plus 409 spaces. Longer tags or messages are written without padding.
        if (tag.length() < 70 && message.length() < 400) {
            record = record + getSpaces(500 - (tag.length() + message.length() + 30));
        }
        writeRandomFile(AppLogger.logFilePath, slot, record);
    }

    private static void writeRandomFile(String filename, int slot, String text) {
        File file = new File(filename);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Slot 3 starts at byte 1500, and the text is encoded with the platform default
            // charset.
            raf.seek(slot * 500);
            raf.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getSpaces(int count) {
        // Returns one space fewer than count, which the length arithmetic in run relies on.
        char[] arr = new char[count - 1];
        Arrays.fill(arr, ' ');
        return new String(arr);
    }
}
