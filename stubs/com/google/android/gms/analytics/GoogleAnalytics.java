/*
 * Stand-in for Google Analytics (an analytics service, not rebuilt here): it hands out trackers
 * that record nothing, and a logger whose level can be set.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Logger mLogger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** A tracker configured by an XML resource of the app. */
    public Tracker newTracker(int configResId) {
        return new Tracker("config:" + configResId);
    }

    public static class Logger {
        private int mLogLevel;

        public void setLogLevel(int level) {
            mLogLevel = level;
        }
    }
}
