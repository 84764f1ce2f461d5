/*
 * Sends app analytics through the measurement library's shared singleton, so every method here
 * reads and changes one object and its variables. configureAppMeasurement sets the report suites,
 * server, debug logging and SSL, and startActivity and stopActivity bracket an Activity's
 * lifetime; these pass an Activity to sharedInstance, while the rest take the no-argument form.
 * The custom event, app state, login and register methods attach context data and send one call
 * each, without clearing variables afterwards. sendStaticsWithScreen builds a screen hit from the
 * section path, sets props, a hierarchy and eVars that mirror those props, then sends it and
 * clears the variables.
 */
package se.norsaria.fotbollskampen.helpers;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

import se.norsaria.fotbollskampen.BuildConfig;

public class TrackingHelper {

    /**
     * Public flag that nothing in this class reads; every method here tracks whatever its value.
     */
    public static final boolean IS_TRACKING = true;
    // Values to initialize AppMeasurement
    private static final String TRACKING_RSID = "YOUR_REPORT_SUITE_ID,YOUR_SECOND_REPORT_SUITE_ID";
    private static final String TRACKING_SERVER = "tracking.example";

    // Starting Activity
    public static void startActivity(Activity activity){
        // The Activity-taking form of sharedInstance is the one that gives the singleton a
        // context.
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(activity);
        measurement.startActivity(activity);
    }

    // Stopping Activity
    public static void stopActivity(){
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        measurement.stopActivity();
    }

    // Configuring AppMeasurement
    public static void configureAppMeasurement(Activity activity){
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(activity);
        measurement.configureMeasurement(TRACKING_RSID, TRACKING_SERVER);
        // Debug logging and SSL stay set on the singleton for every later call.
        measurement.setDebugLogging(true);
        measurement.setSSL(true);
    }


    // Tracking Custom Events
    public static void trackCustomEvents(String event){
        // [ContextDataKey, Value];
        Hashtable<String,Object> contextData = new Hashtable<String,Object>();
        // Every call sends this same fixed pair, so the event name is the only input that varies.
        contextData.put("contextKey", "value");

        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        measurement.trackEvents(event, contextData);
    }
    // Tracking Custom App State
    public static void trackCustomAppState(String event){
        // [ContextDataKey, Value];
        Hashtable<String,Object> contextData = new Hashtable<String,Object>();
        contextData.put("contextKey", "value");

        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        measurement.trackAppState(event, contextData);
    }

    // Tracking Login Account
    public static void trackLogonEvent(String username, String idRegister){
        // [ContextDataKey, Value];
        Hashtable<String,Object> contextData = new Hashtable<String,Object>();
        contextData.put("username", username);
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        // Names which variables ride along with this call: events plus the listed eVars.
        measurement.setLinkTrackVars("events,eVar13,eVar17,eVar18,eVar19,eVar20,eVar23,eVar30,eVar37");
        measurement.setEvents("event21");
        // Copied from getEvents so the tracked events match event21 just set.
        measurement.setLinkTrackEvents(measurement.getEvents());
        measurement.setEvar(13, "trivial android");
        measurement.setEvar(17, "aplicacion_android");
        measurement.setEvar(18, "mediagroup");
        measurement.setEvar(19, "radiostation");
        measurement.setEvar(20, "radio.example");
        measurement.setProp(23, BuildConfig.VERSION_NAME);
        measurement.setEvar(30, "radio");
        // The only difference from trackRegisterAccount, which sends a fixed value here.
        measurement.setEvar(37, idRegister);

        // Nothing is cleared afterwards, so these events and eVars remain on the singleton until
        // something calls clearVars, as sendStaticsWithScreen does at its end.
        measurement.trackAppState("ok login", contextData);
    }
    // Tracking Register Account
    public static void trackRegisterAccount(String username){
        // [ContextDataKey, Value];
        Log.e("trackHelper","trackregister");
        Hashtable<String,Object> contextData = new Hashtable<String,Object>();
        contextData.put("username", username);

        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        measurement.setLinkTrackVars("events,eVar13,eVar17,eVar18,eVar19,eVar20,eVar23,eVar30,eVar37");
        measurement.setEvents("event21");
        measurement.setLinkTrackEvents(measurement.getEvents());
        measurement.setEvar(13, "trivial android");
        measurement.setEvar(17, "aplicacion_android");
        measurement.setEvar(18, "mediagroup");
        measurement.setEvar(19, "radiostation");
        measurement.setEvar(20, "radio.example");
        measurement.setProp(23, BuildConfig.VERSION_NAME);
        measurement.setEvar(30, "radio");
        measurement.setEvar(37, "clasico");

        // Like trackLogonEvent, leaves its variables set on the shared instance.
        measurement.trackAppState("ok registro", contextData);
    }

    public static void sendStaticsWithScreen(String type, String section, String subsection, String subsubsection, String detailPage, String username){
        Log.e("TRACKHELPER", "TRACKING "+detailPage);
        // dynamic account configuration
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        // Overrides the configured report suites for this hit and every later one, since it is
        // never restored.
        measurement.setReportSuiteIDs("YOUR_PREPROD_REPORT_SUITE_ID");
        measurement.setChannel(section);
        // Each level is used only when the one above it is present. Example: section "home",
        // subsection "news", no subsubsection, detailPage "x" gives prop1 "home>news" and app
        // state "home:news:x".
        if(section != null){
            measurement.setAppState(section);
            if(subsection != null){
                measurement.setProp(1, String.format("%s>%s", section, subsection));
                measurement.setAppState(String.format("%s:%s", section, subsection));
                if(subsubsection != null){
                    measurement.setProp(2, String.format("%s>%s>%s", section, subsection, subsubsection));
                    measurement.setAppState(String.format("%s:%s:%s", section, subsection, subsubsection));
                }
            }
            // Appended to the deepest app state built so far; ignored when section is null.
            if(detailPage != null){
                measurement.setAppState(String.format("%s:%s", measurement.getAppState(), detailPage));
            }
        }

        measurement.setProp(3, type);
        measurement.setProp(14, "espa\u00f1a");
        measurement.setProp(17, "aplicacion_android");
        measurement.setProp(18, "mediagroup");
        measurement.setProp(19, "radiostation");
        measurement.setProp(20, "radio.example");
        measurement.setProp(22, "musical");
        measurement.setProp(23, BuildConfig.VERSION_NAME);
        // Starts as the anonymous value; TextUtils.isEmpty treats null and "" alike, so only a
        // non-empty username sets prop34 and switches prop62.
        measurement.setProp(62, "anonimo");
        measurement.setProp(30, "radio");
        measurement.setProp(32, "trivial android");
        if (!TextUtils.isEmpty(username)) {
            measurement.setProp(34, username);
            measurement.setProp(62, "logueado");
        }


        // Reset first so a call with no section sends an empty hierarchy.
        measurement.setHier(1, "");
        // The hierarchy always ends with an empty detail element
        String appStateDetail = "";
        if(section != null){
            if(subsection != null){
                if(subsubsection != null){
                    // Built from props 18, 17, 19, 32 and 23 set just above, then the section
                    // path, then the empty detail, so the string ends with ">". Example: section
                    // "home" alone gives "mediagroup>aplicacion_android>radiostation>trivial
                    // android><version>>home>".
                    measurement.setHier(1, String.format("%s>%s>%s>%s>%s>%s>%s>%s>%s", measurement.getProp(18), measurement.getProp(17), measurement.getProp(19), measurement.getProp(32), measurement.getProp(23), section, subsection, subsubsection, appStateDetail));
                }else{
                    measurement.setHier(1, String.format("%s>%s>%s>%s>%s>%s>%s>%s", measurement.getProp(18), measurement.getProp(17), measurement.getProp(19), measurement.getProp(32), measurement.getProp(23), section, subsection, appStateDetail));
                }
            }
            else{
                measurement.setHier(1, String.format("%s>%s>%s>%s>%s>%s>%s", measurement.getProp(18), measurement.getProp(17), measurement.getProp(19), measurement.getProp(32), measurement.getProp(23), section, appStateDetail));
            }
        }
        // Must follow the app state steps above, since it copies the final state.
        measurement.setEvar(3, measurement.getAppState());
        measurement.setEvar(4, "D=ch");

        // Each mirrored eVar is set only when its prop is non-null here; prop1 and prop2 exist
        // only with a subsection, and prop3 only when type is non-null.
        if(measurement.getProp(1) != null)
            measurement.setEvar(1, "D=c1");
        if(measurement.getProp(2) != null)

            measurement.setEvar(6, "D=c2");
        if(measurement.getProp(3) != null)

            measurement.setEvar(7, "D=c3");
        if(measurement.getProp(14) != null)

            measurement.setEvar(14, "D=c14");
        if(measurement.getProp(17) != null)

            measurement.setEvar(17, "D=c17");
        if(measurement.getProp(18) != null)

            measurement.setEvar(18, "D=c18");
        if(measurement.getProp(19) != null)

            measurement.setEvar(19, "D=c19");
        if(measurement.getProp(20) != null)

            measurement.setEvar(20, "D=c20");
        if(measurement.getProp(23) != null)

            measurement.setEvar(23, "D=c23");
        if(measurement.getProp(30) != null)

            measurement.setEvar(30, "D=c30");
        if(measurement.getProp(31) != null)

            measurement.setEvar(62, "D=c31");
        if(measurement.getProp(32) != null)

            measurement.setEvar(13, "D=c32");
        if(measurement.getProp(34) != null)

            measurement.setEvar(43, "D=c34");
        if(measurement.getProp(45) != null)

            measurement.setEvar(45, "D=c45");


        if(measurement.getProp(62) != null)
            measurement.setEvar(22, "D=c62");

        measurement.setDebugLogging(true);

        measurement.setAppSection("");
        // Replaces any events left by earlier calls, such as event21 from the login and register
        // methods.
        measurement.setEvents("event2" );
        measurement.setCurrencyCode("EUR");

        // Overrides the server given in configureAppMeasurement for this and later calls.
        measurement.setTrackingServer("tracking.example");


        measurement.track();
        // Clearing after the send keeps this screen's props and eVars out of the next hit.
        measurement.clearVars();

    }
}
