/*
 * Runs a screen where a user asks for a password reset by giving a login email and a birth date.
 * onCreate stores the context, then sets up the toolbar before binding views, because bindViews
 * writes to the title view that setupToolbar finds. Taps reach onClick: the birth date field opens
 * a date picker, the reset button validates the fields and posts the request, and the back label
 * leaves the screen. The server reply comes back through the NetworkCallback methods. Both of
 * those methods close the progress dialog, and then a result or error dialog is shown. The
 * myCalendar field carries the picked date from one picker opening to the next.
 */
package com.miraren.vvpoll;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.nativeface.FontHelper;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener, NetworkCallback {
    private Toolbar toolbar;
    private Button btnEmail;
    private Context context;

    private TextView txtLabelBackLogin;
    private TextView txtTitle;
    private TextView txtLabelEmail;
    private ProgressDialog progress;
    private TextView txtBirth;

    private EditText txtEmail;
    private EditText txtBirthDate;
    /**
     * Seeds the date picker. It is refreshed from the field text or from the current time each
     * time the picker opens, and it is updated when a date is chosen.
     */
    Calendar myCalendar = Calendar.getInstance();

    private void showDatePicker(View view, String title) {
        EditText txt = (EditText) view;

        // If the field is not blank, its text is parsed as day/month/year, so "05/03/1990" starts
        // the picker on 5 March 1990. If the text cannot be parsed, the calendar keeps whatever
        // value it held before.
        if (txt.getText().toString().trim().length() != 0) {
            String currentDate = txt.getText().toString().trim();
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date dt = format.parse(currentDate);
                myCalendar.setTime(dt);
            } catch (ParseException ex) {

            }

        } else {
            myCalendar = Calendar.getInstance();
            myCalendar.set(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE));
        }
        // Limits the picker to years from 1800 through the current year, and opens it on the date
        // held in myCalendar.
        DatePickerHelper helper = new DatePickerHelper(context, title, 1800, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), myCalendar, new DatePickerHelper.DatePickerListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onDateSet(Dialog dialog, Calendar calendar) {
                dialog.dismiss();
                // Only year, month and day are copied, so the next opening starts on the chosen
                // date. The field text is formatted as dd/MM/yyyy, which is the format the parser
                // above and validateInput expect.
                myCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                myCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                myCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                ((EditText) view).setText(sdf.format(calendar.getTime()));
            }
        });
        helper.show();
    }

    /**
     * Translates the message into the app language, formats it with that language's font, and
     * shows it as an alert crouton inside fl_crouton_anchor.
     */
    private void showMessage(CharSequence message) {
        FontHelper fontHelper = FontHelper.getInstance(this.context);
        fontHelper.setFont(VVPollApp.getInstance().getLanguage(), VVPollApp.getInstance().getFontForLanguage());
        Crouton.makeText(this, fontHelper.formatText(VVPollApp.getInstance().translate(message.toString()), " "), Style.ALERT, R.id.fl_crouton_anchor).show();
    }

    /**
     * Closes the progress dialog before parsing. Status 1 shows the server message in a dialog
     * whose OK button leaves the screen. Status 0 shows the server message as a failure. Any other
     * status shows a generic "Try later!" failure.
     */
    private void handleResetResponse(String response) {
        dismissProgress();
        Gson gson = new Gson();
        GetJSONResponseHelper.ForgotPasswordResponse responseObject = gson.fromJson(response, GetJSONResponseHelper.ForgotPasswordResponse.class);
        if (responseObject.Status == 1) {
            showResultDialog(responseObject.Message);
        } else if (responseObject.Status == 0) {
            AppUtils.showActionDialog(context, "Reset Password Failed", responseObject.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
        } else {
            AppUtils.showActionDialog(context, "Reset Password Failed", "Try later!", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    /**
     * Moves focus to the field, shows the message, and raises the keyboard for focusable fields.
     * It always returns false, so validateInput can return its result directly to stop on the
     * first error.
     */
    private boolean showFieldError(View view, CharSequence message) {
        view.requestFocus();
        showMessage(message);
        if (view.isFocusable()) {
            showKeyboard();
        }
        return false;
    }

    /**
     * A field that holds only whitespace counts as empty, because the text is trimmed before the
     * check.
     */
    private boolean isEmpty(EditText field) {
        CharSequence str = field.getText().toString().trim();
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        return false;
    }

    /**
     * Empty fields are never reported as invalid, because emptiness is handled by its own check
     * and its own message.
     */
    private boolean isInvalid(EditText field, Pattern pattern) {
        if (isEmpty(field) == false) {
            CharSequence str = field.getText().toString().trim();
            if (!pattern.matcher(str).matches()) {
                return true;
            }
        }
        return false;
    }

    private void showResultDialog(String message) {
        final DialogHelper dialogHelper = new DialogHelper(this.context);
        // Only the primary button does anything: it closes the dialog and leaves the screen. The
        // secondary button and dismissal are ignored.
        dialogHelper.setListener(new DialogHelper.DialogCallback() {
            @Override
            public void onPrimaryAction() {
                dialogHelper.dismissDialog();
                goBack();
            }

            @Override
            public void onSecondaryAction() {
            }

            @Override
            public void onDismiss() {
            }
        });
        dialogHelper.showErrorDialog("", message, "Ok", "No", false);
    }

    private void showProgress(String message) {
        // A new dialog is created only when none is showing, so repeated calls do not stack
        // dialogs. It cannot be cancelled by the user; dismissProgress is the only way to close
        // it.
        if (progress == null || !progress.isShowing()) {
            progress = new ProgressDialog(this.context);
            progress.setMessage(AppUtils.getTextAsCharSequence(this.context, message));
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }
    }

    /**
     * Must run after setupToolbar, because txtTitle is assigned there. Running it first would
     * leave txtTitle null when its text is set.
     */
    private void bindViews() {
        btnEmail = findViewById(R.id.btnReset);
        btnEmail.setText(VVPollApp.getInstance().translate("Reset My Password"));
        btnEmail.setOnClickListener(this);
        txtEmail = findViewById(R.id.txtEmailID);
        txtBirthDate = findViewById(R.id.txtBirthDate);
        txtBirthDate.setOnClickListener(this);

        txtLabelBackLogin = findViewById(R.id.lblBackToLogin);
        txtLabelEmail = findViewById(R.id.lblEmailID);
        txtBirth = findViewById(R.id.lblBirthDate);
        txtLabelBackLogin.setText(VVPollApp.getInstance().translate("Go back to Login Screen"));
        txtLabelBackLogin.setOnClickListener(this);
        txtLabelEmail.setText(VVPollApp.getInstance().translate("Login Email ID"));
        txtBirth.setText(VVPollApp.getInstance().translate("Birth Date"));
        txtTitle.setText(VVPollApp.getInstance().translate("Forgot Password"));
        AppUtils.applyNativeFace(context, findViewById(android.R.id.content));
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        txtTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        // The toolbar's back arrow leads to the same exit path as the back label and the system
        // back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (inputMethodManager != null && currentFocus != null) {
            inputMethodManager.showSoftInput(currentFocus, 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (inputMethodManager != null && currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    // Validate mandatory input
    private boolean validateInput() {
        // Checks run in this order: email present, email format, birth date present, birth date
        // not in the future. The first failure stops the check. For example, "abc" passes the
        // first check but fails the pattern, so "Invalid Login Email ID" is shown.
        if (isEmpty(txtEmail)) {
            return showFieldError(txtEmail, "Please enter Login Email ID");
        } else if (isInvalid(txtEmail, Patterns.EMAIL_ADDRESS)) {
            return showFieldError(txtEmail, "Invalid Login Email ID");
        }
        if (isEmpty(txtBirthDate)) {
            return showFieldError(txtBirthDate, "Enter Birth date");
        } else {
            // The text is read as midnight GMT of the given day and compared with the current
            // instant. Any date whose midnight GMT falls after now is rejected.
            long date = AppUtils.parseDateToMillis(txtBirthDate.getText().toString().trim(), "dd/MM/yyyy", "GMT");
            if (date > (new Date().getTime())) {
                return showFieldError(txtBirthDate, "Birth date is Invalid");
            }
        }

        return true;
    }

    private void goBack() {
        this.onBackPressed();
    }

    private void dismissProgress() {
        // Does nothing once the activity is destroyed. Otherwise it closes a showing dialog and
        // clears the field, so showProgress will build a fresh one.
        if (UiHelper.isActivityDestroyed(context)) return;
        if ((progress != null) && (progress.isShowing())) {
            progress.dismiss();
            progress = null;
        }
    }

    public void requestPasswordReset() {
        if (!validateInput()) return;

        String url = ConfigManager.shared().getV1ApiUrlPath();
        // The POST body holds the function name, the trimmed email, and the birth date exactly as
        // shown in the field (dd/MM/yyyy).
        Map<String, String> request = new HashMap<>();
        request.put("Function", "ForgotPassword");
        request.put("EmailAddress", txtEmail.getText().toString().trim());
        request.put("BirthDate", txtBirthDate.getText().toString().trim());

        showProgress("Loading.Please wait...");
        ServerRequest severReq = new ServerRequest(context, Request.Method.POST, url, request);
        severReq.setRetryCount(0);
        // The "Request Change Password" tag given here is the value networkReqSuccessListener
        // compares against before handling the reply.
        severReq.sendRequest("Request Change Password", Request.Priority.HIGH, 0L, false);
    }

    @Override
    public void networkReqErrorListener(String function, int reason) {
        dismissProgress();
        // Reason 1 is shown as a no-internet dialog. Every other reason gets the generic error
        // dialog.
        if (reason == 1) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet), context.getResources().getString(R.string.ok), "Connect", 11, false);
        } else {
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String url, String function, String response) {
        // Replies carrying any other function tag are ignored.
        if ("Request Change Password".equals(function)) {
            handleResetResponse(response);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity, runs the default back handling, then applies transition style 2.
        finish();
        super.onBackPressed();
        AppUtils.overrideTransition(context, 2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtBirthDate:
                showDatePicker(v, "Birth Date");
                break;
            case R.id.btnReset:
                requestPasswordReset();
                break;
            case R.id.lblBackToLogin:
                goBack();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        context = this;
        setupToolbar();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending croutons so none stay queued after this activity is gone.
        Crouton.cancelAllCroutons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen loses the foreground.
        hideKeyboard();
    }
}
