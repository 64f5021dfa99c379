/*
 * Thin static wrappers that forward a tag and message, or a throwable, straight to
 * android.util.Log at debug, info or error level.
 */
package com.brarotra.device;

import android.util.Log;

/**
 * Log helpers used across the plug-in. Each one writes to android.util.Log at its level.
 */
public class DebugUtil {

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void LogErr(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs the exception at error level with its stack trace.
     */
    public static void LogException(String tag, Throwable e) {
        // String.valueOf turns a null throwable into "null", so the message passed on is never
        // null.
        Log.e(tag, String.valueOf(e), e);
    }
}
