package com.lorradex.log;

import android.util.Log;

/**
 * Writes messages to the Android log under one tag.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void log(String message) {
        // Debug level; every message goes under the one tag.
        Log.d(TAG, message);
    }
}
