/*
 * Stand-in for the Bellemex ad SDK's remote-object bridge: gives remote objects their context
 * (the extra "context") and looks up instances by id. The stand-in ad service serves no ad, so no
 * remote instance exists and every lookup answers null.
 */
package com.bellemex.wisper.controller;

import android.content.Context;

import com.bellemex.wisper.classrepresentation.WisperClassInstance;

import java.util.HashMap;
import java.util.Map;

public final class RemoteObjectController {

    private final Map<String, Object> extras = new HashMap<>();

    public RemoteObjectController(Context context) {
        extras.put("context", context);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public WisperClassInstance getWisperClassInstance(String instanceId) {
        return null;
    }
}
