/*
 * Stand-in for comScore's analytics API (com.comscore.analytics.comScore): it sends nothing and
 * logs what it is given (tag "comScore"). The visitor id is made once per run.
 */
package com.comscore.analytics;

import android.util.Log;

import java.util.UUID;

public final class comScore {

    private static final String TAG = "comScore";
    private static final String VISITOR_ID = UUID.randomUUID().toString().replace("-", "");

    private comScore() {
    }

    public static void setAutoStartLabel(String name, String value) {
        Log.d(TAG, "label " + name + "=" + value);
    }

    public static String getVisitorID() {
        return VISITOR_ID;
    }

    public static void setErrorHandlingEnabled(boolean enabled) {
        Log.d(TAG, "error handling " + enabled);
    }

    public static void setDebug(boolean debug) {
        Log.d(TAG, "debug " + debug);
    }

    public static void onEnterForeground() {
        Log.d(TAG, "enter foreground");
    }

    public static void onExitForeground() {
        Log.d(TAG, "exit foreground");
    }
}
