/*
 * Stand-in for the Bellemex ad SDK: how an ad space behaves, here only whether regulated mode is
 * on.
 */
package com.bellemex.adspace.models;

public final class AdBehaviour {

    private final boolean regulatedModeEnabled;

    public AdBehaviour(boolean regulatedModeEnabled) {
        this.regulatedModeEnabled = regulatedModeEnabled;
    }

    public boolean isRegulatedModeEnabled() {
        return regulatedModeEnabled;
    }
}
