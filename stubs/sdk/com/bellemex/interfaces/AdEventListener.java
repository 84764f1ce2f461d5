/*
 * Stand-in for the Bellemex ad SDK: the listener for an ad space's events. The stand-in ad
 * service finds no ad, so it only ever calls onNoAdRecieved.
 */
package com.bellemex.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.PrefetchStatus;

public interface AdEventListener {

    void onPrefetchAd(AdSpace sender, PrefetchStatus status);

    void onNoAdRecieved(AdSpace sender);

    void onAdLoading(AdSpace sender);

    void onAdLoaded(AdSpace sender, AdInfo.AdType adType);

    void onAdDismissed(AdSpace sender, boolean animated, AdInfo.AdType adType);

    void onAdDismissing(AdSpace sender, boolean animated, AdInfo.AdType adType);

    void onAdPresented(AdSpace sender, boolean animated, AdInfo.AdType adType);

    void onAdPresenting(AdSpace sender, boolean animated, AdInfo.AdType adType);

    void onAdClosed(AdSpace sender, AdInfo.AdType adType);

    void onAdClosing(AdSpace sender, AdInfo.AdType adType);
}
