/*
 * Part of the stand-in for Crashlytics Answers (com.crashlytics.android.answers): what the
 * stand-in's events share, a name and the attributes put on the event, shown by toString for
 * the log.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class AnswersEventBase {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    AnswersEventBase(String name) {
        this.name = name;
    }

    void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
