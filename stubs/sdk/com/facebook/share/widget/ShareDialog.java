/*
 * Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget.ShareDialog). There is no
 * Facebook app here: show hands the link to the system's share sheet as an ACTION_SEND intent
 * (subject: the title; text: the description and the link).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    private static final String TAG = "ShareDialog";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        StringBuilder text = new StringBuilder();
        if (content.getContentDescription() != null) {
            text.append(content.getContentDescription());
        }
        if (content.getContentUrl() != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(content.getContentUrl());
        }
        Log.d(TAG, "share " + content.getContentTitle() + ": " + text);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(intent);
    }
}
