/*
 * Stand-in for the Bellemex ad SDK: the listener for an ad's media. The stand-in serves no ad, so
 * it never calls it.
 */
package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.MediaType;

public interface AdMediaEventListener {

    void onMediaStarting(AdSpace sender, MediaType mediaType);

    void onMediaCompleted(AdSpace sender, MediaType mediaType);

    void onMediaStopped(AdSpace sender, MediaType mediaType);
}
