/*
 * Stand-in for Answers (not served by any registry here): the reporting service is not rebuilt;
 * each event and its attributes go to the Android log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.name + " " + event.attributes);
    }
}
