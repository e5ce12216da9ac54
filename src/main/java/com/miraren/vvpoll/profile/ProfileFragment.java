/*
 * Fetches the full profile for the ProfileID in the fragment arguments and shows it as a
 * RecyclerView of field rows grouped under section headers. onCreateView finds the views and
 * onViewCreated configures the list. onActivityCreated then calls loadProfile, which sends the
 * request through ServerRequest with this fragment as callback. A success reply with the matching
 * tag reaches handleProfileResponse, which parses it with Gson and flattens the sections into one
 * field list for FieldsAdapter. That adapter is wrapped in a SectionedAdapter whose header rows
 * find their names through sectionIndexMap.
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
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.HeaderViewCallbacks;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends Fragment implements NetworkCallback {
    Context context;
    /**
     * Static, so it is shared by every instance: newInstance sets it, and the next requestProfile
     * in any instance consumes it and resets it to false.
     */
    private static boolean forceRefresh = false;
    private TextView progressText;
    RecyclerView recyclerView;
    private ProgressBar progressBar;
    Profiles profile = null;
    private String logoUrl = "";
    /**
     * Maps a header's position in the sectioned list to the index of its section in sections; it
     * is filled while the adapters are built and read when a header row is bound.
     */
    private HashMap<Integer, Integer> sectionIndexMap = new HashMap<>();
    private ArrayList<GetJSONResponseHelper.Section> sections;

    /**
     * Only the ProfileID goes into the arguments Bundle; the refresh flag is written to the static
     * field instead.
     */
    public static ProfileFragment newInstance(final long profileID, final boolean refresh) {
        ProfileFragment frag = new ProfileFragment();
        Bundle args = new Bundle();
        args.putLong("ProfileID", profileID);
        forceRefresh = refresh;
        frag.setArguments(args);
        return frag;
    }

    private void loadProfile() {
        // Resetting logoUrl lets this response supply its own logo, because the parse only
        // searches for LogoLink while logoUrl is empty.
        logoUrl = "";
        profile = new Profiles();
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetFullProfile");
        params.put("ProfileID", String.valueOf(getArguments().getLong("ProfileID")));

        requestProfile(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    private void bindSectionHeader(RecyclerView.ViewHolder vh, final int position) {
        SectionViewHolder holder = (SectionViewHolder) vh;
        // position is the header's position in the SectionedAdapter, and sectionIndexMap turns it
        // into the section index. Each header position was put in the map by the same loop that
        // built the sections, so the lookup finds an entry.
        holder.sectionText.setText(sections.get(sectionIndexMap.get(position)).SectionName);
        AppUtils.applyNativeFace(context, holder.sectionText);
    }
    private void clearCache(String url) {
        Cache c = RequestManager.getInstance().getRequestQueue().getCache();
        c.remove(url);
    }
    /**
     * Status 0 removes the cached reply for the URL, so the failure isn't served again from cache,
     * and picks a dialog by Navigation. Status 1 with KeepSame builds the list, and any other
     * combination leaves the list as it was. A parse or build exception also drops the cache entry
     * and is reported.
     */
    private void handleProfileResponse(String response, String url) {
        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.GetFullProfileResponse fullProfile = gson.fromJson(response,
                    GetJSONResponseHelper.GetFullProfileResponse.class);

            if (fullProfile.Status == 0) {
                Cache c = RequestManager.getInstance().getRequestQueue().getCache();
                c.remove(url);
                String msg = fullProfile.Message;
                // Navigation is compared case-insensitively: the logout string, Inbox and KeepSame
                // each open a dialog with their own action code, and any other value shows none.
                if (fullProfile.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(getActivity(), "Login", msg, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                }
                else if (fullProfile.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(getActivity(), "Profile", msg, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 15, false);
                }
                else if (fullProfile.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(getActivity(), "Profile", msg, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (fullProfile.Status == 1) {
                if (fullProfile.Navigation.equalsIgnoreCase("KeepSame")) {

                    List<SectionedAdapter.Section> dummySections = new ArrayList<>();
                    List<GetJSONResponseHelper.Field> fieldsSections = new ArrayList<>();
                    // Kept in a field so bindSectionHeader can read the section names when header
                    // rows are bound later.
                    sections = fullProfile.FP.Sections;
                    for (int i = 0; i < sections.size(); i++) {
                        // The header goes before this section's fields, so its firstPosition is
                        // the count of fields gathered from earlier sections.
                        dummySections.add(new SectionedAdapter.Section(fieldsSections.size(), R.layout.layout_proflie_section));
                        // The key is the header's final position: the fields before it plus one
                        // row per earlier header. Example: sections with 3 and 2 fields give
                        // headers at 0 and 4, so the map holds 0→0 and 4→1, matching what
                        // setSections computes.
                        sectionIndexMap.put(fieldsSections.size() + i, i);
                        List<GetJSONResponseHelper.Field> fields = sections.get(i).Fields;
                        // Only the first LogoLink found is taken. The field is removed from its
                        // section so it isn't listed as a row, and its URL goes to FieldsAdapter
                        // instead. The removal happens before addAll, so the header positions
                        // above stay consistent.
                        if (logoUrl.length() == 0) {
                            for (int j = 0; j < fields.size(); j++) {
                                GetJSONResponseHelper.Field field = fields.get(j);
                                if (field.Name.equals("LogoLink")) {
                                    logoUrl = field.Value;
                                    fields.remove(j);
                                    break;
                                }
                            }
                        }
                        fieldsSections.addAll(fields);
                    }

                    SectionedAdapter.Section[] sectionsDummy = new SectionedAdapter.Section[dummySections.size()];
                    SectionedAdapter mSectionedAdapter = new SectionedAdapter(getActivity(),
                            new FieldsAdapter(getActivity(), fieldsSections, logoUrl, getArguments().getLong("ProfileID")));
                    // Header rows are created and bound here; only the section layout is a known
                    // header type, and any other view type throws.
                    mSectionedAdapter.setItemFactory(new HeaderViewCallbacks() {

                        @Override
                        public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType) {
                            switch (viewType) {
                                case R.layout.layout_proflie_section:
                                    return new SectionViewHolder(view);
                                default:
                                    throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
                            }
                        }

                        @Override
                        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                            if (holder instanceof SectionViewHolder) {
                                bindSectionHeader(holder, position);
                            }
                        }
                    });
                    mSectionedAdapter.setSections(dummySections.toArray(sectionsDummy));
                    // Setting the adapter replaces whatever list was shown before.
                    recyclerView.setAdapter(mSectionedAdapter);
                }
            }
        }
        catch (Exception e1) {
            // The cleanup sits in its own try, so a failure while reporting cannot escape the
            // response callback.
            try {
                Cache c = RequestManager.getInstance().getRequestQueue().getCache();
                c.remove(url);
                AppUtils.reportRequestError(getActivity(), response,"GetFullProfileResponse", e1);
            }
            catch (Exception e2){

            }
        }
        // Reached after every branch above, so the loading indicator is hidden even when nothing
        // was shown.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }
    /**
     * When forceRefresh is set, the cached reply for this request's URL is removed first and the
     * flag is reset, so later loads may use the cache again.
     */
    public void requestProfile(String url, Map<String, String> params) {
        ServerRequest sReq = new ServerRequest(url, params, this);
        if (forceRefresh) {
            clearCache(sReq.getUrl());
            forceRefresh = false;
        }
        // The tag carries the ProfileID, and networkReqSuccessListener rebuilds the same string to
        // pick out this reply.
        sReq.sendRequest("Request full profile " + String.valueOf(getArguments().getLong("ProfileID")),
                com.android.volley.Request.Priority.HIGH, 24 * 60, true);
    }

    @Override
    public void networkReqErrorListener(String tag, int errCode) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        // errCode 1 only hides the progress views; any other code also shows the generic error
        // message.
        if (errCode != 1) {
            AppUtils.showActionDialog(getActivity(), "Error", context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel),
                    11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String url, String tag,
                                          String response) {
        String requestName = "Request full profile " + String.valueOf(getArguments().getLong("ProfileID"));
        // A reply with any other tag is ignored and leaves the progress views showing.
        if(requestName.equals(tag)) {
            handleProfileResponse(response, url);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Runs after onCreateView, so the recycler and progress views that a reply touches already
        // exist when the request is sent.
        loadProfile();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // The response handlers use this context, so the view must be created before any reply
        // arrives.
        context = getActivity();

        View v = inflater.inflate(R.layout.profile_fragment, container, false);
        recyclerView = v.findViewById(R.id.recyclerView);
        progressBar = v.findViewById(R.id.progressBar);
        progressText = v.findViewById(R.id.progressText);
        progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
        AppUtils.applyNativeFace(getActivity(), progressText);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Declares that the list's own size does not depend on adapter contents.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new CommunityItemAnimator());

        final RecyclerView.ItemDecoration divider =
                new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(getActivity())
                        .color(getActivity().getResources().getColor(R.color.theme_window_background))
                        .size(getResources().getDimensionPixelSize(R.dimen.divider_height))
                        .margin(0, 0)
                        .build();

        recyclerView.addItemDecoration(divider);
        super.onViewCreated(view, savedInstanceState);
        // On every scroll event and state change, posts a Boolean on the default EventBus. It is
        // true when the first child is adapter position 0 with its top at or below the list's top
        // edge, and false otherwise; nothing is posted while the list has no children.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                if (recyclerView.getChildCount() > 0) {
                    boolean atTop = true;
                    if (recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)) == 0
                            && recyclerView.getChildAt(0).getTop() >= 0) {
                        atTop = true;
                        EventBus.getDefault().post(atTop);
                    } else {
                        atTop = false;
                        EventBus.getDefault().post(atTop);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (recyclerView.getChildCount() > 0) {
                    boolean atTop = true;
                    if (recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)) == 0
                            && recyclerView.getChildAt(0).getTop() >= 0) {
                        atTop = true;
                        EventBus.getDefault().post(atTop);
                    } else {
                        atTop = false;
                        EventBus.getDefault().post(atTop);
                    }
                }
            }

        });
    }

    /**
     * Holds the header text view for layout_proflie_section rows created by the item factory.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView sectionText;

        public SectionViewHolder(View v) {
            super(v);
            sectionText = v.findViewById(R.id.section_text);
        }
    }
}
