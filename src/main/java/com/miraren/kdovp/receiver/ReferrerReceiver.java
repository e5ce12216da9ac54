/*
 * Handles the install-referrer broadcast. The referrer string is URL-decoded and parsed as a query
 * string, and its c, P and utm_source values are stored on the app. A utm_source also sends a
 * single RecordCampaign POST while no campaign is stored yet. The splash screen is started after
 * every broadcast, whatever the action or outcome, and network responses are ignored.
 */
package com.miraren.kdovp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.StringPair;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver implements NetworkCallback {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Any other action skips parsing but still reaches the splash screen call below.
            if (action != null && TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
                String referrer = intent.getStringExtra("referrer");
                if (referrer != null) {
                    processReferrer(referrer, context);
                }
            }
        } catch (Exception e) {
        }
        // This sits outside the try block, so an error swallowed above never stops the splash
        // screen from starting.
        AppUtils.startSplashScreen(context);
    }

    /**
     * Stores the pair as the current campaign before the request goes out, so it is kept whether
     * or not the POST succeeds. The request is sent once with no retries.
     */
    private void recordCampaign(StringPair pair){
        VVPollApp.setCTCampaign(pair);
        Map<String, String> params = new HashMap<>();
        params.put("Function", "RecordCampaign");
        params.put("CampaignID", pair.first);
        params.put("TrackingID", pair.second);
        params.put("DeviceID", AppUtils.getDeviceId2(VVPollApp.getInstance().getApplicationContext()));

        ServerRequest request = new ServerRequest(Request.Method.POST, "https://www.server.example/api/NewAPI.aspx", params, this);
        request.setRetryCount(0);
        request.sendRequest("Request RecordCampaign on Install Referrer", Request.Priority.HIGH, 0L, false);
    }

    private void processReferrer(String referrer, Context context) {
        try {
            // The extra arrives URL-encoded. For example, utm_source%3Dads%26c%3D7 decodes to
            // utm_source=ads&c=7.
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        if (referrer.length() == 0)
            return;
        // Prefixing "?" turns the decoded text into a query string that Uri can split;
        // utm_source=ads&c=7 yields utm_source "ads" and c "7".
        Uri tempUri = Uri.parse("?" + referrer);
        if(tempUri.getQueryParameter("c") != null) {
            String cidValue = tempUri.getQueryParameter("c");
            VVPollApp.getInstance().setReferrerCid(cidValue);
        }
        if(tempUri.getQueryParameter("P") != null) {
            String path = tempUri.getQueryParameter("P");
            VVPollApp.getInstance().setReferrerPath(path);
        }
        if(tempUri.getQueryParameter("utm_source") != null) {
            StringPair pair = new StringPair();
            pair.first = tempUri.getQueryParameter("utm_source");
            // The tracking id is a newly generated random value, not one carried in the referrer.
            String tid = String.valueOf(AppUtils.generateRandomId(0));
            pair.second = tid;
            // Records only while the stored campaign name is empty. Because recordCampaign stores
            // the pair first, a repeated broadcast with a utm_source sends no second request.
            if(VVPollApp.getCTCampaign().first.length() == 0)
                recordCampaign(pair);
        }
    }

    /**
     * Both callbacks are empty because the RecordCampaign request is fire-and-forget.
     */
    @Override
    public void networkReqSuccessListener(String url, String tag, String response) {
    }

    @Override
    public void networkReqErrorListener(String tag, int errorType) {
    }
}
