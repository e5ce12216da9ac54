/*
 * Edits a person's profile in one scrolling form and posts the result to the server. Loading runs
 * as a chain of callbacks. First come the general dropdown lists, then the community lists; the
 * loadingCommValues flag tells these two apart because both share one request tag. Then come the
 * UI config and the profile itself, after which populateForm fills five form sections. Saving runs
 * validateForm, rebuilds a profile object from the widgets in buildProfileFromForm, posts it as
 * JSON and, when a new business logo was picked, uploads that in a background task before the
 * success dialog. networkReqSuccessListener routes each server reply by its request tag, and the
 * numeric action passed to showDialog decides what that dialog's buttons do.
 */
package com.miraren.vvpoll.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.DatePickerHelper;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.DialogHelper;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.StringSpinnerAdapter;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.Business;
import com.miraren.kdovp.models.BussSubType;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.DDCommValues;
import com.miraren.kdovp.models.DDValues;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.models.UserEdit;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.network.MultipartUploader;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The activity is its own click, spinner-selection, editor-action and network listener, so each
 * handler below branches on view ids or request tags instead of using separate listener objects.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener,
                AdapterView.OnItemSelectedListener,
                TextView.OnEditorActionListener,
                NetworkCallback {

    /**
     * Save and cancel get translated labels in onCreate; logoButton gets its label in
     * setupBusinessSection once the business section is bound.
     */
    Button saveButton, cancelButton, logoButton;
    /**
     * These fields are looked up in the section setup methods, not in onCreate, so they stay null
     * until populateForm runs; validateForm null-checks several of them before reading their text.
     */
    private EditText emailEdit,
            cellPhone1Edit,
            homePhoneEdit,
            homeAddressEdit,
            villageEdit,
            edu1SpecializationEdit,
            edu2SpecializationEdit,
            edu3SpecializationEdit,
            edu4SpecializationEdit,
            edu1CollegeEdit,
            edu2CollegeEdit,
            edu3CollegeEdit,
            edu4CollegeEdit,
            educationNoteEdit,
            gotraEdit,
            marriageDate1Edit,
            marriageDate2Edit,
            marriageDate3Edit,
            bussSubTypeEdit,
            occupationSpecializationEdit,
            companyEdit,
            deathDateEdit,
            birthDateEdit,
            suburbEdit,
            weightEdit,
            educationEdit,
            otherWorkEdit,
            workTitleEdit,
            workLandline1Edit,
            workMobile1Edit,
            workLandline2Edit,
            workMobile2Edit,
            occupationAreaEdit,
            firstNameEdit,
            lastNameEdit,
            otherLastNameEdit,
            cityEdit,
            stateEdit,
            pinCodeEdit,
            websiteEdit,
            cugNumberEdit,
            cellPhoneEdit,
            religionEdit,
            aboutEdit;

    /**
     * One clear icon sits beside each of the five date fields; updateClearIconVisibility shows an
     * icon only while its field holds non-blank text.
     */
    private ImageView clearDeathView, clearBirthView,
            clearMarriage1View, clearMarriage2View, clearMarriage3View, bussLogoView  ;
    /**
     * validateForm checks the visibility of the death and marriage layouts before checking their
     * dates, so a hidden row is never validated.
     */
    private RelativeLayout matrimonyLayout, marriage1Layout, marriage2Layout, marriage3Layout,
            deathDateLayout,  deadSectionLayout;
    private RadioGroup matrimonyRadioGroup, deadRadioGroup;
    /**
     * Each of these spinners is given a list whose position 0 is a "Select" placeholder, so
     * position != 0 is the test for a real choice in buildProfileFromForm and validateForm.
     */
    private Spinner heightSpinner, religionSpinner, lastNameSpinner, maritalStatusSpinner, occupationSpinner,
            bloodGroupSpinner, edu1LevelSpinner, edu1YearSpinner, edu2LevelSpinner, edu2YearSpinner,
            edu3LevelSpinner, edu3YearSpinner, edu4LevelSpinner, edu4YearSpinner, bussTypeSpinner,
            gotraSpinner, subCasteSpinner, citySpinner, stateSpinner, countrySpinner;

    /**
     * Raw JSON for the general and the community dropdown lists, kept until parseDropDownValues
     * turns both into ddValues and ddCommValues.
     */
    private String ddValuesJson, ddCommValuesJson;
    /**
     * profile is the server copy loaded by handleLoadProfileResponse and also receives a new work
     * category from onItemSelected; editedProfile is the object last sent by saveProfile, read
     * again by the save-done dialog to refresh the cached basic profile.
     */
    GetJSONResponseHelper.EditProfile profile, editedProfile;
    DDValues ddValues;
    DDCommValues ddCommValues;
    ScrollView scrollView;
    private TextView sectionTitleView, maritalStatusLabel,
            deathDateLabel, otherSurnameLabel;
    private Toolbar toolbar;

    /**
     * Read from the intent extras in onCreate; it names the profile in server requests and is part
     * of the image and load-profile request tags, so cancelPendingRequests must build the same
     * strings.
     */
    long profileId=0;
    /**
     * Spinner position of the work category selected at load; position p corresponds to
     * ddValues.Business entry p-1, and 0 is the placeholder.
     */
    int selectedBusinessPosition = 0;
    private ProgressBar progressBar;
    private TextView toolbarTitleView, progressTextView;
    private AdView adView;
    LinearLayout adContainer;
    /**
     * Banner settings looked up in onCreate; setupAdBanner reads the ad id and the top or bottom
     * placement from it.
     */
    private CTAds adConfig = null;
    /**
     * Kept from onCreateOptionsMenu so populateForm can reveal the save item; it is null until the
     * menu has been created.
     */
    private Menu optionsMenu;


    /**
     * Shared by postProfile and the logo upload task; each reuses a dialog that is already showing
     * instead of stacking a second one, and the error paths dismiss it and null the field.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by handleUiConfigResponse before the profile is requested, so the sub-caste label and
     * the official-surname switch can read it while populateForm runs.
     */
    private GetJSONResponseHelper.GetUIConfigResponse uiConfig;
    /**
     * false while the general lists load and true once loadDropDownValues starts the community
     * lists; handleDropDownResponse and DropDownValuesTask read it to decide which JSON slot a
     * reply fills.
     */
    private boolean loadingCommValues = false;
    /**
     * When true, onBackPressed skips the unsaved-changes check; dialog buttons set it before
     * re-saving or leaving, and saveProfile resets it when validation fails.
     */
    private boolean skipSaveConfirm = false;
    /**
     * Selection counter and threshold: populateForm sets the threshold to 17 and
     * setupPersonalInfoSection raises it by one each for the religion, gotra and sub-caste
     * spinners when they are shown; onItemSelected swallows callbacks until the counter reaches
     * it.
     */
    private int spinnerEventsHandled = 0, pendingSelectionCount = 0;

    /**
     * businessSubTypes is the sorted sub-type list of the current work category; selectedSubTypes
     * holds objects taken from that same list, so the equality-based remove calls in
     * showSubTypeDialog find them.
     */
    ArrayList<BussSubType> businessSubTypes = new ArrayList<BussSubType>(),
                            selectedSubTypes = new ArrayList<BussSubType>();

    /**
     * Intent extras; with null extras the screen shows only a toast, and when present they are
     * copied into the bundle handed to the login screen on redirect.
     */
    Bundle extras;
    Context activityContext;
    /**
     * Image info for a logo picked through the image operation screen; a non-empty originalPath
     * marks an unsaved logo, which onBackPressed, setupBusinessSection and
     * handleSaveProfileResponse all check.
     */
    private CTImageInfo bussLogoInfo;

    /**
     * Shared by all five date fields; showDatePicker reloads it from the tapped field's text or
     * resets it to today before each pick.
     */
    Calendar pickerCalendar = Calendar.getInstance();


    /**
     * Checks off the main thread whether a cached dropdown file is stale, then on the main thread
     * either refetches the list or reads the cached copy and continues the load chain.
     */
    private class DropDownValuesTask extends AsyncTask<String, Void, Boolean> {

        private String url;
        private String cachedJson;
        private String cacheKey;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Parameters arrive in a fixed order: request URL, cached file name, cache folder key.
            url = params[0];
            cachedJson = params[1];
            cacheKey = params[2];

            // check if dropdown is modified
            boolean updateDropdown = false;
            // With no connection the task reports the cache as unmodified, and onPostExecute reads
            // the cached copy.
            if ((AppUtils.isNetworkConnected())) {
                MessageLoader loader = new MessageLoader();
                // handleDropDownResponse names each cached file after the save time in
                // milliseconds, so parsing the file name gives the since-time for the remote
                // modification check.
                updateDropdown = loader.isRemoteModifiedSince(url, Long.valueOf(cachedJson));
            }
            return updateDropdown;
        }

        @Override
        protected void onPostExecute(Boolean dropdownModified) {
            // Skips all follow-up work when the screen is closing, since that work reads files and
            // leads to view updates for a finishing activity.
            if ( ((Activity) activityContext).isFinishing() ) {
                return;
            }
            if (dropdownModified) {
                // The stale file is deleted and the list fetched again; the fresh reply comes back
                // through handleDropDownResponse, which saves it under a new time-based name.
                AppUtils.deleteFile(activityContext,cachedJson,cacheKey);
                fetchDropDownValues(url);
            }else {
                // Same branching as handleDropDownResponse: community lists go straight to
                // parsing, general lists move on to loading the community lists.
                if (loadingCommValues) {
                    ddCommValuesJson = AppUtils.readHtmlFile(activityContext,cachedJson, cacheKey);
                    parseDropDownValues();
                }else {
                    ddValuesJson = AppUtils.readHtmlFile(activityContext,cachedJson,cacheKey);
                    loadDropDownValues();
                }
            }
        }

    }

    /**
     * Fills the blood group spinner with a translated placeholder then eight fixed labels; the
     * label text is what gets saved, so a stored BloodGroup is found on reload only when it equals
     * one of these strings exactly.
     */
    private void setupBloodGroupSpinner() {
        ArrayList<String> bloodGroupList = new ArrayList<String>();
        bloodGroupList.add( VVPollApp.getInstance().translate("Select") );
        bloodGroupList.add("O +");
        bloodGroupList.add("O -");
        bloodGroupList.add("A +");
        bloodGroupList.add("A -");
        bloodGroupList.add("B +");
        bloodGroupList.add("B -");
        bloodGroupList.add("AB +");
        bloodGroupList.add("AB -");
        StringSpinnerAdapter bloodAdapter = new  StringSpinnerAdapter(activityContext,
                bloodGroupList);
        bloodGroupSpinner.setAdapter(bloodAdapter);
        setSpinnerPrompt(bloodGroupSpinner,"Blood Group");
        bloodGroupSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Builds 62 entries: the placeholder, 3 Ft 0 Inch through 7 Ft 11 Inch, and 8 Ft 0 Inch,
     * because the inner loop breaks after inch 0 when feet is 8. Centimetres are feet*30 +
     * inch*2.54 rounded up; for 5 Ft 6 Inch that is 150 + 15.24 = 165.24, shown as 166 cm.
     */
    private void setupHeightSpinner() {
        int feet=0, inch=0;
        String ht="";
        ArrayList<String> heightList = new  ArrayList<String>();
        heightList.add( VVPollApp.getInstance().translate("Select") );
        for (feet=3; feet<=8; feet++) {
            for (inch=0; inch<=11; inch++) {
                ht = String.valueOf(feet) + " Ft " + String.valueOf(inch) + " Inch (" + String
                        .valueOf((int) Math.ceil((double) (feet * 30 + inch * 2.54))) + " cm)";
                heightList.add(ht);
                if (feet==8) break;
            }
        }
        StringSpinnerAdapter heightAdapter = new StringSpinnerAdapter(activityContext,
            heightList);
        heightSpinner.setAdapter(heightAdapter);
        setSpinnerPrompt(heightSpinner,"Height");
        heightSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Binds the contact widgets, labels them, attaches the country, state and city lists when they
     * exist, then copies the profile's contact values into the form.
     */
    private void setupContactSection() {
        sectionTitleView = findViewById(R.id.layoutLblContactDetails);
        TextView tEmail = findViewById(R.id.lblEmail);
        emailEdit = findViewById(R.id.txtEmail);
        TextView tHomePhone = findViewById(R.id.lblHomePhone);
        homePhoneEdit  = findViewById(R.id.txtHomePhone);
        TextView tCellPhone1 = findViewById(R.id.lblCellPhone1);
        cellPhone1Edit = findViewById(R.id.txtCellPhone1);

        TextView tCUGNumber = findViewById(R.id.lblCUGNumber);
        cugNumberEdit = findViewById(R.id.txtCUGNumber);
        // The CUG number, state and pin code fields hand the keyboard Next action to
        // onEditorAction, which opens the country, city and first education level spinners
        // respectively.
        cugNumberEdit.setOnEditorActionListener(this);

        TextView tCountry = findViewById(R.id.lblCountry);
        countrySpinner = findViewById(R.id.spinnerCountry);

        TextView tSpinnerState = findViewById(R.id.lblSpinnerState);
        stateSpinner = findViewById(R.id.spinnerState);
        TextView tState = findViewById(R.id.lblState);
        stateEdit = findViewById(R.id.txtState);
        stateEdit.setOnEditorActionListener(this);

        TextView tSpinnerCity = findViewById(R.id.lblSpinnerCity);
        citySpinner = findViewById(R.id.spinnerCity);
        TextView tCity = findViewById(R.id.lblCity);
        cityEdit = findViewById(R.id.txtCity);

        TextView tHomeAddress = findViewById(R.id.lblHomeAddress);
        homeAddressEdit  = findViewById(R.id.txtHomeAddress);
        TextView tPinCode = findViewById(R.id.lblPinCode);
        pinCodeEdit  = findViewById(R.id.txtPinCode);
        pinCodeEdit.setOnEditorActionListener(this);

        sectionTitleView.setText(VVPollApp.getInstance().translate("Contact Information"));
        tEmail.setText(VVPollApp.getInstance().translate("Email Address"));
        tHomePhone.setText(VVPollApp.getInstance().translate("Home Phone"));
        tCellPhone1.setText(VVPollApp.getInstance().translate("Cell Number")+" 2");
        tCUGNumber.setText(VVPollApp.getInstance().translate("MiraRen CUG Number"));
        tCountry.setText(VVPollApp.getInstance().translate("Country"));

        tSpinnerState.setText(VVPollApp.getInstance().translate("State"));
        tState.setText(VVPollApp.getInstance().translate("Specify If Not In The List"));
        tSpinnerCity.setText(VVPollApp.getInstance().translate("Current City"));
        tCity.setText(VVPollApp.getInstance().translate("Specify If Not In The List"));

        tHomeAddress.setText(VVPollApp.getInstance().translate("Home Address"));
        tPinCode.setText(VVPollApp.getInstance().translate("Pin Code"));

        // Each list already starts with the placeholder added in parseDropDownValues; an absent or
        // empty list leaves its spinner with no adapter at all.
        if (ddValues.Country!=null && ddValues.Country.size()!=0) {
            StringSpinnerAdapter occAdapter = new StringSpinnerAdapter(activityContext,
                ddValues.Country);
            countrySpinner.setAdapter(occAdapter);
            setSpinnerPrompt(countrySpinner,"Country");
            countrySpinner.setOnItemSelectedListener(this);
        }
        if (ddValues.State!=null && ddValues.State.size()!=0) {
            StringSpinnerAdapter occAdapter = new StringSpinnerAdapter(activityContext,
                ddValues.State);
            stateSpinner.setAdapter(occAdapter);
            setSpinnerPrompt(stateSpinner,"State");
            stateSpinner.setOnItemSelectedListener(this);
        }
        if (ddValues.City!=null && ddValues.City.size()!=0) {
            StringSpinnerAdapter occAdapter = new StringSpinnerAdapter(activityContext, ddValues.City);
            citySpinner.setAdapter(occAdapter);
            setSpinnerPrompt(citySpinner, "Current City");
            citySpinner.setOnItemSelectedListener(this);
        }

        setEditTextValue(emailEdit,profile.EmailAddress);
        setEditTextValue(homePhoneEdit, profile.HomePhone);
        setEditTextValue(cellPhone1Edit,profile.CellPhone1);
        setEditTextValue(cugNumberEdit,profile.CUGNumber);
        // Country has no free-text fallback; the stored name is selected by its position in the
        // list.
        countrySpinner.setSelection(((StringSpinnerAdapter) countrySpinner.getAdapter()).getPosition(profile.Country));
        // State and city fall back to the free-text field when the stored name is not in the list,
        // such as a town typed by hand earlier; buildProfileFromForm reads them back the same way,
        // spinner first, then text.
        if (((StringSpinnerAdapter) stateSpinner.getAdapter()).getPosition(profile.State) != -1) {
            stateSpinner.setSelection(((StringSpinnerAdapter) stateSpinner.getAdapter()).getPosition(profile.State));
        } else {
            setEditTextValue(stateEdit, profile.State);
        }
        if (((StringSpinnerAdapter) citySpinner.getAdapter()).getPosition(profile.City) != -1) {
            citySpinner.setSelection(((StringSpinnerAdapter) citySpinner.getAdapter()).getPosition(profile.City));
        } else {
            setEditTextValue(cityEdit, profile.City);
        }
        setEditTextValue(homeAddressEdit,profile.StreetAddress);
        setEditTextValue(pinCodeEdit,profile.ZipCode);

    }

    /**
     * Binds four identical education blocks, fills the shared year list first, then for each block
     * selects the stored year and level when found. The profile must carry at least four Degrees
     * entries, since each block reads its degree by index 0 to 3.
     */
    private void setupEducationSection() {
        sectionTitleView = findViewById(R.id.layoutLblEduDetails);
        TextView tEduLevel1 = findViewById(R.id.lblLevel1);
        TextView tEducationLevel1 = findViewById(R.id.lblEduLevel1);
        edu1LevelSpinner   = findViewById(R.id.spinnerEduLevel1);
        TextView tEduSpecialization1 = findViewById(R.id.lblEduSpecialization1);
        edu1SpecializationEdit = findViewById(R.id.txtEduSpecialization1);
        TextView tFromSchoolCollege1 = findViewById(R.id.lblFromSchoolCollege1);
        edu1CollegeEdit = findViewById(R.id.txtFromSchoolCollege1);
        TextView tYrPassing1 = findViewById(R.id.lblYrPassing1);
        edu1YearSpinner  = findViewById(R.id.spinnerYrPassing1);

        TextView tEduLevel2 = findViewById(R.id.lblLevel2);
        TextView tEducationLevel2 = findViewById(R.id.lblEduLevel2);
        edu2LevelSpinner   = findViewById(R.id.spinnerEduLevel2);
        TextView tEduSpecialization2 = findViewById(R.id.lblEduSpecialization2);
        edu2SpecializationEdit = findViewById(R.id.txtEduSpecialization2);
        TextView tFromSchoolCollege2 = findViewById(R.id.lblFromSchoolCollege2);
        edu2CollegeEdit = findViewById(R.id.txtFromSchoolCollege2);
        TextView tYrPassing2 = findViewById(R.id.lblYrPassing2);
        edu2YearSpinner  = findViewById(R.id.spinnerYrPassing2);

        TextView tEduLevel3 = findViewById(R.id.lblLevel3);
        TextView tEducationLevel3 = findViewById(R.id.lblEduLevel3);
        edu3LevelSpinner   = findViewById(R.id.spinnerEduLevel3);
        TextView tEduSpecialization3 = findViewById(R.id.lblEduSpecialization3);
        edu3SpecializationEdit = findViewById(R.id.txtEduSpecialization3);
        TextView tFromSchoolCollege3 = findViewById(R.id.lblFromSchoolCollege3);
        edu3CollegeEdit = findViewById(R.id.txtFromSchoolCollege3);
        TextView tYrPassing3 = findViewById(R.id.lblYrPassing3);
        edu3YearSpinner  = findViewById(R.id.spinnerYrPassing3);

        TextView tEduLevel4 = findViewById(R.id.lblLevel4);
        TextView tEducationLevel4 = findViewById(R.id.lblEduLevel4);
        edu4LevelSpinner   = findViewById(R.id.spinnerEduLevel4);
        TextView tEduSpecialization4 = findViewById(R.id.lblEduSpecialization4);
        edu4SpecializationEdit = findViewById(R.id.txtEduSpecialization4);
        TextView tFromSchoolCollege4 = findViewById(R.id.lblFromSchoolCollege4);
        edu4CollegeEdit = findViewById(R.id.txtFromSchoolCollege4);
        TextView tYrPassing4 = findViewById(R.id.lblYrPassing4);
        edu4YearSpinner  = findViewById(R.id.spinnerYrPassing4);

        TextView tEducationNote = findViewById(R.id.lblEducationNote);
        educationNoteEdit = findViewById(R.id.txtEducationNote);

        // College fields hand the keyboard Next action to onEditorAction, which opens the matching
        // year spinner.
        edu1CollegeEdit.setOnEditorActionListener(this);
        edu2CollegeEdit.setOnEditorActionListener(this);
        edu3CollegeEdit.setOnEditorActionListener(this);
        edu4CollegeEdit.setOnEditorActionListener(this);

        tEduLevel1.setText(VVPollApp.getInstance().translate("Level")  + " 1");
        tEduLevel2.setText(VVPollApp.getInstance().translate("Level")  + " 2");
        tEduLevel3.setText(VVPollApp.getInstance().translate("Level")  + " 3");
        tEduLevel4.setText(VVPollApp.getInstance().translate("Level")  + " 4");

        sectionTitleView.setText(VVPollApp.getInstance().translate("Education Details"));
        tEducationLevel1.setText(VVPollApp.getInstance().translate("Education Level"));
        tEduSpecialization1.setText(VVPollApp.getInstance().translate("Education Specialization"));
        tFromSchoolCollege1.setText(VVPollApp.getInstance().translate("From School / College / University"));
        tYrPassing1.setText(VVPollApp.getInstance().translate("Year Of Completion"));
        // The year adapters must exist before the stored years are looked up below, since the
        // lookups go through each spinner's adapter.
        setupYearSpinners();
        GetJSONResponseHelper.Degree degree = profile.EducationDetail.Degrees.get(0);
        setEditTextValue(edu1SpecializationEdit,degree.Specialization);
        setEditTextValue(edu1CollegeEdit,degree.College);

        // Years are matched as text; a stored year outside the list keeps the placeholder
        // selected.
        if (((StringSpinnerAdapter) edu1YearSpinner.getAdapter()).getPosition(degree.Year) != -1) {
            edu1YearSpinner.setSelection(((StringSpinnerAdapter) edu1YearSpinner.getAdapter()).getPosition(degree.Year));
        }
        if (ddValues.EducationLevel !=null && ddValues.EducationLevel.size()!=0) {
            StringSpinnerAdapter educationLevelAdapter = new StringSpinnerAdapter(activityContext,
                    ddValues.EducationLevel);
            edu1LevelSpinner.setAdapter(educationLevelAdapter);
            // The prompt reads as the translated "Level", "1 -" and "Education Level" joined by
            // spaces.
            setSpinnerPromptParts(edu1LevelSpinner,"Level","1 -","Education Level");
            edu1LevelSpinner.setOnItemSelectedListener(this);
            if (((StringSpinnerAdapter) edu1LevelSpinner.getAdapter()).getPosition(degree.Level) != -1) {
                edu1LevelSpinner.setSelection(((StringSpinnerAdapter) edu1LevelSpinner.getAdapter()).getPosition(degree.Level));
            }
        }
        tEducationLevel2.setText(VVPollApp.getInstance().translate("Education Level"));
        tEduSpecialization2.setText(VVPollApp.getInstance().translate("Education Specialization"));
        tFromSchoolCollege2.setText(VVPollApp.getInstance().translate("From School / College / University"));
        tYrPassing2.setText(VVPollApp.getInstance().translate("Year Of Completion"));
        degree = profile.EducationDetail.Degrees.get(1);
        setEditTextValue(edu2SpecializationEdit,degree.Specialization);
        setEditTextValue(edu2CollegeEdit,degree.College);
        if (((StringSpinnerAdapter) edu2YearSpinner.getAdapter()).getPosition(degree.Year) != -1) {
            edu2YearSpinner.setSelection(((StringSpinnerAdapter) edu2YearSpinner.getAdapter()).getPosition(degree.Year));
        }
        if (ddValues.EducationLevel !=null && ddValues.EducationLevel.size()!=0) {
            StringSpinnerAdapter educationLevelAdapter = new StringSpinnerAdapter(activityContext,
                ddValues.EducationLevel);
            edu2LevelSpinner.setAdapter(educationLevelAdapter);
            setSpinnerPromptParts(edu2LevelSpinner,"Level","2 -","Education Level");
            edu2LevelSpinner.setOnItemSelectedListener(this);
            if (((StringSpinnerAdapter) edu2LevelSpinner.getAdapter()).getPosition(degree.Level) != -1) {
                edu2LevelSpinner.setSelection(((StringSpinnerAdapter) edu2LevelSpinner.getAdapter()).getPosition(degree.Level));
            }
        }

        tEducationLevel3.setText(VVPollApp.getInstance().translate("Education Level"));
        tEduSpecialization3.setText(VVPollApp.getInstance().translate("Education Specialization"));
        tFromSchoolCollege3.setText(VVPollApp.getInstance().translate("From School / College / University"));
        tYrPassing3.setText(VVPollApp.getInstance().translate("Year Of Completion"));
        degree = profile.EducationDetail.Degrees.get(2);
        setEditTextValue(edu3SpecializationEdit,degree.Specialization);
        setEditTextValue(edu3CollegeEdit,degree.College);
        if (((StringSpinnerAdapter) edu3YearSpinner.getAdapter()).getPosition(degree.Year) != -1) {
            edu3YearSpinner.setSelection(((StringSpinnerAdapter) edu3YearSpinner.getAdapter()).getPosition(degree.Year));
        }
        if (ddValues.EducationLevel !=null && ddValues.EducationLevel.size()!=0) {
            StringSpinnerAdapter educationLevelAdapter = new StringSpinnerAdapter(activityContext,
                ddValues.EducationLevel);
            edu3LevelSpinner.setAdapter(educationLevelAdapter);
            setSpinnerPromptParts(edu3LevelSpinner,"Level","3 -","Education Level");
            edu3LevelSpinner.setOnItemSelectedListener(this);
            if (((StringSpinnerAdapter) edu3LevelSpinner.getAdapter()).getPosition(degree.Level) != -1) {
                edu3LevelSpinner.setSelection(((StringSpinnerAdapter) edu3LevelSpinner.getAdapter()).getPosition(degree.Level));
            }
        }

        tEducationLevel4.setText(VVPollApp.getInstance().translate("Education Level"));
        tEduSpecialization4.setText(VVPollApp.getInstance().translate("Education Specialization"));
        tFromSchoolCollege4.setText(VVPollApp.getInstance().translate("From School / College / University"));
        tYrPassing4.setText(VVPollApp.getInstance().translate("Year Of Completion"));
        tEducationNote.setText(VVPollApp.getInstance().translate("Education & achievements detail"));
        degree = profile.EducationDetail.Degrees.get(3);
        setEditTextValue(edu4SpecializationEdit,degree.Specialization);
        setEditTextValue(edu4CollegeEdit,degree.College);
        if (((StringSpinnerAdapter) edu4YearSpinner.getAdapter()).getPosition(degree.Year) != -1) {
            edu4YearSpinner.setSelection(((StringSpinnerAdapter) edu4YearSpinner.getAdapter()).getPosition(degree.Year));
        }
        if (ddValues.EducationLevel !=null && ddValues.EducationLevel.size()!=0) {
            StringSpinnerAdapter educationLevelAdapter = new StringSpinnerAdapter(activityContext,
                ddValues.EducationLevel);
            edu4LevelSpinner.setAdapter(educationLevelAdapter);
            setSpinnerPromptParts(edu4LevelSpinner,"Level","4 -","Education Level");
            edu4LevelSpinner.setOnItemSelectedListener(this);
            if (((StringSpinnerAdapter) edu4LevelSpinner.getAdapter()).getPosition(degree.Level) != -1) {
                edu4LevelSpinner.setSelection(((StringSpinnerAdapter) edu4LevelSpinner.getAdapter()).getPosition(degree.Level));
            }
        }

        // The free-form education note is filled last, after all four degree blocks.
        setEditTextValue(educationNoteEdit,profile.EducationNote);
    }

    /**
     * Builds one year list shared by all four year spinners: the placeholder, then from six years
     * past the current year down to 1850. For current year Y, position 1 holds Y+6 and the last
     * position holds 1850.
     */
    private void setupYearSpinners() {
        ArrayList<String> yearList;
        Calendar calendar = Calendar.getInstance();
        yearList = new ArrayList<String>();
        yearList.add(VVPollApp.getInstance().translate("Select"));
        int presentYear = calendar.get(Calendar.YEAR);
        for (int year = presentYear + 6; year >= 1850; year--) {
            yearList.add(String.valueOf(year));
        }
        StringSpinnerAdapter yearAdapter = new StringSpinnerAdapter(activityContext,
                yearList);
        edu1YearSpinner.setAdapter(yearAdapter);
        setSpinnerPromptParts(edu1YearSpinner,"Level","1","Year Of Completion");
        edu1YearSpinner.setOnItemSelectedListener(this);
        edu2YearSpinner.setAdapter(yearAdapter);
        setSpinnerPromptParts(edu2YearSpinner,"Level","2","Year Of Completion");
        edu2YearSpinner.setOnItemSelectedListener(this);
        edu3YearSpinner.setAdapter(yearAdapter);
        setSpinnerPromptParts(edu3YearSpinner,"Level","3","Year Of Completion");
        edu3YearSpinner.setOnItemSelectedListener(this);
        edu4YearSpinner.setAdapter(yearAdapter);
        setSpinnerPromptParts(edu4YearSpinner,"Level","4","Year Of Completion");
        edu4YearSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Binds the business widgets, builds the work category list, selects the profile's category
     * and its stored sub types, and shows either a newly picked logo or the stored one.
     */
    private void setupBusinessSection() {
        sectionTitleView = findViewById(R.id.layoutLblBussDetails);
        TextView tBussType = findViewById(R.id.lblBussType);
        bussTypeSpinner = findViewById(R.id.spinnerBussType);
        TextView tBussSubType = findViewById(R.id.lblBussSubType);
        bussSubTypeEdit = findViewById(R.id.txtBussSubType);
        TextView tOccSpecialization = findViewById(R.id.lblOccSpecialization);
        occupationSpecializationEdit = findViewById(R.id.txtOccSpecialization);
        TextView tOccCompany = findViewById(R.id.lblCompany);
        companyEdit = findViewById(R.id.txtCompany);
        TextView tBussLogo = findViewById(R.id.lblBussLogo);
        bussLogoView = findViewById(R.id.imgBussLogo);
        logoButton = findViewById(R.id.btnEditLogo);
        TextView tOccArea = findViewById(R.id.lblOccArea);
        occupationAreaEdit = findViewById(R.id.txtOccArea);
        TextView tWorkTitle = findViewById(R.id.lblWorkTitle);
        workTitleEdit = findViewById(R.id.txtWorkTitle);
        TextView tWorkCell1 = findViewById(R.id.lblWorkCell1);
        workMobile1Edit = findViewById(R.id.txtWorkCell1);
        TextView tWorkPhone1 = findViewById(R.id.lblWorkPhone1);
        workLandline1Edit = findViewById(R.id.txtWorkPhone1);
        TextView tWorkCell2 = findViewById(R.id.lblWorkCell2);
        workMobile2Edit = findViewById(R.id.txtWorkCell2);
        TextView tWorkPhone2 = findViewById(R.id.lblWorkPhone2);
        workLandline2Edit = findViewById(R.id.txtWorkPhone2);
        TextView tWebsite = findViewById(R.id.lblWebsite);
        websiteEdit = findViewById(R.id.txtWebsite);

        sectionTitleView.setText(VVPollApp.getInstance().translate("Business Details"));
        tBussType.setText(VVPollApp.getInstance().translate("Work Category"));
        tBussSubType.setText(VVPollApp.getInstance().translate("Sub Category"));
        tOccSpecialization.setText(VVPollApp.getInstance().translate("Occupation Specialization"));
        tOccCompany.setText(VVPollApp.getInstance().translate("At Company/ Shop Name and Address"));
        tBussLogo.setText(VVPollApp.getInstance().translate("Business Logo"));
        logoButton.setText(VVPollApp.getInstance().translate("Upload Photo"));
        tOccArea.setText(VVPollApp.getInstance().translate("Occupation Area"));
        tWorkTitle.setText(VVPollApp.getInstance().translate("Work Role Title"));
        tWorkCell1.setText(VVPollApp.getInstance().translate("Work Mobile") + " 1");
        tWorkPhone1.setText(VVPollApp.getInstance().translate("Work LandLine") + " 1");
        tWorkCell2.setText(VVPollApp.getInstance().translate("Work Mobile") + " 2");
        tWorkPhone2.setText(VVPollApp.getInstance().translate("Work LandLine") + " 2");
        tWebsite.setText(VVPollApp.getInstance().translate("Website"));

        // Tapping the sub-type field opens the checklist only after a real work category is
        // chosen, because the checklist is built from that category's sub types.
        bussSubTypeEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bussTypeSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(VVPollApp.getInstance().getApplicationContext(),
                            "First Select Work Category", Toast.LENGTH_SHORT).show();
                } else {
                    showSubTypeDialog();
                }
            }

        });

        // The business list comes from the dropdown values (ddValues.Business). Index i in the spinner maps
        // to entry i-1, because index 0 is "Select". bussMap only turns the profile's BusinessType
        // ID into a name for getPosition.
        if (ddValues.Business!=null && ddValues.Business.size()!=0) {
            String[] bussArray = new String[ddValues.Business.size() + 1];
            HashMap<Object,String> bussMap = new HashMap<Object,String>();
            bussArray[0] = VVPollApp.getInstance().translate("Select");
            for (int ii=1;ii<=ddValues.Business.size();ii++) {
                Business business = ddValues.Business.get(ii-1);
                bussArray[ii] = business.Name;
                // Keys are the raw business IDs, so the lookup below finds a name only when
                // profile.BusinessType has the same type and value as an ID in the list.
                bussMap.put(business.ID, business.Name);
            }

            StringSpinnerAdapter bussTypeAdapter = new StringSpinnerAdapter(
                    activityContext,new ArrayList<String>(Arrays.asList(bussArray)) );
            bussTypeSpinner.setAdapter(bussTypeAdapter);
            setSpinnerPrompt(bussTypeSpinner,"Work Category");
            bussTypeSpinner.setSelection(
                    ((StringSpinnerAdapter) bussTypeSpinner.getAdapter()).getPosition(bussMap.get(profile.BusinessType))
            );
            bussMap.clear();
            // Read back from the spinner after selection; position 0 or -1 leaves businessSubTypes
            // as it was, otherwise the chosen category's list is taken and sorted by name.
            selectedBusinessPosition =  bussTypeSpinner.getSelectedItemPosition();
            if (selectedBusinessPosition!=-1 && selectedBusinessPosition!=0 )  {
                businessSubTypes = ddValues.Business.get(selectedBusinessPosition - 1).SubTypes;
                Collections.sort(businessSubTypes, new BussSubTypeComparator());
            }
            bussTypeSpinner.setOnItemSelectedListener(this);

            String strBusSubType="";
            // Matches stored IDs by wrapping both sides in semicolons: for BusinessSubTypes "3;7;"
            // the text searched is ";3;7;;", which contains ";7;" but not ";37;", so ID 3 does not
            // match inside 37.
            for (int ii=0; ii<businessSubTypes.size(); ii++) {
                BussSubType bt = businessSubTypes.get(ii);
                if ((";" + profile.BusinessSubTypes + ";").contains(";" + bt.ID + ";")) {
                    selectedSubTypes.add(bt);
                    // Names are listed one per line with a trailing comma; trim removes only the
                    // final newline, so "A,\nB,\n" becomes "A,\nB,".
                    strBusSubType += bt.Name + ",\n";
                }
            }
            bussSubTypeEdit.setText(strBusSubType.trim());

            setEditTextValue(occupationSpecializationEdit,profile.OccupationSpecialization);
            setEditTextValue(companyEdit,profile.EstablishmentName);
            // A logo picked earlier in this session is shown in place of the server's logo, and
            // editedPath is preferred when the image operation screen produced one.
            if (bussLogoInfo !=null && bussLogoInfo.originalPath.length() != 0) {
                String imagePath = (bussLogoInfo.editedPath.length() != 0) ? bussLogoInfo.editedPath
                        : bussLogoInfo.originalPath;
                // Asks the helper for a decode sized for 1500 by 1500 before any rotation is
                // applied.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888,
                        imagePath, 1500, 1500);
                // Applies the rotation in degrees recorded by the image operation screen; the
                // rotated result is a new bitmap built with filtering.
                if (bitmap!=null && bussLogoInfo.rotation>0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(bussLogoInfo.rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                }
                if (bussLogoView != null) bussLogoView.setImageBitmap(bitmap);
            } else {
                // With no picked logo, the stored logo name is loaded through loadImageInto, which
                // uses the Volley cache when it holds the image.
                loadImageInto(profile.LogoImageName, bussLogoView);
            }
            setEditTextValue(occupationAreaEdit,profile.OccupationSuburb);
            setEditTextValue(workTitleEdit,profile.WorkTitle);
            setEditTextValue(workMobile1Edit,profile.WorkMobile1);
            setEditTextValue(workLandline1Edit,profile.WorkLandLine1);
            setEditTextValue(workMobile2Edit,profile.WorkMobile2);
            setEditTextValue(workLandline2Edit,profile.WorkLandLine2);
            setEditTextValue(websiteEdit,profile.Website);

        }
    }

    /**
     * Shows the sub types as a checklist with the selected ones first. businessSubTypes is
     * reordered to the displayed order, because the dialog reports clicks by position and the
     * click handler indexes businessSubTypes with that position.
     */
    private void showSubTypeDialog() {
        int length = businessSubTypes.size();
        CharSequence[] cs = new CharSequence[length];
        boolean[] booleans = new boolean[length];

        // Selected entries appear at the top in name order.
        Collections.sort(selectedSubTypes, new BussSubTypeComparator());

        // Load previously selected sub types first
        int ii=0;
        for (ii=0; ii<selectedSubTypes.size(); ii++) {
            BussSubType bt1 = selectedSubTypes.get(ii);
            cs[ii] = bt1.Name;
            // Removing the selected entries here lets the next loop list only the unselected ones
            // after them.
            businessSubTypes.remove(bt1);
            booleans[ii] = true;
        }
        // now load remaining sub types
        for (ii=0; ii<businessSubTypes.size(); ii++) {
            BussSubType bt1 = businessSubTypes.get(ii);
            // Labels are offset by the selected count: for sorted [A,B,C,D] with C selected they
            // become [C,A,B,D], and only the first box is checked.
            cs[ii+selectedSubTypes.size()] = bt1.Name;
        }
        // now again add previously selected sub type to available sub type list
        for (ii=0; ii<selectedSubTypes.size(); ii++) {
            BussSubType bt1 = selectedSubTypes.get(ii);
            // Reinserting at the front rebuilds businessSubTypes as [C,A,B,D], the same order as
            // the labels, so the click handler's position names the entry the user tapped.
            businessSubTypes.add(ii,bt1);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
        alertDialog.setTitle("Select SubTypes");
        alertDialog.setCancelable(true);
        // OK rewrites the field from selectedSubTypes and moves focus to the specialization field.
        // Closing the dialog another way keeps toggles already made, because each click updates
        // selectedSubTypes at once, but leaves the field text unchanged.
        alertDialog.setPositiveButton(
                activityContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strBusSubType="";
                        for (BussSubType bt : selectedSubTypes) {
                            strBusSubType += bt.Name + ",\n";
                        }

                        bussSubTypeEdit.setText(strBusSubType.trim());
                        occupationSpecializationEdit.requestFocus();
                        showKeyboard();
                    }
                });


        alertDialog.setMultiChoiceItems(cs, booleans, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                // Each toggle edits selectedSubTypes immediately; unchecking removes by equality,
                // which finds the same object that was added earlier.
                if (isChecked) {
                    selectedSubTypes.add( businessSubTypes.get(which) );
                } else {
                    selectedSubTypes.remove( businessSubTypes.get(which) );
                }
            }
        });

        alertDialog.show();
    }


    /**
     * Acts on the focused view's window token; with no focused view or no input service it does
     * nothing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm !=null && view!=null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Requests the soft keyboard for whatever view has focus now, so callers move focus before
     * calling it.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm !=null && view!=null)
            imm.showSoftInput(view, 0);
    }

    /**
     * Builds the Volley success handler for an image. A null target means the toolbar icon;
     * otherwise the bitmap's pixel width and height are passed through dpToPixels, so the image is
     * scaled as if its pixel size were in dp.
     */
    private Response.Listener<Bitmap> createImageResponseListener(final ImageView imageView) {
        return new Response.Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap bmp) {
                if(imageView == null) {
                    showBitmapAsNavIcon(bmp);
                } else {
                    imageView.setImageBitmap( AppUtils.scaleBitmapToWidth(bmp, AppUtils.dpToPixels(bmp.getWidth()),
                            AppUtils.dpToPixels(bmp.getHeight())));
                }
            }
        };
    }

    /**
     * Shows the app's error layout as a non-cancelable custom dialog and runs the step chosen by
     * action when a button is pressed. Action 11 re-saves, 23 finishes after a successful save, 24
     * abandons the screen after an error, and 25 clears the date field whose clear icon was passed
     * as activityView.
     */
    private void showDialog(final Context context, String title, String msg, String positiveBtn,
                            String negativeBtn, final int action, boolean changingProfile,
                            final View activityView) {
        if (context != null) {
            try  {
                // If the finishing check throws, the error is logged and the dialog is still built
                // and shown.
                if (((Activity) context).isFinishing()) {
                    return;
                }
            }catch (Exception e) {
                AppUtils.logError(context, "EditProfileActivity showDialog activity finish check error:", e);
            }
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View layout = mInflater.inflate(R.layout.layout_show_error, null);

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // set the content to the dialog
            dialog.setContentView(layout);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.gravity = Gravity.CENTER;
                dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(
                        displayMetrics);
                // Width is the smaller of 90% of the screen and the layout's own measured width;
                // on a 1080 px screen the cap is 972 px, and a layout that measures 800 px keeps
                // 800.
                int screenWidth = Math.round(displayMetrics.widthPixels * 0.9f);
                // measure(0, 0) uses unspecified measure specs, so the measured width is the
                // content's natural width rather than one limited by a parent.
                layout.measure(0, 0);
                final int ww = layout.getMeasuredWidth();
                if (screenWidth > ww) {
                    screenWidth = ww;
                }
                params.width = screenWidth;
            }catch (Exception e) {
                AppUtils.logError(context, "dialogSaveProfile params error:", e);
            }

            TextView txtDialogTitle = dialog.findViewById(R.id.txtTitle);

            //For Dynamic Translation
            txtDialogTitle.setText(VVPollApp.getInstance().translate(title));
            // Title, message and button labels are translated at show time, so callers pass the
            // untranslated text.
            AppUtils.applyNativeFace(context, txtDialogTitle);
            RelativeLayout titleBar = dialog.findViewById(R.id.title_bar);
            titleBar.setVisibility(View.VISIBLE);

            TextView textView = dialog.findViewById(R.id.txtMsg);

            //For Dynamic Translation
            textView.setText(VVPollApp.getInstance().translate(msg));
            AppUtils.applyNativeFace(context, textView);

            Button btnDialogOK = dialog.findViewById(R.id.btnActionError);

            //For Dynamic Translation
            btnDialogOK.setText(VVPollApp.getInstance().translate(positiveBtn));
            AppUtils.applyNativeFace(context, btnDialogOK);
            btnDialogOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    // The dialog is dismissed before the action runs, so an action that opens
                    // another dialog or leaves the screen does not leave this one showing.
                    switch (action) {
                        case 11: { // ok, save profile
                            // Marks the confirmation as answered before saving; saveProfile resets
                            // the flag when validation fails, so a later back press asks again.
                            skipSaveConfirm = true;
                            onClickSave(v);
                            break;
                        }
                        case 23: { // save done
                            // When the saved profile is the signed-in user's own, the locally
                            // cached name, built as first name, space, last name, and the village
                            // are refreshed before leaving.
                            if (editedProfile !=null) {
                                Profiles userProfile = Profiles.shared().getProfile();
                                if (userProfile != null &&
                                        userProfile.ProfileID==editedProfile.ProfileID) {
                                    userProfile.Name = editedProfile.FirstName + " " +
                                            editedProfile.LastName;
                                    userProfile.Village = editedProfile.Village;
                                    Profiles.shared().UpdateBasicProfile(userProfile);
                                }
                            }
                            if (AppUtils.checkAppUnavailable(context)) return;
                            // Opens the view screen for the edited profile and then closes this
                            // one.
                            AppUtils.startViewProfileActivity(context, profileId, 2, true);
                            finish();
                            break;
                        }
                        case 25: { // clear date confirm
                            // activityView is the clear icon tapped in onClickClearDates; its id
                            // picks which date field is blanked and which icon is hidden.
                            switch (activityView.getId()) {
                                case R.id.clearDeath: {
                                    deathDateEdit.setText("");
                                    clearDeathView.setVisibility(View.GONE);
                                    break;
                                }
                                case R.id.clearBirth: {
                                    birthDateEdit.setText("");
                                    clearBirthView.setVisibility(View.GONE);
                                    break;
                                }
                                case R.id.clearMrg1: {
                                    marriageDate1Edit.setText("");
                                    clearMarriage1View.setVisibility(View.GONE);
                                    break;
                                }
                                case R.id.clearMrg2: {
                                    marriageDate2Edit.setText("");
                                    clearMarriage2View.setVisibility(View.GONE);
                                    break;
                                }
                                case R.id.clearMrg3: {
                                    marriageDate3Edit.setText("");
                                    clearMarriage3View.setVisibility(View.GONE);
                                    break;
                                }
                            }
                            break;
                        }
                        case 24: { // error
                            // After an error, OK closes any progress dialog, drops the loaded
                            // profile and sets the skip flag, so onBackPressed leaves at once
                            // without comparing anything.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            profile = null;
                            skipSaveConfirm = true;
                            onBackPressed();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            });
            Button btnCancel = dialog.findViewById(R.id.btnCancel);
            // The cancel button is made visible here only when changingProfile is true.
            if (changingProfile) btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(VVPollApp.getInstance().translate(negativeBtn));
            AppUtils.applyNativeFace(context, btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    // Cancel does nothing more for the error and clear-date dialogs; for any other
                    // action it leaves without saving and sets the skip flag so this dialog is not
                    // raised again on the way out.
                    switch (action) {
                        case 24: { // error in connecting to server
                            break;
                        }
                        case 25: {
                            // clear date confirm
                            break;
                        }
                        default: {
                            skipSaveConfirm = true;
                            onBackPressed();
                            break;
                        }
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Turns a bitmap into a round 36 dp toolbar navigation icon with a 1 px white border setting;
     * at a screen density of 3.0 that is 108 px square. The RoundedImageView is never added to a
     * layout; only its drawable is used.
     */
    private void showBitmapAsNavIcon(Bitmap bmp) {
        RoundedImageView roundedImageView = new RoundedImageView(activityContext);
        roundedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        roundedImageView.setCornerRadius(10.0f);
        roundedImageView.setBorderWidth(1.0f);
        roundedImageView.setBorderColor(activityContext.getResources().getColor(R.color.white));
        roundedImageView.mutateBackground(true);
        int imgWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.0f,
                activityContext.getResources().getDisplayMetrics());
        roundedImageView.setImageBitmap( AppUtils.scaleBitmapToWidth(bmp, imgWidth, imgWidth));

        roundedImageView.setOval(true);
        roundedImageView.setTileModeX(Shader.TileMode.REPEAT);
        roundedImageView.setTileModeY(Shader.TileMode.REPEAT);
        toolbar.setNavigationIcon(roundedImageView.getDrawable());
    }

    /**
     * Shows the clear icon beside a date field while the field holds non-blank text and hides it
     * otherwise; ids other than the five date fields are ignored.
     */
    private void updateClearIconVisibility(View myView) {
        switch (myView.getId()) {
            case R.id.txtBirth:
                // if a date has been entered show clear date option
                if (((EditText) myView).getText().toString().trim().length() != 0) {
                    clearBirthView.setVisibility(View.VISIBLE);
                } else {
                    clearBirthView.setVisibility(View.GONE);
                }
                break;
            case R.id.txtDeath:
                // if a date has been entered show clear date option
                if (((EditText) myView).getText().toString().trim().length() != 0) {
                    clearDeathView.setVisibility(View.VISIBLE);
                } else {
                    clearDeathView.setVisibility(View.GONE);
                }
                break;
            case R.id.txtMrg1:
                // if a date has been entered show clear date option
                if (((EditText) myView).getText().toString().trim().length() != 0) {
                    clearMarriage1View.setVisibility(View.VISIBLE);
                } else {
                    clearMarriage1View.setVisibility(View.GONE);
                }
                break;
            case R.id.txtMrg2:
                // if a date has been entered show clear date option
                if (((EditText) myView).getText().toString().trim().length() != 0) {
                    clearMarriage2View.setVisibility(View.VISIBLE);
                } else {
                    clearMarriage2View.setVisibility(View.GONE);
                }
                break;
            case R.id.txtMrg3:
                // if a date has been entered show clear date option
                if (((EditText) myView).getText().toString().trim().length() != 0) {
                    clearMarriage3View.setVisibility(View.VISIBLE);
                } else {
                    clearMarriage3View.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the date picker seeded from the field's dd/MM/yyyy text, or from today when the field
     * is blank. Text that fails to parse leaves pickerCalendar holding whatever the previous pick
     * set. The chosen date is written back as dd/MM/yyyy, the same format validateForm parses.
     */
    private void showDatePicker(final View dateView, final String title) {
        if (((EditText) dateView).getText().toString().trim().length() != 0) {
            String existingBirth = ((EditText) dateView).getText().toString().trim();
            SimpleDateFormat gotDatefrmt = new SimpleDateFormat("dd/MM/yyyy");
            try {
                pickerCalendar.setTime(gotDatefrmt.parse(existingBirth));
            } catch (final ParseException e) { /* Do nothing */ }
        } else {
            pickerCalendar = Calendar.getInstance();
            pickerCalendar.set(pickerCalendar.get(Calendar.YEAR),
                    pickerCalendar.get(Calendar.MONTH), pickerCalendar.get(Calendar.DAY_OF_MONTH));
        }
        DatePickerHelper datePicker = new DatePickerHelper(activityContext, title, 1800,
                Calendar.getInstance().get(Calendar.YEAR), pickerCalendar,
                new DatePickerHelper.DatePickerListener() {

                    @Override
                    public void onDateSet(Dialog datePickerDlg, Calendar newDate) {
                        datePickerDlg.dismiss();
                        // The shared calendar keeps the picked day so it seeds the next picker
                        // when the field is reopened with unparsable text.
                        pickerCalendar.set(Calendar.YEAR, newDate.get(Calendar.YEAR));
                        pickerCalendar.set(Calendar.MONTH, newDate.get(Calendar.MONTH));
                        pickerCalendar.set(Calendar.DAY_OF_MONTH, newDate.get(Calendar.DAY_OF_MONTH));
                        ((EditText) dateView).setText(
                                new SimpleDateFormat("dd/MM/yyyy").format(newDate.getTime()));
                        // The clear icon is refreshed on both set and cancel so it matches the
                        // field's text either way.
                        updateClearIconVisibility(dateView);
                    }

                    @Override
                    public void onCancel(Dialog datePickerDlg) {
                        updateClearIconVisibility(dateView);
                        datePickerDlg.dismiss();
                    }
                });
        datePicker.show();
    }

    /**
     * Clearing then appending leaves the cursor after the new text, at the end of the field.
     */
    private void setEditTextValue(EditText editText, CharSequence charSequence) {
        editText.setText("");
        editText.append(charSequence);
    }

    /**
     * Sets the spinner's dialog title to the translated label, passing it through a TextView so
     * the app's native font handling is applied to the text first.
     */
    private void setSpinnerPrompt(Spinner spinner,String itemName) {
        TextView tv = new TextView(activityContext);
        tv.setText(itemName);
        tv.setText(VVPollApp.getInstance().translate(itemName));
        AppUtils.applyNativeFace(activityContext, tv);
        spinner.setPrompt(tv.getText());
    }

    /**
     * Prompt built from three translated parts joined by spaces, such as "Level", "2" and "Year Of
     * Completion" for the second year spinner.
     */
    private void setSpinnerPromptParts(Spinner spinner,String titleString,String item1,String item2) {
        TextView tv = new TextView(activityContext);
        tv.setText(titleString);
        tv.setText(VVPollApp.getInstance().translate(titleString)+" "+
                VVPollApp.getInstance().translate(item1)+" "+
                VVPollApp.getInstance().translate(item2));
        AppUtils.applyNativeFace(activityContext, tv);
        spinner.setPrompt(tv.getText());
    }

    /**
     * Shows an image by URL in imageViewToFetch, or as the toolbar icon when that is null. A
     * Volley cache hit is decoded at once. A miss shows a loading placeholder in the view and,
     * when online, queues a request tagged with the profile id so cancelPendingRequests can drop
     * it. A null URL does nothing.
     */
    private void loadImageInto(String imageUrl, ImageView imageViewToFetch) {
        if (imageUrl==null) return;

        Cache.Entry entry = RequestManager.getInstance().getRequestQueue().getCache().get(imageUrl);
        if(entry == null){
            if(imageViewToFetch!=null)
                AppUtils.loadImageInto(activityContext,
                        Integer.valueOf(R.drawable.loading_img), imageViewToFetch, 160, 80);
            if (AppUtils.isNetworkConnected()) {
                ResizableImageRequest imgRequest = new ResizableImageRequest(imageUrl,
                        createImageResponseListener(imageViewToFetch), 0, 0, Bitmap.Config.ARGB_8888, createErrorListener());
                imgRequest.setShouldCache(true);
                // Volley retry settings: 20000 ms initial timeout, up to two retries, backoff
                // multiplier 1.0, which grows the timeout by its own size each retry, giving 20 s,
                // 40 s, then 80 s.
                imgRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
                imgRequest.setPriority(Request.Priority.HIGH);
                RequestManager.getInstance().addToRequestQueue(imgRequest, "Request Image "+
                        String.valueOf(profileId));
            }
        } else {
            // A cache hit for the toolbar case goes straight to the round icon builder.
            if(imageViewToFetch == null) {
                showBitmapAsNavIcon(BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length));
            } else {
                Bitmap bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
                imageViewToFetch.setImageBitmap( AppUtils.scaleBitmapToWidth(bitmap, AppUtils.dpToPixels(bitmap.getWidth()),
                        AppUtils.dpToPixels(bitmap.getHeight())));
            }
        }
    }

    /**
     * Handles the UI config reply. Status 0 shows the server message, with a follow-up code chosen
     * by the Navigation value; any other value shows nothing. Status 1 with KeepSame keeps the
     * config and asks for the profile, tagged with the profile id so networkReqSuccessListener
     * routes the answer to handleLoadProfileResponse.
     */
    private void handleUiConfigResponse(String response,String url) {
        try {
            // uiConfig is assigned before the status is checked, so later readers see whatever
            // this reply contained.
            uiConfig = new Gson().fromJson(response, GetJSONResponseHelper.GetUIConfigResponse.class);
            if (uiConfig.Status == 0) {
                if (uiConfig.Navigation.equalsIgnoreCase(
                        activityContext.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(activityContext, "Edit Profile",
                            uiConfig.Message,
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                            2, false);
                } else if (uiConfig.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(activityContext, "Edit Profile",
                            uiConfig.Message,
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                            15, false);
                } else if (uiConfig.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(activityContext, "Edit Profile",
                            uiConfig.Message,
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                            11, false);
                }
            } else if (uiConfig.Status == 1) {
                if (uiConfig.Navigation.equalsIgnoreCase("KeepSame")) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("f", "LoadEditProfile");
                    map.put("ProfileID", String.valueOf(profileId));
                    ServerRequest req = new ServerRequest(activityContext,
                            ConfigManager.shared().getV1ApiUrlPath(), map);
                    req.setRetryCount(1);
                    req.sendRequest("Request load edit Profile " + String.valueOf(profileId),
                            Request.Priority.IMMEDIATE, 0, false);
                }
            }
        } catch (Exception e) {
            // Any parse or field error hides the loading indicator and removes this URL from the
            // Volley cache, so the same bad reply is not served from cache on the next request.
            progressBar.setVisibility(View.GONE);
            progressTextView.setVisibility(View.GONE);
            Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
            cache.remove(url);
            AppUtils.reportRequestError(activityContext, response, "loadProfileDetails", e);
        }
    }

    /**
     * Shows the non-cancelable "Updating Profile..." dialog unless one is already showing, then
     * posts the fields under the tag that networkReqSuccessListener sends to
     * handleSaveProfileResponse.
     */
    private void postProfile(String url,Map<String,String> map) {
        // post Profile
        AppUtils.trackDailyOnce(activityContext, "Profile Saved", true);
        if (progressDialog==null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(activityContext);
            progressDialog.setMessage(
                    AppUtils.getTextAsCharSequence(activityContext, "Updating Profile..."));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        ServerRequest req = new ServerRequest(activityContext, 1,
                url, map);
        req.setRetryCount(0);
        req.sendRequest("Request Post Edit Profile", Request.Priority.HIGH, 0, false);
    }

    /**
     * The native font is applied again after each title change.
     */
    private void setToolbarTitle(String title) {
        toolbarTitleView.setText(title);
        AppUtils.applyNativeFace(activityContext, toolbarTitleView);
    }

    /**
     * Hands the picked file to the image operation screen in Select mode for a business logo; its
     * result returns to onActivityResult under request code 2 as JSON image info.
     */
    private void openImageOperation( String path) {
        Intent operImageIntent = new Intent(activityContext,  ImageOperationActivity.class);
        operImageIntent.putExtra("ProfileID", profileId);
        operImageIntent.putExtra("imgPath", path);
        operImageIntent.putExtra("imgType", "Business Logo");
        operImageIntent.putExtra("backScreen", "EditProfileActivity");
        operImageIntent.putExtra("operation", "Select");
        startActivityForResult(operImageIntent,2);
    }

    /**
     * Requires the menu to exist; populateForm checks optionsMenu before calling this.
     */
    private void setMenuItemVisible(int id) {
        MenuItem itemRegReq = optionsMenu.findItem(id);
        itemRegReq.setVisible(true);
    }

    /**
     * Handles the profile reply: status 0 shows the server message with a follow-up code chosen by
     * Navigation, status 1 with KeepSame stores the profile and builds the form. A parse error is
     * reported and the form is not populated.
     */
    private void handleLoadProfileResponse(String response) {
        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
        GetJSONResponseHelper.LoadEditProfileResponse loadProfileResponse;
        try {
            loadProfileResponse = new Gson().fromJson(response, GetJSONResponseHelper.LoadEditProfileResponse.class);
            if (loadProfileResponse.Status == 0) {
                if (loadProfileResponse.Navigation.equalsIgnoreCase(
                        activityContext.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(activityContext,
                            "Edit Profile",
                            loadProfileResponse.Message,
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                            2, false);
                } else if (loadProfileResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(activityContext,
                            "Edit Profile",
                            loadProfileResponse.Message,
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                            15, false);
                } else if (loadProfileResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(activityContext,
                            "Edit Profile",
                            loadProfileResponse.Message,
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                            11, false);
                }
            } else if (loadProfileResponse.Status == 1) {
                if (loadProfileResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    // The loaded profile replaces any earlier one, and populateForm fills every
                    // section from it.
                    profile = loadProfileResponse.EP;
                    populateForm();
                }
            }
        } catch (Exception e) {
            AppUtils.reportRequestError(activityContext, response, "LoadEditProfileResponse", e);
        }
    }

    /**
     * Both dropdown fetches use this one tag, so handleDropDownResponse relies on
     * loadingCommValues to tell the two replies apart.
     */
    private void fetchDropDownValues(String url) {
        ServerRequest req = new ServerRequest(activityContext, url);
        req.sendRequest("Request dropdown values", Request.Priority.HIGH, 0, false);
    }

    /**
     * Saves each reply in its own cache folder under a name equal to the current time in
     * milliseconds, which DropDownValuesTask later parses as the fetch time, then continues the
     * chain: general lists lead to loading the community lists, community lists lead to parsing.
     */
    private void handleDropDownResponse(String response) {
        // Time to store the response
        if (loadingCommValues) {
            String fileName = String.valueOf(System.currentTimeMillis());
            String folderName = "DDCommValues";
            AppUtils.saveFileToInternalStorage(activityContext, fileName,
                                                folderName, response, (Bitmap) null);
            // Set ddCommValuesJson
            ddCommValuesJson = response;
            parseDropDownValues();
        } else {
            String fileName = String.valueOf(System.currentTimeMillis());
            String folderName = "DDValues";
            AppUtils.saveFileToInternalStorage(activityContext, fileName, folderName,
                                                response, (Bitmap) null);
            // Set ddValuesJson
            ddValuesJson = response;
            loadDropDownValues();
        }
    }

    /**
     * The toolbar hides the stock title; toolbarTitleView carries the translated title in the
     * native font instead.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitleView = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setToolbarTitle(VVPollApp.getInstance().translate("Edit Profile"));
    }

    /**
     * Sends a signed-out user to login with the extras attached, and a signed-in but unapproved
     * user to a new registration when the request id is 0 or to the existing request otherwise.
     * Both paths finish this screen; only an approved user stays.
     */
    private void checkSessionAndRedirect() {
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            // User is not logged in redirect him to Login Activity
            Bundle bundle = new Bundle();
            bundle.putString("RedirectedActivity", EditProfileActivity.class.getSimpleName());
            bundle.putAll(extras);
            AppUtils.startLoginActivity(activityContext, 1,  bundle);
        } else {
            // user is logged in,check verification status
            String verificationStatus = VVPollApp.getRegReqStatus();
            if (verificationStatus.equalsIgnoreCase(ServerUrls.approvedStatus)) {
                return;
            }
            if (VVPollApp.getRegReqId() == 0) {
                AppUtils.startNewRegActivity(activityContext, 1);
            } else {
                AppUtils.startRegRequestActivity(activityContext, 1);
            }
        }
        finish();
    }

    /**
     * Image request failures are ignored, so a target view keeps whatever it showed before,
     * usually the loading placeholder.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    /**
     * Starts the second stage: sets loadingCommValues and loads the community lists the same way
     * onCreate loads the general ones, from the server when no file is cached, or through a
     * freshness check when online. Offline with a cached file it shows the no-internet dialog with
     * action 24 instead of reading the cache.
     */
    private void loadDropDownValues() {
        // DropDown Values already fetched, now load the community values
        loadingCommValues = true;
        String cacheKey = "DDCommValues";
        Map<String,String> params = new HashMap<String,String>();
        params.put("RightNow",String.valueOf(AppUtils.getTimeSlotKey(1)));
        // The community id is a query parameter, so each community's lists are fetched from their
        // own URL.
        params.put("CID", String.valueOf(ConfigManager.shared().getCommunityID()));
        String tempString = AppUtils.getFirstFileName(activityContext, cacheKey);

        if (tempString.length() == 0) {
            String url = ConfigManager.shared().getIndexPath() + "DropDownValues.json?" +
                    AppUtils.buildQueryString(params);
            fetchDropDownValues(url);
        } else if (AppUtils.isNetworkConnected()) {
            // call network for check update and get data if available
            String url = ConfigManager.shared().getIndexPath() + "DropDownValues.json?" +
                    AppUtils.buildQueryString(params);
            new DropDownValuesTask().execute(url,tempString, cacheKey);
        } else {
            showDialog(activityContext, activityContext.getResources().getString(R.string.no_internet),
                    activityContext.getResources().getString(R.string.check_internet),
                    activityContext.getResources().getString(R.string.ok), "Connect", 24, false, null);
        }
    }

    /**
     * Validates the form, then posts it; the built object is kept in editedProfile for the
     * save-done dialog. Offline it shows a no-internet dialog instead of posting.
     */
    private void saveProfile() {
        if (validateForm()) {
            // Save profile
            if (AppUtils.isNetworkConnected()) {
                editedProfile = buildProfileFromForm();
                Gson gson = new GsonBuilder().create();
                Map<String, String> params = new HashMap<String, String>();
                params.put("Function", "SaveProfile");
                params.put("ProfileID", String.valueOf(editedProfile.ProfileID));
                // The whole profile travels as one JSON string beside the function name and
                // profile id.
                params.put("EditProfileJson", gson.toJson(editedProfile));
                postProfile(ConfigManager.shared().getV1ApiUrlPath(), params);
            } else {
                AppUtils.showActionDialog(activityContext, activityContext.getResources().getString(R.string.no_internet),
                        activityContext.getResources().getString(R.string.check_internet),
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 1, false);
            }
        } else {
            // Some client side validation failed
            skipSaveConfirm = false;
        }
    }

    /**
     * Builds a fresh EditProfile from the widgets, copying from the loaded profile the fields the
     * form does not edit: ids, gender, spouses, business type, logo name and premium flag. For
     * each list-or-text pair the spinner wins when it is past the placeholder, else the text
     * field; some lists fall back to the loaded value instead.
     */
    private GetJSONResponseHelper.EditProfile buildProfileFromForm() {
        GetJSONResponseHelper jParser = new GetJSONResponseHelper();
        // EditProfile and its nested types are inner classes, so they are created through a
        // GetJSONResponseHelper instance.
        GetJSONResponseHelper.EditProfile completeProfile = jParser.new EditProfile();
        completeProfile.ProfileID = profile.ProfileID;
        completeProfile.Gender = profile.Gender;
        // IsAlive is true only when the Alive button is the checked one.
        if (deadRadioGroup.getCheckedRadioButtonId() == R.id.radioDeadNo) {
            completeProfile.IsAlive = true;
        } else {
            completeProfile.IsAlive = false;
        }
        completeProfile.BirthDate = birthDateEdit.getText().toString().trim();
        // HideMatrimony is true when the No button of the age-wise list choice is checked.
        if (matrimonyRadioGroup.getCheckedRadioButtonId() == R.id.radioShowInMatrimonyNo) {
            completeProfile.HideMatrimony = true;
        } else {
            completeProfile.HideMatrimony = false;
        }
        completeProfile.SpouseID1 = profile.SpouseID1;
        completeProfile.SpouseName1 = profile.SpouseName1;
        completeProfile.MarriageDate1 = marriageDate1Edit.getText().toString().trim();
        completeProfile.SpouseID2 = profile.SpouseID2;
        completeProfile.SpouseName2 = profile.SpouseName2;
        completeProfile.MarriageDate2 = marriageDate2Edit.getText().toString().trim();
        completeProfile.SpouseID3 = profile.SpouseID3;
        completeProfile.SpouseName3 = profile.SpouseName3;
        completeProfile.MarriageDate3 = marriageDate3Edit.getText().toString().trim();

        // A living person's death date is sent blank, whatever the hidden field holds.
        completeProfile.DeathDate = (completeProfile.IsAlive) ? "" :deathDateEdit.getText().toString().trim();

        completeProfile.CellPhone = cellPhoneEdit.getText().toString().trim();
        completeProfile.Suburb = suburbEdit.getText().toString().trim();
        completeProfile.Education = educationEdit.getText().toString().trim();

        // Occupation is a real spinner choice, else the free-text field, which may be blank.
        completeProfile.Occupation = (occupationSpinner.getSelectedItem() != null
                                            && occupationSpinner.getSelectedItemPosition() != 0) ?
                occupationSpinner.getSelectedItem().toString() : otherWorkEdit.getText().toString().trim();

        completeProfile.FirstName = firstNameEdit.getText().toString().trim();
        completeProfile.LastName = ((lastNameSpinner.getSelectedItem() != null
                                    && lastNameSpinner.getSelectedItemPosition() != 0) ?
                lastNameSpinner.getSelectedItem().toString() : lastNameEdit.getText().toString().trim());
        completeProfile.OtherLastName = otherLastNameEdit.getText().toString().trim();
        // Marital status and blood group have no text field, so with the placeholder selected the
        // loaded value is kept.
        completeProfile.MaritalStatus = (maritalStatusSpinner.getSelectedItem() != null
                                    && maritalStatusSpinner.getSelectedItemPosition() != 0) ?
                maritalStatusSpinner.getSelectedItem().toString() : profile.MaritalStatus;
        completeProfile.Village = villageEdit.getText().toString().trim();
        // Religion and gotra take the spinner choice, else the text field when it is visible, else
        // the loaded value.
        completeProfile.Religion = (religionSpinner.getSelectedItem() != null
                                    && religionSpinner.getSelectedItemPosition() != 0) ?
                religionSpinner.getSelectedItem().toString() : (religionEdit.getVisibility() == View.VISIBLE) ?
                religionEdit.getText().toString().trim() : profile.Religion;

        completeProfile.BloodGroup = (bloodGroupSpinner.getSelectedItem() != null
                                        && bloodGroupSpinner.getSelectedItemPosition() != 0) ?
                bloodGroupSpinner.getSelectedItem().toString() : profile.BloodGroup;
        completeProfile.AboutMe = aboutEdit.getText().toString().trim();
        completeProfile.Gotra = (gotraSpinner.getSelectedItem() != null
                                        && gotraSpinner.getSelectedItemPosition() != 0) ?
                gotraSpinner.getSelectedItem().toString() : (gotraEdit.getVisibility()==View.VISIBLE) ?
                gotraEdit.getText().toString().trim() : profile.Gotra;
        // Sub-caste is read from the spinner only when the spinner is visible and past the
        // placeholder; otherwise the loaded value is kept.
        completeProfile.SubCaste = (subCasteSpinner.getVisibility() == View.VISIBLE &&
                subCasteSpinner.getSelectedItem() != null && subCasteSpinner.getSelectedItemPosition() != 0) ?
                subCasteSpinner.getSelectedItem().toString() : profile.SubCaste;

        if (heightSpinner.getSelectedItem() != null && heightSpinner.getSelectedItemPosition() != 0) {
            String heightInCms = heightSpinner.getSelectedItem().toString();
            // Takes the text between the parentheses and strips non-digits: "5 Ft 6 Inch (166 cm)"
            // gives "166 cm" and then 166. With no height chosen, -1 is stored.
            heightInCms = heightInCms.substring(heightInCms.indexOf("(") + 1, heightInCms.indexOf(")"));
            completeProfile.Height = Integer.valueOf(heightInCms.replaceAll("\\D+", ""));
        } else {
            completeProfile.Height = -1;
        }
        // Weight comes from the text field as a whole number; blank stores -1, the value
        // setupPersonalInfoSection treats as unset.
        if (weightEdit.getText().toString().trim().length() != 0) {
            completeProfile.Weight = Integer.valueOf(weightEdit.getText().toString().trim());
        } else {
            completeProfile.Weight = -1;
        }
        completeProfile.EmailAddress = emailEdit.getText().toString().trim();
        completeProfile.HomePhone = homePhoneEdit.getText().toString().trim();
        completeProfile.CellPhone1 = cellPhone1Edit.getText().toString().trim();
        completeProfile.CUGNumber = cugNumberEdit.getText().toString().trim();
        // Country is set only on a real choice; otherwise it keeps whatever a new EditProfile
        // starts with.
        if (countrySpinner.getSelectedItem() != null && countrySpinner.getSelectedItemPosition() != 0) {
            completeProfile.Country = countrySpinner.getSelectedItem().toString();
        }
        completeProfile.State = (stateSpinner.getSelectedItem() != null && stateSpinner.getSelectedItemPosition() != 0) ?
                stateSpinner.getSelectedItem().toString() : stateEdit.getText().toString().trim();
        completeProfile.City = (citySpinner.getSelectedItem() != null && citySpinner.getSelectedItemPosition() != 0) ?
                citySpinner.getSelectedItem().toString() : cityEdit.getText().toString().trim();

        completeProfile.StreetAddress = homeAddressEdit.getText().toString().trim();
        completeProfile.ZipCode = pinCodeEdit.getText().toString().trim();

        // Always builds four degrees in block order, matching the four blocks
        // setupEducationSection reads by index; level and year are set only for real choices.
        GetJSONResponseHelper.EducationDetail eduDetail = jParser.new EducationDetail();
        List<GetJSONResponseHelper.Degree> degrees = new ArrayList<GetJSONResponseHelper.Degree>();
        GetJSONResponseHelper.Degree degree = jParser.new Degree();
        if (edu1LevelSpinner.getSelectedItem() != null && edu1LevelSpinner.getSelectedItemPosition() != 0) {
            degree.Level = edu1LevelSpinner.getSelectedItem().toString();
        }
        degree.Specialization = edu1SpecializationEdit.getText().toString().trim();
        degree.College = edu1CollegeEdit.getText().toString().trim();
        if (edu1YearSpinner.getSelectedItem() != null && edu1YearSpinner.getSelectedItemPosition() != 0) {
            degree.Year = edu1YearSpinner.getSelectedItem().toString();
        }
        degrees.add(degree);
        degree = jParser.new Degree();
        if (edu2LevelSpinner.getSelectedItem() != null && edu2LevelSpinner.getSelectedItemPosition() != 0) {
            degree.Level = edu2LevelSpinner.getSelectedItem().toString();
        }
        degree.Specialization = edu2SpecializationEdit.getText().toString().trim();
        degree.College = edu2CollegeEdit.getText().toString().trim();
        if (edu2YearSpinner.getSelectedItem() != null && edu2YearSpinner.getSelectedItemPosition() != 0) {
            degree.Year = edu2YearSpinner.getSelectedItem().toString();
        }
        degrees.add(degree);
        degree = jParser.new Degree();
        if (edu3LevelSpinner.getSelectedItem() != null && edu3LevelSpinner.getSelectedItemPosition() != 0) {
            degree.Level = edu3LevelSpinner.getSelectedItem().toString();
        }
        degree.Specialization = edu3SpecializationEdit.getText().toString().trim();
        degree.College = edu3CollegeEdit.getText().toString().trim();
        if (edu3YearSpinner.getSelectedItem() != null && edu3YearSpinner.getSelectedItemPosition() != 0) {
            degree.Year = edu3YearSpinner.getSelectedItem().toString();
        }
        degrees.add(degree);
        degree = jParser.new Degree();
        if (edu4LevelSpinner.getSelectedItem() != null && edu4LevelSpinner.getSelectedItemPosition() != 0) {
            degree.Level = edu4LevelSpinner.getSelectedItem().toString();
        }
        degree.Specialization = edu4SpecializationEdit.getText().toString().trim();
        degree.College = edu4CollegeEdit.getText().toString().trim();
        if (edu4YearSpinner.getSelectedItem() != null && edu4YearSpinner.getSelectedItemPosition() != 0) {
            degree.Year = edu4YearSpinner.getSelectedItem().toString();
        }
        degrees.add(degree);
        eduDetail.Degrees = degrees;
        completeProfile.EducationDetail = eduDetail;
        completeProfile.EducationNote = educationNoteEdit.getText().toString().trim();
        // Copied from profile because onItemSelected writes a newly chosen category's id into
        // profile.BusinessType.
        completeProfile.BusinessType = profile.BusinessType;
        String selectedSubTypeIDs = "";
        // IDs are joined with a trailing semicolon, such as "3;7;", the same form
        // setupBusinessSection searches when loading.
        for (BussSubType bt : selectedSubTypes)
            selectedSubTypeIDs += bt.ID + ";";
        completeProfile.BusinessSubTypes = selectedSubTypeIDs;
        completeProfile.OccupationSpecialization = occupationSpecializationEdit.getText().toString().trim();
        completeProfile.EstablishmentName = companyEdit.getText().toString().trim();
        completeProfile.LogoImageName = profile.LogoImageName;
        completeProfile.OccupationSuburb = occupationAreaEdit.getText().toString().trim();
        completeProfile.WorkTitle = workTitleEdit.getText().toString().trim();
        completeProfile.WorkMobile1= workMobile1Edit.getText().toString().trim();
        completeProfile.WorkLandLine1 = workLandline1Edit.getText().toString().trim();
        completeProfile.WorkMobile2 = workMobile2Edit.getText().toString().trim();
        completeProfile.WorkLandLine2 = workLandline2Edit.getText().toString().trim();
        completeProfile.Website = websiteEdit.getText().toString().trim();
        completeProfile.IsPremium = profile.IsPremium;
        return completeProfile;
    }

    /**
     * Orders sub types by Name with String.compareTo, which is case-sensitive, so uppercase
     * letters sort before lowercase and "Zinc" comes before "apple". It is a raw Comparator, so
     * both arguments are cast to BussSubType.
     */
    public class BussSubTypeComparator implements Comparator {

        public int compareSubTypes(BussSubType b1, BussSubType b2) {
            return b1.Name.compareTo(b2.Name);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareSubTypes((BussSubType) o1, (BussSubType) o2);
        }
    }

    /**
     * Closes the progress dialog and clears the field only when it is showing.
     */
    private void dismissSavingDialog() {
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Parses both dropdown jsons; if one is missing, drops its cached copy and shows an error
    private void parseDropDownValues() {
        // Both strings must be non-empty. Each non-empty list then gets a placeholder at index 0,
        // so every spinner built from it opens on "Select"; Surnames gets the untranslated word.
        try {
            if (ddValuesJson.length() != 0 && ddCommValuesJson.length() != 0) {
                ddValues = new Gson().fromJson(ddValuesJson, DDValues.class);
                if (ddValues.Occupation != null && ddValues.Occupation.size() != 0) {
                    ddValues.Occupation.add(0, VVPollApp.getInstance().translate("Select"));
                }
                if (ddValues.EducationLevel != null && ddValues.EducationLevel.size() != 0) {
                    ddValues.EducationLevel.add(0, VVPollApp.getInstance().translate("Select"));
                }
                if (ddValues.MaritalStatus != null && ddValues.MaritalStatus.size() != 0) {
                    ddValues.MaritalStatus.add(0, VVPollApp.getInstance().translate("Select"));
                }
                if (ddValues.Country != null && ddValues.Country.size() != 0) {
                    ddValues.Country.add(0, VVPollApp.getInstance().translate("Select"));
                }
                if (ddValues.State != null && ddValues.State.size() != 0) {
                    ddValues.State.add(0, VVPollApp.getInstance().translate("Select"));
                }
                if (ddValues.City != null && ddValues.City.size() != 0) {
                    ddValues.City.add(0, VVPollApp.getInstance().translate("Select"));
                }
                // The community lists are parsed only after the general ones have their
                // placeholders added.
                ddCommValues = new Gson().fromJson(ddCommValuesJson, DDCommValues.class);
                if (ddCommValues.Surnames != null && ddCommValues.Surnames.size() != 0) {
                    ddCommValues.Surnames.add(0, "Select");
                }
                if (ddCommValues.SurnameTranslations != null && ddCommValues.SurnameTranslations.size() != 0) {
                    ddCommValues.SurnameTranslations.add(0, VVPollApp.getInstance().translate("Select"));
                }
                if (ddCommValues.Villages != null && ddCommValues.Villages.size() != 0) {
                    ddCommValues.Villages.add(0, VVPollApp.getInstance().translate("Select"));
                }
                if (ddCommValues.Religion != null && ddCommValues.Religion.size() != 0) {
                    ddCommValues.Religion.add(0, VVPollApp.getInstance().translate("Select"));
                }
                if (ddCommValues.Subcasts != null && ddCommValues.Subcasts.size() != 0) {
                    ddCommValues.Subcasts.add(0, VVPollApp.getInstance().translate("Select"));
                }
                if (ddCommValues.Gotra != null && ddCommValues.Gotra.size() != 0) {
                    ddCommValues.Gotra.add(0, VVPollApp.getInstance().translate("Select"));
                }
                // The UI config is requested only after both sets parse, so the lists and uiConfig
                // are ready before the profile is asked for.
                requestUiConfig();
            } else {
                // Deleting the cached file of the empty set makes the next visit fetch it again,
                // since onCreate and loadDropDownValues fetch from the server when no cached file
                // is found.
                AppUtils.trackDDValuesFailed(activityContext);
                if (ddValuesJson.length() == 0) {
                    String cachedFile = AppUtils.getFirstFileName(activityContext, "DDValues");
                    AppUtils.deleteFile(activityContext, cachedFile, "DDValues");
                } else if (ddCommValuesJson.length() == 0) {
                    String cachedFile = AppUtils.getFirstFileName(activityContext, "DDCommValues");
                    AppUtils.deleteFile(activityContext, cachedFile, "DDCommValues");
                }
                // Only the secondary action does anything here: it leaves the screen.
                DialogHelper dialogHelper = new DialogHelper(activityContext);
                dialogHelper.setListener(new DialogHelper.DialogCallback() {
                    @Override
                    public void onPrimaryAction() {
                    }

                    @Override
                    public void onSecondaryAction() {
                        onBackPressed();
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
                progressBar.setVisibility(View.GONE);
                progressTextView.setVisibility(View.GONE);
                dialogHelper.showErrorDialog("Error", activityContext.getResources().getString(R.string.err_msg),
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), false);
            }
        } catch (Exception e) {
            // A parse failure is logged, the loading indicator hidden, and a generic error shown
            // with action 11.
            AppUtils.logError(activityContext, "EditProfileActivity parseDropDownValues error:", e);
            progressBar.setVisibility(View.GONE);
            progressTextView.setVisibility(View.GONE);
            AppUtils.showActionDialog(activityContext, "Error", activityContext.getResources().getString(R.string.err_msg),
                    activityContext.getResources().getString(R.string.ok),
                    activityContext.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    /**
     * Asks for the UI config; its reply reaches handleUiConfigResponse through the "Request UI
     * Config" tag.
     */
    private void requestUiConfig() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("f", "GetUIConfig");
        new ServerRequest(activityContext, ConfigManager.shared().getV1ApiUrlPath(), params)
                .sendRequest("Request UI Config", Request.Priority.HIGH, 1440L, true);
    }

    /**
     * Handles the save reply. Status 0 closes the progress dialog and shows the server message
     * with a follow-up code chosen by Navigation. Status 1 with KeepSame records the edit time,
     * then uploads a picked logo or shows the success dialog; status 1 with other navigation only
     * closes the progress dialog.
     */
    public void handleSaveProfileResponse(String response) {
        try {
            GetJSONResponseHelper.SaveProfileResponse saveProfileResponse =
                    new Gson().fromJson(response, GetJSONResponseHelper.SaveProfileResponse.class);
            if (saveProfileResponse.Status == 0) {
                dismissSavingDialog();
                // Show Dialog according to Navigation Action
                if (saveProfileResponse.Navigation.equalsIgnoreCase(
                        activityContext.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(activityContext,
                            "Edit Profile",
                            saveProfileResponse.Message,
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                            2, false);
                } else if (saveProfileResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(activityContext,
                            "Edit Profile",
                            saveProfileResponse.Message,
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                            15, false);
                } else if (saveProfileResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(activityContext,
                            "Edit Profile",
                            saveProfileResponse.Message,
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                            11, false);
                }
            } else if (saveProfileResponse.Status == 1) {

                if (saveProfileResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    UserEdit  ue = new UserEdit();
                    // Stores the profile id and the current time as a local record of this edit.
                    ue.saveData(profileId, System.currentTimeMillis());
                    AppUtils.saveUserEdit(ue);
                    dismissSavingDialog();
                    // check if business logo image is changed
                    if (bussLogoInfo !=null && bussLogoInfo.originalPath.length() !=0) {
                        new BusinessLogoUploadTask().execute();
                    } else {
                        showDialog(activityContext, "Done",
                                "Profile updated successfully.",
                                activityContext.getResources().getString(R.string.ok),
                                "", 23, false, null);
                    }
                } else {
                    dismissSavingDialog();
                }
            }
        } catch (Exception e) {
            dismissSavingDialog();
            AppUtils.reportRequestError(activityContext, response, "SaveProfileResponse", e);
        }
    }

    /**
     * Uploads the picked logo as a multipart form off the main thread and handles the reply on it.
     * The image is decoded and rotated the same way as for the on-screen preview.
     */
    class BusinessLogoUploadTask extends AsyncTask<String,Void,String> {

        String responseBody = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opens an "Uploading Photo..." dialog unless one is showing;
            // handleSaveProfileResponse has already closed the save dialog before starting this
            // task.
            if (progressDialog==null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(activityContext);
                progressDialog.setMessage(
                        AppUtils.getTextAsCharSequence(activityContext, "Uploading Photo..."));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                MultipartUploader form = new MultipartUploader(
                        ConfigManager.shared().getV1ApiUrlPath(),"UTF-8",true);
                form.addFormField("Function","UploadBusinessLogo");
                form.addFormField("Lang",VVPollApp.getInstance().getLanguage());
                form.addFormField("CommunityID", String.valueOf(
                        ConfigManager.shared().getCommunityID()));
                // The session token, language, community id and profile id are sent as plain form
                // fields beside the function name.
                form.addFormField("LoginToken",
                        VVPollApp.getInstance().getSessionManager().getToken());
                form.addFormField("ProfileID", String.valueOf(profileId));
                String imagePath = (bussLogoInfo.editedPath.length()!=0) ? bussLogoInfo.editedPath
                        : bussLogoInfo.originalPath;
                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888,
                        imagePath, 1500, 1500);
                if (bitmap!=null && bussLogoInfo.rotation>0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(bussLogoInfo.rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                }
                // The prepared bitmap is passed to addFilePart with the names businessLogo.jpg and
                // businessLogo.
                form.addFilePart("businessLogo.jpg","businessLogo",bitmap);
                responseBody = form.finish();
            } catch (Exception e) {
                // Any exception here is logged and leaves responseBody null; Gson then yields null
                // for it, and the resulting error in onPostExecute is caught and reported.
                AppUtils.logError(activityContext, "upload business logo error :",e);
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Nothing is shown when the screen is closing.
            if ( ((Activity)activityContext).isFinishing() ){ return; }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Two fixed reply strings stand for connectivity problems and are checked before the
            // body is parsed as JSON.
            if ("InternetDown".equals(response)) {
                AppUtils.showActionDialog(activityContext, activityContext.getResources().getString(
                        R.string.no_internet), activityContext.getResources().getString(
                                R.string.check_internet),
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 11,
                        false);
            } else if ("CaptivePortalNetwork".equals(response)) {
                AppUtils.showActionDialog(activityContext, activityContext.getResources().getString(
                        R.string.no_internet), activityContext.getResources().getString(
                                R.string.check_internet_settings),
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 11, false);
            } else {
                try {
                    GetJSONResponseHelper.UploadBusinessLogoResponse uploadProfilePicResponse =
                            new Gson().fromJson(responseBody, GetJSONResponseHelper.UploadBusinessLogoResponse.class);
                    // Status 0 maps Navigation to a follow-up code as the other handlers do, under
                    // a logo error title.
                    if (uploadProfilePicResponse.Status == 0) {
                        // Show Dialog according to Navigation Action
                        if (uploadProfilePicResponse.Navigation.equalsIgnoreCase(
                                activityContext.getResources().getString(R.string.logoutAndLogin))) {
                            AppUtils.showActionDialog(activityContext,
                                    "Change logo Error",
                                    uploadProfilePicResponse.Message,
                                    activityContext.getResources().getString(R.string.ok),
                                    activityContext.getResources().getString(R.string.Cancel),
                                    2, false);
                        } else if (uploadProfilePicResponse.Navigation.equalsIgnoreCase("Inbox")) {
                            AppUtils.showActionDialog(activityContext,
                                    "Change logo Error",
                                    uploadProfilePicResponse.Message,
                                    activityContext.getResources().getString(R.string.ok),
                                    activityContext.getResources().getString(R.string.Cancel),
                                    15, false);
                        } else if (uploadProfilePicResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                            AppUtils.showActionDialog(activityContext,
                                    "Change logo Error",
                                    uploadProfilePicResponse.Message,
                                    activityContext.getResources().getString(R.string.ok),
                                    activityContext.getResources().getString(R.string.Cancel),
                                    11, false);
                        }
                    } else if (uploadProfilePicResponse.Status == 1) {
                        if (uploadProfilePicResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                            AppUtils.deleteFileAtPath(bussLogoInfo.editedPath);
                            // The cache key is obtained by building the same GetFullProfile
                            // request this profile's view would send and taking its URL.
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("f","GetFullProfile");
                            params.put("ProfileID", String.valueOf(profile.ProfileID));
                            ServerRequest request = new ServerRequest(activityContext,
                                    ConfigManager.shared().getV1ApiUrlPath(), params);
                            // remove old cached profile for this user
                            Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
                            cache.remove(request.getUrl());
                            showDialog(activityContext, "Done",
                                    "Profile updated successfully.",
                                    activityContext.getResources().getString(R.string.ok),
                                    "", 23, false, null);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.reportRequestError(activityContext, responseBody,
                            "UploadBusinessLogoResponse", e);
                }
            }
        }
    }

    /**
     * Creates a smart banner and adds it to the top container when EditProfilePosition is "Top",
     * otherwise to the bottom one. The container stays hidden until an ad loads, and a failed load
     * hides it again.
     */
    protected void setupAdBanner() {
        adView = new AdView(activityContext );
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adConfig.AdID);
        adContainer = adConfig.EditProfilePosition.equals("Top") ?
                findViewById(R.id.ad_top_layout) : findViewById(R.id.ad_bottom_layout);
        adContainer.setVisibility(View.GONE);
        adContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
            @Override
            public void onAdFailedToLoad(int i) {
                adContainer.setVisibility(View.GONE);
            }
            @Override
            public void onAdLeftApplication() {
            }
            @Override
            public void onAdOpened() {
            }
            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);

            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Runs once the profile is loaded. Each section is filled inside its own try block, so a
     * failure in one is logged with the profile id and the remaining sections are still filled.
     * The selection threshold is set before any spinner gets a selection.
     */
    protected void populateForm() {
        if (profile == null) {return;}
        scrollView.setVisibility(View.VISIBLE);
        pendingSelectionCount = 17;
        try {
            setupBasicInfoSection();
        } catch (Exception e) {
            AppUtils.logError(activityContext, "EditProfileActivity initBasicInfoVars Error:" +
                    String.valueOf(profile.ProfileID), e);
        }
        try {
            setupPersonalInfoSection();
        } catch (Exception e) {
            AppUtils.logError(activityContext, "EditProfileActivity initPersonalInfoVars Error:" +
                    String.valueOf(profile.ProfileID), e);
        }
        try {
            setupContactSection();
        } catch (Exception e) {
            AppUtils.logError(activityContext, "EditProfileActivity initContactInfoVars Error:" +
                    String.valueOf(profile.ProfileID), e);
        }
        try {
            setupEducationSection();
        } catch (Exception e) {
            AppUtils.logError(activityContext, "EditProfileActivity initEduInfoVars Error:" +
                    String.valueOf(profile.ProfileID), e);
        }
        try {
            setupBusinessSection();
        } catch (Exception e) {
            AppUtils.logError(activityContext, "EditProfileActivity initBussInfoVars Error:" +
                    String.valueOf(profile.ProfileID), e);
        }
        // If the menu is not created yet, the save item is left in its menu-defined state.
        if (optionsMenu!=null) {
            setMenuItemVisible(R.id.save_menu);
        }
        toolbarTitleView.setText(extras.getString("person_name"));
        // fix multiline issue for edit texts
        AppUtils.makeEditTextsMultiline((View) findViewById(android.R.id.content));
        // The native font is applied across the whole content view after every label has its text.
        AppUtils.applyNativeFace(activityContext, (View) findViewById(android.R.id.content));
    }

    /**
     * Fills life status, birth, age-wise list choice, marriage dates, phone, area, education and
     * occupation. The dead or alive block is shown only when editing someone other than the
     * signed-in user.
     */
    private void setupBasicInfoSection() {
        sectionTitleView = findViewById(R.id.layoutLblBasicDetails);
        deathDateLabel = findViewById(R.id.lblDeath);
        deadSectionLayout = findViewById(R.id.layoutIsDead);
        matrimonyLayout = findViewById(R.id.layoutShowInMatrimony);
        Profiles userProfile = Profiles.shared().getProfile();
        if (userProfile!=null && userProfile.ProfileID!=profileId) {
            deadSectionLayout.setVisibility(View.VISIBLE);
        }
        TextView isDeadLabel = findViewById(R.id.lblIsDead);
        deadRadioGroup = findViewById(R.id.radioDead);
        RadioButton deadRadioYes = findViewById(R.id.radioDeadYes);
        RadioButton deadRadioNo = findViewById(R.id.radioDeadNo);
        deathDateLayout = findViewById(R.id.layoutDeath);
        deathDateEdit = findViewById(R.id.txtDeath);
        clearDeathView = findViewById(R.id.clearDeath);
        TextView birthDateLabel = findViewById(R.id.lblBirth);
        birthDateEdit = findViewById(R.id.txtBirth);
        clearBirthView = findViewById(R.id.clearBirth);

        TextView showMatrimonyLabel = findViewById(R.id.lblShowInMatrimony);
        matrimonyRadioGroup = findViewById(R.id.radioShowInMatrimony);
        RadioButton matrimonyRadioYes = findViewById(R.id.radioShowInMatrimonyYes);
        RadioButton matrimonyRadioNo = findViewById(R.id.radioShowInMatrimonyNo);

        TextView marriage1Label = findViewById(R.id.lblMrg1);
        marriage1Layout = findViewById(R.id.layoutMrg1);
        marriageDate1Edit = findViewById(R.id.txtMrg1);
        clearMarriage1View = findViewById(R.id.clearMrg1);
        TextView marriage2Label = findViewById(R.id.lblMrg2);
        marriage2Layout = findViewById(R.id.layoutMrg2);
        marriageDate2Edit = findViewById(R.id.txtMrg2);
        clearMarriage2View = findViewById(R.id.clearMrg2);
        TextView marriage3Label = findViewById(R.id.lblMrg3);
        marriage3Layout = findViewById(R.id.layoutMrg3);
        marriageDate3Edit = findViewById(R.id.txtMrg3);
        clearMarriage3View = findViewById(R.id.clearMrg3);

        TextView cellPhoneLabel = findViewById(R.id.lblCellPhone);
        cellPhoneEdit = findViewById(R.id.txtCellPhone);

        TextView currentSuburbLabel = findViewById(R.id.lblArea);
        suburbEdit = findViewById(R.id.txtArea);
        TextView educationLabel = findViewById(R.id.lblEducation);
        educationEdit = findViewById(R.id.txtEducation);
        educationEdit.setOnEditorActionListener(this);
        TextView occupationLabel = findViewById(R.id.lblspinnerOccupation);
        occupationSpinner = findViewById(R.id.spinnerOccupation);
        TextView otherWorkLabel = findViewById(R.id.lblOtherWork);
        otherWorkEdit = findViewById(R.id.txtOtherWork);
        otherWorkEdit.setOnEditorActionListener(this);

        sectionTitleView.setText(VVPollApp.getInstance().translate("Basic Information"));
        deadRadioYes.setText(VVPollApp.getInstance().translate("Dead"));
        deadRadioNo.setText(VVPollApp.getInstance().translate("Alive"));
        deathDateLabel.setText(VVPollApp.getInstance().translate("Death Date"));
        birthDateLabel.setText(VVPollApp.getInstance().translate("Birth Date"));
        isDeadLabel.setText(VVPollApp.getInstance().translate("Is Alive ?"));

        showMatrimonyLabel.setText(VVPollApp.getInstance().translate("Show In Age Wise List"));
        matrimonyRadioYes.setText(VVPollApp.getInstance().translate("Yes"));
        matrimonyRadioNo.setText(VVPollApp.getInstance().translate("No"));

        cellPhoneLabel.setText(VVPollApp.getInstance().translate("Cell Number"));
        currentSuburbLabel.setText(VVPollApp.getInstance().translate("Current Area"));
        educationLabel.setText(VVPollApp.getInstance().translate("Education"));
        occupationLabel.setText(VVPollApp.getInstance().translate("Doing What"));
        otherWorkLabel.setText(VVPollApp.getInstance().translate("Specify If Not In The List"));

        // The death date row follows IsAlive at load.
        if (profile.IsAlive) {
            deadRadioYes.setChecked(false);
            deadRadioNo.setChecked(true);
            deathDateLabel.setVisibility(View.GONE);
            deathDateLayout.setVisibility(View.GONE);
        } else {
            deadRadioYes.setChecked(true);
            deadRadioNo.setChecked(false);
            deathDateLabel.setVisibility(View.VISIBLE);
            deathDateLayout.setVisibility(View.VISIBLE);
        }

        // The radio pair mirrors HideMatrimony: hidden means No is checked.
        if (profile.HideMatrimony) {
            matrimonyRadioNo.setChecked(true);
            matrimonyRadioYes.setChecked(false);
        } else {
            matrimonyRadioNo.setChecked(false);
            matrimonyRadioYes.setChecked(true);
        }
        // The age-wise list option is hidden for premium profiles. Otherwise it is shown only for
        // a known birth date, an age above 18, a status other than Married or Engaged, and a
        // living person. Age is the current year minus the birth year, so someone born 19 calendar
        // years ago counts even before the birthday.
        if (profile.IsPremium) {
            matrimonyLayout.setVisibility(View.GONE);
        } else
        // show matrimony option if person is older than 18 years
        if (profile.BirthDate.length() != 0) {
            int age = Calendar.getInstance().get(Calendar.YEAR)
                    - AppUtils.getYearFromDate(profile.BirthDate, "dd/MM/yyyy");
            if (age > 18) {
                // now show show matrimony with yes option if user is not married or engaged
                if (!profile.MaritalStatus.equals("Married") &&
                   !profile.MaritalStatus.equals("Engaged") && profile.IsAlive) {
                // Matrimony section
                matrimonyLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        // death date
        deathDateEdit.setText(profile.DeathDate);
        // Death and birth dates are set with setText, and each clear icon is synced to the loaded
        // text.
        updateClearIconVisibility(deathDateEdit);
        // birth date
        birthDateEdit.setText(profile.BirthDate);
        updateClearIconVisibility(birthDateEdit);

        // Spouse 1
        if (profile.SpouseID1!=0) {
            marriage1Label.setVisibility(View.VISIBLE);
            marriage1Layout.setVisibility(View.VISIBLE);
            // With a second spouse the first label names the first spouse so the dates can be told
            // apart; with one spouse it reads the translated "Marriage Date".
            if (profile.SpouseID2!=0)
                marriage1Label.setText("When married to " + profile.SpouseName1);
            else
                marriage1Label.setText(VVPollApp.getInstance().translate("Marriage Date"));

            marriageDate1Edit.setText(profile.MarriageDate1);
            updateClearIconVisibility(marriageDate1Edit);
        }
        // Spouse 2
        if (profile.SpouseID2!=0){
            marriage2Label.setVisibility(View.VISIBLE);
            marriage2Layout.setVisibility(View.VISIBLE);
            marriage2Label.setText("When married to " + profile.SpouseName2);
            marriageDate2Edit.setText(profile.MarriageDate2);
            updateClearIconVisibility(marriageDate2Edit);

        }
        // Spouse 3
        if (profile.SpouseID3!=0){
            marriage3Label.setVisibility(View.VISIBLE);
            marriage3Layout.setVisibility(View.VISIBLE);
            marriage3Label.setText("When married to " + profile.SpouseName3);
            marriageDate3Edit.setText(profile.MarriageDate3);
            updateClearIconVisibility(marriageDate3Edit);
        }
        setEditTextValue(cellPhoneEdit,profile.CellPhone);
        setEditTextValue(suburbEdit,profile.Suburb);
        setEditTextValue(educationEdit,profile.Education);

        // Switching to Dead shows the death date and hides the age-wise option and marital status.
        // Switching to Alive hides the death date, shows marital status, and reapplies the age and
        // status rule from the loaded profile; this path does not check the premium flag.
        deadRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup,
                                                 int checkedId) {
                        if (deadRadioGroup.getCheckedRadioButtonId() == R.id.radioDeadYes) {
                            deathDateLabel.setVisibility(View.VISIBLE);
                            deathDateLayout.setVisibility(View.VISIBLE);

                            matrimonyLayout.setVisibility(View.GONE);
                            if (maritalStatusLabel!=null)
                                maritalStatusLabel.setVisibility(View.GONE);
                            if (maritalStatusSpinner!=null)
                                maritalStatusSpinner.setVisibility(View.GONE);
                        } else {
                            deathDateLabel.setVisibility(View.GONE);
                            deathDateLayout.setVisibility(View.GONE);
                            if (profile.BirthDate.length() != 0) {
                                int age = Calendar.getInstance().get(
                                        Calendar.YEAR)
                                        - AppUtils.getYearFromDate(profile.BirthDate,
                                        "dd/MM/yyyy");
                                if (age > 18) {
                                    // now show show matrimony with yes option if user is not
                                    // married or engaged
                                    if (!profile.MaritalStatus.equals("Married")
                                            && !profile.MaritalStatus.equals("Engaged")) {
                                        matrimonyLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            if (maritalStatusLabel!=null)
                                maritalStatusLabel.setVisibility(View.VISIBLE);
                            if (maritalStatusSpinner!=null)
                                maritalStatusSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // Taps on the five date fields go to onClick, which opens the picker with a matching
        // title.
        deathDateEdit.setOnClickListener(this);
        birthDateEdit.setOnClickListener(this);
        marriageDate1Edit.setOnClickListener(this);
        marriageDate2Edit.setOnClickListener(this);
        marriageDate3Edit.setOnClickListener(this);

        // The occupation list is used without a presence check; if it is missing the exception is
        // caught by populateForm and the rest of this section is skipped.
        StringSpinnerAdapter occAdapter = new StringSpinnerAdapter(activityContext,
                ddValues.Occupation);
        occupationSpinner.setAdapter(occAdapter);
        setSpinnerPrompt(occupationSpinner,"Doing What");
        occupationSpinner.setOnItemSelectedListener(this);
        // A stored occupation not in the list goes into the free-text field.
        if (((StringSpinnerAdapter) occupationSpinner.getAdapter())
                                .getPosition(profile.Occupation) != -1) {
            occupationSpinner.setSelection(
                    ((StringSpinnerAdapter) occupationSpinner.getAdapter())
                                            .getPosition(profile.Occupation));
        } else {
            setEditTextValue(otherWorkEdit,profile.Occupation);
        }

    }

    /**
     * Fills names, marital status, village, religion, blood group, about, gotra, sub-caste, height
     * and weight. It reads uiConfig and both dropdown sets, so it relies on the load chain
     * delivering them before the profile.
     */
    private void setupPersonalInfoSection() {
        sectionTitleView = findViewById(R.id.layoutLblPersonalDetails);
        TextView firstNameLabel = findViewById(R.id.lblFirstName);
        firstNameEdit = findViewById(R.id.txtFirstName);
        firstNameEdit.setOnEditorActionListener(this);
        TextView lastNameSpinnerLabel = findViewById(R.id.lblspinnerLastName);
        lastNameSpinner = findViewById(R.id.spinnerLastName);
        TextView lastNameLabel = findViewById(R.id.lblLastName);
        lastNameEdit = findViewById(R.id.txtLastName);
        otherSurnameLabel = findViewById(R.id.lblOtherLastName);
        otherLastNameEdit = findViewById(R.id.txtOtherLastName);
        otherLastNameEdit.setOnEditorActionListener(this);
        maritalStatusLabel = findViewById(R.id.lblMS);
        maritalStatusSpinner = findViewById(R.id.spinnerMS);
        maritalStatusSpinner.setOnItemSelectedListener(this);
        // Marital status is shown here only for living people; the dead or alive listener toggles
        // it afterwards.
        if (profile.IsAlive) {
            maritalStatusLabel.setVisibility(View.VISIBLE);
            maritalStatusSpinner.setVisibility(View.VISIBLE);
        }
        TextView villageLabel = findViewById(R.id.lblVillage);
        villageEdit = findViewById(R.id.txtVillage);
        villageEdit.setOnEditorActionListener(this);
        TextView religionSpinnerLabel = findViewById(R.id.lblspinnerReligion);
        religionSpinner = findViewById(R.id.spinnerReligion);
        TextView religionLabel = findViewById(R.id.lblReligion);
        religionEdit = findViewById(R.id.txtReligion);
        TextView bloodGroupLabel = findViewById(R.id.lblBG);
        bloodGroupSpinner = findViewById(R.id.spinnerBG);
        TextView aboutLabel = findViewById(R.id.lblAbout);
        aboutEdit = findViewById(R.id.txtAbout);
        TextView gotraSpinnerLabel = findViewById(R.id.lblSpinnerGotra);
        gotraSpinner = findViewById(R.id.spinnerGotra);
        TextView gotraLabel = findViewById(R.id.lblGotra);
        gotraEdit = findViewById(R.id.txtGotra);
        gotraEdit.setOnEditorActionListener(this);
        TextView subCasteLabel = findViewById(R.id.lblSpinnerSubCaste);
        subCasteSpinner = findViewById(R.id.SpinnerSubCaste);
        TextView heightLabel = findViewById(R.id.lblHeight);
        heightSpinner = findViewById(R.id.spinnerHeight);
        TextView weightLabel = findViewById(R.id.lblWeight);
        weightEdit = findViewById(R.id.txtWeight);
        weightEdit.setOnEditorActionListener(this);

        sectionTitleView.setText(VVPollApp.getInstance().translate("Personal Information"));
        firstNameLabel.setText(VVPollApp.getInstance().translate("First Name"));
        lastNameSpinnerLabel.setText(VVPollApp.getInstance().translate("Family Surname"));
        lastNameLabel.setText(VVPollApp.getInstance().translate("Specify If Not In The List"));
        otherSurnameLabel.setText(VVPollApp.getInstance().translate("Official Surname if Different"));

        maritalStatusLabel.setText(VVPollApp.getInstance().translate("Marital Status"));
        villageLabel.setText(VVPollApp.getInstance().translate("Village"));
        religionSpinnerLabel.setText(VVPollApp.getInstance().translate("Religion"));
        religionLabel.setText(VVPollApp.getInstance().translate("Specify If Not In The List"));

        bloodGroupLabel.setText(VVPollApp.getInstance().translate("Blood Group"));
        aboutLabel.setText(VVPollApp.getInstance().translate("About"));
        gotraSpinnerLabel.setText(VVPollApp.getInstance().translate("Gotra"));
        gotraLabel.setText(VVPollApp.getInstance().translate("Specify If Not In The List"));
        // The sub-caste label and prompt come from the UI config rather than a fixed string.
        subCasteLabel.setText(VVPollApp.getInstance().translate(uiConfig.SubCasteLabel ));
        heightLabel.setText(VVPollApp.getInstance().translate("Height"));
        weightLabel.setText(VVPollApp.getInstance().translate("Weight"));

        // Prepare Drop Down adapters
        StringSpinnerAdapter lastNameAdapter = new StringSpinnerAdapter(activityContext,
                ddCommValues.Surnames );
        lastNameSpinner.setAdapter(lastNameAdapter);
        setSpinnerPrompt(lastNameSpinner,"Family Surname");
        lastNameSpinner.setOnItemSelectedListener(this);
        StringSpinnerAdapter  maritalStatusAdapter = new StringSpinnerAdapter(activityContext,
                ddValues.MaritalStatus );
        maritalStatusSpinner.setAdapter(maritalStatusAdapter);
        setSpinnerPrompt(maritalStatusSpinner,"Marital Status");
        // Religion controls appear only when the community has a religion list, and the selection
        // threshold rises by one with the extra spinner.
        if (ddCommValues.Religion !=null && ddCommValues.Religion.size()!=0) {
            StringSpinnerAdapter religionAdapter = new StringSpinnerAdapter(activityContext,
                ddCommValues.Religion);
            religionSpinner.setAdapter(religionAdapter);
            setSpinnerPrompt(religionSpinner,"Religion");
            religionSpinner.setOnItemSelectedListener(this);
            religionSpinnerLabel.setVisibility(View.VISIBLE);
            religionSpinner.setVisibility(View.VISIBLE);
            religionLabel.setVisibility(View.VISIBLE);
            religionEdit.setVisibility(View.VISIBLE);
            pendingSelectionCount++;
            // An empty stored religion, or one not in the list, goes into the text field.
            if (profile.Religion.length() != 0 &&
                ((StringSpinnerAdapter) religionSpinner.getAdapter()).getPosition(profile.Religion) != -1) {
                religionSpinner.setSelection(((StringSpinnerAdapter) religionSpinner.getAdapter()).getPosition(profile.Religion));
            } else {
                setEditTextValue(religionEdit, profile.Religion);
            }
        }
        setupBloodGroupSpinner();

        setEditTextValue(firstNameEdit,profile.FirstName);
        // A stored surname not in the list goes into the free-text field, which
        // buildProfileFromForm reads when the spinner is on the placeholder.
        if (((StringSpinnerAdapter) lastNameSpinner.getAdapter()).getPosition(profile.LastName) != -1) {
            lastNameSpinner.setSelection(
                ((StringSpinnerAdapter) lastNameSpinner.getAdapter()).getPosition(profile.LastName)
            );
        } else {
            setEditTextValue(lastNameEdit,profile.LastName);
        }
        setEditTextValue(otherLastNameEdit,profile.OtherLastName);

        // Marital status and blood group have no text fallback; the stored value is selected by
        // its position.
        maritalStatusSpinner.setSelection(((StringSpinnerAdapter) maritalStatusSpinner.getAdapter()).getPosition(profile.MaritalStatus));
        setEditTextValue(villageEdit ,profile.Village);
        // Set Blood Group selection
        bloodGroupSpinner.setSelection(((StringSpinnerAdapter) bloodGroupSpinner.getAdapter()).getPosition(profile.BloodGroup));
        setEditTextValue(aboutEdit,profile.AboutMe);

        // Gotra controls appear only with a community list. Without one, the text field is left in
        // its layout state, and a hidden field makes buildProfileFromForm keep the loaded gotra.
        if (ddCommValues.Gotra !=null && ddCommValues.Gotra.size()!=0) {
            StringSpinnerAdapter gotraAdapter = new StringSpinnerAdapter(activityContext,
                ddCommValues.Gotra);
            gotraSpinner.setAdapter(gotraAdapter);
            setSpinnerPrompt(gotraSpinner,"Gotra");
            gotraSpinner.setOnItemSelectedListener(this);
            gotraSpinnerLabel.setVisibility(View.VISIBLE);
            gotraSpinner.setVisibility(View.VISIBLE);
            gotraLabel.setVisibility(View.VISIBLE);
            gotraEdit.setVisibility(View.VISIBLE);

            if (((StringSpinnerAdapter) gotraSpinner.getAdapter()).getPosition(profile.Gotra) != -1 ) {
                gotraSpinner.setSelection(((StringSpinnerAdapter) gotraSpinner.getAdapter()).getPosition(profile.Gotra));
            } else {
                setEditTextValue(gotraEdit,profile.Gotra);
            }
            pendingSelectionCount++;
        }

        // Sub-caste controls appear only with a community list, and the stored value is selected
        // with no text fallback.
        if (ddCommValues.Subcasts!=null && ddCommValues.Subcasts.size()!=0) {
            StringSpinnerAdapter subCasteAdapter = new StringSpinnerAdapter(activityContext,
                    ddCommValues.Subcasts);
            subCasteSpinner.setAdapter(subCasteAdapter);
            setSpinnerPrompt(subCasteSpinner,uiConfig.SubCasteLabel);
            subCasteSpinner.setOnItemSelectedListener(this);
            subCasteLabel.setVisibility(View.VISIBLE);
            subCasteSpinner.setVisibility(View.VISIBLE);
            subCasteSpinner.setSelection(((StringSpinnerAdapter) subCasteSpinner.getAdapter()).getPosition(profile.SubCaste));
            pendingSelectionCount++;
        }

        setupHeightSpinner();
        // Rebuilds the list label from centimetres: for 166, feet = 166/30 = 5 and inches =
        // (166-150)/2.54 = 6.3, truncated to 6, giving "5 Ft 6 Inch (166 cm)", which is one of the
        // generated entries.
        if (profile.Height != -1) {
            int f = profile.Height / 30;
            int i = (int) ((profile.Height - f * 30) / 2.54);
            String ht = String.valueOf(f) + " Ft " + String.valueOf(i) + " Inch (" + String.valueOf(profile.Height) + " cm)";
            heightSpinner.setSelection(((StringSpinnerAdapter) heightSpinner.getAdapter()).getPosition(ht));
        }
        // -1 means no weight, which leaves the field empty.
        if (profile.Weight != -1) {
            setEditTextValue(weightEdit,String.valueOf(profile.Weight));
        }

        updateOfficialSurnameVisibility();
    }

    /**
     * Shows the official surname label and field only when the UI config asks for them.
     */
    private void updateOfficialSurnameVisibility() {
        if (uiConfig.IsOfficialSurname) {
            otherSurnameLabel.setVisibility(View.VISIBLE);
            otherLastNameEdit.setVisibility(View.VISIBLE);
        } else {
            otherSurnameLabel.setVisibility(View.GONE);
            otherLastNameEdit.setVisibility(View.GONE);
        }
    }

    public boolean validateForm() {
        // Checks run in a fixed order and stop at the first failure, which shows a dialog with
        // action 11, focuses the field and scrolls to it. Dates are parsed as dd/MM/yyyy in GMT.
        ScrollView mScroll = scrollView;
        // death date must not be in the future, before birth or before a marriage
        if (deadSectionLayout.getVisibility()==View.VISIBLE &&
                deadRadioGroup.getCheckedRadioButtonId() == R.id.radioDeadYes &&
                deathDateLayout.getVisibility()==View.VISIBLE &&
                deathDateEdit.getText().toString().trim().length() != 0) {
            long deathDate = AppUtils.parseDateToMillis(deathDateEdit.getText()
                            .toString().trim(), "dd/MM/yyyy", "GMT");
            if (deathDate > (new Date()).getTime()) {
                // death date after today
                AppUtils.showActionDialog(activityContext, "Death Date", "Death date is Invalid",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 11, false);
                deathDateEdit.requestFocus();
                mScroll.scrollTo(0, deathDateEdit.getTop());
                return false;
            }
            if (birthDateEdit.getText().toString().trim().length() != 0) {
                long birthDate = AppUtils.parseDateToMillis(birthDateEdit.getText()
                        .toString().trim(), "dd/MM/yyyy", "GMT");
                if (birthDate > deathDate) {
                    // birth date after death date
                    AppUtils.showActionDialog(activityContext, "Death Date",
                            "Death date is before Birth",
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                                        11, false);
                    birthDateEdit.requestFocus();
                    mScroll.scrollTo(0, birthDateEdit.getTop());
                    return false;
                }
            }
            if (marriage1Layout.getVisibility() == View.VISIBLE &&
                    marriageDate1Edit.getText().toString().trim().length() != 0) {
                long marriageDate = AppUtils.parseDateToMillis(marriageDate1Edit.getText()
                               .toString().trim(),"dd/MM/yyyy", "GMT");
                // A marriage on the death date itself is rejected, because the test is >=.
                if (marriageDate >= deathDate) {
                    AppUtils.showActionDialog(activityContext, "Death Date", "Death date is before Marriage Date",
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                                    11, false);
                    marriageDate1Edit.requestFocus();
                    mScroll.scrollTo(0, marriageDate1Edit.getTop());
                    return false;
                }
            }
            if (marriage2Layout.getVisibility() == View.VISIBLE &&
                    marriageDate2Edit.getText().toString().trim().length() != 0) {
                long marriageDate = AppUtils.parseDateToMillis(marriageDate2Edit
                        .getText()
                        .toString().trim(), "dd/MM/yyyy", "GMT");
                if (marriageDate >= deathDate) {
                    // marriage date after death date
                    AppUtils.showActionDialog(activityContext, "Death Date", "Death date is before Marriage Date",
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                                    11, false);
                    marriageDate2Edit.requestFocus();
                    mScroll.scrollTo(0, marriageDate2Edit.getTop());
                    return false;
                }
            }
            if (marriage3Layout.getVisibility() == View.VISIBLE &&
                    marriageDate3Edit.getText().toString().trim().length() != 0) {
                long marriageDate = AppUtils.parseDateToMillis(marriageDate3Edit
                        .getText()
                        .toString().trim(), "dd/MM/yyyy", "GMT");
                if (marriageDate >= deathDate) {
                    // marriage date after death date
                    AppUtils.showActionDialog(activityContext, "Death Date", "Death date is before Marriage Date",
                            activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel),
                                    11, false);
                    marriageDate3Edit.requestFocus();
                    mScroll.scrollTo(0, marriageDate3Edit.getTop());
                    return false;
                }
            }
        }
        // first name validation
        if (firstNameEdit != null) {
            // First name is required and must be 2 to 25 letters, spaces, commas, parentheses or
            // hyphens once underscores become spaces: "Ann-Marie" passes, while "A" and "O'Neil"
            // fail.
            if (firstNameEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(activityContext, "First Name", "Enter First Name",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel),
                        11, false);
                firstNameEdit.requestFocus();
                mScroll.scrollTo(0, firstNameEdit.getTop());
                return false;
            } else if (!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$",
                    firstNameEdit.getText().toString().trim().replace("_", " "))) {
                AppUtils.showActionDialog(activityContext, "First Name", "Invalid First Name",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel),
                        11, false);
                firstNameEdit.requestFocus();
                mScroll.scrollTo(0, firstNameEdit.getTop());
                return false;
            }
        }
        // last name validation
        if (lastNameSpinner != null &&
                (lastNameSpinner.getSelectedItem() == null ||
                lastNameSpinner.getSelectedItemPosition() == 0) &&
                lastNameEdit.getText().toString().trim().length() == 0) {
            // A surname is required as either a real list choice or typed text.
            AppUtils.showActionDialog(activityContext, "Family Surname", "Select Family Surname",
                    activityContext.getResources().getString(R.string.ok),
                    activityContext.getResources().getString(R.string.Cancel),
                    11, false);
            lastNameSpinner.requestFocus();
            mScroll.scrollTo(0, lastNameSpinner.getTop());
            return false;
        }
        // Typed surname text, when present, must match the same pattern as first name even when a
        // list choice is also selected.
        if (lastNameEdit != null &&
                lastNameEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,25}$",
                        lastNameEdit.getText().toString().trim().replace("_", " "))) {
            AppUtils.showActionDialog(activityContext, "Family Surname", "Invalid Family Surname",
                    activityContext.getResources().getString(R.string.ok),
                    activityContext.getResources().getString(R.string.Cancel),
                    11, false);
            lastNameEdit.requestFocus();
            mScroll.scrollTo(0, lastNameEdit.getTop());
            return false;
        }
        // birth date validation
        if (birthDateEdit != null && birthDateEdit.getText().toString().trim().length() != 0) {
            // Birth date may be blank; when set it must not be later than now.
            long birthDate = AppUtils.parseDateToMillis(birthDateEdit
                            .getText().toString().trim(), "dd/MM/yyyy", "GMT");
            if (birthDate > (new Date()).getTime()) {
                AppUtils.showActionDialog(activityContext, "Birth Date", "Birth date is Invalid",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel),
                        11, false);
                birthDateEdit.requestFocus();
                mScroll.scrollTo(0, birthDateEdit.getTop());
                return false;
            }
        }
        // marriage dates must not be in the future or before birth
        if (marriage1Layout.getVisibility() == View.VISIBLE &&
                marriageDate1Edit.getText().toString().trim().length() != 0) {
            long marriageDate = AppUtils.parseDateToMillis(marriageDate1Edit
                    .getText().toString().trim(), "dd/MM/yyyy", "GMT");
            // A marriage date must not be in the future and must be after the birth date; a birth
            // on the marriage day itself is rejected.
            if ((marriageDate > (new Date()).getTime() ||
                            AppUtils.parseDateToMillis(birthDateEdit.getText().toString().trim(),
                                    "dd/MM/yyyy", "GMT") >= marriageDate )){
                AppUtils.showActionDialog(activityContext, "Marriage Date", "Marriage date is Invalid",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel),
                        11, false);
                marriageDate1Edit.requestFocus();
                mScroll.scrollTo(0, marriageDate1Edit.getTop());
                return false;
            }
        }
        if (marriage2Layout.getVisibility() == View.VISIBLE &&
                marriageDate2Edit.getText().toString().trim().length() != 0) {
            long marriageDate = AppUtils.parseDateToMillis(marriageDate2Edit.getText().toString().trim(),
                    "dd/MM/yyyy", "GMT");
            if (marriageDate > (new Date()).getTime() || AppUtils.parseDateToMillis(
                                    birthDateEdit.getText().toString().trim(), "dd/MM/yyyy",
                                        "GMT") >= marriageDate) {
                // birth date after marriage date
                AppUtils.showActionDialog(activityContext, "Marriage Date", "Marriage date is Invalid",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel),
                                11, false);
                marriageDate2Edit.requestFocus();
                mScroll.scrollTo(0, marriageDate2Edit.getTop());
                return false;
            }
        }
        if (marriage3Layout.getVisibility() == View.VISIBLE &&
                marriageDate3Edit.getText().toString().trim().length() != 0) {
            long marriageDate = AppUtils.parseDateToMillis(marriageDate3Edit.getText().toString().trim(),
                    "dd/MM/yyyy", "GMT");
            if (marriageDate > (new Date()).getTime() ||
                    AppUtils.parseDateToMillis(birthDateEdit
                            .getText().toString().trim(), "dd/MM/yyyy", "GMT")
                            >= marriageDate) {// birth date after marriage date
                AppUtils.showActionDialog(activityContext, "Marriage Date", "Marriage date is Invalid",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel),
                                11, false);
                marriageDate3Edit.requestFocus();
                mScroll.scrollTo(0, marriageDate3Edit.getTop());
                return false;
            }
        }
        // Email is optional; when present it must match the platform's email address pattern.
        if (emailEdit != null && emailEdit.getText().toString().trim().length() != 0) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString().trim()).matches()) {
                AppUtils.showActionDialog(activityContext, "Email Address", "Invalid Email Address",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel),
                        11, false);
                emailEdit.requestFocus();
                mScroll.scrollTo(0, emailEdit.getTop());
                return false;
            }
        }
        if (homePhoneEdit != null && homePhoneEdit.getText().toString().trim().length() != 0) {
            // Home phone takes 8 to 15 characters of digits, plus and hyphen; the cell and CUG
            // numbers below need 10 to 15.
            if (!Pattern.matches("^[+\\-0123456789]{8,15}$",
                    homePhoneEdit.getText().toString().trim())) {
                AppUtils.showActionDialog(activityContext, "Home Phone", "Invalid Home Number",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 11,
                        false);
                homePhoneEdit.requestFocus();
                mScroll.scrollTo(0, homePhoneEdit.getTop());
                return false;
            }
        }
        if (cellPhoneEdit.getText().toString().trim().length() != 0) {
            // The primary cell number is optional but must be 10 to 15 digits, plus signs or
            // hyphens when present.
            if (!Pattern.matches("^[+\\-0123456789]{10,15}$",
                    cellPhoneEdit.getText().toString().trim())) {
                AppUtils.showActionDialog(activityContext, "Cell Number", "Invalid Cell Number",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 11, false);
                cellPhoneEdit.requestFocus();
                mScroll.scrollTo(0, cellPhoneEdit.getTop());
                return false;
            }
        }
        if (cellPhone1Edit != null && cellPhone1Edit.getText().toString().trim().length() != 0) {
            if (!Pattern.matches("^[+\\-0123456789]{10,15}$",
                    cellPhone1Edit.getText().toString().trim())) {
                AppUtils.showActionDialog(activityContext, "Cell Number", "Invalid Cell Number 1",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 11, false);
                cellPhone1Edit.requestFocus();
                mScroll.scrollTo(0, cellPhone1Edit.getTop());
                return false;
            }
        }
        if (cugNumberEdit != null && cugNumberEdit.getText().toString().trim().length() != 0) {
            if (!Pattern.matches("^[+\\-0123456789]{10,15}$",
                    cugNumberEdit.getText().toString().trim())) {
                AppUtils.showActionDialog(activityContext, "MiraRen CUG Number","Invalid MiraRen CUG Number",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 11, false);
                cugNumberEdit.requestFocus();
                mScroll.scrollTo(0, cugNumberEdit.getTop());
                return false;
            }
        }

        if (pinCodeEdit != null && pinCodeEdit.getText().toString().trim().length() != 0) {
            // Pin code takes 5 to 10 digits or hyphens, so "12345" and "12345-6789" both pass.
            if (!Pattern.matches("^[-0123456789]{5,10}$",
                    pinCodeEdit.getText().toString().trim())) {
                AppUtils.showActionDialog(activityContext, "Pin Code","Invalid Pin Code",
                        activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 11, false);
                pinCodeEdit.requestFocus();
                mScroll.scrollTo(0, pinCodeEdit.getTop());
                return false;
            }
        }

        // Reaching here means every visible, filled field passed its check.
        return true;
    }

    /**
     * Cancels the requests this screen queues by the same tag strings used when sending them;
     * failures while cancelling are only logged.
     */
    public void cancelPendingRequests() {
        try {
            VVPollApp.getInstance().cancelRequests("Request Image "+
                    String.valueOf(profileId));
            VVPollApp.getInstance().cancelRequests("Request Post Edit Profile");
            VVPollApp.getInstance().cancelRequests("Request load edit Profile " +
                                                    String.valueOf(profileId));
            VVPollApp.getInstance().cancelRequests("Request dropdown values");
        } catch (Exception e) {
            AppUtils.logError(activityContext, "Edit profile cancelPendingRequests error:",e);
        }
    }

    /**
     * Any failed request closes the progress dialog and the loading indicator. Error code 1 gets
     * the no-internet dialog, whose OK abandons the screen; other codes get a generic error with
     * action 11.
     */
    @Override
    public void networkReqErrorListener(String tag,int errorCode) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
        if (errorCode == 1) {
            showDialog(activityContext, activityContext.getResources().getString(R.string.no_internet),
                    activityContext.getResources().getString(R.string.check_internet),
                    activityContext.getResources().getString(R.string.ok), "Connect", 24, false, null);
        } else {
            AppUtils.showActionDialog(activityContext, "Error", activityContext.getResources().getString(R.string.err_msg),
                                activityContext.getResources().getString(R.string.ok),
                                activityContext.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    /**
     * Routes replies by tag; the load-profile tag includes the profile id, so only this profile's
     * reply matches it.
     */
    @Override
    public void networkReqSuccessListener(String url, String request_tag,
                                          String response) {
        if ("Request UI Config".equals(request_tag)) {
            handleUiConfigResponse(response,url);
        } else if (("Request load edit Profile " + String.valueOf(profileId)).equals(request_tag)) {
            handleLoadProfileResponse(response);
        } else if ("Request dropdown values".equals(request_tag)) {
            handleDropDownResponse(response);
        } else if ("Request Post Edit Profile".equals(request_tag)) {
            handleSaveProfileResponse(response);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Request 1 is the gallery pick from pickPhoto; request 2 is the image operation result
        // carrying the final image info as JSON. Cancelled results and null data are ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Image picked from the gallery
                    if (imageReturnedIntent == null) return;
                    // URIs flagged by the photo URI check are refused with a message instead of
                    // being opened.
                    if (AppUtils.isGooglePhotosUri(imageReturnedIntent.getData())) {
                        AppUtils.showActionDialog(activityContext,
                                "Select Photo",
                                "This photo is not available in your phone. Please select another photo",
                                activityContext.getResources().getString(R.string.ok),
                                activityContext.getResources().getString(R.string.Cancel), 11, false);
                    } else {
                        String path = CTFileUtils.getPath(activityContext,imageReturnedIntent.getData());
                        // Only a resolved, non-empty file path goes on to the image operation
                        // screen.
                        if (path != null && !path.isEmpty())
                            openImageOperation(path);
                    }
                }
                break;

            case 2:
                if (resultCode == RESULT_OK) {
                    if (imageReturnedIntent == null) return;
                    String jsonImageInfo = imageReturnedIntent.getStringExtra("CTImageInfo");
                    // The logo info is kept until the next save; the preview is decoded and
                    // rotated the same way as in setupBusinessSection.
                    bussLogoInfo = new Gson().fromJson(jsonImageInfo,CTImageInfo.class);
                    if (bussLogoView!=null) {
                        String imagePath = (bussLogoInfo.editedPath.length() != 0) ? bussLogoInfo.editedPath
                                                                        : bussLogoInfo.originalPath;
                        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(
                                                Bitmap.Config.ARGB_8888, imagePath, 1500, 1500);
                        if (bitmap != null && bussLogoInfo.rotation > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(bussLogoInfo.rotation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                    bitmap.getHeight(), matrix, true);
                        }
                        bussLogoView.setImageBitmap(bitmap);
                    }
                }
                break;
        }
    }

    /* This method invokes back press event */
    @Override
    public void onBackPressed() {
        // Compares the loaded profile with one rebuilt from the form by parsing both Gson outputs
        // into JSON trees and testing tree equality, so any field that differs counts as a change.
        // A picked but unsaved logo also raises the save dialog.
        if (profile!=null && !skipSaveConfirm) {
            // check if edits were made and save if needed
            JsonParser jParser = new JsonParser();
            GetJSONResponseHelper.EditProfile completeProfile = buildProfileFromForm();
            Gson gson = new GsonBuilder().create();
            JsonElement profileJson = jParser.parse(gson.toJson(profile));
            JsonElement profileCompareJson = jParser.parse(gson.toJson(completeProfile));
            if (!profileJson.equals(profileCompareJson)) {
                showDialog(activityContext, "Save Profile", "Do you want to save changes ?", "Save",
                        activityContext.getResources().getString(R.string.Cancel),
                        11,true, null);
                return;
            } else if (bussLogoInfo != null && bussLogoInfo.originalPath.length() != 0) {
                showDialog(activityContext, "Save Profile", "Do you want to save changes ?", "Save",
                        activityContext.getResources().getString(R.string.Cancel),
                        11, true, null);
                return;
            }
        }
        // Leaves with the app's back transition.
        super.onBackPressed();
        AppUtils.overrideTransition(activityContext, 2);
    }

    @Override
    public void onClick(View v) {
        // Only the five date fields open a picker; the title names the kind of date, and other
        // views return without action.
        String title = "";
        switch (v.getId()) {
            case R.id.txtBirth:
                title = "Birth Date";
                break;
            case R.id.txtDeath:
                title = "Death Date";
                break;
            case R.id.txtMrg1:
            case R.id.txtMrg2:
            case R.id.txtMrg3:
                title = "Marriage Date";
                break;
            default:
                return;
        }
        showDatePicker(v,title);
    }

    // activity controller code
    public void onClickBack(View v) {
        onBackPressed();
    }

    /**
     * Passes the tapped icon to showDialog with action 25, whose OK branch blanks the matching
     * field and hides the icon.
     */
    public void onClickClearDates(View v) {
        switch (v.getId()) {
            case R.id.clearBirth:
                showDialog(activityContext,"Clear Birth Date","Do you want to clear Birth Date?",
                        "Yes", "No",
                                  25, true, v);
                break;
            case R.id.clearDeath:
                showDialog(activityContext, "Clear Death Date", "Do you want to clear Death Date?",
                        "Yes", "No",
                                25, true, v);
                break;
            case R.id.clearMrg1:
            case R.id.clearMrg2:
            case R.id.clearMrg3:
                showDialog(activityContext, "Clear Marriage Date", "Do you want to clear Marriage Date?",
                        "Yes", "No", 25, true, v);
                break;
            default:
                break;
        }
    }

    public void onClickSave(View v) {
        // Also reached from the save confirmation dialog's OK button.
        saveProfile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar and scroll view. When extras are present it checks the session,
        // reads the profile id and title, shows the person's image as the toolbar icon and starts
        // the dropdown load chain, with the banner set up last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        activityContext = this;
        setupToolbar();
        scrollView = findViewById(R.id.ScrlView);
        // The scroll view takes focus before its children and grabs it on touch, so tapping
        // outside a field removes focus from that field; returning false lets the touch still
        // scroll.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });

        extras = getIntent().getExtras();
        String imageUrl="";

        if (extras != null) {
            // check user login and redirect accordingly
            checkSessionAndRedirect();

            progressBar = findViewById(R.id.progressBar);
            AppUtils.tintProgressBar(activityContext,progressBar);
            progressTextView = findViewById(R.id.progressText);
            progressTextView.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
            AppUtils.applyNativeFace(activityContext,progressTextView);
            profileId = extras.getLong("ProfileID");
            loadingCommValues=false;
            setToolbarTitle(extras.getString("person_name"));
            imageUrl = extras.getString("ImageURL");
            // ui setup
            saveButton = findViewById(R.id.btnSave);
            saveButton.setText(VVPollApp.getInstance().translate("Save"));
            cancelButton = findViewById(R.id.btnCancel);
            cancelButton.setText(VVPollApp.getInstance().translate(
                    activityContext.getResources().getString(R.string.Cancel)));
            loadImageInto(imageUrl, null);

            Map<String,String> params = new HashMap<String,String>();
            params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
            // The general lists load like loadDropDownValues loads the community lists: fetch when
            // no cached file exists, check freshness when online, else show the no-internet
            // dialog.
            String tempString = AppUtils.getFirstFileName(activityContext, "DDValues");
            if (tempString.length() == 0) {
                String url = ServerUrls.dropDownValuesUrl + "?" + AppUtils.buildQueryString(params);
                fetchDropDownValues(url);
            } else if (AppUtils.isNetworkConnected()) {
                // call network for check update and get data if available
                String url = ServerUrls.dropDownValuesUrl + "?" + AppUtils.buildQueryString(params);
                new DropDownValuesTask().execute(url, tempString, "DDValues");
            } else {
                showDialog(activityContext,
                        activityContext.getResources().getString(R.string.no_internet),
                        activityContext.getResources().getString(R.string.check_internet),
                        activityContext.getResources().getString(R.string.ok), "Connect", 24, false, null);
            }

            // setup ad banner
            adConfig = DbManager.getInstance().getAdvtByType("Smart Banner");
            SharedPreferences sharedPreferences = activityContext.getSharedPreferences(
                    "AdPref", Context.MODE_PRIVATE);
            // An absent stored reply reads as an empty string, which Gson parses to null, and null
            // counts as showing ads.
            String isAdFreeResponse = sharedPreferences.getString("IsAdFreeResponse", "");
            GetJSONResponseHelper.IsAdFreeResponse adFreeResponse = new Gson().fromJson(isAdFreeResponse,
                    GetJSONResponseHelper.IsAdFreeResponse.class);
            // The banner needs an ad id, showAd equal to 1 and an API level above 8.
            if (adConfig != null && adConfig.AdID.length() != 0 &&
                    adConfig.showAd == 1 && Build.VERSION.SDK_INT > 8) {
                if (adFreeResponse == null || adFreeResponse.ShowBannerAdvt) {
                    setupAdBanner();
                }
            }

        } else {
            Toast.makeText(this,"Profile Doesn't exist",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so populateForm can show the save item once the form is filled.
        this.optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Cleans up in order: closes the progress dialog, cancels queued requests, destroys the
        // banner.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        cancelPendingRequests();
        if (adView!=null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // On the keyboard Next action from selected text fields, hides the keyboard and opens the
        // next spinner in form order. Weight goes to religion when shown, else straight to the
        // about field with the keyboard up. Every action is reported as handled, including ones
        // other than Next.
        if (actionId == EditorInfo.IME_ACTION_NEXT ) {
            //Hide Keypad and select next spinner
            hideKeyboard();
            v.clearFocus();
            Spinner spinnerToTrigger=null;
            if (v.getId() == R.id.txtEducation) {
                occupationSpinner.requestFocus();
                spinnerToTrigger = occupationSpinner;
            } else if (v.getId() == R.id.txtFirstName) {
                lastNameSpinner.requestFocus();
                spinnerToTrigger = lastNameSpinner;
            } else if (v.getId() == R.id.txtOtherLastName) {
                maritalStatusSpinner.requestFocus();
                spinnerToTrigger = maritalStatusSpinner;
            } else if (v.getId() == R.id.txtOtherWork) {
                bussTypeSpinner.requestFocus();
                spinnerToTrigger = bussTypeSpinner;
            } else if (v.getId() == R.id.txtVillage) {
                // Village skips hidden community spinners, trying gotra, then sub-caste, then
                // blood group.
                if (gotraSpinner.getVisibility() == View.VISIBLE) {
                    gotraSpinner.requestFocus();
                    spinnerToTrigger = gotraSpinner;
                } else {
                    if (subCasteSpinner.getVisibility() == View.VISIBLE) {
                        subCasteSpinner.requestFocus();
                        spinnerToTrigger = subCasteSpinner;
                    } else {
                        bloodGroupSpinner.requestFocus();
                        spinnerToTrigger = bloodGroupSpinner;
                    }
                }
            } else if (v.getId() == R.id.txtGotra) {
                if (subCasteSpinner.getVisibility() == View.VISIBLE) {
                    subCasteSpinner.requestFocus();
                    spinnerToTrigger = subCasteSpinner;
                } else {
                    bloodGroupSpinner.requestFocus();
                    spinnerToTrigger = bloodGroupSpinner;
                }
            } else if (v.getId() == R.id.txtWeight) {
                if (religionSpinner.getVisibility() == View.VISIBLE) {
                    religionSpinner.requestFocus();
                    spinnerToTrigger = religionSpinner;
                } else {
                    aboutEdit.requestFocus();
                    showKeyboard();
                    return true;
                }
            } else if (v.getId() == R.id.txtCUGNumber) {
                countrySpinner.requestFocus();
                spinnerToTrigger = countrySpinner;
            } else if (v.getId() == R.id.txtState) {
                citySpinner.requestFocus();
                spinnerToTrigger = citySpinner;
            } else if (v.getId() == R.id.txtPinCode) {
                edu1LevelSpinner.requestFocus();
                spinnerToTrigger = edu1LevelSpinner;
            } else if (v.getId() == R.id.txtFromSchoolCollege1) {
                edu1YearSpinner.requestFocus();
                spinnerToTrigger = edu1YearSpinner;
            } else if (v.getId() == R.id.txtFromSchoolCollege2) {
                edu2YearSpinner.requestFocus();
                spinnerToTrigger = edu2YearSpinner;
            } else if (v.getId() == R.id.txtFromSchoolCollege3) {
                edu3YearSpinner.requestFocus();
                spinnerToTrigger = edu3YearSpinner;
            } else if (v.getId() == R.id.txtFromSchoolCollege4) {
                edu4YearSpinner.requestFocus();
                spinnerToTrigger = edu4YearSpinner;
            } else {
                return true;
            }
            // performClick opens the chosen spinner's dropdown, so the user picks without tapping
            // it.
            spinnerToTrigger.performClick();
        }
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView,
                               View selectedItemView, int position, long id) {
        // After the threshold, moves focus from the chosen spinner to the next field and shows the
        // keyboard. Sub-caste and blood group chain straight into the next spinner's dropdown,
        // while country and the first three year spinners stop without moving focus.
        Spinner spinner = (Spinner) adapterView;

        // ignore the selections made while the form is being populated
        if (spinnerEventsHandled < pendingSelectionCount) {
            spinnerEventsHandled++;
            return;
        }
        if (spinner.getId() == R.id.spinnerOccupation) {
            occupationSpinner.clearFocus();
            otherWorkEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerLastName) {
            lastNameSpinner.clearFocus();
            lastNameEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerMS) {
            maritalStatusSpinner.clearFocus();
            villageEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerGotra) {
            gotraSpinner.clearFocus();
            gotraEdit.requestFocus();
        } else if (spinner.getId() == R.id.SpinnerSubCaste) {
            subCasteSpinner.clearFocus();
            bloodGroupSpinner.requestFocus();
            bloodGroupSpinner.performClick();
            return;
        } else if (spinner.getId() == R.id.spinnerBG) {
            bloodGroupSpinner.clearFocus();
            heightSpinner.requestFocus();
            heightSpinner.performClick();
            return;
        } else if (spinner.getId() == R.id.spinnerHeight) {
            heightSpinner.clearFocus();
            weightEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerReligion) {
            religionSpinner.clearFocus();
            religionEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerCountry) {
            countrySpinner.clearFocus();
            return;
        } else if (spinner.getId() == R.id.spinnerState) {
            stateSpinner.clearFocus();
            stateEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerCity) {
            citySpinner.clearFocus();
            cityEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerEduLevel1) {
            edu1LevelSpinner.clearFocus();
            edu1SpecializationEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerYrPassing1) {
            hideKeyboard();
            return;
        } else if (spinner.getId() == R.id.spinnerEduLevel2) {
            edu2LevelSpinner.clearFocus();
            edu2SpecializationEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerYrPassing2) {
            hideKeyboard();
            return;
        } else if (spinner.getId() == R.id.spinnerEduLevel3) {
            edu3LevelSpinner.clearFocus();
            edu3SpecializationEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerYrPassing3) {
            hideKeyboard();
            return;
        } else if (spinner.getId() == R.id.spinnerEduLevel4) {
            edu4LevelSpinner.clearFocus();
            edu4SpecializationEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerYrPassing4) {
            // The last year spinner leads on to the education note, unlike the first three.
            edu4YearSpinner.clearFocus();
            educationNoteEdit.requestFocus();
        } else if (spinner.getId() == R.id.spinnerBussType) {
            // A new category clears the chosen sub types, loads and sorts that category's list,
            // writes its id to profile.BusinessType, and opens the checklist through the sub-type
            // field's click listener. Choosing the placeholder only clears.
            bussSubTypeEdit.setText("");
            selectedSubTypes.clear();
            if (position != 0) {
                businessSubTypes = ddValues.Business.get(position - 1).SubTypes;
                profile.BusinessType = ddValues.Business.get(position - 1).ID;
                Collections.sort(businessSubTypes, new BussSubTypeComparator());
                bussTypeSpinner.clearFocus();
                bussSubTypeEdit.requestFocus();
                bussSubTypeEdit.performClick();
            }
            return;
        } else {
            return;
        }
        showKeyboard();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save menu item runs the same path as the save button.
        if (item.getItemId() == R.id.save_menu) {
            saveProfile();
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        // The banner is paused and resumed with the screen.
        if (adView!=null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView!=null)
            adView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending requests are cancelled on stop only when the screen is finishing. Otherwise they
        // complete so the form and the save dialog can finish; onDestroy cancels any that remain.
        if (isFinishing()) cancelPendingRequests();
    }

    public void pickPhoto(View view) {
        // Opens a chooser for local image content; the picked URI returns to onActivityResult as
        // request 1.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT >= 11) {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

}
