/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login.LoginManager). A login always
 * succeeds: on the main looper it makes an AccessToken (a random token string for this run's
 * Facebook user id), makes it and a Profile current, and delivers the result through the
 * CallbackManager most recently registered with registerCallback, which hands it to the
 * registered FacebookCallback. logOut forgets the token and the profile.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.security.SecureRandom;
import java.util.Collection;

public final class LoginManager {

    private static final String TAG = "LoginManager";
    private static final int LOGIN_REQUEST_CODE = 0xFB00;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The Facebook user of this run: the same for every login. */
    private static final String USER_ID = randomString("0123456789", 15);
    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager callbackManager;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (token == null) {
                callback.onError(new FacebookException("Login finished without an access token"));
            } else {
                callback.onSuccess(new LoginResult(token));
            }
            return true;
        });
        synchronized (this) {
            this.callbackManager = callbackManager;
        }
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void logIn(Collection<String> permissions) {
        Log.d(TAG, "login with read permissions " + permissions);
        new Handler(Looper.getMainLooper()).post(() -> {
            String token = randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 64);
            AccessToken.setCurrentAccessToken(new AccessToken(token, USER_ID));
            Profile.setCurrentProfile(new Profile(USER_ID));
            CallbackManager target;
            synchronized (LoginManager.this) {
                target = callbackManager;
            }
            if (target != null) {
                target.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent());
            }
        });
    }

    private static String randomString(String alphabet, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return builder.toString();
    }
}
