/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.ExceptionParser (the only
 * served release holding it, play-services-analytics 8.4.0, clashes at run time with the Google
 * libraries the app needs; later releases lack the class). VVPollApp's CrashExceptionParser
 * implements it and is set on the ExceptionReporter, which asks it for the text of an uncaught
 * exception's hit.
 */
package com.google.android.gms.analytics;

public interface ExceptionParser {
    /** The description of throwable, thrown on the thread named threadName, for its hit. */
    String getDescription(String threadName, Throwable throwable);
}
