/*
 * Sends a refreshed FCM token to the server and attaches it to the stored profile. onHandleIntent
 * runs on the IntentService worker thread and reads the pending token saved by
 * CTFirebaseMessagingService. associateFcmToken then posts an "Associate" request, first
 * registering the profile when it has no server ID, and retrying once with a fresh server ID when
 * the server rejects the current one. Only a successful association promotes the token to
 * fcm_registration_id; a failed attempt leaves it pending.
 */
package com.miraren.kdovp.service;

import android.app.IntentService;
import android.content.Intent;

import com.miraren.vvpoll.DbManager;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.preference.SharedPrefs;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class CTSyncDataService extends IntentService {
    /**
     * Both fields are assigned by associateFcmToken and read by the helper methods, so the helpers
     * are only valid after it has set them.
     */
    private Profiles profile = null;
    private MessageLoader apiClient;

    public CTSyncDataService() {
        super("CTSyncDataService");
    }

    /**
     * Returns null when the client reports "InternetDown" or "FileNotFound". Any other text is
     * parsed as JSON, and a parse failure propagates to associateFcmToken's catch.
     */
    private GetJSONResponseHelper.AssociateResponse associateProfile(Map<String, String> values) {
        String content = apiClient.postRequest("CTSyncDataService AssociateProfileID",
                ConfigManager.shared().getV1ApiUrlPath(), values);
        if ("InternetDown".equals(content) ||
                "FileNotFound".equals(content)) {
            return null;
        }
        return (new Gson().fromJson(content,
                GetJSONResponseHelper.AssociateResponse.class));
    }

    private void fetchServerId() {
        String registerInfoResponse = apiClient.registerProfileToServer(ConfigManager.shared().getV1ApiUrlPath(), true);
        // Stores the parsed server ID on the in-memory profile; it is persisted only when
        // associateFcmToken later calls UpdateProfile.
        profile.ServerID = apiClient.parseRegisterResponseServerId(registerInfoResponse);
    }

    private boolean associateFcmToken(String newFcmToken) {
        if (newFcmToken == null || newFcmToken.length() == 0) {
            return false;
        }
        try {
            //Get Profile Details
            profile = Profiles.shared().getProfile();
            apiClient = new MessageLoader();
            //Get Server ID
            if (profile == null || profile.ServerID == 0) {
                fetchServerId();
            }
            //Associate FCM Token with profile
            Map<String, String> params = new HashMap<String, String>();
            params.put("Function", "Associate");
            params.put("ProfileID", String.valueOf(profile.ProfileID));
            params.put("FCMTokenID", newFcmToken);

            GetJSONResponseHelper.AssociateResponse assocRes = associateProfile(params);
            if (assocRes == null)
                return false;
            // One retry: fetch a new server ID, send it as ServerID, and accept the reply only if
            // it no longer says "Invalid Server ID". Otherwise the profile is still saved but
            // false is returned.
            if (assocRes.Message.equalsIgnoreCase("Invalid Server ID")) {
                params.remove("ServerID");
                fetchServerId();
                params.put("ServerID", String.valueOf(profile.ServerID));
                assocRes = associateProfile(params);
                if (assocRes != null && !assocRes.Message.equalsIgnoreCase("Invalid Server ID")) {
                    DbManager.getInstance().updateTagsChecked(assocRes.Tags, 1);
                    profile.ProfilesUpdateCheck = System.currentTimeMillis();
                } else {
                    Profiles.shared().UpdateProfile(profile);
                    return false;
                }
            } else if (assocRes.Message.equalsIgnoreCase("Invalid Profile ID")) {
                //Reset Profile
                profile.ProfileID = 0;
                profile.ServerID = 0;
                profile.Name = "";
                profile.Village = "";
                profile.ImageURL = "";
            } else {
                //Update Tags
                DbManager.getInstance().updateTagsChecked(assocRes.Tags, 1);
                profile.ProfilesUpdateCheck = System.currentTimeMillis();
            }
            //Update Profile
            Profiles.shared().UpdateProfile(profile);
            return true;
        } catch (Exception ignored) {

        }
        // Any failure, including a parse error, ends here, so the token stays pending for a later
        // attempt.
        return false;
    }

    //This is called when IntentService started by FirebaseMessagingService
    //When Registered token is changed
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            //Check if Url is set
            ConfigManager ttMgr = ConfigManager.shared();
            // Nothing is sent before the index path is configured, and the token stays pending in
            // preferences.
            if (ttMgr.getIndexPath().length() == 0) {
                //Index Path is not set
                return ;
            }
            SharedPrefs settings = new SharedPrefs("CTFcmSettings");
            String newFcmToken = (String)settings.get("fcm_new_registration_id", "");
            if (associateFcmToken(newFcmToken)) {
                settings.put("fcm_registration_id", newFcmToken);
            }
        } catch (Exception ignored) {
        }
    }
}
