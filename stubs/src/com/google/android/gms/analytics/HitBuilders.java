/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.HitBuilders (the only served
 * release holding it, play-services-analytics 8.4.0, clashes at run time with the Google libraries
 * the app needs; later releases lack the class). Written from its callers: VVPollApp.reportCrash
 * builds new HitBuilders.ExceptionBuilder().setDescription(text).setFatal(true).build() and passes
 * the map to Tracker.send; ExceptionReporter does the same for uncaught exceptions. The keys are
 * the Measurement Protocol's: &t hit type, &exd description, &exf fatal (1 or 0).
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class ExceptionBuilder {
        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public ExceptionBuilder() {
            params.put("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            params.put("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            params.put("&exf", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(params);
        }
    }
}
