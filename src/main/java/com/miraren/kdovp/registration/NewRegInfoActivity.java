/*
 * Shows a prompt asking the user to register before the family tree can be seen. The title,
 * message, button labels and toolbar title all pass through VVPollApp's translate. The Register
 * button opens the new-registration screen and closes this one. Cancel opens the inbox and leaves
 * this screen on the stack. The toolbar's back arrow and onClickBack both go through
 * onBackPressed, which closes the screen and applies a transition.
 */
package com.miraren.kdovp.registration;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;

/**
 * New Registration Motivation Screen.
 */

public class NewRegInfoActivity extends AppCompatActivity {

    // ui
    private TextView toolbarTitle;
    private TextView titleText, messageText;

    private Button actionButton, cancelButton;

    // misc
    private Context context;

    // toolbar
    private void setToolbarTitle(String title) {
        toolbarTitle.setText( title );
    }


    /**
     * Must run before setToolbarTitle, because it assigns toolbarTitle. Unlike the membership
     * request screen, the up arrow is enabled here.
     */
    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // toolbar navigation
        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setToolbarTitle(VVPollApp.getInstance().translate("Register"));

    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
        // Uses the context saved in onCreate, so back presses rely on onCreate having run first.
        AppUtils.overrideTransition(context, 2);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_reg_info);

        // Saved before the listeners are built, because they and onBackPressed use this field
        // rather than this.
        context = this;
        setupToolbar();

        titleText = findViewById(R.id.txtTitle);
        messageText = findViewById(R.id.txtMsg);

        titleText.setText(VVPollApp.getInstance().translate("Register"));
        messageText.setText(VVPollApp.getInstance().translate("Do Register to see family tree."));

        actionButton = findViewById(R.id.btnActionError);
        cancelButton = findViewById(R.id.btnCancel);

        actionButton.setText(VVPollApp.getInstance().translate("Register"));
        cancelButton.setText(VVPollApp.getInstance().translate("Cancel"));

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.startNewRegActivity (context, 1);
                // Only the Register path finishes this screen; Cancel leaves it on the stack under
                // the inbox.
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.startInboxActivity(context, 1);
            }
        });

        View rootView = findViewById(android.R.id.content);
        // Runs last, after every text is set, and is given the whole content view instead of
        // individual views.
        AppUtils.applyNativeFace(context, rootView);
    }
}
