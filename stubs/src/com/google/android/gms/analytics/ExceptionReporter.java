/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.ExceptionReporter (the only
 * served release holding it, play-services-analytics 8.4.0, clashes at run time with the Google
 * libraries the app needs; later releases lack the class). Written from its caller
 * VVPollApp.onCreate: new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(),
 * context), setExceptionParser(parser), then installed as the default uncaught exception handler.
 * For an uncaught exception it sends a fatal exception hit to the tracker, described by the parser
 * (a StandardExceptionParser when none is set), and then passes the exception on to the handler
 * that was the default before, as VVPollApp expects.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ExceptionReporter";

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final Context context;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previousHandler, Context context) {
        this.tracker = tracker;
        this.previousHandler = previousHandler;
        this.context = context;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            ExceptionParser parser = exceptionParser != null
                    ? exceptionParser : new StandardExceptionParser(context, null);
            String description = parser.getDescription(thread != null ? thread.getName() : null, throwable);
            if (tracker != null) {
                tracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(description)
                        .setFatal(true)
                        .build());
            }
        } catch (RuntimeException reportFailed) {
            Log.e(TAG, "Cannot report the uncaught exception", reportFailed);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
