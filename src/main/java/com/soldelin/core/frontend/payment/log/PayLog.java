/*
 * Static wrappers over android.util.Log for verbose, debug and error messages, so all payment
 * logging goes through one class.
 */
package com.soldelin.core.frontend.payment.log;

import android.util.Log;

/**
 * Logging of the payment plug-in, written to the Android log.
 */
public class PayLog {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
