/*
 * Turns incoming push messages into either an in-app broadcast or a status-bar notification.
 * onHandleIntent reads the push sound setting and checks the message type; for a regular message
 * it parses the "alert" extra as JSON and maps its loc-key to a localized text, a raw sound
 * resource and a short tag, then hands all three to sendNotification. sendNotification checks
 * whether this process is in the foreground: if so it broadcasts only the tag, otherwise it posts
 * a notification with the text and, when allowed, the sound. The soundOn field carries the setting
 * from the first method to the second.
 */
package se.norsaria.fotbollskampen.helpers;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.SplashActivity_;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReciever} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Every notify call uses this same id, so a new push notification replaces the one still
     * showing instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    public static final String TAG = GcmIntentService.class.getSimpleName();
    boolean soundOn;

    public GcmIntentService() {
        super("GcmIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        final Context ctx = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Reads the same key, with the same default true, that FKPreferences_.enablePushSound()
        // uses in the default preferences, so the key name must stay in step with it.
        soundOn = prefs.getBoolean ("enablePushSound", true);
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // Empty extras skip all handling and go straight to completeWakefulIntent.
        if (!extras.isEmpty()) {
            // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; message types that are not
             * handled here are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Error and deleted types pass sound 0 and an empty tag, so they are always silent
                // and a foreground app receives an empty "message" extra.
                sendNotification("Send error: " + extras.toString(), 0,"");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), 0,"");
            /* If it's a regular GCM message, do some work. */
            } if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Any JSONException or NullPointerException inside is printed and ends handling
                // without a notification; a missing "alert" extra leaves json null, and the switch
                // then throws one.
                try {
                    JSONObject json = null;
                    String message="";
                    int sound=0;

                    Log.e("","got a message from push: ");
                    if (extras.containsKey("alert")) {
                        json = new JSONObject(extras.getString("alert"));
                    }
                    Log.e("","json: " + json);
                    String simpleMessage = "";
                    // loc-key picks three things: the string resource used as a format, the raw
                    // sound resource, and the tag broadcast to a foreground app. SESSION_TIMEOUT
                    // and SESSION_WALKOVER share the SESSION_DROP text but differ in sound, and
                    // both reminders share the REMINDER text.
                    switch(json.getString("loc-key")) {
                        case "SESSION_TIMEOUT" : {
                            // loc-args arrives as the text of a one-element JSON array, and
                            // cutting two characters off each end drops the brackets and quotes:
                            // ["abc"] has length 7, so substring(2, 5) gives abc, which fills the
                            // format.
                            message = getString(R.string.SESSION_DROP,json.getString("loc-args").substring(2,json.getString("loc-args").length() - 2));
                            sound=R.raw.sessiontimeout;
                            simpleMessage = "sessionTimeOut";
                            break;
                        }
                        case "SESSION_WALKOVER" : {
                            message = getString(R.string.SESSION_DROP,json.getString("loc-args").substring(2,json.getString("loc-args").length() - 2));
                            sound=R.raw.sessionwalkover;
                            simpleMessage = "sessionWalkover";
                            break;
                        }
                        case "SESSION_WON" : {
                            message = getString(R.string.SESSION_WON,json.getString("loc-args").substring(2,json.getString("loc-args").length() - 2));
                            sound=R.raw.sessionwon;
                            simpleMessage = "sessionWon";
                            break;
                        }
                        case "SESSION_DRAW" : {
                            message = getString(R.string.SESSION_DRAW,json.getString("loc-args").substring(2,json.getString("loc-args").length() - 2));
                            sound=R.raw.sessiondraw;
                            simpleMessage = "sessionDraw";
                            break;
                        }
                        case "SESSION_LOST" : {
                            message = getString(R.string.SESSION_LOST, json.getString("loc-args").substring(2,json.getString("loc-args").length() - 2));
                            sound=R.raw.sessionlost;
                            simpleMessage = "sessionLost";
                            break;
                        }
                        case "CHALLENGE" : {
                            message = getString(R.string.CHALLENGE,json.getString("loc-args").substring(2,json.getString("loc-args").length() - 2));
                            sound=R.raw.challenge;
                            simpleMessage = "challenge";
                            break;
                        }
                        case "YOUR_TURN" : {
                            message = getString(R.string.YOUR_TURN,json.getString("loc-args").substring(2,json.getString("loc-args").length() - 2));
                            sound=R.raw.yourturn;
                            simpleMessage = "yourTurn";
                            break;
                        }
                        case "FIRST_REMINDER" : {
                            message = getString(R.string.REMINDER,json.getString("loc-args").substring(2,json.getString("loc-args").length() - 2));
                            sound=R.raw.firstreminder;
                            simpleMessage = "firstReminder";
                            break;

                        }
                        case "SECOND_REMINDER" : {
                            message = getString(R.string.REMINDER,json.getString("loc-args").substring(2,json.getString("loc-args").length() - 2));
                            sound=R.raw.secondreminder;
                            simpleMessage = "secondReminder";
                            break;
                        }
                        // Comment posted in a game session
                        case "SESSION_COMMENT" : {
                            try {
                                Log.e("","CommentPush");
                                // Here loc-args is parsed as a real JSON array, and its first two
                                // elements fill the comment format as two separate arguments.
                                JSONArray jarray = new JSONArray(json.getString("loc-args"));
                                Log.e("","jarray"+ jarray.get(0) +" "+jarray.get(1)) ;
                                message = getString(R.string.SESSION_COMMENT, jarray.get(0), jarray.get(1));
                                sound=R.raw.chat;
                                simpleMessage = "sessionMessage";

                            } catch (NullPointerException | IndexOutOfBoundsException e) {
                                // On these exceptions message stays empty and sound stays 0, and
                                // the break still leads to a silent notification with empty text
                                // and an empty tag.
                                e.printStackTrace();
                            }
                            break;
                        }
                        default:
                            // Unknown loc-key values return from onHandleIntent at once, so
                            // nothing is posted or broadcast and the lines after the switch are
                            // skipped.
                            return;
                    }
                    // Post notification of received message.
                    sendNotification( (json == null ? "" : message), sound, simpleMessage);
                } catch (JSONException|NullPointerException e) {
                    e.printStackTrace();
                }
                // Logged when the regular-message branch finishes or catches its exception; the
                // default case returns before reaching it.
                Log.i(TAG, "Received: " + extras.toString());
            }
        } // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReciever.completeWakefulIntent(intent);
    }

    // Broadcasts the message to the app if its process is in the foreground,
    // otherwise posts it as a notification.
    private void sendNotification(String msg, int sound, String simple) {
        try {
            // getMyMemoryState fills this fresh object with the calling process's state, and an
            // importance equal to IMPORTANCE_FOREGROUND is taken as the app being on screen.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(process);
            boolean isActivityFound = false;
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isActivityFound = true;
            }
            if (isActivityFound) {
                // The action "update", with the short tag in "message", goes to any receiver
                // registered for it; no notification is posted in this case, so the text and sound
                // go unused.
                Intent intent = new Intent("update");
                intent.putExtra("message", simple);
                getApplicationContext().sendBroadcast(intent);
            } else {
                Log.d("", "SENDNOTIFICATION" + msg);
                NotificationCompat.Builder mBuilder;
                mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent contentIntent;
                if (sound > 0 && soundOn) {
                    // Tapping opens SplashActivity_; with request code 0 and flags 0, each call
                    // yields the same PendingIntent for this target.
                    contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, SplashActivity_.class), 0);
                    // BigTextStyle lets long localized texts expand in full, and setAutoCancel
                    // removes the notification when it is tapped.
                    mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.APP_NAME)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + sound)).setAutoCancel(true).setContentText(msg);
                } else {
                    contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, SplashActivity_.class), 0);
                    mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.APP_NAME)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setAutoCancel(true).setContentText(msg);
                }
                mBuilder.setContentIntent(contentIntent);
                mNotificationManager.notify(NOTIFICATION_ID,mBuilder.build());
            }
        }catch (IndexOutOfBoundsException e) {
            // Only IndexOutOfBoundsException is caught here; it is printed and the message is
            // dropped.
            e.printStackTrace();
        }


    }
}
