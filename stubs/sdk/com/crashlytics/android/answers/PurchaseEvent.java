/*
 * Stand-in for Crashlytics Answers' PurchaseEvent (com.crashlytics.android.answers.PurchaseEvent).
 */
package com.crashlytics.android.answers;

public class PurchaseEvent extends AnswersEventBase {

    public PurchaseEvent() {
        super("Purchase");
    }

    /**
     * Stores the value as given, where Answers skips a null and trims a long one.
     */
    public PurchaseEvent putItemName(String itemName) {
        putAttribute("itemName", itemName);
        return this;
    }
}
