/*
 * Shows one vendor's page in a MessageWebView. A progress bar shows until loading ends, and an
 * error panel with retry and Wi-Fi settings buttons appears when loading fails. The vendor travels
 * as JSON in the fragment arguments. onViewCreated finds the views and wires the listeners, and
 * onActivityCreated, which the fragment lifecycle calls afterwards, parses the vendor and loads
 * its link, so the web view already exists. Page-load callbacks switch between the web view and
 * the error panel, and the host uses the public methods to query URL and title, go back, or run
 * page script.
 */
package com.miraren.kdovp.Business;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.vvpoll.WishWebInterface;
import com.miraren.kdovp.widget.MessageWebView;
import com.google.gson.Gson;

public class VendorWebFragment extends Fragment implements View.OnClickListener, MessageWebView.OnPageLoadListener {


    MessageWebView webView;
    private ProgressBar progressBar;
    private Vendor vendor;
    private RelativeLayout errorLayout;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment VendorWebFragment.
     */
    public static VendorWebFragment newInstance(Vendor vendor) {
        VendorWebFragment fragment = new VendorWebFragment();
        Bundle args = new Bundle();
        // Gson writes all four public fields, and arguments survive fragment recreation, so
        // onActivityCreated always rebuilds an equal Vendor.
        args.putString("vendor", new Gson().toJson(vendor));
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reloads the web view's current URL only while connected; when offline, the error panel
     * simply stays up.
     */
    private void reloadPage() {
        if (AppUtils.isNetworkConnected()) {
            webView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            webView.loadUrl(webView.getUrl());
        }
    }

    private void openWifiSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        getActivity().startActivity(intent);
    }


    public void clearCache() {
        if (webView != null) {
            webView.clearCache(true);
        }
    }

    /**
     * Does nothing when the view has not been created yet.
     */
    public void loadUrl2(String url) {
        if (webView != null)
            webView.loadCachedUrl(url);
    }

    /**
     * Calls a page script function with the user id as a quoted string: action "Add" with id 42
     * runs AddMatrimony("42"), and any other action runs RemoveMatrimony. Before KitKat, script
     * can only run through a javascript: URL; evaluateJavascript is available from KitKat on.
     */
    public void updateMatrimony(String action, long userID) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:" + (action.equals("Add") ?
                    "AddMatrimony(\"" : "RemoveMatrimony(\"") + String.valueOf(userID) + "\")");


        } else {
            webView.evaluateJavascript((action.equals("Add") ?
                            "AddMatrimony(\"" : "RemoveMatrimony(\"") +
                            String.valueOf(userID) + "\")",
                    null);
        }
    }

    /**
     * Falls back to the vendor's link when there is no web view or it reports an empty URL.
     */
    public String getCurrentUrl2() {
        String currentUrl = webView!= null? webView.getCurrentUrl(): "";
        if (currentUrl.length() == 0) {
            if (vendor != null) {
                currentUrl = vendor.linkUrl;
            }
        }
        return currentUrl;
    }

    /**
     * Falls back to the vendor title in the same way when the page title is empty.
     */
    public String getPageTitle2() {
        String title = webView != null ? webView.getPageTitle(): "";
        if (title.length() == 0) {
            if (vendor != null) {
                title = vendor.title;
            }
        }
        return title;
    }

    /**
     * Also hides the error panel, so going back from a failed page shows the previous page again.
     */
    public void goBack() {
        webView.goBack();
        webView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    @Override
    public void onPageLoadFinished() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageLoadFailed() {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The null check covers a missing "vendor" argument, for which Gson returns null.
        vendor = new Gson().fromJson(getArguments().getString("vendor"), Vendor.class);
        if (vendor != null) {
            webView.loadCachedUrl(vendor.linkUrl);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTryAgain:
                reloadPage();
                break;

            case R.id.btnConnect:
                openWifiSettings();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // Dismisses the web view's progress dialog before the fragment is torn down.
        webView.hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.browser);
        // Page script reaches the WishWebInterface methods through the global name Android.
        webView.addJavascriptInterface(new WishWebInterface(view.getContext()), "Android"); // bind WishWebInterface

        progressBar = view.findViewById(R.id.progressBar);
        // The spinner shows from view creation until onPageLoadFinished or onPageLoadFailed hides
        // it.
        progressBar.setVisibility(View.VISIBLE);
        errorLayout = view.findViewById(R.id.layoutError);
        errorLayout.setVisibility(View.GONE);

        TextView error = view.findViewById(R.id.progressText);
        String message = VVPollApp.getInstance().translate(getResources().getString(R.string.check_internet_settings));
        error.setText(message);
        AppUtils.applyNativeFace(getActivity(), error);

        Button btnTryAgain = view.findViewById(R.id.btnTryAgain);
        Button btnConnect = view.findViewById(R.id.btnConnect);

        btnTryAgain.setText(VVPollApp.getInstance().translate("Try Again"));
        AppUtils.applyNativeFace(getActivity(), btnTryAgain);

        btnConnect.setText(VVPollApp.getInstance().translate("Connect"));
        AppUtils.applyNativeFace(getActivity(), btnConnect);

        btnTryAgain.setOnClickListener(this);
        btnConnect.setOnClickListener(this);

        // Registered last, after every view the callbacks touch has been assigned.
        webView.setOnPageLoadListener(this);
    }
}
