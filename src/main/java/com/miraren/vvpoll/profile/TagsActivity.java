/*
 * Lists the locally stored groups under category headers, lets the user toggle each group's
 * checked flag, and on leaving the screen saves the flags and sends the checked group names to the
 * server. onCreate builds one shared list of headers and groups, and the adapter and both click
 * paths change the Groups objects in that list directly. onStop writes those objects back through
 * DbManager, then posts an UpdateTags request. A "Success" reply stamps the profile's
 * TagsUpdateCheck time. An "Invalid Server ID" reply on a first attempt re-registers the device
 * and, on registration status 1, repeats the update once.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.CTDrawerActivity;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Groups;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.models.ServerRequestCallback;
import com.miraren.kdovp.network.MessageLoader;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagsActivity extends CTDrawerActivity {

    TagsAdapter adapter = null;
    /**
     * Holds HeaderItem and Groups entries in display order; the adapter keeps this same list, so
     * changes made here are seen in getView and onStop.
     */
    ArrayList<TagItem> items = new ArrayList<>();

    private Context activityContext;
    private Profiles profile3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);
        setCheckedItem(6);
        activityContext = this;
        setSearchHint(VVPollApp.getInstance().translate("Groups"),false);

        ListView listView1 = findViewById(R.id.listview);

        // insert a header item whenever the category changes
        String currentCategory="";
        List<Groups> groups = DbManager.getInstance().getAllGroups(-1);
        for(Groups g : groups) {
            if (!currentCategory.equalsIgnoreCase(g.Category)) {
                items.add(new HeaderItem(g.Category));
                currentCategory = g.Category;
            }
            items.add(g);
        }

        adapter = new TagsAdapter(this,R.layout.activity_tags_item,items);
        listView1.setAdapter(adapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Flips the tapped group's flag and redraws the list, because getView reads the
            // checkbox state from the Groups object rather than keeping it in the row.
            public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
                Groups ran = (Groups)items.get(position);
                ran.setChecked(!ran.IsChecked());
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Lets one list hold both section headers and group rows; getView switches on isTagsHeader and
     * onStop collects entries whose isTagsName is true.
     */
    public interface TagItem {
        boolean isTagsHeader();
        boolean isTagsName();
    }

    class HeaderItem implements TagItem {
        private final String category;

        public HeaderItem(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }

        @Override
        public boolean isTagsHeader() {
            return true;
        }

        @Override
        public boolean isTagsName() {
            return false;
        }
    }

    private class TagsAdapter extends ArrayAdapter<TagItem> {
        int layoutResId;
        private ArrayList<TagItem> items;
        private LayoutInflater inflater;

         public TagsAdapter(Context context, int resource, ArrayList<TagItem> items) {
            super(context, resource, items);
            this.layoutResId = resource;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

             @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                final View view;

                TagItem obj = items.get(position);

                if (obj != null) {
                    if (obj.isTagsHeader()) {
                        HeaderItem ti = (HeaderItem)obj;
                        // Header rows have their click and long-click handling cleared so they
                        // behave as plain section labels.
                        view = inflater.inflate(R.layout.list_tags_section, null);
                        view.setOnClickListener(null);
                        view.setOnLongClickListener(null);
                        view.setLongClickable(false);

                        final TextView sectionView = view.findViewById(R.id.list_tags_section_text);
                        sectionView.setText(ti.getCategory());
                    } else {
                        final ViewHolder holder;
                        view = inflater.inflate(layoutResId, null);
                        holder = new ViewHolder();
                        holder.nameView = view.findViewById(R.id.tvTagName);
                        holder.checkBox=view.findViewById(R.id.tags_checkBox);
                        view.setTag( holder );

                        // The listener finds its group through the checkbox tag set below, so a
                        // tap writes straight into the shared list without needing a position.
                        holder.checkBox.setOnClickListener( new View.OnClickListener() {
                            public void onClick(View v) {
                                CheckBox cb = (CheckBox) v ;
                                Groups ran = (Groups) cb.getTag();
                                ran.setChecked( cb.isChecked() );
                            };
                        });

                        Groups cfg = (Groups)obj;
                        holder.nameView.setText(cfg.Name);
                        holder.checkBox.setChecked(cfg.IsChecked());

                        // Tying the Groups object to the checkbox is what lets the click listener
                        // above update the right item.
                        holder.checkBox.setTag(cfg);
                    }
                } else {
                    view = convertView;
                }
                return view;
            }

            private class ViewHolder
            {
                TextView nameView;
                CheckBox checkBox;
            }
         }


    @Override
    protected void onStop() {
        super.onStop();

        // send updated tags to server

        ArrayList<Groups> rans = new ArrayList<>();

        // Only entries reporting isTagsName are cast to Groups and saved; HeaderItem returns
        // false, so headers are skipped.
        for (TagItem tl : adapter.items) {
            if (tl.isTagsName() )
                rans.add((Groups) tl);
        }
        DbManager.getInstance().updateTags(rans);
        try {
            // profile3 must be set before updateTags runs, because its response callback reads and
            // saves this field.
            profile3 = Profiles.shared().getProfile();
            updateTags(false);
        } catch (Exception error) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "Error Send selected Tags to server :", error);
        }
    }

    private void requestBasicProfile(Profiles profile) {

        final Profiles temp3 = profile;

        MessageLoader ml = new MessageLoader();
        ml.setCallback(new ServerRequestCallback() {
            @Override
            public void ServerRequestSuccessCallback(String response) {
                GetJSONResponseHelper.RegisterResponse res = null;
                Gson gson = new Gson();
                res = gson.fromJson(response, GetJSONResponseHelper.RegisterResponse.class);

                if (res != null) {
                    // Only Status 1 leads to a retry. Case 1 falls into the default break, and
                    // every other status leaves the profile unchanged.
                    switch (res.Status) {
                        case 1:
                            temp3.ServerID = Long.valueOf(res.ServerID);
                            // Passing true stops a second "Invalid Server ID" reply from
                            // registering again, which limits the loop to one retry.
                            updateTags(true);
                        default:
                            break;
                    }
                }
            }

            @Override
            public void ServerRequestFailureCallback(int msgId) {

            }
        });
        ml.registerDevice(ConfigManager.shared().getV1ApiUrlPath());

    }


    private void updateTags(boolean afterRegistration) {

        MessageLoader ml = new MessageLoader();
        ml.setCallback(new ServerRequestCallback() {
            @Override
            public void ServerRequestSuccessCallback(String response) {

                GetJSONResponseHelper.UpdateTagsResponse res = null;
                Gson gson = new Gson();
                res = gson.fromJson(response, GetJSONResponseHelper.UpdateTagsResponse.class);
                if (res != null) {
                    String resultResponse = res.Message;
                    // The reply message is matched ignoring case. Any message other than the two
                    // handled here, and any transport failure, leaves the profile as it was.
                    if (resultResponse.equalsIgnoreCase("Success")) {
                        Calendar calendar = Calendar.getInstance();
                        long currentTime = calendar.getTimeInMillis();
                        profile3.TagsUpdateCheck = currentTime;
                        Profiles.shared().UpdateProfile(profile3);
                    } else if (resultResponse.equalsIgnoreCase("Invalid Server ID") && (!afterRegistration)) {
                        // register again, then retry once
                        requestBasicProfile(profile3);

                    }
                }

            }

            @Override
            public void ServerRequestFailureCallback(int msgId) {

            }
        });

        DbManager db=DbManager.getInstance();
        // The checked names are read back from the database, which onStop updated just before the
        // call, so the request reflects the user's latest toggles. On the retry path they are read
        // again.
        List<Groups> gs=db.getAllGroups(1);
        List<String> tags = AppUtils.getGroupNames(gs);
        Map<String, String> params = new HashMap<>();
        params.put("Function", "UpdateTags");
        // Names are joined with commas, so checked groups Sports and News are sent as
        // "Sports,News".
        params.put("Tags", AppUtils.joinStrings(tags, ","));
        ml.sendUpdateTags(ConfigManager.shared().getV1ApiUrlPath(), params);
    }


}
