package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the attribution SDK of an ad service that no registry serves. It keeps what it is
 * given and sends nothing anywhere.
 */
public class MobileAppTracker {

    private static MobileAppTracker instance;

    private final Context context;
    private final String advertiserId;
    private final String conversionKey;
    private Activity referralSource;
    private String googleAdvertisingId;
    private boolean limitAdTracking;
    private int sessions;

    private MobileAppTracker(Context context, String advertiserId, String conversionKey) {
        this.context = context;
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
    }

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(context, advertiserId, conversionKey);
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
        referralSource = activity;
    }

    public synchronized void setGoogleAdvertisingId(String id, boolean isLimitAdTrackingEnabled) {
        googleAdvertisingId = id;
        limitAdTracking = isLimitAdTrackingEnabled;
    }

    /** Counts the session; the real SDK would report it to its server. */
    public synchronized void measureSession() {
        sessions++;
    }
}
