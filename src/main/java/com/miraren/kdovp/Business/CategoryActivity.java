/*
 * Lists the sub-categories of one business main category and opens a vendor list when one is
 * tapped. The sub-categories come from a JSON array cached in shared preferences for that main
 * category. onCreate reads the main category id and title from the intent extras, then sets the
 * toolbar title and theme colours, and only after that creates the adapter. onResume rebuilds the
 * list every time the screen returns, so it depends on that adapter. Without extras a toast is
 * shown and the list stays unset, which refreshCategories guards against. Toolbar back and system
 * back both end in onBackPressed, which adds the exit transition.
 */
package com.miraren.kdovp.Business;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.vvpoll.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the categories of a business main category.
 */
public class CategoryActivity extends AppCompatActivity implements VendorAdapter.OnVendorClickListener {
    RecyclerView recyclerView;
    TextView titleView;
    Toolbar toolbar;

    Context context;
    private VendorAdapter adapter;
    /**
     * Taken from the "MainCategoryID" extra; it names the preferences file read by readCategories
     * and is the key for the colour lookup in applyStatusColors.
     */
    private String mainCategoryId;
    private String mainCategoryTitle;

    private void setTitleText(String text) {
        // The given title is passed through the app translation before display, then the app's
        // native font face is applied to the view.
        String translated = VVPollApp.getInstance().translate(text);
        titleView.setText(translated);
        AppUtils.applyNativeFace(context, titleView);
    }

    private void applyStatusColors() {
        JSONObject maincategoryJSON = null;

        try {
            // When no main category matches, the current colours stay as they are. A missing
            // colour key throws JSONException before applyThemeColors, so no colour is applied at
            // all.
            maincategoryJSON = AppUtils.getMainCategoryFromID(context, this.mainCategoryId);

            if (maincategoryJSON == null) return;

            String colorComponents = maincategoryJSON.getString("StatusColor");
            String titleComponents = maincategoryJSON.getString("TitleColor");
            String canvasComponents = maincategoryJSON.getString("CanvasColor");

            AppUtils.applyThemeColors(context, colorComponents, titleComponents, canvasComponents);

        } catch (JSONException ignored) {
        }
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

    private void navigateBack() {
        onBackPressed();
    }

    private void refreshCategories() {
        // no adapter when the activity was started without a category
        if (adapter == null) return;

        List<Vendor> categories = this.readCategories();
        // An empty list would show nothing, so a single placeholder item with the translated
        // "Coming Soon" title and no id from the cache is shown instead.
        if (categories.size() == 0) {
            Vendor category = new Vendor();
            category.title = VVPollApp.getInstance().translate("Coming Soon");
            categories.add(category);
        }

        adapter.setVendors(categories);
    }

    /**
     * Read cached categories of the main category.
     *
     * @return list of category items
     */
    private List<Vendor> readCategories() {
        // The preferences file name is the main category id followed by "CategoryPref", so id "12"
        // reads "12CategoryPref". A missing "Categories" key yields an empty string and therefore
        // an empty list.
        String categoryStr = context.getSharedPreferences(this.mainCategoryId + "CategoryPref", Context.MODE_PRIVATE).getString("Categories", "");
        List<Vendor> categories = new ArrayList<>();
        try {
            if (categoryStr.length() != 0) {
                JSONArray jArray = new JSONArray(categoryStr);
                int L = jArray.length();
                // Items are kept in array order. A malformed array, or an entry without "ID" or
                // "Name", stops parsing and logs the error, and the items read so far are
                // returned.
                for (int n = 0; n < L; n++) {
                    JSONObject jObject = jArray.getJSONObject(n);
                    Vendor category = new Vendor();
                    category.id = jObject.getString("ID");
                    category.title = jObject.getString("Name");
                    categories.add(category);
                }
            }
        } catch (JSONException e) {
            AppUtils.logError(context, "CategoryActivity getCategories JSON error :", e);
        }

        return categories;
    }

    @Override
    public void onVendorClick(Vendor vendor, int vendorPosition) {
        // Opens the vendor list for the tapped sub-category, passing its id and title together
        // with the parent main category id.
        AppUtils.startVendorsActivity(context, 1, vendor.id, vendor.title, this.mainCategoryId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The custom transition is set after super so that it replaces the default exit animation.
        AppUtils.overrideTransition(context, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_category);
        this.context = this;

        setupToolbar();

        if (getIntent().getExtras() != null) {
            this.mainCategoryId = getIntent().getExtras().getString("MainCategoryID");
            this.mainCategoryTitle = getIntent().getExtras().getString("MainCategoryTitle");
            setTitleText(mainCategoryTitle);

            applyStatusColors();

            recyclerView = findViewById(R.id.categories);
            recyclerView.setHasFixedSize(false);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
            // The adapter starts empty; onResume, which runs after onCreate, fills it.
            adapter = new VendorAdapter(this.context);
            recyclerView.setAdapter(adapter);
        } else {
            Toast.makeText(this, "Invalid Category", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCategories();
    }
}
