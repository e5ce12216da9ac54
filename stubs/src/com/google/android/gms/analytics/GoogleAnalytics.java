/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.GoogleAnalytics (the only
 * served release holding it, play-services-analytics 8.4.0, clashes at run time with the Google
 * libraries the app needs; later releases lack the class). Written from its caller
 * VVPollApp.getTracker: GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker).
 * newTracker reads the tracking id from the configuration resource (<string name="ga_trackingId">)
 * and returns a Tracker that keeps and logs the hits it is sent; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context application = context.getApplicationContext();
            instance = new GoogleAnalytics(application != null ? application : context);
        }
        return instance;
    }

    /** A tracker configured by the XML resource configResId (its ga_trackingId string). */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(configResId);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
            }
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
            Log.w(TAG, "Cannot read the tracker configuration " + configResId, e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return new Tracker(trackingId);
    }
}
