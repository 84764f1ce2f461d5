/*
 * Stand-in for the Bellemex ad SDK's remote-object bridge: a live instance of a remote class.
 */
package com.bellemex.wisper.classrepresentation;

import com.bellemex.wisper.base.Wisper;

public final class WisperClassInstance {

    private final Wisper instance;

    public WisperClassInstance(Wisper instance) {
        this.instance = instance;
    }

    public Wisper getInstance() {
        return instance;
    }
}
