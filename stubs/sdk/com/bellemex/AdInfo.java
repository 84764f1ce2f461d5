/*
 * Stand-in for the Bellemex ad SDK: what is known of a served ad. The stand-in serves no ad, so
 * AdType names no value.
 */
package com.bellemex;

public final class AdInfo {

    public enum AdType {
    }
}
