/*
 * Lists the vendors of one category in a vertical RecyclerView, reading them from category JSON
 * stored in SharedPreferences for the main category. onCreate reads the main category id, category
 * id and title from the intent, applies the title and theme colours, then loads and shows the
 * vendors. An empty result is replaced by a single Coming Soon entry with an empty id. Each load
 * also writes the category's vendor array back through AppUtils.rotateJsonArray. A row click opens
 * the vendor link, hands it to UrlCommandHandler, or starts VendorDetailActivity with the whole
 * list. When the activity was opened from the inbox, back returns to the category screen.
 */
package com.miraren.kdovp.Business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.UrlCommandHandler;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.inbox.InboxActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorsActivity extends AppCompatActivity implements VendorAdapter.OnVendorClickListener {

    Context context;
    Bundle intentExtras;

    /**
     * Set only when the intent has extras; loadVendors, applyColors and onBackPressed read them.
     */
    private String mainCategoryId, categoryId, categoryTitle;

    private List<Vendor> vendors;
    private VendorAdapter adapter;

    RecyclerView recyclerView;

    TextView titleView;
    Toolbar toolbar;

    private void setTitleText(String title) {
        titleView.setText(VVPollApp.getInstance().translate(title));
        AppUtils.applyNativeFace(context, titleView);
    }

    /**
     * All three colours are read before any is applied, so a missing key throws first and the
     * swallowed JSONException leaves the theme unchanged.
     */
    private void applyColors() {
        try {
            JSONObject mainCategory = AppUtils.getMainCategoryFromID(context, mainCategoryId);
            if (mainCategory == null) return;

            String statusColor = mainCategory.getString("StatusColor");
            String titleColor = mainCategory.getString("TitleColor");
            String canvasColor = mainCategory.getString("CanvasColor");
            AppUtils.applyThemeColors(context, statusColor, titleColor, canvasColor);

        } catch (JSONException e) {

        }
    }

    /**
     * The placeholder has an empty id, which VendorAdapter renders as its Coming Soon row with no
     * click handling.
     */
    private void showVendors() {
        vendors = loadVendors();
        if (vendors.size() == 0) {
            Vendor vendor = new Vendor();
            vendor.title = VVPollApp.getInstance().translate("Coming Soon");
            vendors.add(vendor);
        }
        adapter.setVendors(vendors);
    }


    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.text_view_toolbar_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
    }

    private void navigateBack() {
        onBackPressed();
    }

    /**
     * Preferences are kept per main category: for example, id "5" reads the file "5CategoryPref".
     * Only the first category whose ID equals categoryId is read.
     */
    private List<Vendor> loadVendors() {
        List<Vendor> vendors = new ArrayList<>();
        SharedPreferences pref = context.getSharedPreferences(mainCategoryId + "CategoryPref", Context.MODE_PRIVATE);
        String categories = pref.getString("Categories", "");

        // No stored categories yields an empty list, which showVendors turns into the placeholder.
        if (categories.length() == 0) return vendors;

        try {
            JSONArray categoryArray = new JSONArray(categories);

            for (int index = 0; index < categoryArray.length(); index++) {
                JSONObject jsonCategory = categoryArray.getJSONObject(index);
                if (!jsonCategory.getString("ID").equals(categoryId)) continue;

                JSONArray jsonVendors = jsonCategory.getJSONArray("Vendors");

                for (int i = 0; i < jsonVendors.length(); i++) {
                    JSONObject jsonVendor = jsonVendors.getJSONObject(i);
                    Vendor vendor = new Vendor();
                    // ID, Title and LinkURL are required, because getString throws on a missing
                    // key and ends the parse with the vendors read so far. AnalyticsID falls back
                    // to an empty string.
                    vendor.id = jsonVendor.getString("ID");
                    vendor.title = jsonVendor.getString("Title");
                    vendor.linkUrl = jsonVendor.getString("LinkURL");
                    vendor.analyticsId= jsonVendor.optString("AnalyticsID");
                    vendors.add(vendor);
                }

                // The stored vendor array is replaced by the one rotateJsonArray returns, so the
                // next load may read a different order. The list built above keeps this load's
                // order.
                JSONArray rotatedArray = AppUtils.rotateJsonArray(context, jsonVendors, 0);
                jsonCategory.put("Vendors", rotatedArray);
                break;

            }

            // The whole categories array is written back even when no category matched; apply
            // saves asynchronously.
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("Categories", categoryArray.toString());
            edit.apply();

            return vendors;

        } catch (JSONException e) {
            // On a JSON error nothing is written back, and the vendors parsed before the failure
            // are returned.
            AppUtils.logError(context, "VendorsActivity getVendors JSON error :", e);
        }

        return vendors;
    }


    @Override
    public void onVendorClick(Vendor vendor, int position) {
        // The ad report is sent on every click, before any navigation is chosen.
        AppUtils.sendAdReport(context, vendor.analyticsId, "Vendor Screen");
        if (vendor.linkUrl.length() != 0) {

            // Links that isMirarenUrl rejects open in the in-app browser and stop here. Accepted
            // links go to UrlCommandHandler, and only an unhandled one falls through to the detail
            // screen.
            if (!AppUtils.isMirarenUrl(vendor.linkUrl)) {
                AppUtils.openLinkInApp(context, vendor.linkUrl);
                return;
            } else {
                UrlCommandHandler commandHandler = new UrlCommandHandler(context, vendor.linkUrl);
                if (commandHandler.handleUrl())
                    return;
            }
        }
        // Reached for an empty link or an unhandled command URL. The detail screen receives every
        // vendor as JSON plus the tapped position.
        Intent intent = new Intent(this, VendorDetailActivity.class);
        intent.putExtra("vendorPosition", position);
        intent.putExtra("vendors", new Gson().toJson(vendors));
        intent.putExtra("MainCategoryID", mainCategoryId);
        startActivity(intent);
        AppUtils.overrideTransition(context, 1);
    }

    @Override
    public void onBackPressed() {
        boolean openCategory = false;
        if (intentExtras != null) {
            // A RedirectedActivity extra equal to InboxActivity's simple name marks a launch from
            // the inbox.
            openCategory = InboxActivity.class.getSimpleName().equals(intentExtras.getString("RedirectedActivity"));
        }

        if (openCategory) {
            // From the inbox, back opens the main category screen and finishes this one. A missing
            // category or Name falls back to normal back handling.
            try {
                JSONObject mainCategory = AppUtils.getMainCategoryFromID(context, mainCategoryId);
                if (mainCategory != null) {
                    AppUtils.startCategoryActivity(context, 1, mainCategoryId, mainCategory.getString("Name"));
                    finish();
                } else {
                    super.onBackPressed();
                    AppUtils.overrideTransition(context, 2);
                }
            } catch (JSONException e) {
                super.onBackPressed();
                AppUtils.overrideTransition(context, 2);
            }
        } else {
            super.onBackPressed();
            AppUtils.overrideTransition(context, 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendors);
        context = this;

        setupToolbar();

        // Without extras, only the toolbar is set up and a toast is shown; the list and adapter
        // are never created.
        intentExtras = getIntent().getExtras();

        if (intentExtras != null) {
            mainCategoryId = getIntent().getExtras().getString("MainCategoryID");
            categoryId = getIntent().getExtras().getString("CategoryID");
            categoryTitle = getIntent().getExtras().getString("CategoryTitle");

            setTitleText(categoryTitle);
            applyColors();

            recyclerView = findViewById(R.id.vendors);

            recyclerView.setHasFixedSize(false);
            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            // The adapter takes this activity as its click listener through the context.
            adapter = new VendorAdapter(context);
            recyclerView.setAdapter(adapter);
            // Runs after the adapter is attached, because showVendors hands the list to it.
            showVendors();

        } else {
            Toast.makeText(this, "Invalid Category", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
