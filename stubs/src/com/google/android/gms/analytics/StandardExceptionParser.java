/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.StandardExceptionParser (the
 * only served release holding it, play-services-analytics 8.4.0, clashes at run time with the
 * Google libraries the app needs; later releases lack the class). Written from its caller
 * VVPollApp.reportCrash: new StandardExceptionParser(context, additionalPackages or null)
 * .getDescription(threadName, exception). The description names the root cause's class, the
 * stack frame where it arose in the app's own code (the context's package or an additional one;
 * else the top frame) and the thread: "Cause (@Class:method:line) {thread}".
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser implements ExceptionParser {

    private final List<String> packages = new ArrayList<String>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            packages.add(context.getPackageName());
        }
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StackTraceElement frame = appFrame(cause.getStackTrace());
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        if (frame != null) {
            description.append(" (@").append(frame.getClassName()).append(':')
                    .append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }

    private StackTraceElement appFrame(StackTraceElement[] frames) {
        if (frames == null || frames.length == 0) {
            return null;
        }
        for (StackTraceElement frame : frames) {
            for (String pkg : packages) {
                if (pkg != null && frame.getClassName().startsWith(pkg)) {
                    return frame;
                }
            }
        }
        return frames[0];
    }
}
