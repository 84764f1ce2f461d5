/*
 * Stand-in for the Bellemex ad SDK: the position and size of an ad space.
 */
package com.bellemex.adspace.models;

public final class AdSpaceFrame {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public AdSpaceFrame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "AdSpaceFrame{" + x + "," + y + " " + width + "x" + height + "}";
    }
}
