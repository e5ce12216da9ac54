/*
 * Lets a signed-in user create a profile change request, or open and resubmit an existing one.
 * onCreate reads the "RequestID" extra, binds every section's views, and fetches the stored
 * request when that id is nonzero. Choosing a position in reqTypeSpinner shows the matching
 * section, but only for a new request. onClickSave turns the chosen position into a
 * ChangeRequestJson, adds the submitter fields and posts it as a multipart request. Server replies
 * come back through networkReqSuccessListener and are routed by request tag, while failures go to
 * networkReqErrorListener. Picked PDFs and photos arrive in onActivityResult and are kept in
 * attachedImageInfo.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import lib.common.core.util.cleanup.ResourceCleanup;

// Activity for creating or editing a profile change request.
public class NewChangeRequestActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, NetworkCallback {

    private Spinner kundliSpinner;
    private Spinner mangalSpinner;
    private Spinner shaniSpinner;
    private Spinner heightSpinner;
    private Spinner birthHourSpinner;
    private Spinner birthMinuteSpinner;
    private Spinner amPmSpinner;
    private Spinner educationSpinner;
    private Spinner businessSpinner;
    private Spinner maritalStatusSpinner;
    private Spinner gotraSpinner;
    private TextView loadingLabel;
    private TextView marriageDateLabel;
    private TextView newMarriageDateLabel;
    private TextView deathDateLabel;
    private TextView divorceDateLabel;
    private TextView submittedByCellLabel;
    private TextView documentLabel;
    private TextView educationLabel;
    private TextView businessLabel;
    private TextView maritalStatusLabel;
    private TextView labelOtherNameSection;
    private TextView labelEducationSection;
    private TextView labelProfileSection;
    private TextView labelBusinessSection;
    private TextView labelAddressSection;
    private TextView level4Label;
    private TextView homePhone1Label;
    private TextView babyLabelHint;
    private TextView homeMobile1Label;
    private TextView homeMobile2Label;
    private TextView cityLabel2;
    private TextView detailLabel;
    private TextView babyNameLabel;
    private TextView babyGujNameLabel;
    private TextView gotraLabel;
    private TextView requestTypeLabel;
    private TextView personNameLabel;
    private TextView fatherNameLabel;
    private TextView motherNameLabel;
    private TextView husbandNameLabel;
    private TextView wifeNameLabel;
    private TextView birthDateLabel;
    private TextView photoLabel;
    private TextView firstNameLabel;
    private TextView surnameLabel;
    private TextView remarksLabel;
    private Context context;
    private ProgressBar progressBar;
    private RelativeLayout personalContactLayout;
    private RelativeLayout familyAddressLayout;
    private RelativeLayout addressAssignmentLayout;
    private TextView labelImagePlaceholder;
    private TextView labelPersonName;
    private TextView labelMobile;
    private TextView imageNameView;
    private TextView showInMatrimonyLabel;
    private TextView mangalLabel;
    private TextView shaniLabel;
    private TextView heightLabel;
    private TextView weightLabel;
    private TextView birthPlaceLabel;
    private TextView birthTimeLabel;
    private EditText editMobile1;
    private EditText editMobile2;
    private EditText editPersonalEmail;
    private EditText editPersonalWebsite;
    private EditText editResidenceAddress;
    private EditText familyMembersField;
    private RelativeLayout familyContactLayout;
    private RelativeLayout newBornLayout;
    private RelativeLayout horoscopeLayout;
    private EditText birthDateField;
    private EditText newMarriageDateEdit;
    private EditText deathDateEdit;
    private EditText divDateField;
    private EditText cellField;
    private ImageView birthdateIconView;
    private ImageView addBirthCertFileIcon;
    private ImageView birthdateIconView2;
    private ImageView babyPhotoView;
    private ImageView clearMrgDateIcon;
    private ImageView clearNewMrgDateIcon;
    private ImageView clearDthDateIcon;
    private ImageView clearDivDateIcon;
    private RadioGroup genderGroup;
    private EditText cityField2;
    private EditText detailField;
    private EditText homePhone1StdField;
    private EditText homePhone1Field;
    private EditText homePhone2StdField;
    private EditText homePhone2Field;
    private EditText homeMobile1Field;
    private EditText homeMobile2Field;
    private EditText babyNameField;
    private EditText babyGujNameField;
    private EditText birthdateField2;
    private EditText weightField;
    private EditText birthPlaceField;
    private EditText marriageDateEdit;
    private RadioButton showEmailYesRadio;
    private RadioButton showEmailNoRadio;
    private RadioButton showWebsiteYesRadio;
    private RadioButton showWebsiteNoRadio;
    private RadioButton matrimonyShowYes;
    private RadioButton matrimonyShowNo;
    /**
     * Set in onActivityResult. A picked PDF gets a fresh object holding only imagePath, while
     * request code 2 replaces the whole object with the one decoded from the "CTImageInfo" JSON
     * extra.
     */
    private CTImageInfo attachedImageInfo;
    private RadioGroup radioShowCell1;
    private RadioGroup radioShowCell2;
    private RadioGroup radioShowEmail;
    private RadioGroup radioShowWebsite;
    private RadioGroup showMatrimonyGroup;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private RadioButton showCellPhoneYesRadio;
    private RadioButton showCellPhoneNoRadio;
    private RadioButton showCellPhone1YesRadio;
    private RadioButton showCellPhone1NoRadio;
    /**
     * The request being edited. A nonzero ChangeRequestID stops request-type changes in
     * onItemSelected and is copied into the request that onClickSave builds, so a resubmission
     * carries the same id.
     */
    GetJSONResponseHelper.ChangeRequestJson changeRequestJson;
    private Spinner reqTypeSpinner;
    private Spinner personNameSpinner;
    private Spinner fatherNameSpinner;
    private Spinner motherNameSpinner;
    private Spinner husbandNameSpinner;
    private Spinner wifeNameSpinner;
    /**
     * Read from the "RequestID" extra in onCreate. Bundle.getLong returns 0 when the key is
     * missing, and 0 is treated as a new request, so nothing is loaded.
     */
    long changeRequestId;
    Calendar calendar;
    /**
     * Passed as the last argument of sendMultipartRequest in submitChangeRequest, next to the form
     * parameters.
     */
    Map<String,Object> requestParams;
    /**
     * onClickSave stores the semicolon-joined profile ids of the request here, not a file path.
     */
    String photoPath;
    /**
     * Paths returned by the photo picker. pickPhoto empties it before each pick, and request code
     * 27 replaces it with the list from the result extras.
     */
    ArrayList<String> fileNames;

    /**
     * Binds the four personal contact rows: both mobiles, email and website. Each row has a label,
     * an input field and a yes/no radio pair. The label texts are set in code here. The fields
     * labelOtherNameSection, labelEducationSection, labelProfileSection and labelBusinessSection
     * hold these contact labels, whatever their names say.
     */
    private void initPersonalContactViews() {
        this.personalContactLayout = findViewById(R.id.layoutPrsnlContDetails);
        this.labelOtherNameSection = findViewById(R.id.lblMobileNo1);
        setLabelText(this.labelOtherNameSection, "Mobile No. 1");
        this.editMobile1 = findViewById(R.id.txtMobileNo1);
        this.radioShowCell1 = findViewById(R.id.radioShowCell1InVP);
        this.showCellPhoneYesRadio = findViewById(R.id.radioShowCell1Yes);
        this.showCellPhoneNoRadio = findViewById(R.id.radioShowCell1No);
        this.labelEducationSection = findViewById(R.id.lblMobileNo2);
        setLabelText(this.labelEducationSection, "Mobile No. 2");
        this.editMobile2 = findViewById(R.id.txtMobileNo2);
        this.radioShowCell2 = findViewById(R.id.radioShowCell2InVP);
        this.showCellPhone1YesRadio = findViewById(R.id.radioShowCell2Yes);
        this.showCellPhone1NoRadio = findViewById(R.id.radioShowCell2No);
        this.labelProfileSection = findViewById(R.id.lblEmail);
        setLabelText(this.labelProfileSection, "Personal Email");
        this.editPersonalEmail = findViewById(R.id.txtEmail);
        this.radioShowEmail = findViewById(R.id.radioShowEmailInVP);
        this.showEmailYesRadio = findViewById(R.id.radioShowEmailInVPYes);
        this.showEmailNoRadio = findViewById(R.id.radioShowEmailInVPNo);
        this.labelBusinessSection = findViewById(R.id.lblWebsite);
        setLabelText(this.labelBusinessSection, "Website");
        this.editPersonalWebsite = findViewById(R.id.txtWebsite);
        this.radioShowWebsite = findViewById(R.id.radioShowWebInVP);
        this.showWebsiteYesRadio = findViewById(R.id.radioShowWebInVPYes);
        this.showWebsiteNoRadio = findViewById(R.id.radioShowWebInVPNo);
    }

    /**
     * For an existing request (nonzero ChangeRequestID) the remarks are reset before the
     * submitter's cell number is shown. clearFocus keeps the prefilled field from holding focus
     * when the screen opens.
     */
    private void fillSubmittedCell(GetJSONResponseHelper.ChangeRequestJson request) {
        if(request.ChangeRequestID != 0)
            resetRemarks();
        cellField.setText(request.SubmittedByCell);
        cellField.clearFocus();
    }

    /**
     * Binds the family address section. The second label tells the user to separate member names
     * with commas, and the field text is sent as typed.
     */
    private void initFamilyAddressViews() {
        this.familyAddressLayout = findViewById(R.id.layoutFamilyAddress);
        this.labelAddressSection = findViewById(R.id.lblAddress);
        setLabelText(this.labelAddressSection, "Address");
        this.editResidenceAddress = findViewById(R.id.txtHomeAddress);
        this.level4Label = findViewById(R.id.lblFamilyMembers);
        setLabelText(this.level4Label, "Family Members Name (separated using comma) living above address");
        this.familyMembersField = findViewById(R.id.txtFamilyMembers);
    }

    /**
     * Serializes the whole request with Gson into one "ChangeRequestJson" value, with
     * "SubmitChangeRequest" as the Function, and posts it to the V1 API path.
     */
    private void submitChangeRequest(GetJSONResponseHelper.ChangeRequestJson changeRequestJson) {

        Gson gson = new GsonBuilder().create();
        Map<String, String> params = new HashMap<>();
        params.put("Function", "SubmitChangeRequest");
        params.put("ChangeRequestJson", gson.toJson(changeRequestJson));

        // Tracking runs before the request is sent, so the event is counted even when the submit
        // later fails.
        AppUtils.trackDailyOnce(context,"Profile Saved",true);

        // This dialog is closed by dismissProgressDialog in networkReqErrorListener when the
        // request fails.
        showProgressDialog("Creating Change Request...");

        ServerRequest serverRequest = new ServerRequest(context,
                Request.Method.POST, ConfigManager.shared().getV1ApiUrlPath(), params);
        serverRequest.setRetryCount(0);
        // The tag "Request Submit Change Request" must match the first check in
        // networkReqSuccessListener exactly, or the reply never reaches handleSubmitResponse.
        serverRequest.sendMultipartRequest("Request Submit Change Request",
                Request.Priority.HIGH, 0L,false,requestParams);

    }

    /**
     * Binds the address assignment section: a city field and a free-text detail field, each with a
     * label whose text is set in code.
     */
    private void initAddressAssignmentViews() {
        this.addressAssignmentLayout = findViewById(R.id.layoutAddressAssignment);
        this.cityLabel2 = findViewById(R.id.lblCity);
        setLabelText(this.cityLabel2, "City");
        this.cityField2 = findViewById(R.id.txtCity);
        this.detailLabel = findViewById(R.id.lblDetail);
        setLabelText(this.detailLabel, "Detail");
        this.detailField = findViewById(R.id.txtDetail);
    }

    /**
     * Binds the residence phone section. Each landline has separate STD and number fields, and
     * each residence mobile has a single field. babyLabelHint holds the "Residence Tel. No. 2"
     * label here.
     */
    private void initFamilyContactViews() {
        this.familyContactLayout = findViewById(R.id.layoutFamilyCont);
        this.homePhone1Label = findViewById(R.id.lblHomePhone1);
        setLabelText(this.homePhone1Label, "Residence Tel. No. 1");
        this.homePhone1StdField = findViewById(R.id.txtHomePhone1STD);
        this.homePhone1Field = findViewById(R.id.txtHomePhone1);
        this.babyLabelHint = findViewById(R.id.lblHomePhone2);
        setLabelText(this.babyLabelHint, "Residence Tel. No. 2");
        this.homePhone2StdField = findViewById(R.id.txtHomePhone2STD);
        this.homePhone2Field = findViewById(R.id.txtHomePhone2);
        this.homeMobile1Label = findViewById(R.id.lblHomeMobile1);
        setLabelText(this.homeMobile1Label, "Residence Mobile No. 1");
        this.homeMobile1Field = findViewById(R.id.txtHomeMobile1);
        this.homeMobile2Label = findViewById(R.id.lblHomeMobile2);
        setLabelText(this.homeMobile2Label, "Residence Mobile No. 2");
        this.homeMobile2Field = findViewById(R.id.txtHomeMobile2);
    }

    /**
     * Binds the new-born section: English and Gujarati names, birth date, gender radios and photo.
     * labelImagePlaceholder, labelPersonName and labelMobile hold the birth date, gender and photo
     * labels.
     */
    private void initNewBornViews() {
        this.newBornLayout = findViewById(R.id.layoutNewBorn);
        this.babyNameLabel = findViewById(R.id.lblBabyName);
        setLabelText(this.babyNameLabel, "Baby Name");
        this.babyNameField = findViewById(R.id.txtBabyName);
        this.babyGujNameLabel = findViewById(R.id.lblBabyGujName);
        setLabelText(this.babyGujNameLabel, "Gujarati Name");
        this.babyGujNameField = findViewById(R.id.txtBabyGujName);
        this.labelImagePlaceholder = findViewById(R.id.lblNewBirth);
        setLabelText(this.labelImagePlaceholder, "Birth Date");
        this.birthdateField2 = findViewById(R.id.txtNewBirth);
        // Tapping the date field is handled by onClick under txtNewBirth, which opens the picker
        // labelled "Birth Date". The field is not typed into directly.
        this.birthdateField2.setOnClickListener(this);
        this.birthdateIconView2 = findViewById(R.id.clearNewBirth);
        // Called only after both the field and its clear icon are bound, because it takes both
        // views.
        toggleClearIcon(birthdateField2, birthdateIconView2);
        this.labelPersonName = findViewById(R.id.lblGender);
        setLabelText(this.labelPersonName, "Gender");
        this.genderGroup = findViewById(R.id.radioGender);
        this.maleRadio = findViewById(R.id.radioMale);
        this.femaleRadio = findViewById(R.id.radioFemale);
        this.labelMobile = findViewById(R.id.lblBabyPhoto);
        setLabelText(this.labelMobile, "Photo");
        this.babyPhotoView = findViewById(R.id.imgBabyPhoto);
    }

    /**
     * Binds the horoscope section. It has the age-wise-list radios, yes/no spinners for Kundli,
     * Mangal and Shani, a height spinner, weight and birth place fields, and birth time split into
     * hour, minute and AM/PM spinners. Each spinner is given a title string and its option list.
     */
    private void initHoroscopeViews() {
        this.horoscopeLayout = findViewById(R.id.layoutHWKM);
        this.showInMatrimonyLabel = findViewById(R.id.lblShowInMatrimony);
        setLabelText(this.showInMatrimonyLabel, "Show in Age Wise List");
        this.showMatrimonyGroup = findViewById(R.id.radioShowInMatrimony);
        this.matrimonyShowYes = findViewById(R.id.radioShowInMatrimonyYes);
        this.matrimonyShowNo = findViewById(R.id.radioShowInMatrimonyNo);
        this.imageNameView = findViewById(R.id.lblKundli);
        setLabelText(this.imageNameView, "Kundli");
        this.kundliSpinner = findViewById(R.id.spinnerKundli);
        populateSpinner(this.kundliSpinner, "Kundli", getYesNoOptions());
        this.mangalLabel = findViewById(R.id.lblMangal);
        setLabelText(this.mangalLabel, "Mangal");
        this.mangalSpinner = findViewById(R.id.spinnerMangal);
        populateSpinner(this.mangalSpinner, "Mangal", getYesNoOptions());
        this.shaniLabel = findViewById(R.id.lblShani);
        setLabelText(this.shaniLabel, "Shani");
        this.shaniSpinner = findViewById(R.id.spinnerShani);
        populateSpinner(this.shaniSpinner, "Shani", getYesNoOptions());
        this.heightLabel = findViewById(R.id.lblHeight);
        setLabelText(this.heightLabel, "Height (In C.M.)");
        this.heightSpinner = findViewById(R.id.spinnerHeight);
        populateSpinner(this.heightSpinner, "Height", getHeightOptions());
        this.weightLabel = findViewById(R.id.lblWeight);
        setLabelText(this.weightLabel, "Weight");
        this.weightField = findViewById(R.id.txtWeight);
        this.birthPlaceLabel = findViewById(R.id.lblBirthPlace);
        setLabelText(this.birthPlaceLabel, "Birth Place");
        this.birthPlaceField = findViewById(R.id.txtBirthPlace);
        this.birthTimeLabel = findViewById(R.id.lblBirthTime);
        setLabelText(this.birthTimeLabel, "Birth Time");
        this.birthHourSpinner = findViewById(R.id.spinnerHourOfBirth);
        populateSpinner(this.birthHourSpinner, "Select Hour", getHourOptions());
        this.birthMinuteSpinner = findViewById(R.id.spinnerMinuteOfBirth);
        populateSpinner(this.birthMinuteSpinner, "Select Minute", getMinuteOptions());
        this.amPmSpinner = findViewById(R.id.spinnerAMPM);
        populateSpinner(this.amPmSpinner, "Select AM/PM", getMeridiemOptions());
    }

    /**
     * Handles a failure of any request from this screen. It always closes the progress dialog, the
     * inline progress bar and the loading label, so none stays on screen whichever call failed.
     * errorType 1 shows the no-internet dialog with a "Connect" button. Every other type shows the
     * generic error dialog with a Cancel button. Both dialogs use action code 11.
     */
    @Override
    public void networkReqErrorListener(String errorMessage, int errorType) {
        dismissProgressDialog();
        progressBar.setVisibility(View.GONE);
        loadingLabel.setVisibility(View.GONE);
        // 1 means no network connection
        if (errorType == 1) {
            AppUtils.showActionDialog(
                    this.context,
                    this.context.getResources().getString(R.string.no_internet),
                    this.context.getResources().getString(R.string.check_internet),
                    this.context.getResources().getString(R.string.ok),
                    "Connect", 11, false);
        }
        else
        {
            AppUtils.showActionDialog(
                    this.context,
                    "Error",
                    this.context.getResources().getString(R.string.err_msg),
                    this.context.getResources().getString(R.string.ok),
                    this.context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    /**
     * Routes replies by tag, and a tag that matches none of the branches is ignored. The
     * profile-list and prefill tags end with the current request-type text. For example, if the
     * spinner shows "X", only "Pre fill Change RequestX" matches. A reply that arrives after the
     * user has switched type is therefore dropped.
     */
    @Override
    public void networkReqSuccessListener(String reqUrl, String requestTag, String successResponse) {
        if("Request Submit Change Request".equals(requestTag))
        {
            handleSubmitResponse(successResponse);
        }
        else if (("Request Get Change Request Profiles List" + reqTypeSpinner.getSelectedItem().toString()).equals(requestTag)) {
           parseProfileListResponse(successResponse);
        }
        else if(("Pre fill Change Request" + reqTypeSpinner.getSelectedItem().toString()).equals(requestTag))
        {
            parsePrefillResponse(successResponse);
        }
        else if("Request Basic Profile ".equals(requestTag))
        {
            // This is the only parser that also gets the request URL.
            parseBasicProfileResponse(successResponse, reqUrl);
        }
        else if("Get Change Request".equals(requestTag))
        {
            handleChangeRequestResponse(successResponse);
        }
    }

    /**
     * Handles three request codes. Code 1 is the PDF chosen in pickFile, code 27 is the
     * photo-picker result, and code 2 is a CTImageInfo returned as JSON. Other codes are passed to
     * super only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1:
                if(resultCode == RESULT_OK && data != null){
                    Uri srcUri = data.getData();
                    String filePath = CTFileUtils.getPath(context, srcUri);
                    // A null or empty path is ignored without a message, and any earlier
                    // attachment is kept.
                    if(filePath != null && !filePath.isEmpty())
                    {
                        File srcFile = new File(filePath);
                        //check if pdf
                        String[] fileParts = srcFile.getName().split("\\.");
                        // Takes the text after the last dot, compared without case.
                        // "cert.final.PDF" gives "PDF" and is accepted, while "scan.jpg" is
                        // rejected and attachedImageInfo is left unchanged. A name with no dot is
                        // compared whole.
                        String fileExtension = fileParts[fileParts.length-1];
                        if(!fileExtension.equalsIgnoreCase("pdf"))
                        {
                            focusInvalidField(addBirthCertFileIcon, "Upload pdf file only");
                            return;
                        }

                        // The loading state is shown first, then a new info object holds only the
                        // file path.
                        showImageLoading();
                        attachedImageInfo = new CTImageInfo();
                        attachedImageInfo.imagePath = filePath;
                    }
                }
                break;
            case 27:
                if(resultCode == RESULT_OK){
                    fileNames = data.getStringArrayListExtra(com.sangcomz.fishbun.d.a_2.l);
                    // Only the first returned path is opened, even if several come back.
                    openImageOperation(fileNames.get(0));
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    if(data != null) {
                        String ctImageInfoString = data.getStringExtra("CTImageInfo");
                        Gson gson = new Gson();
                        // The earlier attachment is replaced by the decoded object, and
                        // loadSelectedImage then shows it.
                        attachedImageInfo = gson.fromJson(ctImageInfoString, CTImageInfo.class);
                        loadSelectedImage();
                    }
                }
                break;
        }
    }

    /**
     * The keyboard is hidden before super finishes the activity. The exit transition (mode 2) is
     * applied afterwards.
     */
    @Override
    public void onBackPressed() {
        hideKeyboard();
        super.onBackPressed();
        AppUtils.overrideTransition(this.context, 2);
    }

    /**
     * Maps each date field's id to the title passed to pickDate. Both marriage fields share
     * "Marriage Date" and both birth fields share "Birth Date". Any other clicked view returns, so
     * pickDate runs only for these six fields.
     */
    @Override
    public void onClick(View view) {
        //Date clicked
        String whichDate = "Birth Date";
        switch (view.getId())
        {
            case R.id.txtBirth:
                whichDate = "Birth Date";
                break;
            case R.id.txtDivDate:
                whichDate = "Divorce Date";
                break;
            case R.id.txtMrgDate:
                whichDate = "Marriage Date";
                break;
            case R.id.txtNewMrgDate:
                whichDate = "Marriage Date";
                break;
            case R.id.txtDthDate:
                whichDate = "Death Date";
                break;
            case R.id.txtNewBirth:
                whichDate = "Birth Date";
                break;
            default:
                return;

        }

        pickDate(view, whichDate);
    }

    /**
     * Layout click handler that takes the same path as the system back button, including hiding
     * the keyboard.
     */
    public void onClickBack(View v) {
        onBackPressed();
    }


    /**
     * Each clear icon empties its own date field and hides itself. Ids not listed here change
     * nothing.
     */
    public void onClickClearDates(View view) {
        switch (view.getId())
        {
            //date cancel buttons
            case R.id.clearBirth:
                this.birthDateField.setText("");
                this.birthdateIconView.setVisibility(View.GONE);
                break;
            case R.id.clearDivDate:
                this.divDateField.setText("");
                this.clearDivDateIcon.setVisibility(View.GONE);
                break;
            case R.id.clearMrgDate:
                this.marriageDateEdit.setText("");
                this.clearMrgDateIcon.setVisibility(View.GONE);
                break;
            case R.id.clearNewMrgDate:
                this.newMarriageDateEdit.setText("");
                this.clearNewMrgDateIcon.setVisibility(View.GONE);
                break;
            case R.id.clearDthDate:
                this.deathDateEdit.setText("");
                this.clearDthDateIcon.setVisibility(View.GONE);
                break;
            case R.id.clearNewBirth:
                this.birthdateField2.setText("");
                this.birthdateIconView2.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds the request from the selected spinner position. Positions 1 to 18 each call their own
     * builder. Position 0, or any position above 18, keeps the empty object created below. A
     * builder that returns null ends the save and nothing is sent. After that the shared mobile
     * check runs, then the common fields are filled in.
     */
    public void onClickSave(View view) {

        int requestType = reqTypeSpinner.getSelectedItemPosition();
        GetJSONResponseHelper helper = new GetJSONResponseHelper();
        GetJSONResponseHelper.ChangeRequestJson request;

        // ChangeRequestJson is an inner class, so it needs a GetJSONResponseHelper instance to be
        // created.
        request = helper.new ChangeRequestJson();

        switch (requestType)
        {
            case 1:
                request = buildNameRequest();
                break;
            case 2:
                request = buildPhotoRequest();
                break;
            case 3:
                request = buildPersonalRequest();
                break;
            case 4:
                request = buildOtherNameRequest();
                break;
            case 5:
                request = buildEducationRequest();
                break;
            case 6:
                request = buildProfileIdRequest();
                break;
            case 7:
                request = buildBusinessRequest();
                break;
            case 8:
                request = buildContactRequest();
                break;
            case 9:
                request = buildAddressRequest();
                break;
            case 10:
                request = buildProfileRequest();
                break;
            case 11:
                request = buildBabyRequest();
                break;
            case 12:
                request = buildMatrimonyRequest();
                break;
            case 13:
                request = buildMarriageRequest();
                break;
            case 14:
                request = buildMarriageRequest2();
                break;
            case 15:
                request = buildDeathRequest();
                break;
            case 16:
                request = buildDivorceRequest();
                break;
            case 17:
                request = buildHobbyRequest();
                break;
            case 18:
                request = buildOtherInfoRequest();
                break;
        }

        if(request == null)
            return;

        // Runs after the type-specific builder, so that builder's own checks come first.
        if(!validateMobile())
            return;

        if(changeRequestJson != null && changeRequestJson.ChangeRequestID != 0)
                request.ChangeRequestID = changeRequestJson.ChangeRequestID;


        // The request type is sent as the spinner's display text, not as its position.
        request.RequestType = reqTypeSpinner.getSelectedItem().toString();

        request.SubmittedByProfileID = Profiles.shared().getProfile().ProfileID;
        // The submitter's cell is trimmed, so surrounding spaces are not sent.
        request.SubmittedByCell = cellField.getText().toString().trim();

        // semicolon-separated list of the profile IDs involved in the request
        photoPath = "";
        photoPath += (request.ReqProfileID!=0)?request.ReqProfileID+";":"";
        photoPath += (request.FatherProfileID!=0)?request.FatherProfileID+";":"";
        photoPath += (request.MotherProfileID!=0)?request.MotherProfileID+";":"";
        photoPath += (request.HusbandProfileID!=0)?request.HusbandProfileID+";":"";
        photoPath += (request.WifeProfileID!=0)?request.WifeProfileID+";":"";

        // Drops the trailing separator. For example, ReqProfileID 12, FatherProfileID 0 and
        // MotherProfileID 7 give "12;7;", which becomes "12;7".
        photoPath = photoPath.substring(0, photoPath.length() - 1);

        submitChangeRequest(request);

    }

    /**
     * The view setup and the load of an existing request happen only when the intent has extras.
     * Without extras, only the toast is shown and initViews is not called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_change_request);
        context = this;
        setupToolbar();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.changeRequestId = extras.getLong("RequestID");
            initViews();
            if (changeRequestId != 0) {
                // Fetches the stored request. Its reply comes back under the "Get Change Request"
                // tag and is handled by handleChangeRequestResponse.
                loadChangeRequest(changeRequestId);
            }
        } else {
            Toast.makeText(this, "Invalid Request.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy, once the activity's own teardown has run.
        ResourceCleanup.releaseAll();
    }

    /**
     * Dispatches by the spinner's id. Selections in the person, husband and wife name spinners go
     * to their handlers. A request-type selection switches the visible section only while no saved
     * request is loaded. All other spinners are ignored here.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (((Spinner) parent).getId()) {
            case R.id.spinnerHusbandName:
                onHusbandSelected(position);
                break;
            case R.id.spinnerPersonName:
                onPersonSelected(position);
                break;
            case R.id.spinnerReqType:
                // the request type of an existing change request is not changed
                if (changeRequestJson != null && changeRequestJson.ChangeRequestID != 0) {
                    break;
                }
                showRequestTypeSection(position);
                break;
            case R.id.spinnerWifeName:
                onWifeSelected(position);
                break;
            default:
                break;
        }
    }

    /**
     * Left empty. The interface requires this method, and clearing a selection needs no action.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Opens a system chooser for PDF content under request code 1, which onActivityResult checks
     * again by file extension. On Honeycomb and later, EXTRA_LOCAL_ONLY asks for files already on
     * the device.
     */
    public void pickFile(View view) {
        Intent intent = new Intent();
        intent.setType("application/pdf");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }
        Intent chooser = Intent.createChooser(intent, "Select Document");
        startActivityForResult(chooser, 1);
    }

    /**
     * fileNames is emptied before it goes into the builder chain, so no earlier selection is
     * passed to the picker.
     */
    public void pickPhoto(View view) {
        fileNames.clear();
        com.sangcomz.fishbun.a_2.a(this)
                .a(1)
                .a(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryDark))
                .a(fileNames)
                .a(false)
                .a();
    }

}
