/*
 * Shows a screen inviting the user to share the app and, when the SplashPref preference
 * AskForRating is true, to rate it. Labels and the toolbar title go through the app's translate
 * call. The shared flag gates the back button. Back does nothing until the user has shared, chosen
 * later, or used the close menu item, each of which sets the flag. A back press that gets through
 * resets it.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

public class ShareAppActivity extends androidx.appcompat.app.AppCompatActivity {
    Context context;
    private TextView titleView;
    private TextView rateMsgView;

    /**
     * onClickShareLater and the close menu item set shared before calling this method, so their
     * exit passes this check.
     */
    @Override
    public void onBackPressed() {
        if (shared) {
            shared = false;
            super.onBackPressed();
        }
    }

    private TextView shareMsgView, fiveStarView, fourStarView, notNowLink;
    private boolean shared = false;
    private CardView rateCard;

    /**
     * Needs setupToolbar to have bound titleView first; otherwise this throws a
     * NullPointerException.
     */
    private void setToolbarTitle(String title) {
        titleView.setText(title);
    }

    private void bindViews() {
        shareMsgView = findViewById(R.id.lblShareMsg);
        rateMsgView = findViewById(R.id.lblRateMsg);
        fiveStarView = findViewById(R.id.lblFiveStarMsg);
        fourStarView = findViewById(R.id.lblFourStarMsg);
        notNowLink = findViewById(R.id.linkNotNow);
        rateCard = findViewById(R.id.cardViewRateUs);
        // The rate card is only ever made visible here. When the flag is false or missing, it
        // keeps the visibility set in the layout.
        SharedPreferences sharedPreferences = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
        boolean rate = sharedPreferences.getBoolean("AskForRating", false);
        if (rate)
            rateCard.setVisibility(View.VISIBLE);
    }

    private void setLabels() {
        shareMsgView.setText(VVPollApp.getInstance().translate("Invite Family and Relatives"));
        rateMsgView.setText(VVPollApp.getInstance().translate("Review Us"));
        fiveStarView.setText(VVPollApp.getInstance().translate("I Like it."));
        fourStarView.setText(VVPollApp.getInstance().translate("Very Good."));
        notNowLink.setText(VVPollApp.getInstance().translate("Not now"));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        // Home/up and the default title are hidden, and titleView inside the toolbar shows the
        // title instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setToolbarTitle(VVPollApp.getInstance().translate(context.getResources().getString(R.string.app_name)));
    }

    public void onClickRateUs(View v) {
        // Records the rating event through trackDailyOnce before opening the store page.
        AppUtils.trackDailyOnce(context, "App Rated",false);
        AppUtils.openMarketPage(context);
    }

    public void onClickShare(View v) {
        // The invite text names the community and lists the store download links. It goes to
        // AppUtils.showAlertDialog with its share title, and then shared is set so the next back
        // press leaves the screen.
        String subject = context.getResources().getString(R.string.app_name) + " App";
        String body1 = "Inviting you to connect with\n\n" + VVPollApp.getCommName() + " Family" + "\n\non "
                + context.getResources().getString(R.string.app_name) + ".\n\n" +
                "1. "  + "Family Tree\n"
                + "2. "  + "News\n" +
                "3. "  + "Matrimony\n\n" +
                "and much more !\n\n" +

                "Download Android App" + "\n" +
                "https://play.google.com/store/apps/details?id=com.miraren.kdovp" + "\n\n" +
                "Download iPhone App" + "\n" + "https://itunes.apple.com/in/app/kdo-vastipatrak/id823563961"
                ;

        AppUtils.showAlertDialog(context, -1, subject, body1, "Share with friend via", "");
        AppUtils.trackDailyOnce(context, "App Shared",false);
        shared = true;
    }

    public void onClickShareLater(View v) {
        shared = true;
        onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);
        context = this;
        // bindViews runs before setupToolbar and setLabels because both use the views bound here
        // and the context set just above.
        bindViews();
        setupToolbar();
        setLabels();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_app, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The close item sets shared before calling onBackPressed so the activity actually
        // finishes; the event is still passed on to super.
        if (id == R.id.close_menu) {
            shared = true;
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
