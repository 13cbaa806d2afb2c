/*
 * Stand-in for the Google Analytics tracker (see GoogleAnalytics).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> mHits;
    private String mScreenName;

    Tracker(List<Map<String, String>> hits) {
        mHits = hits;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        if (mScreenName != null) {
            sent.put("&cd", mScreenName);
        }
        mHits.add(sent);
    }
}
