/*
 * Stand-in for the Bellemex ad SDK's remote-object bridge: what a remote object (such as the kept
 * WisperView) implements.
 */
package com.bellemex.wisper.base;

import com.bellemex.wisper.controller.RemoteObjectController;

public interface Wisper {

    void setRemoteObjectController(RemoteObjectController remoteObjectController);

    void destruct();
}
