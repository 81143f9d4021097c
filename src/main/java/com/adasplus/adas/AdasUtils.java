/*
 * Thin wrappers over Android's Log.d that log a message under a caller's tag or under the fixed
 * class tag.
 */
package com.adasplus.adas;

import android.util.Log;

/**
 * Debug logging helper of the library.
 */
public class AdasUtils {
    private static final String TAG = "AdasUtils";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
