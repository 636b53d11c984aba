// Stand-in for the card reader SDK's log (com.gardazo.xpos.DebugLog): its lines go to Android's log.
package com.gardazo.xpos;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "QPOS";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
