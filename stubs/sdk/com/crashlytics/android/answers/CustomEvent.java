/*
 * Stand-in for Crashlytics Answers' CustomEvent (com.crashlytics.android.answers.CustomEvent).
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEventBase {

    public CustomEvent(String eventName) {
        super(eventName);
    }

    /**
     * Stores any key and value as given, where Answers skips null ones and trims long strings.
     */
    public CustomEvent putCustomAttribute(String key, String value) {
        putAttribute(key, value);
        return this;
    }
}
