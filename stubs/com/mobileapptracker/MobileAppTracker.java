package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the attribution SDK of an ad service that no registry serves. It hands out the one
 * instance that init makes, and sends nothing anywhere.
 */
public class MobileAppTracker {

    private static MobileAppTracker instance;

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker();
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
    }

    public void setGoogleAdvertisingId(String id, boolean isLimitAdTrackingEnabled) {
    }

    /** The real SDK would report the session to its server. */
    public void measureSession() {
    }
}
