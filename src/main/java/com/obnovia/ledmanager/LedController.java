/*
 * Wraps the device's ActivityManager system service, forwarding LED on/off commands, beep requests
 * and LED state queries straight to it. The class keeps no LED state of its own, so every query
 * reads the current state back through the service.
 */
package com.obnovia.ledmanager;

import android.app.ActivityManager;
import android.content.Context;

public class LedController {
    private Context context;
    private ActivityManager activityManager;

    public LedController(Context context) {
        this.context = context;
        // "activity" is the value of Context.ACTIVITY_SERVICE. The cast relies on that service
        // being an ActivityManager that offers the LED and beep methods called below.
        this.activityManager = (ActivityManager) context.getSystemService("activity");
    }

    public void setBlueLed(boolean show) {
        this.activityManager.showBlue(show);
    }

    public void setYellowLed(boolean show) {
        this.activityManager.showYellow(show);
    }

    public void setGreenLed(boolean show) {
        this.activityManager.showGreen(show);
    }

    public void setRedLed(boolean show) {
        this.activityManager.showRed(show);
    }

    /**
     * The three arguments pass through unchanged; their units and allowed ranges are decided by
     * the service, not here.
     */
    public void playBeep(boolean close, int length, int times) {
        this.activityManager.playBeep(close, length, times);
    }

    public boolean isBlueLedOn() {
        return this.activityManager.isBlueLedShow();
    }

    public boolean isYellowLedOn() {
        return this.activityManager.isYellowLedShow();
    }

    public boolean isGreenLedOn() {
        return this.activityManager.isGreenLedShow();
    }

    public boolean isRedLedOn() {
        return this.activityManager.isRedLedShow();
    }

    public boolean isAllLedOn() {
        return this.activityManager.isAllLedShow();
    }

    public boolean isAllLedHidden() {
        return this.activityManager.isAllLedHide();
    }
}
