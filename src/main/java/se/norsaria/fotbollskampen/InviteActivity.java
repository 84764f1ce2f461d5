/*
 * Shows an invite screen where the signed-in user can send an invite by SMS, mail, Facebook,
 * Twitter or WhatsApp. Each invite text is built from the app name, the user's display name and a
 * fixed link. The views, preferences and DAOs are not set in this class and must be assigned
 * before afterViews runs. afterViews loads the account, shows the team's chosen background for
 * premium users and reveals the WhatsApp button when allowed. The invite methods read the account
 * field that afterViews stores, so they rely on it having run first.
 */
package se.norsaria.fotbollskampen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.comscore.analytics.comScore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.sql.SQLException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

public class InviteActivity extends BaseABActivity {

  ImageView background;

  /**
   * Supplies the stored user id, which both account lookups in afterViews use as the primary key.
   */
  FKPreferences_ prefs;

  /**
   * Assigned from outside this class before afterViews runs; accounts are looked up by user id and
   * teams by the account's team id.
   */
  protected Dao<Account, Long> accountDao;
  protected Dao<Team, Long> teamDao;
  /**
   * Signed-in account stored at the end of afterViews; every invite method reads its display name
   * from here.
   */
  Account acc;

  /**
   * Created in onCreate and replaced with a fresh instance on each inviteFacebook call.
   */
  ShareDialog shareDialog;
  /**
   * Receives activity results forwarded from onActivityResult.
   */
  CallbackManager callbackManager;

  /**
   * Made visible only for the Trivia40 flavor when the WhatsApp package is installed; otherwise it
   * keeps the visibility the layout gives it.
   */
  Button whatsappbutton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The SDK is initialized before the callback manager and share dialog are created from it.
    FacebookSdk.sdkInitialize(getApplicationContext());

    callbackManager = CallbackManager.Factory.create();
    shareDialog = new ShareDialog(this);
  }

  /**
   * Needs the views, prefs and DAOs to be in place, so it runs after the layout is bound. Any
   * failure while loading the background is printed and ignored, so the screen still opens with
   * its default image.
   */
  public void afterViews() {

    // app variant check: only the Trivia40 build offers WhatsApp invites
    if (BuildConfig.FLAVOR.equals("Trivia40") && isWhatsappInstalled()){
      whatsappbutton.setVisibility(View.VISIBLE);
    }

    enableHomeAsUp();

    try {
      Account acc = accountDao.queryForId((long)prefs.userId().get());
      // The background is replaced only for premium accounts whose team id is nonzero.
      if (acc.is_premium() && acc.getTeam() != 0) {
        Team t = teamDao.queryForId((long)acc.getTeam());

        // file name part of the background image URL, used as cache key
        String filename = "";
        try{
          // Keeps the text after the last slash, so an image path "a/b/c.jpg" gives "c.jpg"; with
          // no slash, lastIndexOf returns -1 and the +1 makes the whole string the name.
          filename = t.getSelected_background().getImage().substring(t.getSelected_background().getImage().lastIndexOf('/')+1, t.getSelected_background().getImage().length());
        }catch (Exception e){
          e.printStackTrace();
        }

        File file = getCacheImageFile(filename);
        // A cached copy on disk is preferred and the URL is fetched only when none exists; in both
        // cases the default background drawable shows while loading and on error.
        if (file.exists()){
          Picasso.with(this)
                  .load(file)
                  .placeholder(R.drawable.background)
                  .error(R.drawable.background)
                  .into(background);
        }else{
          Picasso.with(this)
                  .load(t.getSelected_background().getImage())
                  .placeholder(R.drawable.background)
                  .error(R.drawable.background)
                  .into(background);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      // Stores the account in the field so the invite methods can use it; the lookup above only
      // filled a local variable. A SQLException leaves the field unchanged.
      acc = accountDao.queryForId((long)prefs.userId().get());
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  protected void inviteSms() {
    // The bare sms: URI opens the messaging app with no recipient, and the sms_body extra prefills
    // the message.
    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
    sendIntent.setData(Uri.parse("sms:"));
    sendIntent.putExtra("sms_body",  getString(R.string.INVITE_FRIENDS_SMS_SHARE_MESSAGE, getString(R.string.APP_NAME), acc.getDisplay_name(), "http://invite.example/app"));
    startActivity(sendIntent);

    // Each invite that is actually started logs a custom analytics event; in the Trivia40 flavor
    // the SMS, Facebook, mail and Twitter invites also set a comScore label.
    Answers.getInstance().logCustom(new CustomEvent("Invite SMS"));

    if (BuildConfig.FLAVOR.equals("Trivia40")) {
      comScore.setAutoStartLabel("Invite", "SMS");
    }
  }

  protected void inviteFacebook() {

    try {
      // When the SDK reports that link content cannot be shown, nothing is displayed and no event
      // is logged.
      if (ShareDialog.canShow(ShareLinkContent.class)) {
        shareDialog = new ShareDialog(this);
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(getString(R.string.INVITE_FRIENDS_MAIL_SHARE_SUBJECT, getString(R.string.APP_NAME)))
                .setContentDescription(getString(R.string.INVITE_FRIENDS_FACEBOOK_SHARE_MESSAGE, getString(R.string.APP_NAME), acc.getDisplay_name(), "http://invite.example/app"))
                .setContentUrl(Uri.parse("http://invite.example/app"))
                .build();
        shareDialog.show(linkContent);
        Answers.getInstance().logCustom(new CustomEvent("Invite Facebook"));

        if (BuildConfig.FLAVOR.equals("Trivia40")) {
          comScore.setAutoStartLabel("Invite", "Facebook");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void inviteMail() {
    Intent intent = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type limits the chooser to apps that handle mail, and the null title
    // leaves the platform's default heading.
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.INVITE_FRIENDS_MAIL_SHARE_SUBJECT, getString(R.string.APP_NAME)));
    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.INVITE_FRIENDS_MAIL_SHARE_MESSAGE, getString(R.string.APP_NAME), acc.getDisplay_name(), "http://invite.example/app"));
    Intent mailer = Intent.createChooser(intent, null);
    startActivity(mailer);
    Answers.getInstance().logCustom(new CustomEvent("Invite mail"));

    if (BuildConfig.FLAVOR.equals("Trivia40")) {
      comScore.setAutoStartLabel("Invite", "Mail");
    }
  }

  protected void inviteTwitter() {
    // Opens the tweet composer prefilled with the invite text; the user still has to send it.
    TweetComposer.Builder builder = new TweetComposer.Builder(this)
            .text(getString(R.string.INVITE_FRIENDS_TWITTER_SHARE_MESSAGE, getString(R.string.APP_NAME), acc.getDisplay_name(), "http://invite.example/app"));

    builder.show();
    Answers.getInstance().logCustom(new CustomEvent("Invite Twitter"));

    if (BuildConfig.FLAVOR.equals("Trivia40")) {
      comScore.setAutoStartLabel("Invite", "Twitter");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwarded after the base class so that SDK dialogs get their results.
    callbackManager.onActivityResult(requestCode, resultCode, data);

  }

  protected void inviteWhatsapp() {

    Context context = this;
    PackageManager pm = context.getPackageManager();
    Intent waIntent = new Intent(Intent.ACTION_SEND);

    waIntent.setType("text/plain");
    // Uses the same message resource as the Twitter invite.
    String text = getString(R.string.INVITE_FRIENDS_TWITTER_SHARE_MESSAGE, getString(R.string.APP_NAME), acc.getDisplay_name(), "http://invite.example/app");

    try {
      // Throws NameNotFoundException if the app is missing, which skips the share and the event.
      pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
      //Check if package exists or not. If not then code
      //in catch block will be called

      waIntent.setPackage("com.whatsapp");
      waIntent.putExtra(Intent.EXTRA_TEXT, text);
      // The package set on the intent limits the chooser to that single app.
      startActivity(Intent.createChooser(waIntent, "Share with"));

      Answers.getInstance().logCustom(new CustomEvent("Invite Whatsapp"));
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns whether the package lookup succeeds; the thrown NameNotFoundException is how a missing
   * app is detected.
   */
  private boolean isWhatsappInstalled() {

    boolean whatsappInstalledOrNot ;
    PackageManager pm = getPackageManager();
    try {
      pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
      whatsappInstalledOrNot = true;
    } catch (PackageManager.NameNotFoundException e) {
      whatsappInstalledOrNot = false;
    }
    return whatsappInstalledOrNot;
  }

}
