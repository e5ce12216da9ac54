/*
 * Shows the registration confirmation: a translated toolbar title and a message that a
 * verification email was sent to the address passed in the EmailID extra. Two phrases in the text
 * are colored through TextBuilder. Both back and the inbox button open the inbox.
 */
package com.miraren.kdovp.registration;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.widget.TextBuilder;

public class RegSuccessActivity extends AppCompatActivity {

    // ui
    private TextView toolbarTitle;

    // misc
    Context context;

    // toolbar
    private void setToolbarTitle(String title) {
        toolbarTitle.setText( title );
        AppUtils.applyNativeFace(context, toolbarTitle);
    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setToolbarTitle(VVPollApp.getInstance().translate("Registration Form"));
    }

    @Override
    public void onBackPressed() {

        // The default back handling closes this screen first, and the inbox is opened afterwards,
        // so back leads to the inbox.
        super.onBackPressed();
        AppUtils.startInboxActivity(context, 2);
    }

    public void onClickGoInbox(View view) {

        AppUtils.startInboxActivity(context, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_success);
        // Assigned before setupToolbar, whose title styling reads context.
        context = this;

        setupToolbar();

        Bundle extras = getIntent().getExtras();
        // Without extras the address stays empty. With extras but no EmailID, getString returns
        // null, which TextView shows as empty text.
        String emailID = "";
        if (extras != null) {
            emailID = extras.getString("EmailID");
        }

        TextView txtView2 = findViewById(R.id.txtMsg2);
        TextView txtView3 = findViewById(R.id.txtMessage);
        TextView txtView4 = findViewById(R.id.txtMailBox);
        txtView3.setText(emailID);

        String msgStr = "We have sent a verification Email to";
        // The first message colors its verification Email phrase with the primary color. The
        // second colors its Check Your MailBox phrase with the accent color. Each phrase is a
        // substring of its own message.
        TextBuilder verifyMsg = TextBuilder.of(msgStr)
                .colored("verification Email", context.getResources().getColor(R.color.colorPrimary));
        txtView2.setText(verifyMsg.build());

        verifyMsg = TextBuilder.of("Please Check Your MailBox and Click on Verification Link.")
                .colored("Check Your MailBox", context.getResources().getColor(R.color.colorAccent));
        txtView4.setText(verifyMsg.build());
    }
}
