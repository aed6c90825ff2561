/*
 * Stand-in for a Google Analytics tracker (an analytics service, not rebuilt here): it keeps its
 * settings and sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
    private final String mTrackingId;
    private boolean mAdvertisingIdCollection;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }
}
