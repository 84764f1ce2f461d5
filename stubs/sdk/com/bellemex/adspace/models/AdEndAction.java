/*
 * Stand-in for the Bellemex ad SDK: what happens to an ad space when its ad ends.
 */
package com.bellemex.adspace.models;

public enum AdEndAction {
    DESTROY
}
