/*
 * Holds device-wide state in one shared instance: network and GPS availability, display sizes and
 * the popup sizes derived from them, and the latest GPS fix with its accuracy. Setters write to
 * the instance from getInstance(), and getters read the object they are called on, so callers go
 * through getInstance() for both.
 */
package com.elranix.glamble;

import java.util.Date;

public class NVM_device {

    private static NVM_device ourInstance = new NVM_device();
    private boolean deviceRooted;
    private boolean spoofingWarning;

    private boolean networkAvailable;
    private boolean gpsAvailable;
    private int displayHeight;
    private int displayWidth;
    private int popupHeight;
    private int popupWidth;

    private double gpsLongitude;
    private double gpsLatitude;
    private Date gpsDate;
    private float gpsAccuracy;
    /**
     * Threshold for checkGpsAccuracy; a fix must report a value strictly below it.
     */
    private final float gpsMinimumAccuracy = 10.0f;

    private double newAssetGpsLongitude = 0.0;
    private double newAssetGpsLatitude = 0.0;

    public static NVM_device getInstance() {
        return ourInstance;
    }

    /**
     * Starts with no fix: coordinates 0,0, a date at the epoch and the largest float as accuracy,
     * so checkGpsAccuracy is false until a real accuracy is set.
     */
    public NVM_device() {
        super();
        networkAvailable = false;
        gpsAvailable = false;
        gpsLongitude = 0.0;
        gpsLatitude = 0.0;
        gpsDate = new Date(0);
        gpsAccuracy = Float.MAX_VALUE;
    }

    public void setDeviceRooted(boolean isRooted) {
        getInstance().deviceRooted = isRooted;
    }

    public void setSpoofingWarning(boolean warn) {
        getInstance().spoofingWarning = warn;
    }

    public boolean getSpoofingWarning() {
        return getInstance().spoofingWarning;
    }

    public void setNetworkAvailable(boolean available) {
        getInstance().networkAvailable = available;
    }

    public boolean isNetworkAvailable() { return getInstance().networkAvailable; }

    public void setGpsAvailable(boolean available) { getInstance().gpsAvailable = available;}

    public boolean isGpsAvailable() { return getInstance().gpsAvailable; }

    public void setDisplayHeight(int displayHeight) {
        getInstance().displayHeight = displayHeight;
        // Popup height is the display height divided by 1.6 and truncated; for example, 1920
        // becomes 1200 and 1000 becomes 625.
        getInstance().setPopupHeight((int)(displayHeight / 1.6));
    }
    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setDisplayWidth(int displayWidth) {
        getInstance().displayWidth = displayWidth;
        // Popup width always equals the display width.
        getInstance().setPopupWidth(displayWidth);
    }
    public int getDisplayWidth() {
        return displayWidth;
    }

    private void setPopupHeight(int popupHeight) {
        getInstance().popupHeight = popupHeight;
    }
    public int getPopupHeight() {
        return popupHeight;
    }

    private void setPopupWidth(int popupWidth) {
        getInstance().popupWidth = popupWidth;
    }
    public int getPopupWidth() {
        return popupWidth;
    }

    public void setGpsLatitude(double gpsLatitude) {
        getInstance().gpsLatitude = gpsLatitude;
    }
    public double getGpsLatitude() { return gpsLatitude; }

    public void setGpsLongitude(final double gpsLongitude){ getInstance().gpsLongitude = gpsLongitude;}
    public double getGpsLongitude() { return gpsLongitude; }

    public void setGpsDate(Date gpsDate) {
        getInstance().gpsDate = gpsDate;
    }
    public Date getGpsDate() { return gpsDate;}

    public void setGpsAccuracy(final float gpsAccuracy) { getInstance().gpsAccuracy = gpsAccuracy;}
    public float getGpsAccuracy() { return gpsAccuracy;}
    /**
     * True only when accuracy is below 10.0: 9.5 passes, while 10.0 and the initial
     * Float.MAX_VALUE fail.
     */
    public boolean checkGpsAccuracy() { return getInstance().gpsAccuracy < getInstance().getGpsMinimumAccuracy();}
    public float getGpsMinimumAccuracy() {return gpsMinimumAccuracy;}

}
