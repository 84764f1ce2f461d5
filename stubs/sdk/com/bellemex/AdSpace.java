/*
 * Stand-in for the Bellemex ad SDK: the ad space view that a screen adds to its layout. The
 * stand-in ad service has no ads: with autoLoad the space asks its AdManager for an ad at once;
 * on the main looper the answer is "no ad", reported to the error listener (SDK_ERROR with a
 * NoAdException) and then to the event listener's onNoAdRecieved. The space stays empty.
 */
package com.bellemex;

import android.content.Context;
import android.widget.RelativeLayout;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.helpers.SidHelper;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.internal.managers.AdManager;

public class AdSpace extends RelativeLayout implements AdSpaceController {

    private final SidHelper sidHelper;
    private final AdManager adManager;
    private AdEventListener adEventListener;
    private AdErrorEventListener adErrorEventListener;
    private AdAnimationEventListener adAnimationEventListener;
    private AdMediaEventListener adMediaEventListener;

    /**
     * @param sid           the ad space's id with the ad service
     * @param autoLoad      whether to ask for an ad at once
     * @param regulatedMode whether the ad service should serve regulated ads only (no effect here)
     */
    public AdSpace(Context context, String sid, boolean autoLoad, boolean regulatedMode) {
        super(context);
        this.sidHelper = new SidHelper(sid);
        this.adManager = new AdManager(context, this);
        if (autoLoad) {
            adManager.requestAd(sidHelper.getSid());
        }
    }

    public void setAdEventListener(AdEventListener listener) {
        this.adEventListener = listener;
    }

    public void setAdErrorEventListener(AdErrorEventListener listener) {
        this.adErrorEventListener = listener;
    }

    public void setAdAnimationEventListener(AdAnimationEventListener listener) {
        this.adAnimationEventListener = listener;
    }

    public void setAdMediaEventListener(AdMediaEventListener listener) {
        this.adMediaEventListener = listener;
    }

    @Override
    public void onAdRequestFailed(WSException exception) {
        if (adErrorEventListener != null) {
            adErrorEventListener.onFailedWithError(this, exception.getExceptionType(), exception.getMessage(), exception);
        }
        if (adEventListener != null) {
            adEventListener.onNoAdRecieved(this);
        }
    }
}
