/*
 * Stand-in for Adobe's AppMeasurement library (com.adobe.adms.measurement.ADMS_Measurement): one
 * shared instance that keeps the settings and variables it is given and, on each track call,
 * logs them (tag "ADMS_Measurement") instead of sending a hit.
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

public final class ADMS_Measurement {

    private static final String TAG = "ADMS_Measurement";
    private static final ADMS_Measurement INSTANCE = new ADMS_Measurement();

    private String reportSuiteIDs;
    private String trackingServer;
    private boolean ssl;
    /**
     * Only stored and printed in describe. Unlike the real library, whose debug output depends on
     * this flag, this stub logs every call whether the flag is set or not.
     */
    private boolean debugLogging;

    private final Map<Integer, String> props = new TreeMap<>();
    private final Map<Integer, String> evars = new TreeMap<>();
    private final Map<Integer, String> hiers = new TreeMap<>();
    private String events;
    private String linkTrackVars;
    private String linkTrackEvents;
    private String channel;
    private String appState;
    private String appSection;
    private String currencyCode;

    private ADMS_Measurement() {
    }

    public static ADMS_Measurement sharedInstance(Context context) {
        return INSTANCE;
    }

    public static ADMS_Measurement sharedInstance() {
        return INSTANCE;
    }

    public synchronized void configureMeasurement(String reportSuiteIDs, String trackingServer) {
        this.reportSuiteIDs = reportSuiteIDs;
        this.trackingServer = trackingServer;
    }

    public synchronized void setReportSuiteIDs(String reportSuiteIDs) {
        this.reportSuiteIDs = reportSuiteIDs;
    }

    public synchronized void setTrackingServer(String trackingServer) {
        this.trackingServer = trackingServer;
    }

    public synchronized void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public synchronized void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    /**
     * Only logs. The real library's startActivity and stopActivity drive its lifecycle
     * measurement, which this stub does not do.
     */
    public void startActivity(Activity activity) {
        Log.d(TAG, "start activity " + (activity == null ? null : activity.getClass().getSimpleName()));
    }

    public void stopActivity() {
        Log.d(TAG, "stop activity");
    }

    public synchronized void setProp(int index, String value) {
        props.put(index, value);
    }

    public synchronized String getProp(int index) {
        return props.get(index);
    }

    public synchronized void setEvar(int index, String value) {
        evars.put(index, value);
    }

    public synchronized void setHier(int index, String value) {
        hiers.put(index, value);
    }

    public synchronized void setEvents(String events) {
        this.events = events;
    }

    public synchronized String getEvents() {
        return events;
    }

    public synchronized void setLinkTrackVars(String linkTrackVars) {
        this.linkTrackVars = linkTrackVars;
    }

    public synchronized void setLinkTrackEvents(String linkTrackEvents) {
        this.linkTrackEvents = linkTrackEvents;
    }

    public synchronized void setChannel(String channel) {
        this.channel = channel;
    }

    public synchronized void setAppState(String appState) {
        this.appState = appState;
    }

    public synchronized String getAppState() {
        return appState;
    }

    public synchronized void setAppSection(String appSection) {
        this.appSection = appSection;
    }

    public synchronized void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public synchronized void track() {
        Log.d(TAG, "track " + describe());
    }

    public synchronized void trackAppState(String state, Hashtable<String, Object> contextData) {
        Log.d(TAG, "track app state " + state + " " + contextData + " " + describe());
    }

    public synchronized void trackEvents(String events, Hashtable<String, Object> contextData) {
        Log.d(TAG, "track events " + events + " " + contextData + " " + describe());
    }

    public synchronized void clearVars() {
        props.clear();
        evars.clear();
        hiers.clear();
        events = null;
        linkTrackVars = null;
        linkTrackEvents = null;
        channel = null;
        appState = null;
        appSection = null;
        currencyCode = null;
    }

    private String describe() {
        return "{reportSuites=" + reportSuiteIDs + ", server=" + trackingServer + ", ssl=" + ssl
                + ", debug=" + debugLogging + ", channel=" + channel + ", appState=" + appState
                + ", appSection=" + appSection + ", events=" + events + ", linkTrackVars=" + linkTrackVars
                + ", linkTrackEvents=" + linkTrackEvents + ", currency=" + currencyCode
                + ", props=" + props + ", evars=" + evars + ", hiers=" + hiers + "}";
    }
}
