/*
 * Shows a profile's family screen: a list built from a GetFamilyMembers reply, optionally topped
 * by a card with the relation between the logged-in profile and the viewed one, built from a
 * GetRelationLength reply. loadData sends one or both requests through ServerRequest, and the
 * NetworkCallback methods route each reply by its tag to handleFamilyResponse or
 * handleRelationResponse. The two handlers share familyMembers, relationLength and
 * relationPending, so setupAdapter is only called once the family list is in and any relation
 * request has been answered. Relation images come from the Volley cache or are fetched into it.
 * loadData depends on onCreateView having run, because the handlers use context and the progress
 * views.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.HeaderViewCallbacks;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.widget.CommunityItemAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyTreeFragment extends Fragment implements NetworkCallback {
    /**
     * Logged-in profile, read in loadData and compared with the ProfileID argument to decide
     * whether a relation request goes out and whether the family list may be shown without
     * waiting.
     */
    Profiles currentProfile = null;
    RecyclerView recyclerView;
    /**
     * Members from the last successful family reply; it stays null until one arrives, and the
     * relation handler uses that null to hold off building the adapter.
     */
    ArrayList<GetJSONResponseHelper.FamilyRelative> familyMembers;
    /**
     * Relation card data; null means no card, because none was requested, the request failed, or
     * it reported zero paths.
     */
    GetJSONResponseHelper.GetRelationLengthResponse relationLength;
    // true while a relation request is out; the family list waits for it only then
    private boolean relationPending = false;
    private ProgressBar progressBar;
    private TextView progressText;
    Context context;
    /**
     * Static, so a refresh asked for through newInstance is shared by all instances and is used up
     * by the first request any of them sends afterward.
     */
    private static boolean refreshRequested = false;

    /**
     * The profile ID goes into the arguments, where every request, tag and click handler reads it
     * back; the refresh flag goes into the static field, not the bundle.
     */
    public static FamilyTreeFragment newInstance(long profileId, boolean refreshCache) {
        FamilyTreeFragment frag = new FamilyTreeFragment();
        Bundle args = new Bundle();
        args.putLong("ProfileID", profileId);
        refreshRequested = refreshCache;
        frag.setArguments(args);
        return frag;
    }

    /**
     * Builds a new sectioned adapter from the current familyMembers and relationLength and
     * replaces the list's adapter, so calling it again redraws both parts; familyMembers must be
     * non-null here.
     */
    private void setupAdapter() {
        // Create sections
        List<SectionedAdapter.Section> sections =
                new ArrayList<SectionedAdapter.Section>();
        // Counts the sections placed before the family list: 1 when the relation card is present,
        // 0 otherwise, and FamilyAdapter receives that count.
        int typeViewId = 0;
        if (relationLength != null) {
            sections.add(new SectionedAdapter.Section(0, R.layout.relation_length));
            typeViewId++;
        }
        sections.add(new SectionedAdapter.Section(familyMembers.size(), R.layout.link_family_tree));

        //Add your adapter to the sectionAdapter
        SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];
        SectionedAdapter mSectionedAdapter = new
                SectionedAdapter(getActivity(), new FamilyAdapter(getActivity(), familyMembers, typeViewId));

        // The factory maps each section's layout ID to its holder class; the layout ID serves as
        // the view type.
        mSectionedAdapter.setItemFactory(new HeaderViewCallbacks() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType) {
                if (viewType == R.layout.relation_length) {
                    return new RelationViewHolder(view);
                } else if (viewType == R.layout.link_family_tree){
                    return new LinkViewHolder(view);
                } else {
                    // Any view type other than the two section layouts stops with a
                    // RuntimeException.
                    throw new RuntimeException("there is no type that matches the type " +
                            viewType + " + make sure your using types correctly");
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int viewType) {

                // Binding goes by holder class rather than view type; holders of any other class
                // are passed over here.
                if (holder instanceof RelationViewHolder) {
                    bindRelationHolder(holder);
                } else if (holder instanceof LinkViewHolder) {
                    bindLinkHolder(holder);
                }
            }

        });

        // The array is sized from the list, so toArray fills it in place.
        mSectionedAdapter.setSections(sections.toArray(dummy));
        recyclerView.setAdapter(mSectionedAdapter);
    }

    private void bindLinkHolder(RecyclerView.ViewHolder holder) {
        LinkViewHolder linkViewHolder = (LinkViewHolder)holder;
        // The label text goes through the app's translate lookup before the native typeface is
        // applied.
        linkViewHolder.linkText.setText(VVPollApp.getInstance().translate("See Family Tree"));
        AppUtils.applyNativeFace(context, linkViewHolder.linkText);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile ID is read from the arguments at click time, not captured at bind
                // time.
                AppUtils.startViewTreeActivity(context, getArguments().getLong("ProfileID"), 0, 1);
            }
        });
    }

    public static class LinkViewHolder extends RecyclerView.ViewHolder {
        public TextView linkText;


        public LinkViewHolder(View v) {
            super(v);
            linkText = v.findViewById(R.id.linkFamilyTree);
        }
    }

    /**
     * Fills the relation card from relationLength, which must be non-null when this runs;
     * setupAdapter only adds this section in that case.
     */
    private void bindRelationHolder(RecyclerView.ViewHolder holder) {
        RelationViewHolder relationHolder = (RelationViewHolder) holder;

        relationHolder.toName.setText(relationLength.ToName);
        relationHolder.fromName.setText(relationLength.FromName);
        relationHolder.levelButton.setText(String.valueOf(relationLength.Level));

        AppUtils.applyNativeFace(context, relationHolder.toName);
        AppUtils.applyNativeFace(context, relationHolder.fromName);

        // The level number is set in a monospace face, while both names get the native face.
        relationHolder.levelButton.setTypeface(Typeface.MONOSPACE);

        //Image Cache
        final RequestQueue requestQueue = RequestManager.getInstance().getRequestQueue();
        final Cache cache = requestQueue.getCache();
        // Images are looked up in Volley's cache keyed by their URL; a hit is decoded at once from
        // the cached bytes, and a miss shows a placeholder and queues a fetch whose result is
        // stored in that cache.
        Cache.Entry imageEntry = cache.get(relationLength.FromImage);
        if (imageEntry == null) {
            //Not in Cache
            AppUtils.loadImageInto(context, R.drawable.loading_img, relationHolder.fromImage, 50, 50);

            // When offline, the placeholder stays until a later bind finds the image cached.
            if (AppUtils.isNetworkConnected()) {
                ResizableImageRequest imageRequest = new ResizableImageRequest(relationLength.FromImage,
                        createImageListener(relationHolder.fromImage), 0, 0, Bitmap.Config.ARGB_8888, createImageErrorListener(relationHolder.fromImage));
                imageRequest.setShouldCache(true);
                // 20-second first timeout and up to 2 retries, using Volley's default backoff
                // multiplier.
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                imageRequest.setPriority(Request.Priority.HIGH);
                RequestManager.getInstance().addToRequestQueue(imageRequest, "Request Relation Image");
            }
        } else {
            // If the cached bytes are not a decodable image, decodeByteArray returns null and the
            // view is left blank.
            relationHolder.fromImage.setImageBitmap(BitmapFactory.decodeByteArray(imageEntry.data, 0, imageEntry.data.length));
        }

        // The same lookup for the other end of the relation, reusing the entry variable.
        imageEntry = cache.get(relationLength.ToImage);
        if (imageEntry == null) {
            //Not in Cache
            AppUtils.loadImageInto(context, R.drawable.loading_img, relationHolder.toImage, 50, 50);

            if (AppUtils.isNetworkConnected()) {
                ResizableImageRequest imageRequest = new ResizableImageRequest(relationLength.ToImage,
                        createImageListener(relationHolder.toImage), 0, 0, Bitmap.Config.ARGB_8888, createImageErrorListener(relationHolder.toImage));
                imageRequest.setShouldCache(true);
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                imageRequest.setPriority(Request.Priority.HIGH);
                RequestManager.getInstance().addToRequestQueue(imageRequest, "Request Relation Image");
            }
        } else {
            relationHolder.toImage.setImageBitmap(BitmapFactory.decodeByteArray(imageEntry.data, 0, imageEntry.data.length));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes both profile IDs, the target name and the path count to the relation
                // screen, reading relationLength at click time.
                AppUtils.startViewRelationActivity(context, relationLength.FromProfileID, relationLength.ToProfileID, relationLength.ToName, relationLength.TotalPaths);
            }
        });
    }

    public static class RelationViewHolder extends RecyclerView.ViewHolder {
        public ImageView toImage;
        public TextView toName;
        public Button levelButton;
        public ImageView fromImage;
        public TextView fromName;

        public RelationViewHolder(View v) {
            super(v);
            toImage = v.findViewById(R.id.imgTo);
            toName = v.findViewById(R.id.tvToName);
            levelButton = v.findViewById(R.id.tvLevel);
            fromImage = v.findViewById(R.id.imgFrom);
            fromName = v.findViewById(R.id.tvFromName);
        }
    }

    /**
     * Sets the fetched bitmap as it is; the listener is tied to the view, not to a list position.
     */
    private Response.Listener<Bitmap> createImageListener(final ImageView viewToShow) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                viewToShow.setImageBitmap(response);
            }
        };
    }

    private Response.ErrorListener createImageErrorListener(final ImageView viewToShow) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed fetch loads the placeholder again at 50 by 50.
                AppUtils.loadImageInto(context, R.drawable.loading_img, viewToShow, 50, 50);
            }
        };
    }

    /**
     * Sends the family request first and then, only when a logged-in profile with a non-zero ID
     * differs from the viewed one, a relation request as well.
     */
    private void loadData() {
        currentProfile = Profiles.shared().getProfile();
        Map<String, String> args = new HashMap<String, String>();
        args.put("f", "GetFamilyMembers");
        args.put("ProfileID", String.valueOf(getArguments().getLong("ProfileID")));
        sendRequest(ConfigManager.shared().getV1ApiUrlPath(), args);

        // For example, logged in as 7 and viewing 42, both requests go out; when viewing 7, or
        // with no logged-in profile, only the family request goes out.
        if ((currentProfile != null && currentProfile.ProfileID != 0) && currentProfile.ProfileID != getArguments().getLong("ProfileID")) {
            // Viewing another profile: also ask for the relation to the logged-in one
            args.remove("f");
            // The same map is reused, so the family keys are removed before the relation keys go
            // in.
            args.remove("ProfileID");
            args.put("f", "GetRelationLength");
            args.put("FromProfileID", String.valueOf(currentProfile.ProfileID));
            args.put("ToProfileID", String.valueOf(getArguments().getLong("ProfileID")));
            // Set before the relation request is sent, so a family reply handled after this knows
            // to wait for the relation answer.
            relationPending = true;
            sendRequest(ConfigManager.shared().getV1ApiUrlPath(), args);
        }
    }

    /**
     * Builds a ServerRequest that reports back to this fragment and sends it with a tag made from
     * the function name and profile ID; the callbacks match on that tag, so the two formats must
     * stay in step. Any other f value sends nothing.
     */
    public void sendRequest(String url, Map<String, String> paramMap) {
        ServerRequest req = new ServerRequest(url, paramMap, this);
        // A pending refresh drops the cache entry keyed by this request's URL and then clears the
        // flag, so only the first request sent after a refresh skips the cache.
        if (refreshRequested) {
            removeCached(req.getUrl());
            refreshRequested = false;
        }
        if (paramMap.get("f").equals("GetFamilyMembers")) {
            String reqTag = "Request family " + String.valueOf(getArguments().getLong("ProfileID"));
            req.sendRequest(reqTag, Request.Priority.HIGH, 1 * 24 * 60, true);
        } else if (paramMap.get("f").equals("GetRelationLength")) {
            String reqTag = "Request relationLength " + String.valueOf(getArguments().getLong("ProfileID"));
            req.sendRequest(reqTag, Request.Priority.HIGH, 1 * 24 * 60, true);
        }
    }

    @Override
    public void networkReqErrorListener(String reqTag, int error) {
        // Only a failed family request hides the progress views. Error code 1 is not shown to the
        // user, and a failed relation request is never reported: the family list is shown without
        // the relation card.
        if (("Request family " + String.valueOf(getArguments().getLong("ProfileID"))).equals(reqTag)) {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            if (error != 1) {
                AppUtils.showActionDialog(getActivity(), "Error", context.getResources().getString(R.string.err_msg), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            }
        } else if (("Request relationLength " + String.valueOf(getArguments().getLong("ProfileID"))).equals(reqTag)) {
            // Marks the relation as settled with no card, and builds the list if the family reply
            // was already held back.
            relationPending = false;
            relationLength = null;
            if (familyMembers != null)
                setupAdapter();
        }
    }

    @Override
    public void networkReqSuccessListener(String cacheKey, String reqTag, String resp) {
        // Tags carry the profile ID, so a callback with another profile's tag falls through both
        // branches and is ignored.
        if (("Request family " + String.valueOf(getArguments().getLong("ProfileID"))).equals(reqTag)) {
            handleFamilyResponse(resp, cacheKey);
        } else if (("Request relationLength " + String.valueOf(getArguments().getLong("ProfileID"))).equals(reqTag)) {
            handleRelationResponse(resp, cacheKey);
        }
    }

    /**
     * Deletes one entry from Volley's cache by its key.
     */
    private void removeCached(String path) {
        //See if it exists in Cache
        RequestQueue requestQueue = RequestManager.getInstance().getRequestQueue();
        Cache cache = requestQueue.getCache();
        cache.remove(path);
    }

    /**
     * Parses the relation reply and decides whether the card is shown; it builds the adapter only
     * if familyMembers has already arrived, and otherwise leaves that to handleFamilyResponse.
     */
    private void handleRelationResponse(String resp, String cacheKey) {
        // Cleared first, so every exit, including the catch, leaves the relation settled.
        relationPending = false;
        try {
            relationLength = (new com.google.gson.Gson()).fromJson(resp, GetJSONResponseHelper.GetRelationLengthResponse.class);
            // Status 0 is an error: the cached reply is dropped so the next load asks again, and
            // Navigation picks which dialog is shown; any other Navigation value shows none.
            if (relationLength.Status == 0) {
                //Error getting Data
                RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
                if (relationLength.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(getActivity(), "Login", relationLength.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
                } else if (relationLength.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(getActivity(), "Profile", relationLength.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                } else if (relationLength.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(getActivity(), "Profile", relationLength.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }
                // On a failure the relation card is cleared and the family list is still shown
                // if it has arrived.
                relationLength = null;
                if (familyMembers == null)
                    return;
            } else if (relationLength.Status == 1 && relationLength.Navigation.equalsIgnoreCase("KeepSame")) {
                //Hide the Relation Card - Currently no-data is not a valid / error situation
                if (relationLength.TotalPaths == 0) {
                    // For example, Status 1 with TotalPaths 0 hides the card, while TotalPaths 3
                    // keeps it.
                    relationLength = null;
                }
                if (familyMembers == null)
                    return;
            } else {
                // Any other status or navigation leaves relationLength set. A later family response
                // will still see it as non-null; a family response already held back is built here.
                if (familyMembers == null)
                    return;
            }
            setupAdapter();
        } catch (Exception ex) {
            //Bad Response so remove from Cache
            RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
            relationLength = null;
            if (familyMembers != null)
                setupAdapter();
        }
    }

    /**
     * Parses the family reply; only Status 1 with Navigation KeepSame stores the members and may
     * build the adapter.
     */
    private void handleFamilyResponse(String resp, String cacheKey) {
        try {
            GetJSONResponseHelper.GetFamilyMembersResponse familyResp = (new com.google.gson.Gson()).fromJson(resp, GetJSONResponseHelper.GetFamilyMembersResponse.class);
            // Status 0 drops the cached reply and shows a dialog chosen by Navigation;
            // familyMembers is left as it was, so no list is built.
            if (familyResp.Status == 0) {
                //Error getting Data
                RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
                if (familyResp.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(getActivity(), "Login", familyResp.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
                } else if (familyResp.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(getActivity(), "Profile", familyResp.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                } else if (familyResp.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(getActivity(), "Profile", familyResp.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (familyResp.Status == 1) {
                // Status 1 with any other Navigation stores nothing and builds no list.
                if (familyResp.Navigation.equalsIgnoreCase("KeepSame")) {
                    //Hide the Family Members if it's self  - Currently no-data is not a valid / error situation
                    familyMembers = familyResp.FamilyMembers;
                    // The family list is shown right away for the user's own profile, or when no
                    // relation request is out. Otherwise it waits until the relation response has set
                    // relationLength; if that response cleared it, handleRelationResponse builds the
                    // adapter instead.
                    if ((currentProfile != null && currentProfile.ProfileID == getArguments().getLong("ProfileID")) || relationLength != null || !relationPending)
                        setupAdapter();
                }
            }
        } catch (Exception ex) {
            //Bad Response so remove from Cache
            RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
        }
        // Runs after both the normal path and the catch, so the loading views go away even on a
        // bad reply.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so context and the progress views the handlers use are already
        // set.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every handler and binder in this class uses this context later.
        context = getActivity();

        View v = inflater.inflate(R.layout.family_fragment, container, false);
        recyclerView = v.findViewById(R.id.recyclerView);
        progressBar = v.findViewById(R.id.progressBar);
        progressText = v.findViewById(R.id.progressText);

        // The loading views start visible and only the family handlers hide them; the relation
        // handlers never touch them.
        progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
        AppUtils.applyNativeFace(getActivity(), progressText);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new CommunityItemAnimator());
        // Add the ItemDecoration
        recyclerView.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(getActivity())
                .color(getActivity().getResources().getColor(R.color.theme_window_background))
                .size(getResources().getDimensionPixelSize(R.dimen.divider_height))
                .margin(getResources().getDimensionPixelSize(R.dimen.divider_left_margin), 0)
                .build());

        super.onViewCreated(view, savedInstanceState);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // On every scroll, the result of AttachUtil.isRecyclerViewAttach for this list is
                // posted to the default EventBus for any subscriber.
                org.greenrobot.eventbus.EventBus.getDefault().post(github.chenupt.dragtoplayout.AttachUtil.isRecyclerViewAttach(recyclerView));
            }
        });
    }
}
