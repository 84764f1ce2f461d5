/*
 * Declares each app setting as a method whose name becomes its preferences key and whose
 * annotation gives the value returned when that key is absent; FKPreferences_ implements these as
 * typed fields over the default preferences file.
 */
package se.norsaria.fotbollskampen.helpers;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * APPLICATION_DEFAULT selects the app's default SharedPreferences file rather than a file named
 * after this interface.
 */
@SharedPref(value = SharedPref.Scope.APPLICATION_DEFAULT)
public interface FKPreferences {
	
	@DefaultString("")
	String token();

	@DefaultInt(0)
	int userId();
    
	@DefaultInt(0)
	int NotValidatedUserId();
	
	@DefaultString("{}")
	String newsletterUsers();
	
	
	@DefaultString("")
	String VerifyReceipt();
	
	@DefaultBoolean(false)
	boolean termsAndConditionAccepted();
	
	@DefaultString("")
	String GcmId();
	
	@DefaultLong(0)
	long lastRefresh();
	
	@DefaultBoolean(false)
	boolean refresh();
	
	@DefaultBoolean(false)
	boolean firstTime();
	
	@DefaultBoolean(false)
	boolean firstViewActive();
	
	/**
	 * GcmIntentService reads this key directly with its own true default, so changing the default
	 * here means changing it there too.
	 */
	@DefaultBoolean(true)
	boolean enablePushSound();
	
	@DefaultBoolean(true)
	boolean enableComments();
	
	@DefaultString("")
	String etag();
	
	@DefaultString("")
	String LeaderBoardetag();
	
	@DefaultString("")
	String etagJson();
	
	@DefaultBoolean(true)
	boolean soundEnabled();

	@DefaultBoolean(true)
	boolean challengeNotification();

	@DefaultBoolean(true )
	boolean yourTurnNotification();

	@DefaultBoolean(true)
	boolean reminderNotification();

	@DefaultBoolean(true)
	boolean gameEndedNotification();

	@DefaultBoolean(false)
	boolean updateDrawer();
	
}
