/*
 * Lists the visible business main categories cached in shared preferences and decides, for each
 * tap, where the category's link should go. The list is read again on every onResume, so changes
 * to the cached JSON show up when the user comes back. Each category's file URL is stored in the
 * item's linkUrl. A tap first offers that link to a URL command handler. Otherwise a ".json" link
 * opens the sub-category screen, and any other link opens a one-page vendor detail screen.
 */
package com.miraren.kdovp.Business;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.UrlCommandHandler;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show Business Main Categories.
 *
 * uses Vendor and VendorAdapter
 */
public class MainActivity extends AppCompatActivity implements VendorAdapter.OnVendorClickListener {

    RecyclerView recyclerView;
    TextView titleView;
    Toolbar toolbar;

    Context context;
    private VendorAdapter adapter;

    /**
     * Unlike on the sub-category screen, the title is shown exactly as given, with no translation
     * or font change.
     */
    private void setTitleText(String value) {
        titleView.setText(value);
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.text_view_toolbar_title);
        this.setSupportActionBar(toolbar);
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

    private void refreshCategories() {
        // When nothing visible is cached, a single translated "Coming Soon" placeholder is shown
        // so the list is never blank.
        List<Vendor> categories = this.readCategories();
        if (categories.size() == 0) {
            Vendor category = new Vendor();
            category.title = VVPollApp.getInstance().translate("Coming Soon");
            categories.add(category);
        }

        adapter.setVendors(categories);
    }

    /**
     * Read cached business main categories, skipping hidden ones.
     *
     * @return   list of category items (Vendor equivalent)
     */
    private List<Vendor> readCategories() {
        // A missing key yields an empty string and so an empty list. A malformed array, or a
        // missing "Hidden", "ID", "Name" or "FileURL" key, ends parsing and logs the error, and
        // the items read so far are kept.
        String categoryStr = context.getSharedPreferences("BusinessMainCategoriesPref", Context.MODE_PRIVATE).getString("BusinessMainCategories", "");
        List<Vendor> categories = new ArrayList<>();
        try {
            if (categoryStr.length() != 0) {
                JSONArray jArray = new JSONArray(categoryStr);
                int L = jArray.length();
                for (int n = 0; n < L; n++) {
                    JSONObject jObject = jArray.getJSONObject(n);
                    // A Vendor object is built for every entry but added only when "Hidden" is
                    // false.
                    Vendor category = new Vendor();
                    if (!jObject.getBoolean("Hidden"))
                    {
                        category.id = jObject.getString("ID");
                        category.title = jObject.getString("Name");

                        // file url is kept in linkUrl
                        category.linkUrl = jObject.getString("FileURL");
                        categories.add(category);
                    }
                }
            }
        } catch (JSONException e) {
            AppUtils.logError(context, "Business MainActivity getCategories JSON error :", e);
        }

        return categories;
    }

    /**
     * Open all categories using JSON data or show vendor detail
     *
     * @param vendor clicked category
     * @param vendorPosition position in the list
     */
    @Override
    public void onVendorClick(Vendor vendor, int vendorPosition) {

        // The handler gets the first chance at the link. When it reports the URL as handled, no
        // screen is opened here and no transition is applied.
        UrlCommandHandler commandHandler = new UrlCommandHandler(this.context, vendor.linkUrl);
        if (commandHandler.handleUrl())
            return;

        // A link ending in ".json", such as ".../list.json", means the category has its own
        // sub-category list, so CategoryActivity opens with this category's id and title. Any
        // other link is shown as a page.
        if (vendor.linkUrl.endsWith(".json")) {
            AppUtils.startCategoryActivity(context, 1, vendor.id, vendor.title);
        }
        else
        {
            // open vendor detail
            Intent intent = new Intent(this, VendorDetailActivity.class);
            // VendorDetailActivity expects a Gson JSON list of vendors plus a start index, so the
            // tapped category is wrapped as a one-item list at position 0.
            intent.putExtra("vendorPosition", 0);

            List<Vendor> vendors = new ArrayList<>();
            vendors.add(vendor);

            Gson gson = new Gson();
            String listObjectsJson = gson.toJson(vendors);
            intent.putExtra("vendors", listObjectsJson);
            // The category's own id is sent as MainCategoryID, so the detail screen takes its
            // theme colours from this main category.
            intent.putExtra("MainCategoryID", vendor.id);

            startActivity(intent);
        }
        // Applied after either launch, sub-category screen or detail screen.
        AppUtils.overrideTransition(context, 1);



    }

    public void navigateBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after super so that it replaces the default one.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_main);
        this.context = this;

        setupToolbar();
        setTitleText("Business");

        recyclerView = findViewById(R.id.categories);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new VendorAdapter(this.context);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCategories();
    }
}
