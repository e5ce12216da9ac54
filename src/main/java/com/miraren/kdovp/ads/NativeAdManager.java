/*
 * Chooses and loads a native ad for its host activity from a comma-separated list of slot codes.
 * The list is kept in the "NativeAdvt" config from DbManager: the inbox list for InboxActivity and
 * the swipe list for MessageActivity. After a slot is used, the list is rotated so the following
 * code leads next time, and it is written back through updateAds. A NativeAdController reports
 * load results to this manager, which passes loaded views on to the host context.
 */
package com.miraren.kdovp.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.inbox.MessageActivity;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.google.gson.Gson;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeAdManager implements NativeAdListener {

    private NativeAdListener listener;
    private NativeAdController adController;
    private DbManager appConfig;
    /**
     * Reloaded at the start of each request; getSlotIds and saveSlots read it and change it.
     */
    private CTAds adConfig;
    private Context context;

    public NativeAdManager(Context context) {
        this.context = context;
        appConfig = DbManager.getInstance();
        setListener(context);
    }

    public void requestNativeAd() {
        try {
            adConfig = appConfig.getAdvtByType("NativeAdvt");
            if (!AppUtils.isNetworkConnected() || (adConfig == null)) return;
            SharedPreferences sp = context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
            // With no stored response, Gson yields null, which does not block the request.
            GetJSONResponseHelper.IsAdFreeResponse adFreeResponse = new Gson().fromJson(sp.getString("IsAdFreeResponse", ""), GetJSONResponseHelper.IsAdFreeResponse.class);
            if (adFreeResponse != null) {
                if (!adFreeResponse.ShowFullScreenAdvt) return;
            }

            String ids = getSlotIds(context);
            // Splitting drops whitespace around commas, so "AS , FL" gives AS and FL. An empty
            // string gives a single empty code that matches no case.
            List myList = Arrays.asList(ids.split("\\s*,\\s*"));
            if (myList.size() > 0) {
                String slot_name = myList.get(0).toString().toUpperCase();
                // Only the first code is used. "FL" and "FS" go to onFullScreenAd, which does
                // nothing, and unknown codes load nothing.
                switch (slot_name) {
                    case "AS":
                        loadAdmobAd(context, adConfig.AdmobNativeSmall, false);
                        break;
                    case "AM":
                        loadAdmobAd(context, adConfig.AdmobNativeMedium, false);
                        break;
                    case "AL":
                        loadAdmobAd(context, adConfig.AdmobNativeLarge, true);
                        break;
                    case "FL":
                        onFullScreenAd(true); // fullscreen request from large
                        break;
                    case "FS":
                        onFullScreenAd(false); // fullscreen request from small
                        break;

                }
                // The list rotates whatever the code was: "AS,AM,FL" loads the small ad and is
                // saved as "AM,FL,AS".
                saveSlots(context, myList, 0);
            }

        } catch (Exception ex) {
            AppUtils.logError(context, "NativeAdManager requestNativeAd error :", ex);
        }
    }

    public void resumeAds() {
        resumeAdController();
    }

    public void pauseAds() {
        pauseAdController();
    }

    public void destroyAds() {
        destroyAdController();
    }

    public void requestFallbackAd() {
        try {
            adConfig = appConfig.getAdvtByType("NativeAdvt");
            if (!AppUtils.isNetworkConnected() || (adConfig == null)) return;
            SharedPreferences sp = context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
            GetJSONResponseHelper.IsAdFreeResponse adFreeResponse = new Gson().fromJson(sp.getString("IsAdFreeResponse", ""), GetJSONResponseHelper.IsAdFreeResponse.class);
            if (adFreeResponse != null) {
                if (!adFreeResponse.ShowFullScreenAdvt) return;
            }

            String ids = getSlotIds(context);
            Boolean adLoaded = false;
            List myList = Arrays.asList(ids.split("\\s*,\\s*"));
            // Walks the codes until the first Admob one (AS, AM or AL), skipping full-screen and
            // unknown codes. Example: "FL,FS,AM,AS" loads the medium ad at index 2 and is saved as
            // "AS,FL,FS,AM". If no Admob code exists, nothing loads and the slots are not saved.
            for (int i = 0; i < myList.size(); i++) {
                String slot_name = myList.get(i).toString().toUpperCase();
                adLoaded = true;
                switch (slot_name) {
                    case "AS":
                        loadAdmobAd(context, adConfig.AdmobNativeSmall, false);
                        break;
                    case "AM":
                        loadAdmobAd(context, adConfig.AdmobNativeMedium, false);
                        break;
                    case "AL":
                        loadAdmobAd(context, adConfig.AdmobNativeLarge, true);
                        break;
                    default:
                        adLoaded = false;
                }
                if (adLoaded) {
                    saveSlots(context, myList, i);
                    break;
                }
            }

        } catch (Exception ex) {
            AppUtils.logError(context, "NativeAdManager requestAdFallBack error :", ex);
        }
    }

    private void resumeAdController() {
        if (adController != null) {
            adController.resume();
        }
    }

    private void pauseAdController() {
        if (adController != null) {
            adController.pause();
        }
    }

    private void destroyAdController() {
        if (adController != null) {
            adController.destroy();
        }
    }

    /**
     * Needs adConfig from the current request. Any other context gets "", which loads nothing.
     */
    private String getSlotIds(Context context) {
        String adType = "";
        if (context instanceof InboxActivity) {
            adType = adConfig.NativeInboxAdSlots;
        } else if (context instanceof MessageActivity) {
            adType = adConfig.NativeSwipeAdSlots;
        }
        return adType;
    }

    private void onFullScreenAd(boolean isAdmobLarge) {
        // full-screen slots need no action here
    }

    private void saveSlots(Context context, List<String> myList, int startAt) {
        try {

            // Other contexts leave both lists as they are, but the config is still written back.
            if (context instanceof InboxActivity) {
                adConfig.NativeInboxAdSlots = rotateSlotIds(myList, startAt);
            } else if (context instanceof MessageActivity) {
                adConfig.NativeSwipeAdSlots = rotateSlotIds(myList, startAt);
            }
            appConfig.updateAds(adConfig);
        } catch (Exception ex) {
            //do nothing
        }
    }

    /**
     * Loads only when more than a week (60*24*7 = 10080 minutes) has passed since the stored
     * "AdMobNativeCrash" time. A new controller replaces the old one after destroying it.
     */
    private void loadAdmobAd(Context context, String adUnitId, boolean largeBanner) {
        long nextLoad = VVPollApp.getInstance().getPrefLong2("AdMobNativeCrash");
        long minutes = AppUtils.minutesBetween(nextLoad, System.currentTimeMillis());
        if (minutes > (60 * 24 * 7)) {
            destroyAdController();
            adController = new NativeAdController(this.context);
            // Registers this manager so load results come back through onNativeAdLoaded and
            // onAdFailed below.
            adController.setListener(this);

            adController.loadAd(adUnitId, buildAdSize(context, largeBanner));
        }
    }

    private String rotateSlotIds(List<String> slotIds, int lastSlotStart) {
        // When lastSlotStart is the last index, the order is kept, since moving every element
        // gives the same list. Results are joined without spaces. Example: AS, AM, AL with 0 gives
        // "AM,AL,AS".
        if (lastSlotStart < slotIds.size() - 1) {
            List<String> newIDList = new ArrayList<>();
            for (int i = lastSlotStart + 1; i < slotIds.size(); i++) {
                newIDList.add(slotIds.get(i));
            }
            for (int i = 0; i <= lastSlotStart; i++) {
                newIDList.add(slotIds.get(i));
            }
            return TextUtils.join(",", newIDList);
        } else {
            return TextUtils.join(",", slotIds);
        }
    }

    private AdSize buildAdSize(Context context, boolean largeBanner) {
        AdSize adSize = null;
        int padding = 0;
        int dpWidth = 0;
        // Inbox ads are 40 dp narrower than the screen, message ads use the full screen width, and
        // other contexts get width 0. Height is 300 dp for large ads, otherwise 148 dp.
        if (context instanceof InboxActivity) {
            padding = 40;
            dpWidth = AppUtils.getScreenWidth() - AppUtils.dpToPixels(padding);
            dpWidth = AppUtils.pxToDp(dpWidth);
        } else if (context instanceof MessageActivity) {
            dpWidth = AppUtils.getScreenWidth();
            dpWidth = AppUtils.pxToDp(dpWidth);
        }

        int dpHeight = (largeBanner) ? 300 : 148;
        adSize = new AdSize(dpWidth, dpHeight);

        return adSize;
    }

    /**
     * The host context must implement NativeAdListener; otherwise the cast fails silently and
     * listener stays null.
     */
    private void setListener(Context context) {
        try {
            listener = (NativeAdListener) context;
        } catch (ClassCastException ex) {
            // do nothing
        }
    }

    @Override
    public void onNativeAdLoaded(View nativeAdView) {
        listener.onNativeAdLoaded(nativeAdView);
    }

    @Override
    public void onAdFailed(int i, String adType) {
        // Only "FL" and "FS" failures trigger requestFallbackAd, which then scans for an Admob
        // slot; other codes are ignored.
        if (("FL".equals(adType)) || ("FS".equals(adType))) { // If full screen ad fails with full template
            requestFallbackAd();
        }
    }
}
