/*
 * Drives a registration form whose visible sections depend on the chosen marital status and
 * gender, then sends the entered details to the server. onCreate loads the layout, sets the
 * toolbar and labels, and calls updateFormSections once so that only the button bar shows until a
 * status is picked. Changes to the spinner or the gender radio group call updateFormSections
 * again, which shows or hides the basic, parent, wife, husband and father-detail sections. On
 * save, validateForm checks only the fields of the sections that are visible, and
 * submitRegistration sends them with a tag. The network callbacks dismiss the progress dialog and
 * show the server's result or an error.
 */
package com.miraren.kdovp.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import com.android.volley.Request;
import com.miraren.nativeface.FontHelper;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.StringSpinnerAdapter;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as its own spinner listener and network callback, so onItemSelected and the two network
 * listener methods below receive events from the marital spinner and from ServerRequest.
 */
public class KCTNewRegActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, NetworkCallback {
    ScrollView scrollView;

    private CheckBox termsCheckBox;

    private RadioGroup genderGroup;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private Spinner maritalSpinner;

    Button saveButton;
    Button cancelButton;

    /**
     * Holds the Submit and Cancel buttons; updateFormSections keeps it visible in every branch.
     */
    private CardView buttonLayout;

    private RelativeLayout basicLayout;
    private RelativeLayout parentsLayout;
    private RelativeLayout fatherDetailsLayout;
    /**
     * Section shown for a married or widowed man; submitRegistration and validateForm test its
     * visibility to decide which extra fields apply.
     */
    private RelativeLayout wifeLayout;
    /**
     * Section shown for a married or widowed person when Male is not the checked gender; shown
     * together with fatherDetailsLayout.
     */
    private RelativeLayout husbandLayout;

    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText villageInput;
    private EditText mobileInput;

    private EditText fatherNameInput;
    private EditText motherNameInput;
    private EditText grandfatherNameInput;
    private EditText grandmotherNameInput;

    private EditText fatherSurnameInput;
    private EditText fatherVillageInput;

    private EditText wifeNameInput;
    private EditText wifeFatherNameInput;
    private EditText wifeMotherNameInput;
    private EditText wifeFatherSurnameInput;
    private EditText wifeFatherVillageInput;

    private EditText husbandNameInput;
    private EditText husbandFatherNameInput;
    private EditText husbandMotherNameInput;

    private TextView termsText;

    private TextView labelGender;
    private TextView labelMaritalStatus;
    private TextView labelBasic;
    private TextView labelFirstName;
    private TextView labelLastName;
    private TextView labelEmail;
    private TextView labelVillage;
    private TextView labelMobile;

    private TextView labelParentDetails;
    private TextView labelFatherName;
    private TextView labelMotherName;
    private TextView labelGrandfatherName;
    private TextView labelGrandmotherName;

    private TextView labelFatherSurname;
    private TextView labelFatherVillage;

    private TextView labelWifeDetails;
    private TextView labelWifeName;
    private TextView labelWifeFatherName;
    private TextView labelWifeMotherName;
    private TextView labelWifeFatherSurname;
    private TextView labelWifeFatherVillage;

    private TextView labelHusbandDetails;
    private TextView labelHusbandName;
    private TextView labelHusbandFatherName;
    private TextView labelHusbandMotherName;

    /**
     * Set to this activity in onCreate before any helper that builds views or dialogs runs,
     * because those helpers read it.
     */
    private Context context;

    private TextView toolbarTitle;

    /**
     * Null whenever no dialog is showing, because dismissProgressDialog clears it after
     * dismissing.
     */
    private ProgressDialog progressDialog;

    /**
     * Builds a TextView only so that the native face can be applied to the translated prompt; the
     * prompt itself takes only that view's text.
     */
    private void setSpinnerPrompt(Spinner spinner, String promptKey) {
        TextView promptText = new TextView(context);
        promptText.setText(VVPollApp.getInstance().translate(promptKey));
        AppUtils.applyNativeFace(context, promptText);
        spinner.setPrompt(promptText.getText());
    }

    /**
     * If the spinner already has items, it reuses the existing adapter, so that adapter must be a
     * StringSpinnerAdapter or the cast fails. Otherwise it installs a new adapter and prompt and
     * selects position 0, which isSpinnerUnselected reads as no choice made.
     */
    private void populateSpinner(Spinner spinner, String promptKey, ArrayList<String> options) {
        if (spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0) {
            StringSpinnerAdapter adapter = (StringSpinnerAdapter) spinner.getAdapter();
            adapter.clear();
            adapter.addAll(options);
            adapter.notifyDataSetChanged();
        } else {
            spinner.setAdapter(new StringSpinnerAdapter(context, options));
            setSpinnerPrompt(spinner, promptKey);
            spinner.setSelection(0);
        }
    }

    /**
     * The message is used as a translation key, so the English text here must match a key known to
     * VVPollApp.
     */
    private void setLabelText(TextView label, String message) {
        label.setText(VVPollApp.getInstance().translate(message));
    }

    // Shows a translated alert message anchored above the form.
    private void showCrouton(CharSequence message) {
        FontHelper fontHelper = FontHelper.getInstance(context);
        // Sets the font for the current language before formatting, so the alert text uses the
        // same face as the rest of the form.
        fontHelper.setFont(VVPollApp.getInstance().getLanguage(), VVPollApp.getInstance().getFontForLanguage());
        Crouton.makeText(this, fontHelper.formatText(VVPollApp.getInstance().translate(message.toString()), " "), Style.ALERT, R.id.fl_crouton_anchor).show();
    }

    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    /**
     * Always returns false, so validateForm can report a failure and end with a single return
     * statement. Passing the focus request up the parent chain lets ancestors such as the scroll
     * view move the field into sight, and the keyboard is opened only for focusable views.
     */
    private boolean focusAndReport(View v, CharSequence message) {
        v.requestFocus();
        showCrouton(message);
        v.getParent().requestChildFocus(v, v);
        if (v.isFocusable()) {
            showKeyboard();
        }
        return false;
    }

    /**
     * Counts a field that holds only spaces as empty, because the text is trimmed first.
     */
    private boolean isFieldEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    /**
     * An empty field is not reported as invalid here, so the emptiness check must run first. The
     * regex must match the whole trimmed text, because Pattern.matches anchors it.
     */
    private boolean isFieldInvalidRegex(EditText editText, String regex) {
        return !isFieldEmpty(editText) && !Pattern.matches(regex, editText.getText().toString().trim());
    }

    /**
     * Works like isFieldInvalidRegex but takes a compiled Pattern such as Patterns.EMAIL_ADDRESS,
     * and it also treats an empty field as not invalid.
     */
    private boolean isFieldInvalidPattern(EditText editText, Pattern pattern) {
        return !isFieldEmpty(editText) && !pattern.matcher(editText.getText().toString().trim()).matches();
    }

    /**
     * Position 0 holds the "Select" placeholder added by buildMaritalStatusOptions, so choosing it
     * counts as unselected.
     */
    private boolean isSpinnerUnselected(Spinner spinner) {
        return spinner.getSelectedItem() == null || spinner.getSelectedItemPosition() == 0;
    }

    /**
     * Parses the server reply with Gson and branches on Status and Navigation. For Status 0, it
     * shows a dialog with the server message and a different action code for each Navigation value
     * (the logoutAndLogin resource, "Inbox" or "KeepSame"), compared without regard to case; any
     * other value shows nothing. Any exception thrown while parsing or branching is reported
     * together with the raw response text.
     */
    private void handleRegistrationResponse(String response) {
        try {
            GetJSONResponseHelper.UserRegistrationResponse parsedResponse = new Gson().fromJson(response, GetJSONResponseHelper.UserRegistrationResponse.class);
            // The dialog is dismissed before branching, so every outcome below leaves no spinner
            // showing.
            dismissProgressDialog();
            if (parsedResponse.Status == 0) {
                dismissProgressDialog();
                if (parsedResponse.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "New Registration", parsedResponse.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
                } else if (parsedResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "New Registration", parsedResponse.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                } else if (parsedResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "New Registration", parsedResponse.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (parsedResponse.Status == 1 && parsedResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                AppUtils.showMessage(context, emailInput.getText().toString(), 1);
            }
        } catch (Exception e) {
            dismissProgressDialog();
            AppUtils.reportRequestError(context, response, "parseSubmitUserRegistrationResponse", e);
        }
    }

    /**
     * Creates a dialog only when none is showing, so repeated calls do not stack dialogs. It
     * cannot be cancelled by the back key or by touch, so it stays up until a network callback
     * dismisses it.
     */
    private void showProgressDialog(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, message));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Assigns toolbarTitle before setToolbarTitle uses it. Hiding the built-in title leaves the
     * custom TextView as the only title shown.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was called just
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setToolbarTitle(VVPollApp.getInstance().translate("Registration Form"));
    }

    private void initViews() {
        scrollView = findViewById(R.id.ScrlView);

        labelGender = findViewById(R.id.lblGender);
        setLabelText(labelGender, "Select Gender");

        genderGroup = findViewById(R.id.radioGender);
        // Changing gender can swap the wife and husband sections and the village label, so the
        // whole section layout is recomputed.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateFormSections();
            }
        });

        maleRadio = findViewById(R.id.radioMale);
        maleRadio.setText(VVPollApp.getInstance().translate("Male"));
        femaleRadio = findViewById(R.id.radioFemale);
        femaleRadio.setText(VVPollApp.getInstance().translate("Female"));

        labelMaritalStatus = findViewById(R.id.lblMS);
        setLabelText(labelMaritalStatus, "Select Marital Status");

        maritalSpinner = findViewById(R.id.spinnerMS);
        // The adapter and placeholder selection are set before the listener is attached below.
        populateSpinner(maritalSpinner, "Select Marital Status", buildMaritalStatusOptions());
        maritalSpinner.setOnItemSelectedListener(this);

        initBasicSection();
        initParentSection();
        initWifeSection();
        initHusbandSection();

        buttonLayout = findViewById(R.id.layoutButton);

        saveButton = findViewById(R.id.btnSave);
        saveButton.setText(VVPollApp.getInstance().translate("Submit"));

        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.Cancel)));

        termsCheckBox = findViewById(R.id.chkTerms);
        termsText = findViewById(R.id.txtTerms);
        termsText.setText(VVPollApp.getInstance().translate("I confirm that I have read and understood the Terms and Conditions stated in Terms"));

        // Applies the native face to the whole content view after the labels above have been set;
        // labels changed later, as in updateFormSections, apply it again themselves.
        View mainLayout = findViewById(android.R.id.content);
        AppUtils.applyNativeFace(context, mainLayout);

        // Tapping the terms text opens the terms page inside the app; the checkbox next to it is
        // what validateForm checks.
        termsText.setClickable(true);
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openLinkInApp(context, "https://registration.example/Terms.htm");
            }
        });
    }

    /**
     * Looks up the basic-details views and sets their translated labels; validateForm and
     * submitRegistration read these inputs whenever the section is visible.
     */
    private void initBasicSection() {
        basicLayout = findViewById(R.id.layoutBasic);

        labelBasic = findViewById(R.id.lblBasic);
        setLabelText(labelBasic, "Basic Details");

        labelFirstName = findViewById(R.id.lblFirstName);
        setLabelText(labelFirstName, "First Name");
        firstNameInput = findViewById(R.id.txtFirstName);

        labelLastName = findViewById(R.id.lblLastName);
        setLabelText(labelLastName, "Surname");
        lastNameInput = findViewById(R.id.txtLastName);

        labelEmail = findViewById(R.id.lblEmailAddress);
        setLabelText(labelEmail, "Email Address");
        emailInput = findViewById(R.id.txtEmailAddress);

        labelVillage = findViewById(R.id.lblVillage);
        setLabelText(labelVillage, "Village");
        villageInput = findViewById(R.id.txtVillage);

        labelMobile = findViewById(R.id.lblMobileNo);
        setLabelText(labelMobile, "Cell Number");
        mobileInput = findViewById(R.id.txtMobileNo);
    }

    /**
     * Also looks up the father-surname and father-village fields, which sit in their own layout
     * and are shown only alongside the husband section.
     */
    private void initParentSection() {
        parentsLayout = findViewById(R.id.layoutParents);

        labelParentDetails = findViewById(R.id.lblParentDetails);
        setLabelText(labelParentDetails, "Parent Details");

        labelFatherName = findViewById(R.id.lblFatherName);
        setLabelText(labelFatherName, "Father Name");
        fatherNameInput = findViewById(R.id.txtFatherName);

        labelMotherName = findViewById(R.id.lblMotherName);
        setLabelText(labelMotherName, "Mother Name");
        motherNameInput = findViewById(R.id.txtMotherName);

        labelGrandfatherName = findViewById(R.id.lblFFName);
        setLabelText(labelGrandfatherName, "Grandfather Name");
        grandfatherNameInput = findViewById(R.id.txtFFName);

        labelGrandmotherName = findViewById(R.id.lblFMName);
        setLabelText(labelGrandmotherName, "Grandmother Name");
        grandmotherNameInput = findViewById(R.id.txtFMName);

        fatherDetailsLayout = findViewById(R.id.layoutFatherDetails);

        labelFatherSurname = findViewById(R.id.lblFatherLastName);
        setLabelText(labelFatherSurname, "Father's Surname");
        fatherSurnameInput = findViewById(R.id.txtFatherLastName);

        labelFatherVillage = findViewById(R.id.lblFatherVillage);
        setLabelText(labelFatherVillage, "Father's Village");
        fatherVillageInput = findViewById(R.id.txtFatherVillage);
    }

    /**
     * The wife fields are validated and sent only while wifeLayout is visible.
     */
    private void initWifeSection() {
        wifeLayout = findViewById(R.id.layoutMarriedMale);

        labelWifeDetails = findViewById(R.id.lblWifeDetails);
        setLabelText(labelWifeDetails, "Wife's Details");

        labelWifeName = findViewById(R.id.lblWifeName);
        setLabelText(labelWifeName, "Wife's Name");
        wifeNameInput = findViewById(R.id.txtWifeName);

        labelWifeFatherName = findViewById(R.id.lblWFName);
        setLabelText(labelWifeFatherName, "Wife's Father Name");
        wifeFatherNameInput = findViewById(R.id.txtWFName);

        labelWifeMotherName = findViewById(R.id.lblWMName);
        setLabelText(labelWifeMotherName, "Wife's Mother Name");
        wifeMotherNameInput = findViewById(R.id.txtWMName);

        labelWifeFatherSurname = findViewById(R.id.lblWFLastName);
        setLabelText(labelWifeFatherSurname, "Wife's Father Surname");
        wifeFatherSurnameInput = findViewById(R.id.txtWFLastName);

        labelWifeFatherVillage = findViewById(R.id.lblWFVillage);
        setLabelText(labelWifeFatherVillage, "Wife's Father Village");
        wifeFatherVillageInput = findViewById(R.id.txtWFVillage);
    }

    /**
     * The husband fields are validated and sent only while husbandLayout is visible.
     */
    private void initHusbandSection() {
        husbandLayout = findViewById(R.id.layoutMarriedFemale);

        labelHusbandDetails = findViewById(R.id.lblHusbandDetails);
        setLabelText(labelHusbandDetails, "Husband Details");

        labelHusbandName = findViewById(R.id.lblHusbandName);
        setLabelText(labelHusbandName, "Husband Name");
        husbandNameInput = findViewById(R.id.txtHusbandName);

        labelHusbandFatherName = findViewById(R.id.lblHFName);
        setLabelText(labelHusbandFatherName, "Husband's Father Name");
        husbandFatherNameInput = findViewById(R.id.txtHFName);

        labelHusbandMotherName = findViewById(R.id.lblHMName);
        setLabelText(labelHusbandMotherName, "Husband's Mother Name");
        husbandMotherNameInput = findViewById(R.id.txtHMName);
    }

    /**
     * Index 0 is the placeholder. updateFormSections compares these exact strings and
     * submitRegistration sends the selected one as MaritalStatus, so renaming an entry changes
     * both the section logic and the value sent.
     */
    private ArrayList<String> buildMaritalStatusOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("Select");
        options.add("Unmarried");
        options.add("Married");
        options.add("Engaged");
        options.add("Divorced");
        options.add("Widowed");
        return options;
    }

    // Shows only the form sections that apply to the selected marital status and gender.
    private void updateFormSections() {
        Object selectedStatus = maritalSpinner.getSelectedItem();
        if (selectedStatus == null) {
            return;
        }

        // Resets the label each time, so a previous "Husband's Village" text does not remain after
        // the status or gender changes.
        labelVillage.setText(VVPollApp.getInstance().translate("Village"));
        AppUtils.applyNativeFace(context, labelVillage);

        String status = selectedStatus.toString();
        // These statuses show only the basic and parent sections and hide every spouse-related
        // section.
        if (status.equals("Unmarried") || status.equals("Divorced") || status.equals("Engaged")) {
            firstNameInput.requestFocus();
            showKeyboard();
            buttonLayout.setVisibility(View.VISIBLE);
            basicLayout.setVisibility(View.VISIBLE);
            parentsLayout.setVisibility(View.VISIBLE);
            wifeLayout.setVisibility(View.GONE);
            husbandLayout.setVisibility(View.GONE);
            fatherDetailsLayout.setVisibility(View.GONE);
            return;
        }

        // For example, Married with Female checked sets the village label to "Husband's Village"
        // and shows the husband and father-detail sections. Widowed with Female checked shows the
        // same sections but keeps the label "Village".
        if (status.equals("Married") || status.equals("Widowed")) {
            firstNameInput.requestFocus();
            showKeyboard();

            if (status.equals("Married") && genderGroup.getCheckedRadioButtonId() == R.id.radioFemale) {
                labelVillage.setText(VVPollApp.getInstance().translate("Husband's Village"));
                AppUtils.applyNativeFace(context, labelVillage);
            }

            basicLayout.setVisibility(View.VISIBLE);
            parentsLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);

            // Any state where Male is not checked, including no gender checked, falls to the else
            // branch and shows the husband and father-detail sections.
            if (genderGroup.getCheckedRadioButtonId() == R.id.radioMale) {
                wifeLayout.setVisibility(View.VISIBLE);
                husbandLayout.setVisibility(View.GONE);
                fatherDetailsLayout.setVisibility(View.GONE);
            } else {
                wifeLayout.setVisibility(View.GONE);
                husbandLayout.setVisibility(View.VISIBLE);
                fatherDetailsLayout.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Reached for the "Select" placeholder or any other value: only the button bar stays, so
        // Submit is visible and validateForm then reports the missing status.
        hideKeyboard();
        buttonLayout.setVisibility(View.VISIBLE);
        basicLayout.setVisibility(View.GONE);
        parentsLayout.setVisibility(View.GONE);
        wifeLayout.setVisibility(View.GONE);
        husbandLayout.setVisibility(View.GONE);
        fatherDetailsLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the request from the current field values, trimmed. Runs only after validateForm
     * succeeds, so the spinner has a real selection here.
     */
    private void submitRegistration() {
        Map<String, String> params = new HashMap<>();
        params.put("Function", "UserRegistration");
        // Sends "F" whenever Male is not the checked button, including when no gender is checked.
        params.put("Gender", genderGroup.getCheckedRadioButtonId() == R.id.radioMale ? "M" : "F");
        params.put("MaritalStatus", maritalSpinner.getSelectedItem().toString());
        params.put("FirstName", firstNameInput.getText().toString().trim());
        params.put("Surname", lastNameInput.getText().toString().trim());
        params.put("EmailAddress", emailInput.getText().toString().trim());
        params.put("Village", villageInput.getText().toString().trim());
        params.put("CellNumber", mobileInput.getText().toString().trim());
        params.put("FatherName", fatherNameInput.getText().toString().trim());
        params.put("MotherName", motherNameInput.getText().toString().trim());
        params.put("GrandFatherName", grandfatherNameInput.getText().toString().trim());
        params.put("GrandMotherName", grandmotherNameInput.getText().toString().trim());
        // Every spouse and father-detail key is set to an empty string first, so the request
        // always carries the full set of keys, and only the fields of the visible section are
        // overwritten below.
        params.put("FatherSurname", "");
        params.put("FatherNativePlace", "");
        params.put("HusbandName", "");
        params.put("HusbandFatherName", "");
        params.put("HusbandMotherName", "");
        params.put("WifeName", "");
        params.put("WifeFatherName", "");
        params.put("WifeMotherName", "");
        params.put("WifeFatherLastName", "");
        params.put("WifeFatherVillage", "");

        // Checks the husband section first; updateFormSections never shows it together with the
        // wife section, so at most one branch fills values.
        if (husbandLayout.getVisibility() == View.VISIBLE) {
            params.put("FatherSurname", fatherSurnameInput.getText().toString().trim());
            params.put("FatherNativePlace", fatherVillageInput.getText().toString().trim());
            params.put("HusbandName", husbandNameInput.getText().toString().trim());
            params.put("HusbandFatherName", husbandFatherNameInput.getText().toString().trim());
            params.put("HusbandMotherName", husbandMotherNameInput.getText().toString().trim());
        } else if (wifeLayout.getVisibility() == View.VISIBLE) {
            params.put("WifeName", wifeNameInput.getText().toString().trim());
            params.put("WifeFatherName", wifeFatherNameInput.getText().toString().trim());
            params.put("WifeMotherName", wifeMotherNameInput.getText().toString().trim());
            params.put("WifeFatherLastName", wifeFatherSurnameInput.getText().toString().trim());
            params.put("WifeFatherVillage", wifeFatherVillageInput.getText().toString().trim());
        }

        AppUtils.trackDailyOnce(context, "Regrequest Created", true);
        showProgressDialog("Registering please wait ...");
        ServerRequest request = new ServerRequest(context, 1, ConfigManager.shared().getV1ApiUrlPath(), params);
        // A retry count of 0 means a failed submit is not sent again on its own; the error reaches
        // networkReqErrorListener.
        request.setRetryCount(0);
        // This tag must match the one checked in networkReqSuccessListener, or the reply is
        // ignored.
        request.sendRequest("Request Submit Registration Form", Request.Priority.HIGH, 0L, false);
    }

    /**
     * Checks fields in the order they appear on screen and stops at the first failure, which
     * focusAndReport focuses and reports. Gender is not checked here. The spouse checks depend on
     * which section updateFormSections made visible, so they match what submitRegistration sends.
     */
    private boolean validateForm() {
        if (isSpinnerUnselected(maritalSpinner)) {
            return focusAndReport(maritalSpinner, "Select Marital Status");
        }
        if (isFieldEmpty(firstNameInput)) {
            return focusAndReport(firstNameInput, "Enter First Name");
        }
        if (isFieldEmpty(lastNameInput)) {
            return focusAndReport(lastNameInput, "Enter Last Name");
        }
        if (isFieldEmpty(emailInput)) {
            return focusAndReport(emailInput, "Enter Email Address");
        }
        // Runs only after the empty check above, so an empty email gets the "Enter" message, not
        // "Invalid".
        if (isFieldInvalidPattern(emailInput, Patterns.EMAIL_ADDRESS)) {
            return focusAndReport(emailInput, "Invalid Email Address");
        }
        if (isFieldEmpty(villageInput)) {
            return focusAndReport(villageInput, "Enter Your Native Place / Village");
        }
        if (isFieldEmpty(mobileInput)) {
            return focusAndReport(mobileInput, "Enter Your Mobile Number");
        }
        // Accepts 8 to 17 characters drawn from plus, minus and digits in any order; for example,
        // "+1-555-0100" (11 characters) passes and "1234567" (7) fails.
        if (isFieldInvalidRegex(mobileInput, "^[+\\-0123456789]{8,17}$")) {
            return focusAndReport(mobileInput, "Invalid Mobile Number");
        }

        if (isFieldEmpty(fatherNameInput)) {
            return focusAndReport(fatherNameInput, "Enter Father Name");
        }
        if (isFieldEmpty(motherNameInput)) {
            return focusAndReport(motherNameInput, "Enter Mother Name");
        }
        if (isFieldEmpty(grandfatherNameInput)) {
            return focusAndReport(grandfatherNameInput, "Enter Grandfather Name");
        }
        if (isFieldEmpty(grandmotherNameInput)) {
            return focusAndReport(grandmotherNameInput, "Enter Grandmother Name");
        }

        if (wifeLayout.getVisibility() == View.VISIBLE) {
            if (isFieldEmpty(wifeNameInput)) {
                return focusAndReport(wifeNameInput, "Enter Wife's Name");
            }
            if (isFieldEmpty(wifeFatherNameInput)) {
                return focusAndReport(wifeFatherNameInput, "Enter Wife's Father Name");
            }
            if (isFieldEmpty(wifeMotherNameInput)) {
                return focusAndReport(wifeMotherNameInput, "Enter Wife's Mother Name");
            }
            if (isFieldEmpty(wifeFatherSurnameInput)) {
                return focusAndReport(wifeFatherSurnameInput, "Enter Wife's Father Last Name");
            }
            if (isFieldEmpty(wifeFatherVillageInput)) {
                return focusAndReport(wifeFatherVillageInput, "Enter Wife's Father Village");
            }
        } else if (husbandLayout.getVisibility() == View.VISIBLE) {
            if (isFieldEmpty(fatherSurnameInput)) {
                return focusAndReport(fatherSurnameInput, "Enter Father's Surname");
            }
            if (isFieldEmpty(fatherVillageInput)) {
                return focusAndReport(fatherVillageInput, "Enter Father's Village");
            }
            if (isFieldEmpty(husbandNameInput)) {
                return focusAndReport(husbandNameInput, "Enter Husband's Name");
            }
            if (isFieldEmpty(husbandFatherNameInput)) {
                return focusAndReport(husbandFatherNameInput, "Enter Husband's Father Name");
            }
            if (isFieldEmpty(husbandMotherNameInput)) {
                return focusAndReport(husbandMotherNameInput, "Enter Husband's Mother Name");
            }
        }

        // The terms check comes last, so every field error is reported before the missing
        // acceptance.
        if (!termsCheckBox.isChecked()) {
            return focusAndReport(termsCheckBox, "Please Accept Terms");
        }

        return true;
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // Does nothing when no view has focus, because a focused view is needed.
        if (imm != null && view != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Uses the focused view's window token, so nothing happens when no view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Clears the field after dismissing so that the next showProgressDialog creates a new dialog;
     * a second call does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Error type 1 gets the no-internet dialog with a "Connect" button; every other type gets a
     * generic error dialog. Both dismiss the progress dialog first so the form can be used again.
     */
    @Override
    public void networkReqErrorListener(String tag, int errorType) {
        dismissProgressDialog();
        if (errorType == 1) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet), context.getResources().getString(R.string.ok), "Connect", 11, false);
        } else {
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String source, String tag, String response) {
        // Replies with other tags are ignored and leave the progress dialog as it is.
        if ("Request Submit Registration Form".equals(tag)) {
            handleRegistrationResponse(response);
        }
    }

    @Override
    public void onBackPressed() {
        // The transition call comes after the superclass handles the back press, so it applies to
        // this activity's exit.
        super.onBackPressed();
        AppUtils.overrideTransition(context, 2);
    }

    /**
     * The back and cancel handlers both end in onBackPressed, so they use the same exit
     * transition.
     */
    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickCancel(View view) {
        onClickBack(view);
    }

    /**
     * Submits only when every visible required field passes validateForm; a failure has already
     * been shown to the user.
     */
    public void onClickSave(View view) {
        if (!validateForm()) {
            return;
        }
        submitRegistration();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById call, and context must be set before
        // setupToolbar and initViews, whose helpers use it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kctnew_reg);
        context = this;

        setupToolbar();
        initViews();
        // Sets the initial section visibility from the placeholder selection, which leaves only
        // the button bar visible.
        updateFormSections();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels queued alerts so none are shown after this activity is gone.
        Crouton.cancelAllCroutons();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Filters by view id so that only the marital spinner recomputes the sections, even though
        // this listener could be attached to other spinners.
        if (((Spinner) parent).getId() == R.id.spinnerMS) {
            updateFormSections();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
