/*
 * Stand-in for the Bellemex ad SDK: the listener for an ad's animations. The stand-in serves no
 * ad, so it never calls it.
 */
package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;

public interface AdAnimationEventListener {

    void onAnimatingIn(AdSpace sender, int finalWidth, int finalHeight, int xPosition, int yPosition);

    void onAnimatedIn(AdSpace sender, int finalWidth, int finalHeight, int xPosition, int yPosition);

    void onAnimatingOut(AdSpace sender, int finalWidth, int finalHeight, int xPosition, int yPosition);

    void onAnimatedOut(AdSpace sender, int finalWidth, int finalHeight, int xPosition, int yPosition);

    void onAdCollapsed(AdSpace sender, AnimationDirection collapsedDirection, int finalWidth, int finalHeight);

    void onAdExpanded(AdSpace sender, AnimationDirection expandDirection, int finalWidth, int finalHeight);

    void onAdResized(AdSpace sender, int finalWidth, int finalHeight);
}
