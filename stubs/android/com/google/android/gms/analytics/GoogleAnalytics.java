/*
 * Stand-in for Google Analytics, which no registry here serves and which is a tracking service,
 * not rebuilt: every tracker it makes keeps its hits here, where a caller can read them, and
 * nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final List<Map<String, String>> mHits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The configuration resource is not read: the stand-in sends nothing. */
    public Tracker newTracker(int configResId) {
        return new Tracker(mHits);
    }

    /** Every hit sent so far, oldest first, each with "&cd", the screen name at the time. */
    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
