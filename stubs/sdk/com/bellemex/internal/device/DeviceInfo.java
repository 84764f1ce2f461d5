/*
 * Stand-in for the Bellemex ad SDK: the device facts sent with an ad request, here only whether
 * regulated mode is on.
 */
package com.bellemex.internal.device;

import android.content.Context;

public final class DeviceInfo {

    private final Context context;
    private boolean regulatedMode;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public void setRegulatedMode(boolean regulatedMode) {
        this.regulatedMode = regulatedMode;
    }

    @Override
    public String toString() {
        return "DeviceInfo{package=" + (context == null ? null : context.getPackageName())
                + ", regulatedMode=" + regulatedMode + "}";
    }
}
