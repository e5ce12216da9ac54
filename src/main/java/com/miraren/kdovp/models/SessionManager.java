/*
 * Keeps the login token and login type in the private "SessionPref" shared preferences and treats
 * a non-empty token as being logged in. Logging out clears those preferences, resets the cached
 * profile's ProfileID to 0 and saves it, then opens the login screen.
 */
package com.miraren.kdovp.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.miraren.vvpoll.AppUtils;
import com.miraren.kdovp.inbox.InboxActivity;

public class SessionManager {

    private static final String PREF_NAME = "SessionPref";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LOGIN_TYPE = "network";

    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;
    /**
     * 0 is the value of Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;

    public SessionManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Store user token and login type in preferences
     * */
    public void createLoginSession(String token, int loginType){
        editor.putString(KEY_TOKEN, token);
        editor.putInt(KEY_LOGIN_TYPE, loginType);
        // commit changes
        editor.commit();
    }

    public String getToken() {
        return pref.getString(KEY_TOKEN, "");
    }

    public int getLoginProcess() {
        return pref.getInt(KEY_LOGIN_TYPE, 0);
    }

    /**
     * Whether a login token is stored
     * */
    public boolean isLoggedIn() {
        // Only the token decides this; the stored login type is ignored.
        return getToken().length() != 0;
    }

    public void clearUserSession() {
        editor.clear();
        editor.commit();

        // Any exception from the profile reset is swallowed, so the preferences stay cleared even
        // if saving the profile fails.
        try {
            Profiles profile = Profiles.shared().getProfile();

            // Skips the database writes when no profile is cached or its ProfileID is already 0.
            if (profile != null && profile.ProfileID != 0) {
                profile.ProfileID = 0;
                Profiles.shared().InsertProfile(profile);
                Profiles.shared().UpdateBasicProfile(profile);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clear session details and open the login screen
     * */
    public void logoutUser(Context context){
        // Clearing all data from Shared Preferences
        clearUserSession();

        Bundle intentData = new Bundle();
        intentData.putString("RedirectedActivity",  InboxActivity.class.getSimpleName());
        AppUtils.startLoginActivity(context, 1, intentData);
    }
}
