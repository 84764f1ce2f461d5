/*
 * Stand-in for the Bellemex ad SDK: holds the SID (the ad space's id with the ad service).
 */
package com.bellemex.adspace.helpers;

public final class SidHelper {

    private final String sid;

    public SidHelper(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }
}
