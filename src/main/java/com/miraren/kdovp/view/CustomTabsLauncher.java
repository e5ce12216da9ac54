package com.miraren.kdovp.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.browser.customtabs.CustomTabsIntent;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;

public class CustomTabsLauncher {

    /**
     * Shared by both launch methods, so the toolbar and animation settings apply to every tab
     * opened by this instance.
     */
    private CustomTabsIntent.Builder tabsBuilder;
    private Context context;

    public CustomTabsLauncher(Context c) {

        context = c;
        tabsBuilder = new CustomTabsIntent.Builder();
        configureTabs();
        configureAnimations();
    }

    private void configureTabs() {

        tabsBuilder.setShowTitle(true);
        tabsBuilder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
        tabsBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_back));
    }

    private void configureAnimations() {

        tabsBuilder.setStartAnimations(context, R.anim.trans_left_in, R.anim.trans_left_out);
        tabsBuilder.setExitAnimations(context, R.anim.trans_right_in, R.anim.trans_right_out);
    }

    private String parseScheme(String uri) {

        try {

            // Returns null both for an address without a scheme and when parsing throws, and
            // either case triggers the http retry in the callers.
            return Uri.parse(uri).getScheme();
        }
        catch (Exception e) {

            return null;
        }
    }

    public void launchCustomTabs(String uri) {

        // if OS supports (jelly bean & above) then launch custom tabs else launch exernal browser
        if(Build.VERSION.SDK_INT >= 16) {

            try {
                tabsBuilder.build().launchUrl(context, Uri.parse(uri));
            }
            catch (ActivityNotFoundException ex) {
                // check if scheme exists
                if(null == parseScheme(uri)) // recall with default schem
                    launchCustomTabs("http://" + uri);
                else AppUtils.logError(context,
                        "launchCustomTabs Error :", ex);
            }
        }
        else {
            launchBrowser(uri);
        }
    }

    public void launchCustomTabsForResult(String uri) {

        // if OS supports (jelly bean & above) then launch custom tabs else launch exernal browser
        if(Build.VERSION.SDK_INT >= 16) {

            try {
                // The intent is started by hand so that a result can be requested; the context
                // must therefore be an Activity, or the cast fails.
                CustomTabsIntent customTabsIntent = tabsBuilder.build();
                customTabsIntent.intent.setData(Uri.parse(uri));
                ((Activity)context).startActivityForResult(customTabsIntent.intent, 100);
            }
            catch (ActivityNotFoundException ex) {
                // check if scheme exists
                if(null == parseScheme(uri)) // recall with default schem
                    launchCustomTabsForResult("http://" + uri);
                else AppUtils.logError(context,
                        "launchCustomTabsForResult Error :", ex);
            }
        }
        else {
            launchBrowser(uri);
        }
    }

    /**
     * Also needs an Activity context for startActivityForResult; it uses the same scheme-retry
     * rule as the custom tab paths.
     */
    public void launchBrowser(String uri) {

        try {
            Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            ((Activity)context).startActivityForResult(actionIntent, 100);
        }
        catch (ActivityNotFoundException ex) {
            if(null == parseScheme(uri)) // recall with default schem
                launchBrowser("http://" + uri);
            else AppUtils.logError(context,
                    "launchBrowser Error :", ex);
        }
    }
}
