// Stand-in for DLog of the maker's utility library: logs through android.util.Log under one tag.
package com.common.utils;

import android.util.Log;

public class DLog {
    private static final String TAG = "YiFans_Storage";

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
