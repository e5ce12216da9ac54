/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.Tracker (the only served
 * release holding it, play-services-analytics 8.4.0, clashes at run time with the Google libraries
 * the app needs; later releases lack the class). Written from its callers: VVPollApp sends
 * exception hits with send(new HitBuilders.ExceptionBuilder()...build()), and ExceptionReporter
 * sends the uncaught ones. Each hit gets the tracker's tracking id (&tid), is logged, and the last
 * MAX_KEPT_HITS are kept in memory (getSentHits) instead of being sent to Google.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GATracker";
    private static final int MAX_KEPT_HITS = 100;

    private final String trackingId;
    private final LinkedList<Map<String, String>> sentHits = new LinkedList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Records a hit built by HitBuilders; safe from any thread (the crash handler calls it). */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<String, String>(params);
        if (trackingId != null) {
            hit.put("&tid", trackingId);
        }
        synchronized (sentHits) {
            sentHits.add(hit);
            while (sentHits.size() > MAX_KEPT_HITS) {
                sentHits.removeFirst();
            }
        }
        Log.i(TAG, "hit " + hit);
    }

    /** The hits sent so far (the last MAX_KEPT_HITS), oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<Map<String, String>>(sentHits);
        }
    }
}
