/*
 * Stand-in for Crashlytics (not served by any registry here): the reporting service is not
 * rebuilt; a reported exception goes to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
