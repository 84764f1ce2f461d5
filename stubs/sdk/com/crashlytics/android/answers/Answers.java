/*
 * Stand-in for Crashlytics Answers (com.crashlytics.android.answers.Answers): it sends nothing
 * and logs each event it is given (tag "Answers").
 */
package com.crashlytics.android.answers;

import android.util.Log;

public final class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    /**
     * Needs no Fabric.with call first, unlike the real Answers, a Fabric kit that must be
     * registered before use.
     */
    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        log("custom", event);
    }

    public void logLogin(LoginEvent event) {
        log("login", event);
    }

    public void logPurchase(PurchaseEvent event) {
        log("purchase", event);
    }

    public void logSignUp(SignUpEvent event) {
        log("sign up", event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        log("start checkout", event);
    }

    private static void log(String kind, AnswersEventBase event) {
        Log.d(TAG, kind + ": " + event);
    }
}
