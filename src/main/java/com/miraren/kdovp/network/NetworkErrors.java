/*
 * Maps a Volley error object to the app's numeric error codes. Network and no-connection errors
 * give 1, and every other case gives 11, including timeouts, server failures and auth failures.
 * getErrorType then folds those codes into two types.
 */
package com.miraren.kdovp.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

public class NetworkErrors {

    public static int getErrorCode(Object errorResponse) {

        // Timeouts are tested first and map to 11.
        if (errorResponse instanceof TimeoutError)
            return 11;

        if (isServerError(errorResponse))
            return getDefaultErrorCode(errorResponse);

        else if (isNetworkError(errorResponse))
            return 1;

        else
            return 11;
    }

    public static boolean isNetworkError(Object errorResponse) {
        return (errorResponse instanceof NetworkError) ||
                (errorResponse instanceof NoConnectionError);
    }

    public static boolean isServerError(Object errorResponse) {
        return (errorResponse instanceof ServerError) ||
                (errorResponse instanceof AuthFailureError);
    }

    /**
     * The type of a code getErrorCode produced, as error listeners test it: 1 (no connection)
     * stays 1, any other code is 18 (another error).
     */
    public static int getErrorType(int errorCode) {
        return errorCode == 1 ? 1 : 18;
    }

    /**
     * The error argument is not read, so every server or auth failure gets 11.
     */
    private static int getDefaultErrorCode(Object errorResponse) {
        return 11;
    }
}
