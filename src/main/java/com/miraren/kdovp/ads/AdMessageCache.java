/*
 * Keeps one in-memory list of ad messages, built from JSON saved in SharedPreferences. When the
 * auto-start help message's ID is not among the saved entries, that message is placed in front.
 * Callers read the list through getCachedAds or the AdType filter in getAdsByType, reorder it with
 * rotateAds and write it back with saveAds. Once saved, the auto-start message is found by
 * isUnseen on the next load, so it is not placed in front again.
 */
package com.miraren.kdovp.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.AutoStartHelpLoader;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.Messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMessageCache {

    public static AdMessageCache instance = null;
    private JSONArray cachedAds;

    public static AdMessageCache getInstance() {
        if (instance == null) {
            instance = new AdMessageCache();
        }
        return instance;
    }

    private AdMessageCache() {
        cachedAds = null;
        setCachedAds(loadAds());
    }

    /**
     * rotate the JSON array so that the elements after the given index come first
     * @param jsonArray JSON array to rotate
     * @param lastSlotStart index of the last element to move to the end
     * @return rotated array
     */
    private JSONArray rotateArray(JSONArray jsonArray, int lastSlotStart) {
        try {
            // A null array, or a lastSlotStart at or past the last index, comes back unchanged.
            // Example: five elements with lastSlotStart 1 give the order 2, 3, 4, 0, 1.
            if ((jsonArray != null) && (lastSlotStart < jsonArray.length()-1)) {

                JSONArray rotatedArray = new JSONArray();
                for (int i = lastSlotStart + 1; i < jsonArray.length(); i++) {
                    rotatedArray.put(jsonArray.get(i));
                }
                for (int i = 0; i <= lastSlotStart; i++) {
                    rotatedArray.put(jsonArray.get(i));
                }
                return rotatedArray;
            }
        } catch (JSONException e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "shuffleJSONArray JSON error :", e);
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "shuffleJSONArray error :", e);
        }
        return jsonArray;
    }

    /**
     * Returns false as soon as any entry's "ID" equals messageId, and true only when none matches.
     * An entry without "ID", or a null array, throws, is logged and also yields false, so the
     * message then counts as seen.
     */
    private boolean isUnseen(JSONArray array, String messageId) {
        boolean unseen = false;
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.getString("ID").equals(messageId)) {
                    return unseen;
                }
            }
            return true;
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "getAutoStartMsgJSON JSON error :", e);
        }
        return unseen;
    }


    private JSONArray loadAds() {
        JSONArray savedAds = new JSONArray();
        JSONArray cachedAds = new JSONArray();
        try {
            Context context = VVPollApp.getInstance().getApplicationContext();
            SharedPreferences sp = context.getSharedPreferences("MessageAdsPref", Context.MODE_PRIVATE);
            String savedAdsJSON = sp.getString("MessageAds", "");
            if (savedAdsJSON.length() > 0) {
                savedAds = new JSONArray(savedAdsJSON);
            }

            AutoStartHelpLoader startHelpLoader = new AutoStartHelpLoader(VVPollApp.getInstance().getApplicationContext());
            String autoStartJSON = startHelpLoader.getAutoStartHelp();
            if (autoStartJSON.length()>0) {
                JSONObject autoStartMsg = null;
                autoStartMsg = new JSONObject(autoStartJSON);
                // The image is requested with the ID before the seen check, so it is requested
                // whether or not the message is added.
                startHelpLoader.loadAdImage(autoStartMsg.optString("ID"));
                // An unseen message goes first, followed by every saved ad in stored order.
                if (isUnseen(savedAds, autoStartMsg.optString("ID"))) {
                    cachedAds.put(autoStartMsg);
                    //adding other saved ads later
                    for (int j = 0; j < savedAds.length(); j++) {
                        cachedAds.put(savedAds.getJSONObject(j));
                    }
                } else {
                    cachedAds = savedAds;
                }
            } else {
                cachedAds = savedAds;
            }

        } catch (Exception ex) {
            cachedAds = savedAds;
        }
        return cachedAds;
    }

    public Messages getMessageById(Context context, String ID) {
        Messages dbMessage = null;
        try {
            JSONArray ads = getAdsByType(2);
            for (int j = 0; j < ads.length(); j++) {
                JSONObject adMessage = ads.getJSONObject(j);
                if (adMessage.getString("ID").equals(ID)) {
                    dbMessage = new Messages();
                    dbMessage.MessageID = adMessage.getString("ID");
                    dbMessage.Title = adMessage.getString("MessageTitle");
                    dbMessage.NativeTitle = adMessage.getString("MessageNativeTitle");
                    dbMessage.ContentFile = adMessage.getString("LinkURL");
                    // "IsFull" true maps to messageType 2; missing or false maps to 1.
                    dbMessage.messageType = (adMessage.optBoolean("IsFull")) ? 2 : 1;
                    dbMessage.IsRead = adMessage.getInt("IsRead");
                    break;
                }
            }
        } catch (JSONException e) {
            // A missing required key (MessageTitle, MessageNativeTitle, LinkURL, IsRead) makes the
            // whole lookup return null rather than a partly filled message.
            AppUtils.logError(context, "getAdMessageByID JSON error :", e);
            dbMessage = null;
        }
        return dbMessage;
    }

    public JSONArray getAdsByType(int adType) {
        JSONArray messageAds = new JSONArray();
        try {
            JSONArray ads = getCachedAds();
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                // An entry without an integer "AdType" ends the scan, but ads matched before it
                // are still returned.
                int thisAdType = ad.getInt("AdType");
                if (thisAdType==adType) messageAds.put(ad);
            }
        } catch (JSONException e) {
            //do nothing
        }
        return messageAds;
    }

    public void setCachedAds(JSONArray cachedAds) {
        this.cachedAds = cachedAds;
    }

    public void reload() {
        setCachedAds(loadAds());
    }

    /**
     * Rotates the whole cached list, all ad types together, and keeps the result only in memory
     * until saveAds runs.
     */
    public void rotateAds(int lastSlotStart) {
        JSONArray messageAds = getCachedAds();
        messageAds = rotateArray(messageAds,lastSlotStart);
        setCachedAds(messageAds);

    }

    public JSONArray getCachedAds() {
        // An empty list counts as unloaded, so with nothing stored every call reads preferences
        // again.
        if ((cachedAds==null) || (cachedAds.length()==0)) {
            setCachedAds(loadAds());
        }
        return cachedAds;
    }

    public void saveAds() {
        SharedPreferences sp = VVPollApp.getInstance().getApplicationContext().getSharedPreferences("MessageAdsPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stores the current list, including a prepended auto-start message, under the key loadAds
        // reads; commit writes synchronously.
        editor.putString("MessageAds", getCachedAds().toString());
        editor.commit();
    }
}
