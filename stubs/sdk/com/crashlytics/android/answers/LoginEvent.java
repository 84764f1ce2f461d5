/*
 * Stand-in for Crashlytics Answers' LoginEvent (com.crashlytics.android.answers.LoginEvent).
 */
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEventBase {

    public LoginEvent() {
        super("Login");
    }

    /**
     * Stores the value as given, where Answers skips a null and trims a long one.
     */
    public LoginEvent putMethod(String method) {
        putAttribute("method", method);
        return this;
    }
}
