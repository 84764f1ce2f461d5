/*
 * Holds the mutable state of one ad space: the current ad, its markup, media, animation,
 * dimensions, frame, behaviour, device info and collected errors. Most members are plain
 * accessors. initialize builds the device info, a zero frame, the ad manager and an empty error
 * list from a context and a controller. The behaviour and sid helper are only ever set from
 * outside, and initialize, addExceptionLog and getSid all depend on them being in place first.
 */
package com.bellemex.adspace;

import android.content.Context;
import android.location.Location;

import com.bellemex.AdInfo;
import com.bellemex.adspace.helpers.SidHelper;
import com.bellemex.adspace.models.AdBehaviour;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdSpaceFrame;
import com.bellemex.adspace.models.RunTaskState;
import com.bellemex.exception.WSException;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AVMediaObject;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.managers.AdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represent the AdSpace model
 *
 */

public class AdSpaceModel {


    /**
     * Public and non-final, so each model carries its own copy that callers can read or reassign.
     */
    public int PARENT_VIEW_SWITCHER_ID = 150001;

    private AdAnimationObject adAnimation = null;
    private String adHtml = "";
    private AVMediaObject autoPlayMedia;
    private Location userCurrentLocation;
    /**
     * Together with the empty adHtml, these are the defaults a fresh model reports before any
     * setter runs.
     */
    private AdEndAction defaultAdEndAction = AdEndAction.DESTROY;
    private RunTaskState adSpaceRunTaskState = RunTaskState.READY;
    private AdDimensionObject adDimension;

    private AdInfo currentAdInfo;
    private DeviceInfo deviceInfo;
    private AdManager adManager;
    private AdSpaceFrame frame;
    private AdBehaviour adBehaviour;
    /**
     * Null until initialize or setExceptionLogHolder assigns a list.
     */
    private List<WSException> exceptionLogHolder;

    private SidHelper sidHelper;

    /**
     * Protected, so instances come only from this package or from subclasses.
     */
    protected AdSpaceModel() {
        // forbid to public usage
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public void setAdManager(AdManager adManager) {
        this.adManager = adManager;
    }

    public AdInfo getCurrentAdInfo() {
        return currentAdInfo;
    }

    public void setCurrentAdInfo(AdInfo currentAdInfo) {
        this.currentAdInfo = currentAdInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public AdAnimationObject getAdAnimation() {
        return adAnimation;
    }

    public void setAdAnimation(AdAnimationObject adAnimation) {
        this.adAnimation = adAnimation;
    }

    public SidHelper getSidHelper() {
        return sidHelper;
    }

    public void setSidHelper(SidHelper sidHelper) {
        this.sidHelper = sidHelper;
    }

    public String getAdHtml() {
        return adHtml;
    }

    public void setAdHtml(String adHtml) {
        this.adHtml = adHtml;
    }


    public AdSpaceFrame getFrame() {
        return frame;
    }

    public void setFrame(AdSpaceFrame frame) {
        this.frame = frame;
    }

    public AdBehaviour getAdBehaviour() {
        return adBehaviour;
    }

    public void setAdBehaviour(AdBehaviour adBehaviour) {
        this.adBehaviour = adBehaviour;
    }


    public AVMediaObject getAutoPlayMedia() {
        return autoPlayMedia;
    }

    public void setAutoPlayMedia(AVMediaObject autoPlayMedia) {
        this.autoPlayMedia = autoPlayMedia;
    }

    public Location getUserCurrentLocation() {
        return userCurrentLocation;
    }

    public void setUserCurrentLocation(Location userCurrentLocation) {
        this.userCurrentLocation = userCurrentLocation;
    }

    public AdEndAction getDefaultAdEndAction() {
        return defaultAdEndAction;
    }

    public void setDefaultAdEndAction(AdEndAction defaultAdEndAction) {
        this.defaultAdEndAction = defaultAdEndAction;
    }

    public RunTaskState getAdSpaceRunTaskState() {
        return adSpaceRunTaskState;
    }

    public void setAdSpaceRunTaskState(RunTaskState adSpaceRunTaskState) {
        this.adSpaceRunTaskState = adSpaceRunTaskState;
    }

    public AdDimensionObject getAdDimension() {
        return adDimension;
    }

    public void setAdDimension(AdDimensionObject adDimension) {
        this.adDimension = adDimension;
    }


    public List<WSException> getExceptionLogHolder() {
        return exceptionLogHolder;
    }

    public void setExceptionLogHolder(List<WSException> exceptionLogHolder) {
        this.exceptionLogHolder = exceptionLogHolder;
    }



    /**
     * adBehaviour must already be set, because its regulated-mode flag is copied into the new
     * DeviceInfo. Each call replaces the frame, the ad manager and the exception list, dropping
     * any errors logged earlier.
     */
    public void initialize(Context adContext, AdSpaceController adSpace){
        deviceInfo = new DeviceInfo(adContext);
        deviceInfo.setRegulatedMode(adBehaviour.isRegulatedModeEnabled());
        frame= new AdSpaceFrame(0,0,0,0);
        adManager = new AdManager(adContext, adSpace);
        exceptionLogHolder = new ArrayList<WSException>();
    }


    /**
     * Requires initialize or setExceptionLogHolder first. The ArrayList created by initialize
     * accepts duplicates and null.
     */
    public void addExceptionLog(WSException wsException){
        exceptionLogHolder.add(wsException);
    }

    /**
     * Delegates to the helper, so setSidHelper must have been called first.
     */
    public String getSid(){
        return sidHelper.getSid();
    }

    /**
     * Unlike setUserCurrentLocation, this ignores a null location and keeps the last known one.
     */
    public void setCoordinates(Location loc){
        if(loc!=null){
            userCurrentLocation = loc;
        }
    }

    /**
     * True once any media object is set; setting it back to null makes this false again.
     */
    public boolean hasAutoPlayMedia(){
        return getAutoPlayMedia() != null;
    }

}
