/*
 * Shows a crash-recovery dialog carrying the error text passed in the "error" extra. It compares
 * the configured latest app version with the installed one to choose the wording and the button's
 * action. When a newer version exists, the button opens the app's store page; otherwise it goes to
 * the home screen.
 */
package com.miraren.vvpoll;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.miraren.kdovp.models.ConfigManager;

public class ForceCloseExceptionHandlingActivity extends Activity  {
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_close_exception_handaling);
        context = this;

        DialogHelper dialogHelper=new DialogHelper(this);
        // Not cancellable, so the dialog can only be left through its button.
        dialogHelper.setCancelable(false);
        dialogHelper.setMenuItem(true,2);
        dialogHelper.setErrorText(getIntent().getStringExtra("error"));
        dialogHelper.setListener(new DialogHelper.DialogCallback() {
            @Override
            public void onPrimaryAction() {
                // OK is the only button shown, so it takes the update-or-home action.
                onSecondaryAction();
            }

            @Override
            public void onSecondaryAction() {

                // The versions are read again at click time rather than reusing the values
                // computed below in onCreate.
                double updatedAppVersion = ConfigManager.shared().getUpdatedAppVersion();
                double deviceAppVersion = VVPollApp.getAppVersion(VVPollApp.getInstance().getApplicationContext());

                if (updatedAppVersion > deviceAppVersion) //ask user to open Android market page to upgrade app
                    AppUtils.openMarketPage(context);
                else {
                    AppUtils.goToHomeScreen(context);
                }
            }

            @Override
            public void onDismiss() {

            }
        });
        String title, message;
        double updatedAppVersion = ConfigManager.shared().getUpdatedAppVersion();
        double deviceAppVersion = VVPollApp.getAppVersion(VVPollApp.getInstance().getApplicationContext());

        String btnText = context.getResources().getString(R.string.ok);

        // Uses the same version comparison as the button, so the "Update" title always goes with
        // the store-page action.
        if (updatedAppVersion > deviceAppVersion) {
        // update app to overcome exception error
          title = "Update";
          message = "Error occurred,Please try again later.Update your App to overcome this error.";
        } else {
            title = "Error";
            message = "Error occurred.Try again later.";
        }
        // The second button label is empty, so only OK is offered.
        dialogHelper.showErrorDialog(title, message, btnText,"",false);
    }

}
