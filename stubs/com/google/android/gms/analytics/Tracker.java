/*
 * Stand-in for the analytics tracker (outside code that no registry here serves). There is no
 * analytics server: send writes the hit to the log under the tag "Tracker".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    public static final String TAG = "Tracker";

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit " + new TreeMap<String, String>(hit));
    }
}
