/*
 * Sends the app's log messages to android.util.Log at debug, info, warning and error level, each
 * with an optional Throwable, always under the one tag held in TAG.
 */
package de.greenrobot;

import android.util.Log;

/** Logs to android.util.Log under one tag for the whole app. */
public class MyLog {
    /**
     * TAG is public and not final, so assigning it changes the tag of every later call.
     */
    public static String TAG = "greenrobot";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable th) {
        Log.d(TAG, msg, th);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String msg, Throwable th) {
        Log.i(TAG, msg, th);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable th) {
        Log.w(TAG, msg, th);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable th) {
        Log.e(TAG, msg, th);
    }
}
