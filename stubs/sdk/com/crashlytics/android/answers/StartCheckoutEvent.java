/*
 * Stand-in for Crashlytics Answers' StartCheckoutEvent
 * (com.crashlytics.android.answers.StartCheckoutEvent).
 */
package com.crashlytics.android.answers;

public class StartCheckoutEvent extends AnswersEventBase {

    public StartCheckoutEvent() {
        super("Start Checkout");
    }
}
