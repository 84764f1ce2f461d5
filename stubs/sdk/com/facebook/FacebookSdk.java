/*
 * Stand-in for the Facebook SDK's entry point (com.facebook.FacebookSdk). There is no Facebook
 * service here: initialising only notes that the app did so.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        Log.d(TAG, "sdkInitialize (stand-in)");
    }
}
