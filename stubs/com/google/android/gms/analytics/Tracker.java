package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: sends nothing anywhere; each hit is written to the log
 * (tag "Analytics", info level) with the current screen name.
 */
public class Tracker {

    private static final String TAG = "Analytics";

    private final String name;
    private String screenName;

    Tracker(String name) {
        this.name = name;
    }

    public synchronized void enableExceptionReporting(boolean enable) {
        Log.i(TAG, name + ": exception reporting " + (enable ? "on" : "off") + " (not sent)");
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> logged = new LinkedHashMap<>();
        logged.put("screen", screenName);
        logged.putAll(hit);
        Log.i(TAG, name + ": hit (not sent) " + logged);
    }
}
