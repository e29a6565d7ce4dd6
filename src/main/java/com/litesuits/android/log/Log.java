/*
 * Static wrapper that passes debug messages straight to android.util.Log and returns its result.
 */
package com.litesuits.android.log;

/**
 * Logging that hands on to Android's Log.
 */
public class Log {

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
