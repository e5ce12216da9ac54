/*
 * Shows a profile's contact numbers in a list that is loaded from the server. newInstance stores
 * the profile ID in the arguments. onCreateView inflates the list and progress views,
 * onViewCreated sets up the list, and onActivityCreated starts the request through loadContacts
 * and requestContacts. Replies come back through networkReqSuccessListener, which hands them to
 * handleResponse only when the tag matches this profile. handleResponse then either shows a dialog
 * or installs a ContactsAdapter, and hides the progress views. Scrolling posts a Boolean to the
 * default EventBus saying whether the list is at its top.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.widget.CommunityItemAnimator;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class ContactNumbersFragment extends Fragment implements NetworkCallback {
    /**
     * The flag is static, so it is shared by every instance. It is set by the latest newInstance
     * call and cleared by the first requestContacts call that sees it, so only that one request
     * drops its cached reply.
     */
    private static boolean refreshCache = false;

    RecyclerView recyclerView;

    Context context;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Assigned a fresh empty object on each load, but the list is filled from the response, not
     * from this field.
     */
    Profiles profiles = null;

    /**
     * The profile ID survives fragment re-creation because it lives in the arguments bundle. The
     * refresh flag is written straight to the static field instead.
     */
    public static ContactNumbersFragment newInstance(long profileID,boolean refresh_cache) {
        ContactNumbersFragment f = new ContactNumbersFragment();
        Bundle args = new Bundle();
        args.putLong("ProfileID", profileID);
        ContactNumbersFragment.refreshCache = refresh_cache;
        f.setArguments(args);
        return f;
    }

    /**
     * The request parameters are the function name and the profile ID as a decimal string; an ID
     * of 42 is sent as "42".
     */
    private void loadContacts() {
        profiles = new Profiles();

        Map<String, String> params = new HashMap<String, String>();

        params.put("f", "GetContactNumbers");
        params.put("ProfileID", String.valueOf(getArguments().getLong("ProfileID")));

        requestContacts(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * Removes the Volley cache entry for this URL so the next send fetches fresh data instead of
     * reusing a cached reply.
     */
    private void removeCache(String networkUrl){
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        cache.remove(networkUrl);
    }

    /**
     * A Status of 0 means the reply carries a message: the cached reply is dropped and a dialog is
     * chosen by the Navigation value. A Status of 1 with Navigation "KeepSame" carries the list.
     * Any other Status or Navigation leaves the list unchanged.
     */
    private void handleResponse(String response,String networkUrl) {
        try {
            GetJSONResponseHelper.GetContactNumbersResponse getContactNumbersResponse = new Gson()
                    .fromJson(response, GetJSONResponseHelper.GetContactNumbersResponse.class);

            if (getContactNumbersResponse.Status == 0) {
                //Empty cache for next request
                Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
                // Drops the cached reply so that a repeat request does not get the same Status 0
                // answer from the cache.
                cache.remove(networkUrl);

                // The Navigation value is compared without regard to case, so "keepsame" matches
                // the "KeepSame" branch below.
                if (getContactNumbersResponse.Navigation
                        .equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(getActivity(), "Login",
                            getContactNumbersResponse.Message,
                            getActivity().getResources().getString(R.string.ok),
                            getActivity().getResources().getString(R.string.Cancel),
                            2, false);
                } else if (getContactNumbersResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(getActivity(), "Profile",
                            getContactNumbersResponse.Message,
                            getActivity().getResources().getString(R.string.ok),
                            getActivity().getResources().getString(R.string.Cancel),
                            15, false);
                } else if (getContactNumbersResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(getActivity(), "Profile",
                            getContactNumbersResponse.Message,
                            getActivity().getResources().getString(R.string.ok),
                            getActivity().getResources().getString(R.string.Cancel),
                            11, false);
                }

            } else if (getContactNumbersResponse.Status == 1) {
                // Only this combination installs the adapter; with any other Navigation value the
                // list stays empty.
                if (getContactNumbersResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    //Load contact list
                    ContactsAdapter cAdapter = new ContactsAdapter(getActivity(),
                            getContactNumbersResponse.ContactNumbers);
                    recyclerView.setAdapter(cAdapter);
                }
            }

        } catch (Exception e) {
            // A parse failure or a missing field lands here. The cached reply is dropped and the
            // error is reported. A failure while reporting is ignored, so the progress views below
            // are still hidden.
            try {
                //Empty cache so the next request is fresh
                Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
                cache.remove(networkUrl);

                AppUtils.reportRequestError(getActivity(), response, "GetContactNumbersResponse", e);
            } catch (Exception e2) {

            }
        }

        // Reached after every path through the try block, so the loading indicator never stays up
        // after a reply.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    /**
     * Uses the static refresh flag and builds the tag from the profile ID.
     * networkReqSuccessListener rebuilds the same tag to recognise the reply.
     */
    public void requestContacts(final String networkUrl, final Map<String, String> params) {

        ServerRequest myServerRequest = new ServerRequest(networkUrl, params, ContactNumbersFragment.this);
        if (refreshCache) {
            // The cache key is the request's own URL from getUrl, not the networkUrl argument, so
            // the removed entry is the one this request would read.
            removeCache(myServerRequest.getUrl());

            // Cleared right away, so a later load of any instance uses the cache again until
            // newInstance sets the flag once more.
            refreshCache = false;
        }

        // For ProfileID 42 the tag is "Request contact numbers 42".
        String requestTag = "Request contact numbers " +
                String.valueOf(getArguments().getLong("ProfileID"));
        myServerRequest.sendRequest(requestTag, Request.Priority.HIGH, 60 * 24, true);
    }

    @Override
    public void networkReqErrorListener(String requestTag, int errorType) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        // No error dialog is shown when errorType is 1; the progress views are hidden in every case.
        if (errorType != 1) {
            AppUtils.showActionDialog(getActivity(), "Error",
                    context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.Cancel),
                    11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String networkUrl, String requestTag, String response) {
        // Must be built exactly as in requestContacts. If the two strings drift apart, every reply
        // is ignored and the progress views stay visible.
        String loadContactNumbersRequestTag = "Request contact numbers " +
                String.valueOf(getArguments().getLong("ProfileID"));
        if (loadContactNumbersRequestTag.equals(requestTag)) {
            handleResponse(response,networkUrl);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the list, the progress views and context are set before any
        // reply reaches handleResponse.
        loadContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept in a field because handleResponse and networkReqErrorListener read resources
        // through it.
        context = getActivity();

        View rootView = inflater.inflate(R.layout.contact_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        progressText = rootView.findViewById(R.id.progressText);

        // The loading text goes through the app's translate call and is then given the native
        // typeface.
        progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
        AppUtils.applyNativeFace(getActivity(), progressText);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The layout manager is set here, before the adapter that handleResponse attaches later.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Set the ItemAnimator before setting the adapter.
        recyclerView.setItemAnimator(new CommunityItemAnimator());

        // Divider between list items
        RecyclerView.ItemDecoration decoration = new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(getActivity()).
                color(getActivity().getResources().getColor(R.color.theme_window_background)).
                size(getResources().getDimensionPixelSize(R.dimen.divider_height)).build();
        recyclerView.addItemDecoration(decoration);

        super.onViewCreated(view, savedInstanceState);

        // Both callbacks post the same Boolean test. When the list has no children, nothing is
        // posted.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                //Post whether the list is scrolled to the top
                if (recyclerView.getChildCount() > 0) {
                    // A first child that is the first item and whose top is at or below the list's
                    // top edge means the list is scrolled to the top; this posts true, otherwise false.
                    if (recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)) == 0
                            && recyclerView.getChildAt(0).getTop() >= 0) {
                        EventBus.getDefault().post(true);
                    } else {
                        EventBus.getDefault().post(false);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int delta, int dy) {
                //Post whether the list is scrolled to the top
                if (recyclerView.getChildCount() > 0) {
                    // For example, if the first visible child is adapter item 0 and its top is at
                    // 0, true is posted; if it has scrolled to a top of -12, false is posted.
                    if (recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)) == 0
                            && recyclerView.getChildAt(0).getTop() >= 0) {
                        EventBus.getDefault().post(true);
                    } else {
                        EventBus.getDefault().post(false);
                    }
                }
            }
        });
    }
}
