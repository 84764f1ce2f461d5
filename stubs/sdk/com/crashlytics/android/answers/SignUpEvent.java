/*
 * Stand-in for Crashlytics Answers' SignUpEvent (com.crashlytics.android.answers.SignUpEvent).
 */
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEventBase {

    public SignUpEvent() {
        super("Sign Up");
    }
}
