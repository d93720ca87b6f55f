/*
 * Formats messages and writes them to the Android log, either under the fixed NLogger tag or under
 * a caller's tag through a Printer. Formatting never throws: without arguments the message is
 * logged as is, and a bad format falls back to the raw message.
 */
package cn.xiaoneng.network.utils.NLogger;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Logging to android.util.Log. t(tag) gives a printer for that tag; messages are formatted with
 * String.format.
 */
public class NLogger {

    private static final String DEFAULT_TAG = "NLogger";

    private NLogger() {
    }

    public static Printer t(String tag) {
        // Each call makes a new Printer. A null or empty tag logs under NLogger.
        return new Printer(tag == null || tag.isEmpty() ? DEFAULT_TAG : tag);
    }

    public static void i(String message, Object... args) {
        Log.i(DEFAULT_TAG, format(message, args));
    }

    public static void w(String message, Object... args) {
        Log.w(DEFAULT_TAG, format(message, args));
    }

    public static void e(String message, Object... args) {
        Log.e(DEFAULT_TAG, format(message, args));
    }

    private static String format(String message, Object... args) {
        // With no arguments the text never reaches String.format, so a stray % is logged
        // literally. A null message is logged as null.
        if (message == null || args == null || args.length == 0) {
            return String.valueOf(message);
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }

    /**
     * Prints under one tag.
     */
    public static class Printer {
        private final String tag;

        private Printer(String tag) {
            this.tag = tag;
        }

        public void i(String message, Object... args) {
            Log.i(tag, format(message, args));
        }

        public void d(String message, Object... args) {
            Log.d(tag, format(message, args));
        }

        public void json(String json) {
            Log.d(tag, String.valueOf(json));
        }
    }
}
