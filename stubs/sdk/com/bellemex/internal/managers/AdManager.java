/*
 * Stand-in for the Bellemex ad SDK: fetches ads for an ad space. The stand-in ad service has no
 * ads: each request answers, on the main looper (after the caller has set its listeners), a
 * NoAdException to the AdSpaceController.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.exception.NoAdException;

public final class AdManager {

    private static final String TAG = "AdManager";

    private final AdSpaceController controller;
    private final Handler mainHandler;

    public AdManager(Context context, AdSpaceController controller) {
        this.controller = controller;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void requestAd(final String sid) {
        Log.d(TAG, "ad request for SID " + sid);
        mainHandler.post(() -> {
            Log.d(TAG, "no ad for SID " + sid);
            controller.onAdRequestFailed(new NoAdException());
        });
    }
}
