/*
 * Stand-in for the Bellemex ad SDK: what an AdManager reports an ad request's outcome to (the
 * stand-in's AdSpace). The stand-in ad service finds no ad, so the only outcome is a failure.
 */
package com.bellemex.adspace;

import com.bellemex.exception.WSException;

public interface AdSpaceController {

    void onAdRequestFailed(WSException exception);
}
