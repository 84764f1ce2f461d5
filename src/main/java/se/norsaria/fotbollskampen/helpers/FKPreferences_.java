/*
 * Reads and writes the app's settings in the default SharedPreferences through AndroidAnnotations
 * field objects. Each getter on the outer class returns a field bound to one key, spelled exactly
 * like the method, with the default declared on the matching FKPreferences method. edit() returns
 * an editor whose methods return the same keys as chainable editor fields. Values are read with a
 * field's get(), and writes collect in the editor until its apply() call stores them.
 */
package se.norsaria.fotbollskampen.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class FKPreferences_
    extends SharedPreferencesHelper
{

    public FKPreferences_(Context context) {
        // The app's default preferences file matches the APPLICATION_DEFAULT scope in
        // FKPreferences, so these values are shared with code that reads PreferenceManager's
        // default preferences directly, such as GcmIntentService.
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public FKPreferences_ .FKPreferencesEditor_ edit() {
        // Each call makes a new editor on the same SharedPreferences; nothing is stored until that
        // editor is applied.
        return new FKPreferences_ .FKPreferencesEditor_(getSharedPreferences());
    }

    public StringPrefField token() {
        // The empty string is returned when no token is stored, so a stored empty value reads the
        // same as a missing one.
        return stringField("token", "");
    }

    public IntPrefField userId() {
        return intField("userId", 0);
    }

    public IntPrefField NotValidatedUserId() {
        return intField("NotValidatedUserId", 0);
    }

    public StringPrefField newsletterUsers() {
        // Defaults to the two characters {} rather than the empty string used by the other string
        // keys.
        return stringField("newsletterUsers", "{}");
    }

    public StringPrefField VerifyReceipt() {
        return stringField("VerifyReceipt", "");
    }

    public BooleanPrefField termsAndConditionAccepted() {
        return booleanField("termsAndConditionAccepted", false);
    }

    public StringPrefField GcmId() {
        return stringField("GcmId", "");
    }

    public LongPrefField lastRefresh() {
        // Read with the long accessor and default 0L; the stored value must stay a long, since
        // SharedPreferences throws ClassCastException when a key is read as another type.
        return longField("lastRefresh", 0L);
    }

    public BooleanPrefField refresh() {
        return booleanField("refresh", false);
    }

    public BooleanPrefField firstTime() {
        return booleanField("firstTime", false);
    }

    public BooleanPrefField firstViewActive() {
        return booleanField("firstViewActive", false);
    }

    public BooleanPrefField enablePushSound() {
        // GcmIntentService reads the key enablePushSound directly with default true, so renaming
        // the key or changing this default would make the two disagree.
        return booleanField("enablePushSound", true);
    }

    public BooleanPrefField enableComments() {
        return booleanField("enableComments", true);
    }

    public StringPrefField etag() {
        return stringField("etag", "");
    }

    public StringPrefField LeaderBoardetag() {
        return stringField("LeaderBoardetag", "");
    }

    public StringPrefField etagJson() {
        return stringField("etagJson", "");
    }

    public BooleanPrefField soundEnabled() {
        return booleanField("soundEnabled", true);
    }

    public BooleanPrefField challengeNotification() {
        return booleanField("challengeNotification", true);
    }

    public BooleanPrefField yourTurnNotification() {
        return booleanField("yourTurnNotification", true);
    }

    public BooleanPrefField reminderNotification() {
        return booleanField("reminderNotification", true);
    }

    public BooleanPrefField gameEndedNotification() {
        return booleanField("gameEndedNotification", true);
    }

    public BooleanPrefField updateDrawer() {
        return booleanField("updateDrawer", false);
    }

    /**
     * The self-referencing type parameter lets each editor field's put() return this editor, so
     * several keys can be set in one chain, e.g. edit().token().put(t).userId().put(id).apply().
     */
    public final static class FKPreferencesEditor_
        extends EditorHelper<FKPreferences_ .FKPreferencesEditor_>
    {

        /**
         * Package-private, so editors are obtained only through FKPreferences_.edit(), which
         * passes in the preferences it wraps.
         */
        FKPreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<FKPreferences_ .FKPreferencesEditor_> token() {
            // Editor keys carry no defaults; they must match the reader keys above letter for
            // letter, or writes land under a different key than reads.
            return stringField("token");
        }

        public IntPrefEditorField<FKPreferences_ .FKPreferencesEditor_> userId() {
            return intField("userId");
        }

        public IntPrefEditorField<FKPreferences_ .FKPreferencesEditor_> NotValidatedUserId() {
            return intField("NotValidatedUserId");
        }

        public StringPrefEditorField<FKPreferences_ .FKPreferencesEditor_> newsletterUsers() {
            return stringField("newsletterUsers");
        }

        public StringPrefEditorField<FKPreferences_ .FKPreferencesEditor_> VerifyReceipt() {
            return stringField("VerifyReceipt");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> termsAndConditionAccepted() {
            return booleanField("termsAndConditionAccepted");
        }

        public StringPrefEditorField<FKPreferences_ .FKPreferencesEditor_> GcmId() {
            return stringField("GcmId");
        }

        public LongPrefEditorField<FKPreferences_ .FKPreferencesEditor_> lastRefresh() {
            // Paired with the long reader above; putting through this field keeps the stored type
            // long.
            return longField("lastRefresh");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> refresh() {
            return booleanField("refresh");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> firstTime() {
            return booleanField("firstTime");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> firstViewActive() {
            return booleanField("firstViewActive");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> enablePushSound() {
            return booleanField("enablePushSound");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> enableComments() {
            return booleanField("enableComments");
        }

        public StringPrefEditorField<FKPreferences_ .FKPreferencesEditor_> etag() {
            return stringField("etag");
        }

        public StringPrefEditorField<FKPreferences_ .FKPreferencesEditor_> LeaderBoardetag() {
            return stringField("LeaderBoardetag");
        }

        public StringPrefEditorField<FKPreferences_ .FKPreferencesEditor_> etagJson() {
            return stringField("etagJson");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> soundEnabled() {
            return booleanField("soundEnabled");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> challengeNotification() {
            return booleanField("challengeNotification");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> yourTurnNotification() {
            return booleanField("yourTurnNotification");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> reminderNotification() {
            return booleanField("reminderNotification");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> gameEndedNotification() {
            return booleanField("gameEndedNotification");
        }

        public BooleanPrefEditorField<FKPreferences_ .FKPreferencesEditor_> updateDrawer() {
            return booleanField("updateDrawer");
        }

    }

}
