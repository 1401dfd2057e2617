package com.kakao.adfit.util;

import android.util.Log;

/**
 * The ad code's log lines, all under one tag.
 */
public final class Logger {

    /**
     * One tag, so all of these lines can be filtered together in logcat.
     */
    private static final String TAG = "AdFit";

    private Logger() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * e may be null, and then only the message is logged.
     */
    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
