/*
 * Language picker shown until a language is chosen: it lists Gujarati and English, records the
 * tapped row and, on confirm, stores the chosen code and moves on to community selection or the
 * inbox. If a language was chosen before or an index path is configured, onCreate skips the list
 * and opens the inbox.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.widget.CommunityItemAnimator;

import java.util.ArrayList;

public class SelectLangActivity extends AppCompatActivity implements RadioAdapter.OnSelectItemListener {

    Context context;
    TextView toolbarTitle;
    /**
     * languageNames and languageCodes are parallel lists, so index 0 pairs with GUJ and index 1
     * with ENG, and selectedIndex addresses both.
     */
    ArrayList<String> languageNames;
    ArrayList<String> languageCodes;
    /**
     * Stays -1 until the adapter reports a row, and OnClickSelectLang refuses to continue while it
     * is -1.
     */
    int selectedIndex = -1;

    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setToolbarTitle(VVPollApp.getInstance().translate("Select your language"));
    }

    /**
     * A stored referrer community id sends the user to community selection. Otherwise the code is
     * applied to the config, the message language and the app before the inbox opens.
     */
    public void OnClickSelectLang(View view) {
        if (selectedIndex == -1) {
            AppUtils.showActionDialog(context, "Language", "Select Directory language.", context.getResources().getString(R.string.ok), "", 11, false);
        } else {
            AppUtils.setVpLanguage(languageCodes.get(selectedIndex));
            VVPollApp.setSelectLang(true);

            if (VVPollApp.getInstance().getReferrerCid().length() != 0) {
                AppUtils.startCommunitySelectionActivity(context, 1);
            } else {
                // Adds one translation entry whose three translated values are identical.
                DbManager.getInstance().insertTransValue("Kutchhi Dasha Oswal", "કચ્છી દસા ઓસવાલ", "કચ્છી દસા ઓસવાલ", "કચ્છી દસા ઓસવાલ");
                // ConfigManager.instance is replaced before setDefaultLanguage, so the default
                // language is written to the new instance.
                ConfigManager.instance = new ConfigManager();
                ConfigManager.shared().setDefaultLanguage(languageCodes.get(selectedIndex));
                VVPollApp.setMsgLang(languageCodes.get(selectedIndex));
                VVPollApp.getInstance().setLanguage(languageCodes.get(selectedIndex));
                AppUtils.startInboxActivity(context, 1);
            }
        }
    }

    @Override
    public void onSelectItem(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }


    /**
     * Back only shows the reminder and never calls super, so the user cannot leave without
     * choosing a language.
     */
    @Override
    public void onBackPressed() {
        AppUtils.showActionDialog(context, "Language", "Select Directory language.", context.getResources().getString(R.string.ok), "", 11, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lang);
        context = this;
        // Either condition means the choice is already made, so the list is skipped and the inbox
        // opens.
        if (VVPollApp.getSelectLang() || ConfigManager.shared().getIndexPath().length() != 0) {
            AppUtils.startInboxActivity(context, 1);
        } else {
            initToolbar();
            languageNames = new ArrayList<String>();
            languageNames.add("ગુજરાતી");
            languageNames.add("English");
            languageCodes = new ArrayList<String>();
            languageCodes.add("GUJ");
            languageCodes.add("ENG");

            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new CommunityItemAnimator());
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(new LanguageAdapter(this, languageNames));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
