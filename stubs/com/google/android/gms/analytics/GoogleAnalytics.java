/*
 * Stand-in for the analytics service (outside code that no registry here serves). There is no
 * analytics server: trackers write their hits to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** The stand-in logs every hit, whatever the level. */
    public static class Logger {
        public void setLogLevel(int level) {
        }
    }
}
