/*
 * STAND-IN for the logger of the TrueTime library (see TrueTime.java): writes to android.util.Log
 * when logging was enabled on TrueTime.
 */
package com.instacart.library.truetime;

import android.util.Log;

public final class TrueLog {

    private static boolean loggingEnabled;

    private TrueLog() {
    }

    static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void i(String tag, String msg) {
        if (loggingEnabled) {
            Log.i(tag, msg);
        }
    }
}
