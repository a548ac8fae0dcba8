/*
 * Thin static wrappers over android.util.Log that fall back to the shared tag below when the
 * caller passes none, plus fileLog, which appends plain text lines to a fixed file path on the
 * device.
 */
package at.anext.xtouch;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class XLog {

    /**
     * Tag used by every overload that takes no tag argument.
     */
    private static String TAG = "xtouch";

    public static void info(final String text) {
        Log.i(TAG, text);
    }
    public static void info(final String tag, final String text) {
        Log.i(tag, text);
    }
    public static void warn(final String text) {
        Log.w(TAG, text);
    }
    public static void warn(final String tag, final String text) {
        Log.w(tag, text);
    }
    public static void warn(final Exception exc) {
        Log.w(TAG, exc);
    }
    public static void warn(final String tag, final Exception exc) {
        Log.w(tag, exc);
    }
    public static void warn(final String tag, final String text, final Exception exc) {
        Log.w(tag, text, exc);
    }
    public static void error(final String text, final Throwable exc) {
        Log.e(TAG, text, exc);
    }
    public static void error(final String tag, final String text, final Throwable exc) {
        Log.e(tag, text, exc);
    }
    public static void debug(final String text) {
        Log.d(TAG, text);
    }
    public static void debug(final String tag, final String text) {
        Log.d(tag, text);
    }

    /**
     * Each call reopens the file, appends one line and closes it again. An IO failure is only
     * reported to logcat through info and is never thrown, so callers cannot tell whether the line
     * was written.
     */
    public static void fileLog(final String text) {
        File logFile = new File("/usbdisk1/xtouch.log");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                info("Could not create log file for text: " + text);
            }
        }

        // The true flag opens in append mode, so earlier lines are kept. try-with-resources closes
        // the writer, which also flushes it, even when append fails.
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(text);
            buf.newLine();
        }
        catch (IOException e) {
            info("Could not append to log file. Text: " + text);
        }
    }

}
