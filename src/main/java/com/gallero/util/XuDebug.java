/*
 * Logs debug and info messages wrapped in a fixed marker string, but only while the compile-time
 * DEBUG constant, here true, is set.
 */
package com.gallero.util;

import android.util.Log;

public class XuDebug {
    private static final boolean DEBUG = true;

    public static void debug(String TAG, String string) {
        if(DEBUG)
            Log.d(TAG, "-++-++-++-++- " + string + " -++-++-++-++-");
    }

    public static void i(String TAG, String string) {
        if(DEBUG)
            Log.i(TAG, "-++-++-++-++- " + string + " -++-++-++-++-");
    }

}
