/*
 * Stand-in for the Facebook SDK's Profile (com.facebook.Profile): the signed-in Facebook user,
 * set by the stand-in's LoginManager on login and cleared on logout.
 */
package com.facebook;

public final class Profile {

    private static volatile Profile currentProfile;

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
