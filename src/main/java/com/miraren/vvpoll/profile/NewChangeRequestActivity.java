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

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.SpinnerKeyValue;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import com.miraren.kdovp.network.NetworkCallback;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.core.content.ContextCompat;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.miraren.vvpoll.DatePickerHelper;
import com.miraren.vvpoll.KeyValueSpinnerAdapter;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.StringSpinnerAdapter;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.nativeface.FontHelper;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.io.File;
import java.util.Date;
import android.graphics.Matrix;
import android.view.ViewGroup;
import com.android.volley.RequestQueue;
import com.miraren.vvpoll.BitmapUtils;
import com.google.gson.Gson;
import android.content.Intent;
import androidx.appcompat.widget.Toolbar;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.Profiles;
import com.google.gson.GsonBuilder;
import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.define.Define;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import lib.common.core.util.cleanup.ResourceCleanup;

/**
 * The activity itself is the click listener, the spinner-selection listener and the network
 * callback, so every view registered with "this" ends up in the same handler methods, which must
 * tell views apart by the View or AdapterView they receive.
 */
public class NewChangeRequestActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, NetworkCallback {

    long changeRequestId = 0L;
    /**
     * Holds the change request loaded from the server, which fillForm copies into the views.
     */
    GetJSONResponseHelper.ChangeRequestJson changeRequestJson;
    /**
     * Calendar.getInstance() captures the current date and time in the default time zone and
     * locale when the activity object is constructed, not when a picker opens.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * A HashMap keeps no key order and accepts null values, so any code that reads it cannot rely
     * on the order in which parameters were put in.
     */
    Map<String, Object> requestParams = new HashMap<>();
    /**
     * Starts as an empty string rather than null, so string methods can be called on it before a
     * photo path is assigned.
     */
    String photoPath = "";
    ArrayList<String> fileNames = new ArrayList<>();
    private final String fromOtherFamilyText = "From other family";

    private Button saveButton;
    private Button cancelButton;
    private ScrollView scrollView;

    /**
     * The view fields below stay null until the bind method for their section assigns them, so a
     * section's views must be bound before they are read.
     */
    private Spinner reqTypeSpinner;
    private Spinner personNameSpinner;
    private Spinner education1Spinner;
    private Spinner education2Spinner;
    private Spinner education3Spinner;
    private Spinner education4Spinner;
    private Spinner mediumOfSchoolSpinner;
    private Spinner doFromHomeSpinner;
    private Spinner doPartTimeSpinner;
    private Spinner businessVyavasaySpinner;
    private Spinner kundliSpinner;
    private Spinner mangalSpinner;
    private Spinner shaniSpinner;
    private Spinner heightSpinner;
    /**
     * As an instance field this Spinner reference starts as null and stays null until something
     * assigns it. Any code that reads it must run after that assignment, or the call on it throws
     * NullPointerException.
     */
    private Spinner birthHourSpinner;
    private Spinner birthMinuteSpinner;
    private Spinner amPmSpinner;
    private Spinner husbandNameSpinner;
    private Spinner husCasteSpinner;
    private Spinner husReligionSpinner;
    private Spinner familyTypeSpinner;
    private Spinner wifeCasteSpinner;
    private Spinner wifeFatherReligionSpinner;

    private TextView toolbarTitleView;
    private TextView reqTypeLabelView;
    private TextView personNameLabelView;
    private TextView loadingLabel;
    private TextView labelPersonName;
    private TextView imageNameView;
    private TextView firstNameLabel;
    private TextView gujaratiNameLabel;
    private TextView aliasNameLabel;
    private TextView engagementDateLabel, doFromHomeLabel, fromHomeNatureLabel, fromHomeTimeLabel, doParttimeLabel, doParttimeNatureLabel, partTimeTimeLabel, businessVyavasayLabel;
    private TextView labelImagePlaceholder;
    private TextView birthDateLabel;
    private TextView birthCertLabel;
    private TextView birthCertFileLabel;
    private TextView officialSurnameLabel;
    private TextView labelEducation;
    private TextView mediumOfSchoolLabel;
    private TextView occupationLabel;
    private TextView homeBusinessLabel;
    private TextView labelBusiness;
    private TextView officeNoLabel;
    private TextView wingLabel;
    private TextView floorLabel;
    private TextView buildingNameLabel;
    private TextView areaLabel;
    private TextView suburbLabel;
    private TextView cityLabel;
    private TextView pinCodeLabel;
    private TextView officeWebsiteLabelView, cellPhoneOneLabelView, personalEmailLabelView, personalWebsiteLabel, homeBusinessAddressLabel, homePhone2Label, birthdateLabelView, genderLabelView, kundliLabel;
    private TextView talukaLabel;
    private TextView districtLabel;
    private TextView stateLabel;
    private TextView countryLabel;
    private TextView businessPhoneLabel;
    private TextView directPhoneLabel;
    private TextView faxNoLabel;
    private TextView officeEmailLabel;
    private TextView labelMobile;
    private TextView labelContact;
    private TextView homePhone1Label;
    private TextView homeMobile1Label;
    private TextView homeMobile2Label;
    private TextView familyMembersLabel;
    private TextView babyLabelHint;
    private TextView babyNameLabel;
    private TextView babyGujNameLabel;
    private TextView friendNameLabelView, businessPhoneLabelView, directPhoneLabelView, faxLabelView, officeEmailVisibilityLabelView;
    private TextView mangalLabel;
    private TextView shaniLabel;
    private TextView heightLabel;
    private TextView weightLabel;
    private TextView birthPlaceLabel;
    private TextView birthTimeLabel;
    private TextView husbandFirstNameLabel, husbandFatherNameLabel, husbandGrandfatherNameLabel, husbandSurnameLabel, husCasteLabel, husReligionLabel, husNativePlaceLabel, wifeDetailNameLabel, wifeFatherNameLabel, wifeGrandfatherNameLabel, wifeFatherSurnameLabel, wifeFatherCasteLabel;
    private TextView husbandNameLabel;
    private TextView wifeNameLabel;
    private TextView marriageDateLabel;
    private TextView wifeFatherReligionLabel, wifeFatherNativePlaceLabel, divorceCertLabel, hobbyLabel, profHobbyLabel, specialityLabel, otherChangesLabel, deathReasonLabel;
    private TextView newMarriageDateLabel;
    private TextView divorceDateLabel;
    private TextView divorceCertFileLabel;
    private TextView deathDateLabel;

    /**
     * Passed to AppUtils.openLinkInApp and AppUtils.loadImageInto. It must be assigned before a
     * tap on the birth-certificate label, or a call to fillDivorceSection, reaches those calls.
     */
    private Context context;
    private ProgressBar progressBar;
    private CardView reqLayoutsCard;
    private CardView buttonLayoutCard;

    private RelativeLayout engagementLayout;
    private RelativeLayout personImageLayout;
    /**
     * Section containers, one per bind method. Each is looked up once and kept in a field so that
     * other code can reach the whole section, not just its inputs.
     */
    private RelativeLayout profileNameLayout;
    private RelativeLayout profilePhotoLayout;
    private RelativeLayout birthDateLayout;
    private RelativeLayout officialSurnameLayout;
    private RelativeLayout educationLayout;
    private RelativeLayout occupationLayout;
    private RelativeLayout personalContactLayout;
    private RelativeLayout familyAddressLayout;
    private RelativeLayout newMarriageLayout, changeMarriageLayout, deathLayout, divorceLayout, hobbyLayout, otherInfoLayout;
    private RelativeLayout familyContactLayout;
    private RelativeLayout newBornLayout;
    private RelativeLayout horoscopeLayout;
    private RelativeLayout familyMemberLayout;
    private RelativeLayout layoutWifeSelection;

    private EditText engagementDateField;
    private EditText editFirstName;
    private EditText editGujaratiName;
    private EditText aliasNameField;
    private EditText editFamilyIdentityName;
    private EditText birthDateField;
    private EditText editOtherLastName;
    private EditText educationField;
    private EditText establishmentNameField;
    private EditText workRoleField;
    private EditText natureOfBusinessField;
    private EditText editFromHomeNature;
    private EditText editFromHomeTime;
    private EditText editPartTimeNature;
    private EditText editPartTimeTime;
    private EditText officeNoField;
    private EditText editWingNo;
    private EditText editFloorNo;
    private EditText buildingNameField;
    private EditText editStreetAddress;
    private EditText landMarkField;
    private EditText areaField;
    private EditText suburbField;
    private EditText cityField;
    private EditText pinCodeField;
    private EditText talukaField;
    private EditText districtField;
    private EditText stateField;
    private EditText countryField;
    private EditText businessPhoneField;
    private EditText businessMobileField;
    private EditText faxNoField;
    private EditText officeEmailField;
    private EditText editOfficeWebsite;
    private EditText editMobile1;
    private EditText editMobile2;
    private EditText editPersonalEmail;
    private EditText editPersonalWebsite;
    private EditText editResidenceAddress;
    private EditText homePhone1StdField;
    private EditText homePhone1Field;
    private EditText friendNameField;
    private EditText homePhone2StdField;
    private EditText homePhone2Field;
    private EditText homeMobile1Field;
    private EditText homeMobile2Field;
    private EditText familyMembersField;
    private EditText birthdateField2;
    private EditText babyNameField;
    private EditText babyGujNameField;
    private EditText weightField;
    private EditText birthPlaceField;
    private EditText plotNoField;
    private EditText municipalOfficeNoField;
    private EditText husbandNameEdit;
    private EditText husbandFatherNameEdit;
    private EditText husbandGrandfatherNameEdit;
    private EditText husbandSurnameEdit;
    private EditText husCasteEdit;
    private EditText husReligionEdit;
    private EditText husNativePlaceEdit;
    private EditText marriageDateEdit;
    private EditText wifeNameField;
    private EditText wifeFatherNameField;
    private EditText wifeGrandfatherNameField;
    private EditText wifeSurnameField;
    private EditText wifeCasteOtherField;
    private EditText reqDatePicker;
    private EditText wifeReligionOtherField;
    private EditText wifeVillageField;
    private EditText newMarriageDateEdit;
    private EditText deathDateEdit;
    private EditText deathReasonEdit;
    private EditText divDateField;
    private EditText hobbyEdit;
    private EditText profHobbyEdit;
    private EditText specialityEdit;
    private EditText editOtherInfo;

    private ImageView addImageIcon;
    private ImageView personImage;
    private ImageView maleImageView;
    private ImageView femaleImageView;
    private ImageView birthdateIconView;
    private ImageView addBirthCertFileIcon;
    private ImageView addBirthCertImageIcon;
    private ImageView birthdateIconView2;
    private ImageView clearMrgDateIcon;
    private ImageView clearNewMrgDateIcon;
    private ImageView clearDthDateIcon;
    private ImageView clearDivDateIcon;
    private ImageView divorceCertFileButton;
    private ImageView divorceCertImageButton;

    private RadioGroup genderGroup;
    private RadioGroup businessPhoneVisibilityGroup;
    private RadioGroup directPhoneVisibilityGroup;
    private RadioGroup faxVisibilityGroup;
    private RadioGroup officeEmailVisibilityGroup;
    private RadioGroup radioShowOfficeWebsite;
    private RadioGroup radioShowCell1;
    private RadioGroup radioShowCell2;
    private RadioGroup radioShowEmail;
    private RadioGroup radioShowWebsite;
    private RadioGroup showMatrimonyGroup;
    private RadioButton businessPhoneShowYes;
    private RadioButton businessPhoneShowNo;
    private RadioButton directPhoneShowYes;
    private RadioButton directPhoneShowNo;
    private RadioButton faxShowYes;
    private RadioButton faxShowNo;
    private RadioButton officeEmailShowYes;
    private RadioButton officeEmailShowNo;
    private RadioButton showOfficeWebsiteYesRadio;
    private RadioButton showOfficeWebsiteNoRadio;
    private RadioButton showCellPhoneYesRadio;
    private RadioButton showCellPhoneNoRadio;
    private RadioButton showCellPhone1YesRadio;
    private RadioButton showCellPhone1NoRadio;
    private RadioButton showEmailYesRadio;
    private RadioButton showEmailNoRadio;
    private RadioButton showWebsiteYesRadio;
    private RadioButton showWebsiteNoRadio;
    /**
     * fillNameSection checks exactly one button of this pair, based on ShowInMatrimony.
     */
    private RadioButton matrimonyShowYes;
    private RadioButton matrimonyShowNo;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;

    /**
     * Kept so dismissProgressDialog can close it; it is set back to null after dismissal.
     */
    private ProgressDialog progressDialog;
    /**
     * Only one attachment is held at a time, so the section-specific validators all read this same
     * slot. Switching request type without clearing it would let an image picked for one section
     * satisfy another section's check.
     */
    private CTImageInfo attachedImageInfo;
    /**
     * Sent unchanged as BLID by buildBusinessRequest; no other shown code reads it.
     */
    private long blId;
    private TextView changeTypeLabel;
    private TextView contactSectionLabel;
    private TextView addressSectionLabel;
    private TextView residenceLabel;
    private TextView babyLabel;
    private TextView childLabel;
    private TextView marriageLabel;
    private TextView businessLabel;
    private TextView hobbyNoteLabel;
    private RelativeLayout addressAssignmentLayout;
    private ImageView babyPhotoView;
    private EditText remarksField;
    private TextView labelFamilySection, labelMarriageSection, labelDeathSection, labelDivorceSection;
    private TextView labelHobbySection, labelOtherInfoSection, labelResidenceSection, labelBabySection;
    private TextView statusLabel;
    private TextView labelPersonalSection;
    private TextView labelOtherNameSection;
    private TextView labelEducationSection;
    private TextView labelProfileSection;
    private TextView labelBusinessSection;
    private TextView labelContactSection;
    private TextView labelAddressSection;
    private TextView labelOtherInfo;
    private TextView labelOtherName;
    private EditText cellField;
    private Spinner daySpinner;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private Spinner relationSpinner;
    private TextView nameLabel;
    private TextView surnameLabel;
    private TextView birthdateLabel;
    private TextView otherLastNameLabel;
    private TextView educationLabel;
    private TextView mediumLabel;
    private TextView cellPhoneLabelView;
    private TextView contactLabel;
    private TextView addressLabel;
    private TextView homePhoneLabel;
    private TextView genderLabel;
    private TextView babyBirthdateLabel;
    private TextView babyPhotoLabel;
    private TextView remarksLabel;
    private TextView photoLabel;
    private TextView headerLabel;
    private TextView level1Label;
    private TextView level2Label;
    private TextView level3Label;
    private TextView level4Label;
    private TextView partTimeJobLabel;
    private TextView establishmentNameLabel;
    private TextView workRoleLabel;
    private TextView natureOfBusinessLabel;
    private TextView plotNoLabel;
    private TextView municipalOfficeNoLabel;
    private TextView roadLabel;
    private TextView landMarkLabel;
    private TextView officeWebsiteLabel;
    private Spinner educationSpinner;
    private Spinner businessSpinner;
    private Spinner maritalStatusSpinner;
    private Spinner gotraSpinner;
    private TextView submittedByCellLabel;
    private TextView documentLabel;
    private TextView maritalStatusLabel;
    private TextView cityLabel2;
    private TextView detailLabel;
    private TextView gotraLabel;
    private TextView requestTypeLabel;
    private TextView personNameLabel;
    private TextView fatherNameLabel;
    private TextView motherNameLabel;
    private TextView showInMatrimonyLabel;
    private EditText cityField2;
    private EditText detailField;
    private Spinner fatherNameSpinner;
    private Spinner motherNameSpinner;

    /*
     * Builds the screen where a user writes a change request for a profile record; this part finds the
     * views for the marriage, new-marriage, death, divorce, hobby and other-info sections, and
     * supplies the fixed request-type and occupation lists. Each bind method looks up its section's
     * layout and views by resource id, sets the label text through setLabelText, fills spinners
     * through populateSpinner or populateKeyValueSpinner, and registers the activity itself as the click or
     * selection listener. So every date field and name spinner sends its events to this activity's
     * shared onClick and onItemSelected handlers. The divorce certificate link reads the shared
     * changeRequestJson field only when it is tapped.
     */

    /**
     * Binds the new-marriage section: the husband details, the wife details and the marriage date.
     * The caste and religion spinners are each filled by a separate getCategoryOptions() call with
     * their own prompt. The two name spinners start with only a placeholder entry and send their
     * selections to this activity. The marriage date field sends its taps to onClick, and its
     * clear icon is linked last, after both views exist.
     */
    private void bindMarriageViews() {

        newMarriageLayout = findViewById(R.id.layoutNewMRG);
        husbandNameLabel = findViewById(R.id.lblHusbandName);
        setLabelText(husbandNameLabel, "Husband Name");

        husbandNameSpinner = findViewById(R.id.spinnerHusbandName);
        // Placeholder entry shown until the names are loaded
        ArrayList<SpinnerKeyValue> options = new ArrayList<>();
        // The placeholder has key "0" and is the only entry until real names replace it.
        options.add(new SpinnerKeyValue("0", "Loading..."));
        populateKeyValueSpinner(husbandNameSpinner, "Select Husband Name", options);
        // Both name spinners share this listener, so onItemSelected must check which spinner fired
        // before acting on the selected position.
        husbandNameSpinner.setOnItemSelectedListener(this);

        familyMemberLayout = findViewById(R.id.layoutHusbandDetails);
        husbandFirstNameLabel = findViewById(R.id.lblHName);
        setLabelText(husbandFirstNameLabel, "Husband Name");
        husbandNameEdit = findViewById(R.id.txtHusbandName);

        husbandFatherNameLabel = findViewById(R.id.lblHFName);
        setLabelText(husbandFatherNameLabel, "Husband Father Name");
        husbandFatherNameEdit = findViewById(R.id.txtHFName);

        husbandGrandfatherNameLabel = findViewById(R.id.lblHGFName);
        setLabelText(husbandGrandfatherNameLabel, "Husband Grandfather Name");
        husbandGrandfatherNameEdit = findViewById(R.id.txtHGFName);

        husbandSurnameLabel = findViewById(R.id.lblHusbandLastName);
        setLabelText(husbandSurnameLabel, "Husband Surname");
        husbandSurnameEdit = findViewById(R.id.txtHusbandLastName);

        husCasteLabel = findViewById(R.id.lblHusCaste);
        setLabelText(husCasteLabel, "Husband Caste");
        husCasteSpinner = findViewById(R.id.spinnerHusCaste);
        // Caste and religion spinners for the husband and for the wife's father all use the same
        // getCategoryOptions() source. Each spinner is paired with a text field, such as
        // husCasteEdit, that sits next to it in the layout.
        populateSpinner(husCasteSpinner, "Select Caste", getCategoryOptions());
        husCasteEdit = findViewById(R.id.txtHusCaste);

        husReligionLabel = findViewById(R.id.lblHusReligion);
        setLabelText(husReligionLabel, "Husband Religion");
        husReligionSpinner = findViewById(R.id.spinnerHusReligion);
        populateSpinner(husReligionSpinner, "Select Religion", getCategoryOptions());
        husReligionEdit = findViewById(R.id.txtHusReligion);

        husNativePlaceLabel = findViewById(R.id.lblHVillage);
        setLabelText(husNativePlaceLabel, "Husband Native Place");
        husNativePlaceEdit = findViewById(R.id.txtHVillage);

        wifeNameLabel = findViewById(R.id.lblWifeName);
        setLabelText(wifeNameLabel, "Wife Name");
        // The familyTypeSpinner field is bound to R.id.spinnerWifeName. It is given the same
        // options list object as the husband spinner, with a different prompt.
        familyTypeSpinner = findViewById(R.id.spinnerWifeName);
        populateKeyValueSpinner(familyTypeSpinner, "Select Wife Name", options);
        familyTypeSpinner.setOnItemSelectedListener(this);

        marriageDateLabel = findViewById(R.id.lblMrgDate);
        setLabelText(marriageDateLabel, "Marriage Date");
        marriageDateEdit = findViewById(R.id.txtMrgDate);
        // A tap on the date field goes to onClick, not to the keyboard, so date entry is handled
        // in that shared method.
        marriageDateEdit.setOnClickListener(this);

        layoutWifeSelection = findViewById(R.id.layoutWifeDetails);

        wifeDetailNameLabel = findViewById(R.id.lblWName);
        setLabelText(wifeDetailNameLabel, "Wife Name");
        wifeNameField = findViewById(R.id.txtWifeName);

        wifeFatherNameLabel = findViewById(R.id.lblWFName);
        setLabelText(wifeFatherNameLabel, "Wife Father Name");
        wifeFatherNameField = findViewById(R.id.txtWFName);

        wifeGrandfatherNameLabel = findViewById(R.id.lblWGFName);
        setLabelText(wifeGrandfatherNameLabel, "Wife Grandfather Name");
        wifeGrandfatherNameField = findViewById(R.id.txtWGFName);

        wifeFatherSurnameLabel = findViewById(R.id.lblWFLastName);
        setLabelText(wifeFatherSurnameLabel, "Wife Father Surname");
        wifeSurnameField = findViewById(R.id.txtWFLastName);

        wifeFatherCasteLabel = findViewById(R.id.lblWFCaste);
        setLabelText(wifeFatherCasteLabel, "Wife Father Caste");
        wifeCasteSpinner = findViewById(R.id.spinnerWFCaste);
        populateSpinner(wifeCasteSpinner, "Select Caste", getCategoryOptions());
        wifeCasteOtherField = findViewById(R.id.txtWFCaste);

        wifeFatherReligionLabel = findViewById(R.id.lblWFReligion);
        setLabelText(wifeFatherReligionLabel, "Wife Father Religion");
        wifeFatherReligionSpinner = findViewById(R.id.spinnerWFReligion);
        populateSpinner(wifeFatherReligionSpinner, "Select Religion", getCategoryOptions());
        wifeReligionOtherField = findViewById(R.id.txtWFReligion);

        wifeFatherNativePlaceLabel = findViewById(R.id.lblWFVillage);
        setLabelText(wifeFatherNativePlaceLabel, "Wife Father Native Place");
        wifeVillageField = findViewById(R.id.txtWFVillage);

        clearMrgDateIcon = findViewById(R.id.clearMrgDate);
        // toggleClearIcon needs both the date field and its clear icon to be bound already, so
        // this call must stay after both findViewById lookups.
        toggleClearIcon(marriageDateEdit, clearMrgDateIcon);

    }

    /**
     * Binds the section for changing a marriage date: one date field that sends taps to onClick,
     * plus a clear icon linked to it in the same order as the other date sections.
     */
    private void bindNewMarriageViews() {
        changeMarriageLayout = findViewById(R.id.layoutChngMRG);

        newMarriageDateLabel = findViewById(R.id.lblNewMrgDate);
        setLabelText(newMarriageDateLabel, "Marriage Date");
        newMarriageDateEdit = findViewById(R.id.txtNewMrgDate);
        newMarriageDateEdit.setOnClickListener(this);

        clearNewMrgDateIcon = findViewById(R.id.clearNewMrgDate);
        toggleClearIcon(newMarriageDateEdit, clearNewMrgDateIcon);

    }

    /**
     * Binds the death section: a date field that sends taps to onClick, with its clear icon, and a
     * free-text reason field.
     */
    private void bindDeathViews() {
        deathLayout = findViewById(R.id.layoutDeath);

        deathDateLabel = findViewById(R.id.lblDthDate);
        setLabelText(deathDateLabel, "Date of Death");
        deathDateEdit = findViewById(R.id.txtDthDate);
        deathDateEdit.setOnClickListener(this);

        clearDthDateIcon = findViewById(R.id.clearDthDate);
        toggleClearIcon(deathDateEdit, clearDthDateIcon);

        deathReasonLabel = findViewById(R.id.lblDthReason);
        setLabelText(deathReasonLabel, "Death Reason");
        deathReasonEdit = findViewById(R.id.txtDthReason);

    }

    /**
     * Binds the divorce section: a date field with its clear icon, the certificate label, a hidden
     * link to an already attached document, and the two attach buttons.
     */
    private void bindDivorceViews() {
        divorceLayout = findViewById(R.id.layoutDivorce);

        divorceDateLabel = findViewById(R.id.lblDivDate);
        setLabelText(divorceDateLabel, "Divorce Date");
        divDateField = findViewById(R.id.txtDivDate);
        divDateField.setOnClickListener(this);

        clearDivDateIcon = findViewById(R.id.clearDivDate);
        toggleClearIcon(divDateField, clearDivDateIcon);

        divorceCertLabel = findViewById(R.id.lblDivCert);
        setLabelText(divorceCertLabel, "Attach Divorce certificate");

        divorceCertFileLabel = findViewById(R.id.lblDivCertFileName);
        setLabelText(divorceCertFileLabel, "See file");
        // The "See file" link starts hidden. Other code must make it visible once a request with a
        // supporting document is loaded.
        divorceCertFileLabel.setVisibility(View.GONE);
        divorceCertFileLabel.setClickable(false);
        // The lambda reads changeRequestJson at tap time, not at bind time, so it opens whatever
        // request was loaded last. Before any request is loaded, the null check makes a tap do
        // nothing. It expects SupprotingDoc to be non-null whenever changeRequestJson is set,
        // because isEmpty() is called on it directly. An empty document string also makes the tap
        // do nothing.
        divorceCertFileLabel.setOnClickListener(v -> {
            if(changeRequestJson != null && !changeRequestJson.SupprotingDoc.isEmpty())
                AppUtils.openLinkInApp(context, changeRequestJson.SupprotingDoc);
        });

        divorceCertFileButton = findViewById(R.id.imgAddDivCertFile);
        // Only the file-attach button is tinted with colorPrimary here. The image-attach button
        // below is just looked up, with no tint or listener in this method.
        tintIcon(divorceCertFileButton, R.color.colorPrimary);

        divorceCertImageButton = findViewById(R.id.imgAddDivCertImg);
    }

    /**
     * Binds the hobby section: three label and free-text pairs for hobby, professional hobby and
     * speciality, with no listeners or spinners.
     */
    private void bindHobbyViews() {
        hobbyLayout = findViewById(R.id.layoutHobby);

        hobbyLabel = findViewById(R.id.lblHobby);
        setLabelText(hobbyLabel, "Hobby");
        hobbyEdit = findViewById(R.id.txtHobby);

        profHobbyLabel = findViewById(R.id.lblProfHobby);
        setLabelText(profHobbyLabel, "Professional Hobby");
        profHobbyEdit = findViewById(R.id.txtProfHobby);

        specialityLabel = findViewById(R.id.lblSpeciality);
        setLabelText(specialityLabel, "Speciality");
        specialityEdit = findViewById(R.id.txtSpeciality);
    }

    /**
     * Binds the free-text other-changes section, which has a single label and text field.
     */
    private void bindOtherInfoViews() {
        otherInfoLayout = findViewById(R.id.layoutOtherInfo);

        otherChangesLabel = findViewById(R.id.lblOtherChanges);
        setLabelText(otherChangesLabel, "Other Changes");
        editOtherInfo = findViewById(R.id.txtOtherChanges);
    }

    /**
     * Builds a new list on each call. Position 0 is the "Select" prompt, so the first real type,
     * "Change Profile Name", is at position 1 and "Other information" is at position 18, the last.
     * Inserting or reordering entries changes the position of every entry after that point.
     */
    private ArrayList<String> getChangeRequestTypes() {
        ArrayList<String> list = new ArrayList<>();
        list.add("Select");
        list.add("Change Profile Name");
        list.add("Change Profile Photo");
        list.add("Change Birth Date");
        list.add("Change Official Surname");
        list.add("Education");
        list.add("Engagement");
        list.add("Occupation");
        list.add("Personal Contact Details");
        list.add("Family Address - Change, Split, Merge");
        list.add("Family Contact Details");
        list.add("New Born");
        list.add("Marriageable Info");
        list.add("New Marriage");
        list.add("Change Marriage Date");
        list.add("Death");
        list.add("Divorce");
        list.add("Hobby");
        list.add("Other information");
        return list;
    }

    /**
     * Each option pairs a three-digit string key with its display text. The keys are strings, so
     * leading zeros are kept, as in "004" for BUSINESS. The first entry has an empty label and
     * comes before the named entries. The named entries follow in alphabetical order of their
     * labels, not of their keys, so key order and display order differ.
     */
    private ArrayList<SpinnerKeyValue> getOccupationOptions() {
        ArrayList<SpinnerKeyValue> list = new ArrayList<>();
        list.add(new SpinnerKeyValue("012", ""));
        list.add(new SpinnerKeyValue("001", "AGENT"));
        list.add(new SpinnerKeyValue("004", "BUSINESS"));
        list.add(new SpinnerKeyValue("000", "Homemaker"));
        list.add(new SpinnerKeyValue("008", "PROFESSIONAL"));
        list.add(new SpinnerKeyValue("003", "RETIRED"));
        list.add(new SpinnerKeyValue("005", "SERVICE"));
        list.add(new SpinnerKeyValue("006", "STUDENT"));
        return list;
    }

    /**
     * Returns a fresh list whose position 0 is the "Select" entry and whose positions 1 to 740 are
     * fixed labels in character-code order. The result depends on no input or state, so two calls
     * give equal lists, and the caller owns the returned list outright. Because callers may work
     * by position, inserting or removing any entry shifts the index of every label after it by
     * one.
     */
    private ArrayList<String> getDegreeOptions()
    {
        // A new ArrayList is created on every call rather than kept in a field. A caller that
        // adds, removes or sorts entries in its copy therefore never changes what the next call
        // returns. Building it again each time costs 741 add calls.
        ArrayList<String> degreeOptions = new ArrayList<>();

        // "Select" is added first so it always sits at index 0, ahead of every real label. Code
        // that reads this list by position must subtract one to count labels: with 741 entries in
        // total there are 740 labels, the first at index 1. Moving this line would put "Select"
        // among the sorted labels and shift every index.
        degreeOptions.add("Select");

        // The labels from here on follow plain character-code order, not numeric order. That is
        // why "10-Mar" (index 2) comes before "10TH" (index 3): the hyphen's code is lower than
        // 'T'. It is also why "11-Mar" follows "10TH" and why "2-Mar" (index 9) only appears after
        // every label starting with "1". A new entry must be placed by the same rule to keep the
        // order intact.
        degreeOptions.add("1-Mar");
        degreeOptions.add("10-Mar");
        degreeOptions.add("10TH");
        degreeOptions.add("11-Mar");
        degreeOptions.add("11TH");
        degreeOptions.add("12-Mar");
        degreeOptions.add("12TH");
        degreeOptions.add("13TH");
        degreeOptions.add("2-Mar");
        degreeOptions.add("2YR");
        degreeOptions.add("3-Mar");
        degreeOptions.add("4-Mar");
        degreeOptions.add("5-Mar");
        degreeOptions.add("6-Mar");
        degreeOptions.add("7-Mar");
        degreeOptions.add("8-Mar");
        degreeOptions.add("9-Mar");
        // The first label beginning with a letter, "ACA", lands at index 18. The seventeen
        // digit-led labels before it fill indices 1 to 17, because digits sort ahead of capital
        // letters by character code.
        degreeOptions.add("ACA");
        degreeOptions.add("ACAMBACPA");
        degreeOptions.add("ACCA");
        degreeOptions.add("ACS");
        degreeOptions.add("ADV. IATA");
        degreeOptions.add("AERO ENGG");
        degreeOptions.add("AFA");
        degreeOptions.add("AICWA");
        degreeOptions.add("AIISA");
        degreeOptions.add("AMIE");
        degreeOptions.add("AMIE(MINNING)");
        degreeOptions.add("ARCH");
        degreeOptions.add("ARCH 2YR");
        degreeOptions.add("ARCH 3YR");
        degreeOptions.add("ARCH FINAL");
        degreeOptions.add("ART MASTER");
        degreeOptions.add("ARTS");
        degreeOptions.add("ARTS 2YR");
        degreeOptions.add("AUDIO");
        degreeOptions.add("AUTO");
        // "B.ARCH" at index 38 comes before "BA" at index 56. In character-code order a period
        // sorts ahead of any capital letter, so every "B." label must stay above the "BA" group
        // for the list to remain sorted.
        degreeOptions.add("B.ARCH");
        degreeOptions.add("B.ARCH 4YR");
        degreeOptions.add("B.ARCH 5YR");
        degreeOptions.add("B.CHEM ENGG");
        degreeOptions.add("B.ED");
        degreeOptions.add("B.ED(ECO)");
        degreeOptions.add("B.HOME SC(TEX)");
        degreeOptions.add("B.HOME SCI");
        degreeOptions.add("B.LIB SCI");
        degreeOptions.add("B.MECH ENGG");
        degreeOptions.add("B.MUSIC");
        degreeOptions.add("B.OT");
        degreeOptions.add("B.PHARM");
        degreeOptions.add("B.TECH");
        degreeOptions.add("B.TECH(CHEM)");
        degreeOptions.add("B.TECH(COMP)");
        degreeOptions.add("B.TEX");
        degreeOptions.add("B.TEXT");
        // Labels such as "BA", "BA 1YR" and "BA I" are separate exact strings. Equality checks on
        // this list, such as indexOf or contains, compare whole strings, so "BA" matches only
        // index 56 and never a longer label that starts with it.
        degreeOptions.add("BA");
        degreeOptions.add("BA 1YR");
        degreeOptions.add("BA 2YR");
        degreeOptions.add("BA 3YR");
        degreeOptions.add("BA I");
        degreeOptions.add("BA(ECO)");
        degreeOptions.add("BA(HOME SCI)");
        degreeOptions.add("BA(JAINISM)");
        degreeOptions.add("BAL MANDIR");
        degreeOptions.add("BALWADI");
        degreeOptions.add("BAMS");
        degreeOptions.add("BASM");
        degreeOptions.add("BBA");
        degreeOptions.add("BBA 1YR");
        degreeOptions.add("BBA 2YR");
        degreeOptions.add("BBM");
        degreeOptions.add("BBM 1YR");
        degreeOptions.add("BCA");
        degreeOptions.add("BCA 1YR");
        degreeOptions.add("BCA 3YR");
        degreeOptions.add("BCM");
        degreeOptions.add("BCOM");
        degreeOptions.add("BCOM 2YR");
        degreeOptions.add("BCOM 3YR");
        degreeOptions.add("BCOM FGA FFIG");
        degreeOptions.add("BCOM(COMPU SC)");
        degreeOptions.add("BCOM(COMPU)");
        degreeOptions.add("BCOM(HONS)");
        degreeOptions.add("BCS");
        degreeOptions.add("BDS");
        degreeOptions.add("BDS 2ND YR");
        degreeOptions.add("BDS FINAL");
        // Within the "BE" group a space sorts before an opening parenthesis, and both sort before
        // letters and digits. So "BE (PROD)" is at index 89, ahead of "BE 1YR" at 90, and all the
        // "BE(" labels come after every "BE " label. This is why "BE CIVIL" at index 93 and
        // "BE(CIVIL)" at index 102 are ten positions apart, even though they differ only in
        // punctuation, and are counted as two different entries.
        degreeOptions.add("BE");
        degreeOptions.add("BE (PROD)");
        degreeOptions.add("BE 1YR");
        degreeOptions.add("BE 2YR");
        degreeOptions.add("BE 3YR");
        degreeOptions.add("BE CIVIL");
        degreeOptions.add("BE COMP");
        degreeOptions.add("BE COMP 1YR");
        degreeOptions.add("BE COMP 2YR");
        degreeOptions.add("BE COMP 3YR");
        degreeOptions.add("BE FINAL");
        degreeOptions.add("BE MECH");
        degreeOptions.add("BE(CHEM)");
        degreeOptions.add("BE(CHEM) 3YR");
        degreeOptions.add("BE(CIVIL)");
        degreeOptions.add("BE(CIVIL)GDID");
        degreeOptions.add("BE(COMP SCI)");
        degreeOptions.add("BE(COMP)");
        degreeOptions.add("BE(CONST)");
        degreeOptions.add("BE(ELE & TEL)3YR");
        degreeOptions.add("BE(ELECT & COMM)");
        degreeOptions.add("BE(ELECT & TELE)");
        degreeOptions.add("BE(ELECT)");
        degreeOptions.add("BE(ELECT) 4YR");
        degreeOptions.add("BE(ELECTRO)");
        degreeOptions.add("BE(ELECTRO) 3YR");
        degreeOptions.add("BE(I PROD)");
        degreeOptions.add("BE(INFO SCI) 3YR");
        degreeOptions.add("BE(MECH)");
        degreeOptions.add("BE(MECH) 2YR");
        degreeOptions.add("BE(MECH) 4YR");
        degreeOptions.add("BE(TELE)");
        degreeOptions.add("BE(TEXT)");
        degreeOptions.add("BEE");
        degreeOptions.add("BEEC");
        degreeOptions.add("BEMS");
        degreeOptions.add("BETCH SOI WORK");
        degreeOptions.add("BFA");
        degreeOptions.add("BGL 2YR");
        degreeOptions.add("BHMS");
        degreeOptions.add("BIOMED ENGGII YR");
        degreeOptions.add("BM");
        degreeOptions.add("BMS");
        degreeOptions.add("BMS 1YR");
        degreeOptions.add("BMS 2YR");
        degreeOptions.add("BMS 3YR");
        degreeOptions.add("BP TH(MED) 1YR");
        degreeOptions.add("BS");
        degreeOptions.add("BS 3YR");
        degreeOptions.add("BS(ARCH)");
        degreeOptions.add("BS(BIO)");
        degreeOptions.add("BS(CHEM ENG)");
        degreeOptions.add("BS(CHEM)");
        degreeOptions.add("BS(COMP SCI)");
        degreeOptions.add("BS(COMP) FINAL");
        degreeOptions.add("BS(FINAL)");
        degreeOptions.add("BS(LANGUAGE)");
        degreeOptions.add("BS(MICRO)");
        degreeOptions.add("BS(MIS)");
        degreeOptions.add("BS(PHARMA)");
        // "BSC" at index 148 heads a group whose variants use a space, as in "BSC 1YR", or a
        // parenthesis, as in "BSC(AGRI)". As above, the spaced forms come first and the
        // parenthesised ones after, because of the same character-code rule.
        degreeOptions.add("BSC");
        degreeOptions.add("BSC (OT)");
        degreeOptions.add("BSC 1YR");
        degreeOptions.add("BSC 2YR");
        degreeOptions.add("BSC 3YR");
        degreeOptions.add("BSC DIP DIET");
        degreeOptions.add("BSC DMLT");
        degreeOptions.add("BSC(AGRI)");
        degreeOptions.add("BSC(BIOCHEM)");
        degreeOptions.add("BSC(BOTANY)");
        degreeOptions.add("BSC(CHEM)");
        degreeOptions.add("BSC(COMPU)");
        degreeOptions.add("BSC(ELETRO)");
        degreeOptions.add("BSC(HOME SCI)");
        degreeOptions.add("BSC(IT) 1YR");
        degreeOptions.add("BSC(MATHS)");
        degreeOptions.add("BSC(MICRO)");
        degreeOptions.add("BSC(TEXT)");
        degreeOptions.add("BSE(HONS)");
        degreeOptions.add("BT");
        degreeOptions.add("BTECH");
        degreeOptions.add("BTECH(ELECT & TELE)");
        degreeOptions.add("BUSI ADM 2YR");
        // "CA" at index 171 begins a run where "CA 1YR", "CA FINAL", "CA(F)" and "CAIIB" all
        // follow it. A space precedes '(' and '(' precedes a letter, so a new label starting with
        // "CA" must go in by that rule.
        degreeOptions.add("CA");
        degreeOptions.add("CA 1YR");
        degreeOptions.add("CA FINAL");
        degreeOptions.add("CA INTER");
        degreeOptions.add("CA(F)");
        degreeOptions.add("CA(FI)");
        degreeOptions.add("CA(FNDTN)");
        degreeOptions.add("CA(FO)");
        degreeOptions.add("CA(IN)");
        degreeOptions.add("CAIIB");
        degreeOptions.add("CATERING");
        degreeOptions.add("CCCO");
        degreeOptions.add("CFA");
        degreeOptions.add("CGA");
        degreeOptions.add("CGO");
        degreeOptions.add("CHEM");
        degreeOptions.add("CIVIL");
        degreeOptions.add("CIVIL ENGG");
        degreeOptions.add("CMLT");
        degreeOptions.add("COM");
        degreeOptions.add("COM PROG");
        degreeOptions.add("COMM");
        degreeOptions.add("COMM ART");
        degreeOptions.add("COMM ART 1YR");
        degreeOptions.add("COMP ENGG");
        degreeOptions.add("COMP ENGG 1");
        degreeOptions.add("COMP ENGG 2");
        degreeOptions.add("COMP ENGG 3");
        degreeOptions.add("COMP ENGG FINAL");
        degreeOptions.add("COMP HARD ENG");
        degreeOptions.add("COMP SC");
        degreeOptions.add("COMP SCI");
        degreeOptions.add("COMP SCI 2YR");
        degreeOptions.add("COMPU 4YR");
        degreeOptions.add("COMPUTER");
        degreeOptions.add("CPA");
        degreeOptions.add("CRS");
        // "CS" is added here and again on the next line, so it occupies both index 208 and index
        // 209, and "CS(INT)" moves to 210. ArrayList keeps both copies. indexOf("CS") returns 208
        // and lastIndexOf returns 209, so position-based and text-based lookups of this label can
        // disagree.
        degreeOptions.add("CS");
        degreeOptions.add("CS");
        degreeOptions.add("CS(INT)");
        degreeOptions.add("CTC");
        degreeOptions.add("CUTTING TEACHER");
        // Labels that differ only by a space or a period are distinct entries. "D PHARM" sits at
        // index 215 and "D.PHARM" at index 218, with "D.COM" and "D.ED" between them, because a
        // space sorts before a period. An exact-match search for one form never finds the other.
        degreeOptions.add("D ACCT");
        degreeOptions.add("D M E");
        degreeOptions.add("D PHARM");
        degreeOptions.add("D.COM");
        degreeOptions.add("D.ED");
        degreeOptions.add("D.PHARM");
        degreeOptions.add("DAC");
        degreeOptions.add("DAC DSAC");
        degreeOptions.add("DAE");
        degreeOptions.add("DAPD");
        degreeOptions.add("DARS LARS");
        degreeOptions.add("DAS");
        degreeOptions.add("DASF");
        degreeOptions.add("DAVE & PDCA");
        degreeOptions.add("DBA");
        degreeOptions.add("DBM");
        degreeOptions.add("DC IN SCI");
        degreeOptions.add("DCA");
        degreeOptions.add("DCE");
        degreeOptions.add("DCH");
        degreeOptions.add("DCHE");
        degreeOptions.add("DCM");
        degreeOptions.add("DCMS");
        degreeOptions.add("DCO");
        degreeOptions.add("DCP");
        degreeOptions.add("DCPA");
        degreeOptions.add("DCS");
        degreeOptions.add("DE");
        degreeOptions.add("DE 2YR");
        degreeOptions.add("DECCED");
        degreeOptions.add("DEE");
        degreeOptions.add("DEE DCPK");
        degreeOptions.add("DEIM");
        degreeOptions.add("DEM");
        degreeOptions.add("DENTAL TECH");
        degreeOptions.add("DEP TEXTILE");
        degreeOptions.add("DERE");
        degreeOptions.add("DETE");
        degreeOptions.add("DFD");
        degreeOptions.add("DFM");
        degreeOptions.add("DGO");
        degreeOptions.add("DHB");
        degreeOptions.add("DHMS");
        degreeOptions.add("DHP");
        degreeOptions.add("DHRH");
        degreeOptions.add("DIDES");
        degreeOptions.add("DIM");
        // The "DIP" group runs from "DIP 1YR" at index 260 to "DIP YOGA&NATU". Spacing inside
        // labels varies, for example "DIP COMP 1 YR" at index 275 against "DIP ENGG 2YR". Since
        // matching is by exact string, a value saved in one spacing matches only the entry spelled
        // the same way.
        degreeOptions.add("DIP 1YR");
        degreeOptions.add("DIP ACP");
        degreeOptions.add("DIP ACUP");
        degreeOptions.add("DIP ART");
        degreeOptions.add("DIP AUTO ENG 2YR");
        degreeOptions.add("DIP AUTO ENGG");
        degreeOptions.add("DIP BUS.M");
        degreeOptions.add("DIP BUSI ADMN");
        degreeOptions.add("DIP CHEM");
        degreeOptions.add("DIP CHEM ENG");
        degreeOptions.add("DIP CIVIL ENGG");
        degreeOptions.add("DIP COM DESG");
        degreeOptions.add("DIP COMM ART");
        degreeOptions.add("DIP COMMERCE");
        degreeOptions.add("DIP COMP");
        degreeOptions.add("DIP COMP 1 YR");
        degreeOptions.add("DIP COMP 2 YR");
        degreeOptions.add("DIP COMP 3 YR");
        degreeOptions.add("DIP COMP ENGG");
        degreeOptions.add("DIP COMPU");
        degreeOptions.add("DIP COOKING");
        degreeOptions.add("DIP CPA");
        degreeOptions.add("DIP CRAFT");
        degreeOptions.add("DIP DAVS");
        degreeOptions.add("DIP DIGI ELECTRO");
        degreeOptions.add("DIP E & M ENGG");
        degreeOptions.add("DIP ELE & TELE");
        degreeOptions.add("DIP ELEC");
        degreeOptions.add("DIP ELEC INTRUMENTAL");
        degreeOptions.add("DIP ELECT");
        degreeOptions.add("DIP ELECT ENGG");
        degreeOptions.add("DIP ELECTRICAL");
        degreeOptions.add("DIP ELECTRO");
        degreeOptions.add("DIP ELECTRO ENG");
        degreeOptions.add("DIP ELETR 2YR");
        degreeOptions.add("DIP ENGG");
        degreeOptions.add("DIP ENGG 2YR");
        degreeOptions.add("DIP EWM");
        degreeOptions.add("DIP FEBRI TECH");
        degreeOptions.add("DIP FIN");
        degreeOptions.add("DIP FIN MNGT");
        degreeOptions.add("DIP FINANCE");
        degreeOptions.add("DIP FOOTWEAR DE");
        degreeOptions.add("DIP HARD ENG");
        degreeOptions.add("DIP HOME SCI");
        degreeOptions.add("DIP HOMEO");
        degreeOptions.add("DIP HOTEL MAN");
        degreeOptions.add("DIP HRM");
        degreeOptions.add("DIP IEB");
        degreeOptions.add("DIP IETE");
        degreeOptions.add("DIP IN ACR");
        degreeOptions.add("DIP IN COMM");
        degreeOptions.add("DIP IN TTN");
        degreeOptions.add("DIP INDL ELEC");
        degreeOptions.add("DIP INST");
        degreeOptions.add("DIP INT DEC");
        degreeOptions.add("DIP INT DECO");
        degreeOptions.add("DIP INT DESI");
        degreeOptions.add("DIP IT 2YR");
        degreeOptions.add("DIP JEWELLERY");
        degreeOptions.add("DIP JOURNALISM");
        degreeOptions.add("DIP MARKETING");
        degreeOptions.add("DIP MECH ENGG");
        degreeOptions.add("DIP MECH ENGG 3YR");
        degreeOptions.add("DIP MKT & ADVER");
        degreeOptions.add("DIP PAINTING");
        degreeOptions.add("DIP PATHOLOGY");
        degreeOptions.add("DIP PHARMCY");
        degreeOptions.add("DIP PLANNING");
        degreeOptions.add("DIP PLASTIC");
        degreeOptions.add("DIP POWDER METL");
        degreeOptions.add("DIP PRINT TECH");
        degreeOptions.add("DIP PRINTING");
        degreeOptions.add("DIP PRO ST MOD");
        degreeOptions.add("DIP PROD ENGG");
        degreeOptions.add("DIP RADIO REPA");
        degreeOptions.add("DIP SCULPTURE");
        degreeOptions.add("DIP SOFT ENG");
        degreeOptions.add("DIP TAILORING");
        degreeOptions.add("DIP TELE & ELC");
        degreeOptions.add("DIP TELE 2YR");
        degreeOptions.add("DIP TELE 3YR");
        degreeOptions.add("DIP TEX");
        degreeOptions.add("DIP TOOL & DYE");
        degreeOptions.add("DIP TOURS & TRA");
        degreeOptions.add("DIP TRAVELING");
        degreeOptions.add("DIP TURNER FIT");
        degreeOptions.add("DIP YOGA&NATU");
        degreeOptions.add("DLP");
        degreeOptions.add("DM");
        degreeOptions.add("DMCD");
        degreeOptions.add("DME");
        degreeOptions.add("DMLT");
        degreeOptions.add("DMM");
        degreeOptions.add("DMRE");
        degreeOptions.add("DMS");
        degreeOptions.add("DMTC");
        degreeOptions.add("DMTL");
        degreeOptions.add("DMTM");
        degreeOptions.add("DMTT");
        degreeOptions.add("DNB");
        degreeOptions.add("DO");
        degreeOptions.add("DO 2");
        degreeOptions.add("DO FINAL");
        degreeOptions.add("DOCTOR");
        degreeOptions.add("DOMS");
        degreeOptions.add("DPA");
        degreeOptions.add("DPC");
        degreeOptions.add("DPM");
        degreeOptions.add("DRAC");
        degreeOptions.add("DRW TRS COURSE");
        degreeOptions.add("DSAC");
        degreeOptions.add("DSCI");
        degreeOptions.add("DTC");
        degreeOptions.add("DTL");
        degreeOptions.add("DTM");
        degreeOptions.add("DVD");
        degreeOptions.add("EE");
        degreeOptions.add("ELEC");
        degreeOptions.add("ELEC ENGG");
        degreeOptions.add("ELECT");
        degreeOptions.add("ELECT & TELE ENG 4YR");
        degreeOptions.add("ELECT 12TH");
        degreeOptions.add("ELECT ENGG 3YR");
        degreeOptions.add("ELECTRO COMP");
        // The numbered "ENG" labels sort as text, so "ENG 10", "ENG 11" and "ENG 12" (indices 386
        // to 388) come between "ENG 1" at 385 and "ENG 2" at 389, and "ENG 9" lands last at 396.
        // Adding "ENG 13" while keeping the order would put it at index 389 and push "ENG 2"
        // onward by one.
        degreeOptions.add("ENG 1");
        degreeOptions.add("ENG 10");
        degreeOptions.add("ENG 11");
        degreeOptions.add("ENG 12");
        degreeOptions.add("ENG 2");
        degreeOptions.add("ENG 3");
        degreeOptions.add("ENG 4");
        degreeOptions.add("ENG 5");
        degreeOptions.add("ENG 6");
        degreeOptions.add("ENG 7");
        degreeOptions.add("ENG 8");
        degreeOptions.add("ENG 9");
        degreeOptions.add("ENGG");
        degreeOptions.add("ENGG 1YR");
        degreeOptions.add("ENGG 2YR");
        degreeOptions.add("ENGG 3YR");
        degreeOptions.add("ENGG CHEM");
        degreeOptions.add("ENGG CIVIL");
        degreeOptions.add("ENGG COMP HARD");
        degreeOptions.add("ENGG FINAL");
        degreeOptions.add("FACC");
        degreeOptions.add("FAS DES");
        degreeOptions.add("FASHION DESG 2YR");
        degreeOptions.add("FASHION DESIGN");
        degreeOptions.add("FCA");
        degreeOptions.add("FCPS");
        degreeOptions.add("FCS");
        degreeOptions.add("FE(IT)");
        degreeOptions.add("FFG");
        degreeOptions.add("FIA LONDON");
        degreeOptions.add("FICS");
        degreeOptions.add("FICWA");
        degreeOptions.add("FIE");
        degreeOptions.add("FIN MANG");
        degreeOptions.add("FINAL");
        degreeOptions.add("FIV");
        degreeOptions.add("FRCA");
        degreeOptions.add("FRCS");
        degreeOptions.add("FSM");
        degreeOptions.add("FSN");
        // "FY" at index 425 precedes "FY (ELEC & COMM)" and the other "FY " labels. A bare prefix
        // always sorts before any longer string that begins with it.
        degreeOptions.add("FY");
        degreeOptions.add("FY (ELEC & COMM)");
        degreeOptions.add("FY ARTS");
        degreeOptions.add("FY BA");
        degreeOptions.add("FY BCOM");
        degreeOptions.add("FY BIT");
        degreeOptions.add("FY CA(INTER)");
        degreeOptions.add("FY COMMERCE");
        degreeOptions.add("FY DIP ENGG");
        degreeOptions.add("FY ENGINEERING");
        degreeOptions.add("FY HOME SCI");
        degreeOptions.add("FY INFOTECH");
        degreeOptions.add("FY JC");
        degreeOptions.add("FY MA");
        degreeOptions.add("FY SCIENCE");
        degreeOptions.add("GCC");
        degreeOptions.add("GCD");
        degreeOptions.add("GDA");
        degreeOptions.add("GDC");
        degreeOptions.add("GFAM");
        degreeOptions.add("GIS");
        degreeOptions.add("GOVT DIP ARCH");
        degreeOptions.add("GRAD ACCOUNT");
        degreeOptions.add("GRADUATE");
        degreeOptions.add("GRADUATION");
        degreeOptions.add("GRADUATION 2YR");
        degreeOptions.add("GRI");
        // The "GUJ" series runs 1 to 12 in text order, so "GUJ 1" is at index 452 and "GUJ 2" only
        // at index 456, after "GUJ 10", "GUJ 11" and "GUJ 12".
        degreeOptions.add("GUJ 1");
        degreeOptions.add("GUJ 10");
        degreeOptions.add("GUJ 11");
        degreeOptions.add("GUJ 12");
        degreeOptions.add("GUJ 2");
        degreeOptions.add("GUJ 3");
        degreeOptions.add("GUJ 4");
        degreeOptions.add("GUJ 5");
        degreeOptions.add("GUJ 6");
        degreeOptions.add("GUJ 7");
        degreeOptions.add("GUJ 8");
        degreeOptions.add("GUJ 9");
        degreeOptions.add("HARD ENGG");
        degreeOptions.add("HBM");
        // The "HIN" series goes 1 to 10, with "HIN 10" at index 467 placed between "HIN 1" at 466
        // and "HIN 2" at 468. The next index is always the next string in text order, not the next
        // number.
        degreeOptions.add("HIN 1");
        degreeOptions.add("HIN 10");
        degreeOptions.add("HIN 2");
        degreeOptions.add("HIN 3");
        degreeOptions.add("HIN 4");
        degreeOptions.add("HIN 5");
        degreeOptions.add("HIN 6");
        degreeOptions.add("HIN 7");
        degreeOptions.add("HIN 8");
        degreeOptions.add("HIN 9");
        degreeOptions.add("HMCT");
        degreeOptions.add("HMDS");
        degreeOptions.add("HMDS DEH");
        degreeOptions.add("HO.MEDICAL DIP.S");
        degreeOptions.add("HOM SCI");
        degreeOptions.add("HOME SCI");
        degreeOptions.add("HOME SCI 2YR");
        degreeOptions.add("HOTEL MANG 1YR");
        degreeOptions.add("HOTEL MANG 2YR");
        degreeOptions.add("HOTEL MNGT");
        degreeOptions.add("HSC");
        degreeOptions.add("HSM");
        degreeOptions.add("I.P. ENGG 1YR");
        degreeOptions.add("I.SC");
        degreeOptions.add("IATA");
        degreeOptions.add("ICSC");
        degreeOptions.add("ICSE");
        degreeOptions.add("ICWA");
        degreeOptions.add("ICWA INT");
        degreeOptions.add("IDD");
        degreeOptions.add("IES");
        degreeOptions.add("IFS");
        degreeOptions.add("IIT FINAL");
        degreeOptions.add("IITC");
        degreeOptions.add("IN PROBLEM");
        degreeOptions.add("IND ELECTR 2YR");
        degreeOptions.add("INST TECH");
        degreeOptions.add("INT");
        degreeOptions.add("INT ARTS");
        degreeOptions.add("INT CA");
        degreeOptions.add("INT COMMERCE");
        degreeOptions.add("INT DEC");
        degreeOptions.add("INT DES");
        degreeOptions.add("INT DES 1YR");
        degreeOptions.add("INT DESG");
        degreeOptions.add("INT DESIGNING");
        degreeOptions.add("INT DIP DM & CD");
        degreeOptions.add("INT DSGN");
        degreeOptions.add("INT FAS DES");
        degreeOptions.add("INT SCI");
        degreeOptions.add("INT SCI GCD");
        degreeOptions.add("INT SCIENCE");
        degreeOptions.add("INTER");
        degreeOptions.add("INTER CA");
        degreeOptions.add("INTER CS");
        degreeOptions.add("INTER DESIGNER");
        degreeOptions.add("IPS");
        degreeOptions.add("IRS");
        degreeOptions.add("IT");
        degreeOptions.add("IT 1YR");
        degreeOptions.add("IT 2YR");
        degreeOptions.add("IT ENGG");
        degreeOptions.add("ITI");
        degreeOptions.add("ITI ELEC");
        degreeOptions.add("ITI MECH");
        degreeOptions.add("ITI TAILORING");
        degreeOptions.add("JODC");
        degreeOptions.add("JR BCOM");
        degreeOptions.add("JR KG");
        // The "KAN" series holds nine single-digit labels, "KAN 1" at index 535 through "KAN 9" at
        // 543. Since none has two digits, here the text order and numeric order happen to agree.
        degreeOptions.add("KAN 1");
        degreeOptions.add("KAN 2");
        degreeOptions.add("KAN 3");
        degreeOptions.add("KAN 4");
        degreeOptions.add("KAN 5");
        degreeOptions.add("KAN 6");
        degreeOptions.add("KAN 7");
        degreeOptions.add("KAN 8");
        degreeOptions.add("KAN 9");
        degreeOptions.add("KG");
        degreeOptions.add("LCEH");
        degreeOptions.add("LCPS");
        degreeOptions.add("LEE");
        degreeOptions.add("LIC");
        degreeOptions.add("LLB");
        degreeOptions.add("LLB 2YR");
        degreeOptions.add("LLB 4 SEM");
        degreeOptions.add("LLB(GEN)");
        degreeOptions.add("LLM");
        // "LME" is added here and again on the next line, giving indices 554 and 555 with the same
        // text. As with "CS", indexOf finds only 554, and the list holds 738 distinct strings
        // among its 740 labels.
        degreeOptions.add("LME");
        degreeOptions.add("LME");
        degreeOptions.add("LTM");
        // "M PHARM" (557), "M TECH" (558), "M.TECH" (559) and, much later, "MTECH" (648) are four
        // separate entries. A space sorts before a period, and both sort before 'A', so "MTECH"
        // falls after every "MS" label, about ninety positions further down.
        degreeOptions.add("M PHARM");
        degreeOptions.add("M TECH");
        degreeOptions.add("M.TECH");
        degreeOptions.add("MA");
        degreeOptions.add("MA (ECO)");
        degreeOptions.add("MA (POLT SCI)");
        degreeOptions.add("MA 1YR");
        degreeOptions.add("MA FINAL");
        degreeOptions.add("MA M.PHIL");
        degreeOptions.add("MA PHD(ARCHIO)");
        degreeOptions.add("MA PSYCHO");
        degreeOptions.add("MA(ECO)");
        // The "MAL" series starts at 6, so "MAL 6" at index 569 is its first entry, and it runs
        // through "MAL 9". A new lower-numbered "MAL" label must go in ahead of it.
        degreeOptions.add("MAL 6");
        degreeOptions.add("MAL 7");
        degreeOptions.add("MAL 8");
        degreeOptions.add("MAL 9");
        degreeOptions.add("MANAGE 1YR");
        degreeOptions.add("MARKETING");
        degreeOptions.add("MATRIC");
        degreeOptions.add("MBA");
        degreeOptions.add("MBA 1");
        degreeOptions.add("MBA 1YR");
        degreeOptions.add("MBA 2YR");
        degreeOptions.add("MBA(HOSP MNGT)");
        degreeOptions.add("MBA(REST MNGT)");
        degreeOptions.add("MBA(USA)");
        degreeOptions.add("MBBS");
        degreeOptions.add("MBBS 1YR");
        degreeOptions.add("MBBS 2YR");
        degreeOptions.add("MBBS 3YR");
        degreeOptions.add("MBBS(PHYSIO)");
        degreeOptions.add("MBCHB");
        degreeOptions.add("MBM");
        degreeOptions.add("MCA");
        degreeOptions.add("MCC");
        degreeOptions.add("MCE");
        degreeOptions.add("MCOM");
        degreeOptions.add("MCOM 1YR");
        degreeOptions.add("MCOM 2YR");
        degreeOptions.add("MCOM P1");
        degreeOptions.add("MCOM P2");
        degreeOptions.add("MCPS");
        degreeOptions.add("MCS");
        degreeOptions.add("MCSE");
        degreeOptions.add("MCSE(H/W NETWR)");
        degreeOptions.add("MD");
        degreeOptions.add("MD(ANESTHE)");
        degreeOptions.add("MD(GYN)");
        degreeOptions.add("MD(MED)");
        degreeOptions.add("MD(PATHOLOGY)");
        degreeOptions.add("MDS");
        degreeOptions.add("ME");
        degreeOptions.add("ME(CHEM)");
        degreeOptions.add("ME(ELECTR)");
        degreeOptions.add("ME(MECH)");
        degreeOptions.add("MECH");
        degreeOptions.add("MECH ENGG");
        degreeOptions.add("MECH ENGG 1YR");
        degreeOptions.add("MECH ENGG 2YR");
        degreeOptions.add("MECH ENGG 3YR");
        degreeOptions.add("MEDICAL");
        degreeOptions.add("MEDICINE");
        degreeOptions.add("MFA");
        degreeOptions.add("MFM");
        degreeOptions.add("MHD");
        degreeOptions.add("MHSC");
        degreeOptions.add("MIB");
        degreeOptions.add("MICRO");
        degreeOptions.add("MIM");
        degreeOptions.add("MLT");
        degreeOptions.add("MMS");
        degreeOptions.add("MMS 1YR");
        degreeOptions.add("MNG INF SYS 2YR");
        degreeOptions.add("MONTESARY");
        degreeOptions.add("MS");
        degreeOptions.add("MS ARCH");
        degreeOptions.add("MS(CIVL ENGG)");
        degreeOptions.add("MS(COMP)");
        degreeOptions.add("MS(COMPU)");
        degreeOptions.add("MS(COMPUTER)");
        degreeOptions.add("MS(PHARMA)");
        degreeOptions.add("MS(PHYSIOLOGY)");
        degreeOptions.add("MSASR");
        degreeOptions.add("MSC");
        degreeOptions.add("MSC 1YR");
        degreeOptions.add("MSC 2YR");
        degreeOptions.add("MSC(CHEM)");
        degreeOptions.add("MSC(COMP)");
        degreeOptions.add("MSC(MICRO)");
        degreeOptions.add("MSERT");
        degreeOptions.add("MSW");
        degreeOptions.add("MTECH");
        degreeOptions.add("N MATRIC");
        degreeOptions.add("NC");
        degreeOptions.add("NID DIPLOMA");
        // "NO DETAILS GIVEN" at index 652 is an ordinary sorted label, distinct from the "Select"
        // entry at index 0. A check for "no choice made" that tests only index 0 treats this entry
        // as a real selection.
        degreeOptions.add("NO DETAILS GIVEN");
        degreeOptions.add("NON GRADUATE");
        degreeOptions.add("NTT");
        degreeOptions.add("NURSERY");
        degreeOptions.add("NURSING");
        degreeOptions.add("OPHTH");
        degreeOptions.add("PDC");
        degreeOptions.add("PDC 1YR");
        degreeOptions.add("PDC 2YR");
        degreeOptions.add("PG (DIET)");
        degreeOptions.add("PG DBA");
        degreeOptions.add("PG DCA");
        degreeOptions.add("PG DCM");
        degreeOptions.add("PG DEE");
        degreeOptions.add("PGD");
        degreeOptions.add("PGD IMP EXP");
        degreeOptions.add("PGDCA");
        degreeOptions.add("PGDFA");
        degreeOptions.add("PGDFT");
        degreeOptions.add("PGDIS");
        degreeOptions.add("PGDN");
        degreeOptions.add("PGDP");
        degreeOptions.add("PGDSM");
        degreeOptions.add("PGSM");
        degreeOptions.add("PHD");
        degreeOptions.add("PHD (AGRI)");
        degreeOptions.add("PHD (CHEM ENGG)");
        degreeOptions.add("PHD (CHEM)");
        degreeOptions.add("PHD (ENGG)");
        degreeOptions.add("PHD (PHARMA)");
        degreeOptions.add("PHD(ENGG)");
        degreeOptions.add("PHD(MED)");
        degreeOptions.add("PHD(PHILOS)");
        degreeOptions.add("PHOTOGRAPHY");
        degreeOptions.add("PHYSIOTHERAPY");
        degreeOptions.add("PLAY GROUP");
        degreeOptions.add("PMC");
        degreeOptions.add("POLY TECHNIC 3YR");
        degreeOptions.add("PRE COMMERCE");
        degreeOptions.add("PRE MEDICAL 2YR");
        degreeOptions.add("PTC");
        degreeOptions.add("PTEC");
        degreeOptions.add("PUC");
        degreeOptions.add("PUC 1YR");
        degreeOptions.add("PUC 2YR");
        degreeOptions.add("PUC ARTS");
        degreeOptions.add("PWD");
        degreeOptions.add("RADIOLOGIST");
        degreeOptions.add("RNRM");
        degreeOptions.add("RPT");
        degreeOptions.add("RS");
        degreeOptions.add("SANITARY ENGG");
        degreeOptions.add("SCI");
        degreeOptions.add("SCIENCE 1YR");
        degreeOptions.add("SCIENCE 2YR");
        degreeOptions.add("SOFT ENGG");
        degreeOptions.add("SOLAR SCIENCE");
        degreeOptions.add("SOLICITOR");
        degreeOptions.add("SR CAMB");
        degreeOptions.add("SR KG");
        degreeOptions.add("SSC");
        degreeOptions.add("SSLC");
        degreeOptions.add("STC");
        degreeOptions.add("SY BA");
        degreeOptions.add("SY BCOM");
        degreeOptions.add("SY DIP ENGG");
        degreeOptions.add("SYJC");
        degreeOptions.add("SYJC ARTS");
        degreeOptions.add("SYJC COMMERCE");
        degreeOptions.add("SYJC FAS DES");
        degreeOptions.add("SYJC HOME SCI");
        degreeOptions.add("SYJC SCI");
        degreeOptions.add("TECH");
        // The "TEL" series holds 2, 6, 7, 8 and 9, starting at index 725. Numbers not listed
        // simply have no entry, so the series has gaps rather than a fixed stride.
        degreeOptions.add("TEL 2");
        degreeOptions.add("TEL 6");
        degreeOptions.add("TEL 7");
        degreeOptions.add("TEL 8");
        degreeOptions.add("TEL 9");
        degreeOptions.add("TELECOM 1YR");
        degreeOptions.add("TEXT");
        degreeOptions.add("TEXT DES");
        degreeOptions.add("TEXT DESIGNR");
        degreeOptions.add("TEXT ENGG");
        degreeOptions.add("TOOL & DYES ENGG");
        degreeOptions.add("TTC");
        degreeOptions.add("TV TECHNI");
        degreeOptions.add("TVJ GRADUATION");
        degreeOptions.add("TVS");
        // "TY BA" is the last label, at index 740, making the list size 741. Appending a new entry
        // after it is only consistent with the sort order if its text sorts after "TY BA".
        degreeOptions.add("TY BA");

        // The caller receives the list just built, with no copy kept here. Whatever the caller
        // does to it affects only that caller's instance, and the next call starts over from
        // "Select".
        return degreeOptions;
    }

    /**
     * Every option list starts with a placeholder at position 0, which the build methods treat as
     * no choice, so real choices start at position 1.
     */
    private ArrayList<String> getLanguageOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("Select");
        options.add("Kutchi");
        options.add("Gujarati");
        options.add("English");
        options.add("Marathi");
        options.add("Hindi");
        options.add("Kannada");
        options.add("Telugu");
        options.add("Tamil");
        options.add("Malyalam");
        options.add("Bengali");
        options.add("Sanskrit");
        options.add("Semi English");
        options.add("French");
        return options;
    }

    private ArrayList<String> getYesNoOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("Select");
        options.add("Yes");
        options.add("No");
        return options;
    }

    private ArrayList<String> getCategoryOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("Select");
        options.add("KDO");
        options.add("Other");
        return options;
    }

    private ArrayList<String> getHeightOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("Select");
        // Heights from 3 Ft 0 Inch up to 8 Ft 0 Inch
        for (int f = 3; f <= 8; f++) {
            for (int i = 0; i <= 11; i++) {
                String feet = String.valueOf(f);
                String inch = String.valueOf(i);
                // The centimetre value counts 30 per foot and 2.54 per inch, rounded up; for
                // example 5 Ft 6 Inch gives ceil(150 + 15.24) = 166. buildMatrimonyRequest later
                // reads this number back out of the parentheses.
                int cm = (int) Math.ceil((f * 30) + (i * 2.54));
                options.add(feet + " Ft " + inch + " Inch (" + String.valueOf(cm) + " cm)");
                if (f == 8) {
                    break;
                }
            }
        }
        return options;
    }

    private ArrayList<String> getHourOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("Hour");
        for (int hour = 1; hour <= 12; hour++) {
            // Zero-padded, so hour 7 appears as "07" and goes into BirthTime as typed.
            options.add(String.format("%02d", hour));
        }
        return options;
    }

    private ArrayList<String> getMinuteOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("Minute");
        // Minute 0 sits at position 1 as "00", because position 0 holds the "Minute" label;
        // buildMatrimonyRequest tests positions, not values.
        for (int minute = 0; minute <= 59; minute++) {
            options.add(String.format("%02d", minute));
        }
        return options;
    }

    /**
     * There is no placeholder here, so one of AM or PM is always selected and gets appended to the
     * birth time.
     */
    private ArrayList<String> getMeridiemOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("AM");
        options.add("PM");
        return options;
    }

    /**
     * Sets the loading images and every section to GONE so that a show method can reveal just one.
     * The husband and wife detail layouts are not touched here, and buildMarriageRequest reads
     * their visibility to decide whether caste defaults to "KDO".
     */
    private void hideAllSections() {
        maleImageView.setVisibility(View.GONE);
        femaleImageView.setVisibility(View.GONE);
        profileNameLayout.setVisibility(View.GONE);
        profilePhotoLayout.setVisibility(View.GONE);
        birthDateLayout.setVisibility(View.GONE);
        officialSurnameLayout.setVisibility(View.GONE);
        educationLayout.setVisibility(View.GONE);
        occupationLayout.setVisibility(View.GONE);
        personalContactLayout.setVisibility(View.GONE);
        familyAddressLayout.setVisibility(View.GONE);
        addressAssignmentLayout.setVisibility(View.GONE);
        familyContactLayout.setVisibility(View.GONE);
        newBornLayout.setVisibility(View.GONE);
        horoscopeLayout.setVisibility(View.GONE);
        newMarriageLayout.setVisibility(View.GONE);
        changeMarriageLayout.setVisibility(View.GONE);
        deathLayout.setVisibility(View.GONE);
        divorceLayout.setVisibility(View.GONE);
        hobbyLayout.setVisibility(View.GONE);
        otherInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Each show method makes the first loading image and its own section visible and then calls
     * loadChangeRequestList. They rely on hideAllSections having run first, or earlier sections
     * stay visible.
     */
    private void showProfileNameSection() {
        maleImageView.setVisibility(View.VISIBLE);
        profileNameLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showProfilePhotoSection() {
        maleImageView.setVisibility(View.VISIBLE);
        profilePhotoLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showBirthDateSection() {
        maleImageView.setVisibility(View.VISIBLE);
        birthDateLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showOfficialSurnameSection() {
        maleImageView.setVisibility(View.VISIBLE);
        officialSurnameLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showEducationSection() {
        maleImageView.setVisibility(View.VISIBLE);
        educationLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    /**
     * Unlike the others, it reveals no section layout and only shows the loading image.
     */
    private void showPhotoOnly() {
        maleImageView.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showOccupationSection() {
        maleImageView.setVisibility(View.VISIBLE);
        occupationLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showPersonalContactSection() {
        maleImageView.setVisibility(View.VISIBLE);
        personalContactLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showFamilyAddressSection() {
        maleImageView.setVisibility(View.VISIBLE);
        familyAddressLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    /**
     * Finds the item whose id equals the given id and copies its id and name into a new pair. It
     * then asks the spinner's KeyValueSpinnerAdapter for that pair's position. When no id matches,
     * the lookup is made with an empty id and name.
     */
    private int getSpinnerPosition(Spinner spinner, ArrayList<SpinnerKeyValue> items, String id) {
        SpinnerKeyValue selection = new SpinnerKeyValue("", "");
        for (SpinnerKeyValue item : items) {
            if (item.getId().equals(id)) {
                selection.setId(item.getId());
                selection.setName(item.getName());
                break;
            }
        }
        return ((KeyValueSpinnerAdapter) spinner.getAdapter()).getPosition(selection);
    }

    /**
     * Splits the selected id on semicolons and drops any spaces around them; for example "101 ;
     * 202" gives ["101", "202"]. An id with no semicolon comes back as a one-element list.
     */
    private List<String> splitSpinnerIds(Spinner spinner) {
        String ids = ((SpinnerKeyValue) spinner.getSelectedItem()).getId();
        String[] parts = ids.split("\\s*;\\s*");
        return Arrays.asList(parts);
    }

    /**
     * Shows a progress dialog, then asks the server for one change request by id, with one retry
     * and immediate priority.
     */
    private void loadChangeRequest(long requestId) {
        showProgressDialog("Loading.Please wait...");
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetChangeRequest");
        params.put("ChangeRequestID", String.valueOf(requestId));
        ServerRequest request = new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(), params);
        request.setRetryCount(1);
        request.sendRequest("Get Change Request", Request.Priority.IMMEDIATE, 0L, false);
    }

    /**
     * Checks the Volley cache under the file URL first; a hit is decoded straight from its bytes
     * with no network call.
     */
    private void loadRequestImage(long requestId, String gender, String fileUrl) {
        Cache.Entry cached = RequestManager.getInstance().getRequestQueue().getCache().get(fileUrl);
        if (cached == null) {
            // On a miss the target view first gets the loading placeholder, because setPhotoByType
            // is passed a null bitmap. The fetch is queued only while the network is connected, so
            // offline the placeholder stays.
            setPhotoByType((Bitmap) null, gender);
            if (AppUtils.isNetworkConnected()) {
                ResizableImageRequest imageRequest = new ResizableImageRequest(fileUrl, createImageListener(gender), 0, 0, Bitmap.Config.ARGB_8888, createImageErrorListener(gender));
                imageRequest.setShouldCache(true);
                // Sets a 20000 ms timeout with 2 retries and a backoff multiplier of 1.0. Because
                // shouldCache is true, the next call for the same URL takes the cache branch
                // above.
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
                imageRequest.setPriority(Request.Priority.HIGH);
                RequestManager.getInstance().addToRequestQueue(imageRequest, "Request Image " + String.valueOf(requestId));
            }
        } else {
            setPhotoByType(BitmapFactory.decodeByteArray(cached.data, 0, cached.data.length), gender);
        }
    }

    /**
     * Routes a bitmap by change type: 2 goes to the front photo, 3 to the document view, 11 to the
     * baby photo and 16 to the divorce document. Any other type is ignored. For 3 and 16 the
     * matching attach icon is also tinted with the primary colour to show a file is present.
     */
    private void setRequestPhoto(Bitmap bitmap) {
        int type = reqTypeSpinner.getSelectedItemPosition();
        if (type != 2) {
            if (type == 3) {
                addBirthCertImageIcon.setImageBitmap(bitmap);
                tintIcon(addBirthCertFileIcon, R.color.colorPrimary);
                return;
            } else if (type != 11) {
                if (type != 16) {
                    return;
                }
                divorceCertImageButton.setImageBitmap(bitmap);
                tintIcon(divorceCertFileButton, R.color.colorPrimary);
                return;
            } else {
                babyPhotoView.setImageBitmap(bitmap);
                return;
            }
        }
        personImage.setImageBitmap(bitmap);
    }

    /**
     * Picks one of the two loading image views by change type. For types 11, 14 and 16 it also
     * uses the gender: "M" goes to the first view and anything else to the second, so gender must
     * be non-null for those types. Types 0 and any not listed change nothing.
     */
    private void setPhotoByType(Bitmap bitmap, String gender) {
        ImageView target;
        int type = reqTypeSpinner.getSelectedItemPosition();
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 15:
            case 17:
            case 18:
                target = maleImageView;
                break;
            case 11:
                if (gender.equals("M")) {
                    target = maleImageView;
                    break;
                } else {
                    target = femaleImageView;
                    break;
                }
            case 14:
                if (gender.equals("M")) {
                    target = maleImageView;
                    break;
                } else {
                    target = femaleImageView;
                    break;
                }
            case 16:
                if (gender.equals("M")) {
                    target = maleImageView;
                    break;
                } else {
                    target = femaleImageView;
                    break;
                }
            default:
                return;
        }
        setImageOrPlaceholder(target, bitmap);
    }

    /**
     * Maps each date field's view id to its clear icon and hands both to toggleClearIcon. Any
     * other view id is ignored.
     */
    private void updateDateDisplay(View view) {
        ImageView clearIcon;
        switch (view.getId()) {
            case R.id.txtBirth:
                clearIcon = birthdateIconView;
                break;
            case R.id.txtDivDate:
                clearIcon = clearDivDateIcon;
                break;
            case R.id.txtDthDate:
                clearIcon = clearDthDateIcon;
                break;
            case R.id.txtMrgDate:
                clearIcon = clearMrgDateIcon;
                break;
            case R.id.txtNewBirth:
                clearIcon = birthdateIconView2;
                break;
            case R.id.txtNewMrgDate:
                clearIcon = clearNewMrgDateIcon;
                break;
            default:
                return;
        }
        toggleClearIcon(view, clearIcon);
    }

    private void toggleClearIcon(View view, ImageView clearIcon) {
        // A date made only of spaces counts as empty, so the icon is hidden.
        clearIcon.setVisibility(((EditText) view).getText().toString().trim().length() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Seeds the shared calendar from the field's dd/MM/yyyy text when there is some, otherwise
     * from today. If the text cannot be parsed, the calendar keeps its earlier date.
     */
    private void pickDate(View view, String title) {
        EditText dateField = (EditText) view;
        if (dateField.getText().toString().trim().length() != 0) {
            String dateText = dateField.getText().toString().trim();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            try {
                calendar.setTime(formatter.parse(dateText));
            } catch (ParseException e) {
            }
        } else {
            calendar = Calendar.getInstance();
            // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; setting them to today's
            // values keeps only the date part of the current moment.
            calendar.set(calendar.get(1), calendar.get(2), calendar.get(5));
        }
        // Passes 1800 and the current year to DatePickerHelper along with the seeded calendar and
        // a listener that writes the result back.
        new DatePickerHelper(context, title, 1800, Calendar.getInstance().get(1), calendar, new DatePickerHelper.DatePickerListener() {
            @Override
            public void onDateSet(Dialog dialog, Calendar selected) {
                dialog.dismiss();
                // Copies only year, month and day from the picked date into the shared calendar,
                // then writes the same date to the field as dd/MM/yyyy and refreshes its clear
                // icon.
                calendar.set(1, selected.get(1));
                calendar.set(2, selected.get(2));
                calendar.set(5, selected.get(5));
                ((EditText) view).setText(new SimpleDateFormat("dd/MM/yyyy").format(selected.getTime()));
                updateDateDisplay(view);
            }

            @Override
            public void onCancel(Dialog dialog) {
                // Cancelling still refreshes the clear icon and hands focus back toward the
                // field's parent.
                updateDateDisplay(view);
                dialog.dismiss();
                requestParentFocus(view);
            }
        }, false).show();
    }

    /**
     * Clears the field, then appends the value, so the field ends up holding exactly the given
     * text.
     */
    private void replaceText(EditText field, CharSequence value) {
        field.setText("");
        field.append(value);
    }

    private void tintIcon(ImageView icon, int colorRes) {
        icon.setColorFilter(ContextCompat.getColor(context, colorRes));
    }

    /**
     * A null bitmap shows the loading_img drawable at 90 × 90 instead, so a view is never left
     * empty while a fetch is pending.
     */
    private void setImageOrPlaceholder(ImageView target, Bitmap bitmap) {
        if (bitmap != null) {
            target.setImageBitmap(bitmap);
        } else {
            AppUtils.loadImageInto(context, Integer.valueOf(R.drawable.loading_img), target, 90, 90);
        }
    }

    /**
     * The prompt text is passed through a TextView and AppUtils.applyNativeFace first. Only the
     * resulting text is kept for the spinner prompt.
     */
    private void setSpinnerPrompt(Spinner spinner, String text) {
        TextView prompt = new TextView(context);
        prompt.setText(text);
        AppUtils.applyNativeFace(context, prompt);
        spinner.setPrompt(prompt.getText());
    }

    /**
     * On first use, or while the adapter is empty, a new adapter is installed with the prompt, and
     * position 0 is selected. Later calls refill the same adapter in place and leave the current
     * selection position unchanged.
     */
    private void populateKeyValueSpinner(Spinner spinner, String hint, ArrayList<SpinnerKeyValue> items) {
        if (spinner.getAdapter() == null || spinner.getAdapter().getCount() <= 0) {
            spinner.setAdapter(new KeyValueSpinnerAdapter(context, items, false));
            setSpinnerPrompt(spinner, hint);
            spinner.setSelection(0);
            return;
        }
        KeyValueSpinnerAdapter adapter = (KeyValueSpinnerAdapter) spinner.getAdapter();
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    private void setLabelText(TextView label, String text) {
        label.setText(text);
    }

    /**
     * Selects the spinner entry whose label equals the request's RequestType and locks the
     * spinner, since every later step reads its position. A request whose status is Approved or
     * Canceled, in any letter case, has buttonLayoutCard hidden.
     */
    private void fillForm(GetJSONResponseHelper.ChangeRequestJson request) {
        reqTypeSpinner.setSelection(((StringSpinnerAdapter) reqTypeSpinner.getAdapter()).getPosition(request.RequestType));
        reqTypeSpinner.setEnabled(false);
        showLoadingState();
        if (request.Status.equalsIgnoreCase("Approved") || request.Status.equalsIgnoreCase("Canceled")) {
            buttonLayoutCard.setVisibility(View.GONE);
        }
        // Position 0, or a type label that matches no entry, fills no section, but the submitted
        // cell is still filled.
        switch (reqTypeSpinner.getSelectedItemPosition()) {
            case 1:
                fillNameFields(request);
                break;
            case 2:
                applyImageFromRequest(request);
                break;
            case 3:
                fillSupportingDocument(request);
                break;
            case 4:
                fillOtherLastName(request);
                break;
            case 5:
                fillEducation(request);
                break;
            case 6:
                fillPhotoSection(request);
                break;
            case 7:
                fillBusinessDetails(request);
                break;
            case 8:
                fillContactDetails(request);
                break;
            case 9:
                fillAddressDetails(request);
                break;
            case 10:
                fillHomePhones(request);
                break;
            case 11:
                fillPersonalDetails(request);
                break;
            case 12:
                fillNameSection(request);
                break;
            case 13:
                fillSpouseSection(request);
                break;
            case 14:
                fillMarriageDateSection(request);
                break;
            case 15:
                fillDeathSection(request);
                break;
            case 16:
                fillDivorceSection(request);
                break;
            case 17:
                fillHobbySection(request);
                break;
            case 18:
                fillOtherInfoSection(request);
                break;
        }
        fillSubmittedCell(request);
    }

    /**
     * Sets the shared FontHelper to the app's current language and font before it formats the
     * translated text, which goes together with the crouton anchor view id to the message call.
     */
    private void showCrouton(CharSequence text) {
        FontHelper fontHelper = FontHelper.getInstance(context);
        fontHelper.setFont(VVPollApp.getInstance().getLanguage(), VVPollApp.getInstance().getFontForLanguage());
        Crouton.makeText(this, fontHelper.formatText(VVPollApp.getInstance().translate(text.toString()), " "), Style.ALERT,
                R.id.fl_crouton_anchor).show();
    }

    /**
     * Shows the message inline in the message label rather than as a transient popup.
     */
    private void showErrorMessage(String message) {
        toolbarTitleView.setText(message);
        AppUtils.applyNativeFace(context, toolbarTitleView);
    }

    /**
     * Asks the server to prefill a new request, sending the selected change type label together
     * with the profile and spouse profile ids, with one retry and immediate priority.
     */
    private void prefillRequest(String profileId, String spouseId) {
        Map<String, String> params = new HashMap<>();
        params.put("f", "PrefillChangeRequest");
        params.put("ChangeRequestType", reqTypeSpinner.getSelectedItem().toString());
        params.put("ProfileID", profileId);
        params.put("SpouseProfileID", spouseId);
        ServerRequest request = new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(), params);
        request.setRetryCount(1);
        request.sendRequest("Pre fill Change Request" + reqTypeSpinner.getSelectedItem().toString(), Request.Priority.IMMEDIATE, 0L, false);
    }

    /**
     * Focuses the bad field, shows the message, asks the parent to bring the field into view and
     * opens the keyboard only if the field can take focus. It always returns false, so a validator
     * can return its result directly to signal failure.
     */
    private boolean focusInvalidField(View field, CharSequence message) {
        field.requestFocus();
        showCrouton(message);
        field.getParent().requestChildFocus(field, field);
        if (field.isFocusable()) {
            showKeyboard();
        }
        return false;
    }

    private boolean isEmptyInput(EditText field) {
        return field.getText().toString().trim().length() == 0;
    }

    /**
     * An empty field passes, so optional fields are only checked when filled in; for example "" is
     * valid but "12a" fails a digits-only regex. Required fields need a separate isEmptyInput
     * check.
     */
    private boolean isInvalidRegex(EditText field, String regex) {
        return !isEmptyInput(field) && !Pattern.matches(regex, field.getText().toString().trim());
    }

    /**
     * Behaves like isInvalidRegex but uses a precompiled Pattern.
     */
    private boolean isInvalidPattern(EditText field, Pattern pattern) {
        return !isEmptyInput(field) && !pattern.matcher(field.getText().toString().trim()).matches();
    }

    /**
     * Returns null when the residence phone checks fail, and callers must treat null as a stopped
     * submission. Otherwise each phone and STD field is copied trimmed, one to one.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildProfileRequest() {
        if (!validateResidencePhones()) {
            return null;
        }
        GetJSONResponseHelper.ChangeRequestJson request = new GetJSONResponseHelper().new ChangeRequestJson();
        request.ReqProfileID = getSpinnerId(personNameSpinner);
        request.HomeSTD1 = homePhone1StdField.getText().toString().trim();
        request.HomePhone1 = homePhone1Field.getText().toString().trim();
        request.HomeSTD2 = homePhone2StdField.getText().toString().trim();
        request.HomePhone2 = homePhone2Field.getText().toString().trim();
        request.HomeMobile1 = homeMobile1Field.getText().toString().trim();
        request.HomeMobile2 = homeMobile2Field.getText().toString().trim();
        return request;
    }

    /**
     * After validation it copies the baby's names and birth date as typed. Gender is "M" only when
     * the male radio is checked, so no selection also gives "F".
     */
    private GetJSONResponseHelper.ChangeRequestJson buildBabyRequest() {
        if (!validateBabyDetails()) {
            return null;
        }
        GetJSONResponseHelper.ChangeRequestJson request = new GetJSONResponseHelper().new ChangeRequestJson();
        request.BabyName = babyNameField.getText().toString().trim();
        request.GujaratiName = babyGujNameField.getText().toString().trim();
        request.Birthdate = birthdateField2.getText().toString().trim();
        request.Gender = genderGroup.getCheckedRadioButtonId() == R.id.radioMale ? "M" : "F";
        // The couple spinner id must hold at least two numeric parts, father first then mother;
        // for example "101;202" gives father 101 and mother 202. Fewer parts or non-numeric text
        // makes get or parseLong throw.
        List<String> coupleIds = splitSpinnerIds(personNameSpinner);
        request.FatherProfileID = Long.parseLong(coupleIds.get(0));
        request.MotherProfileID = Long.parseLong(coupleIds.get(1));
        // Prefer the processed image path, fall back to the original one
        if (attachedImageInfo != null && !attachedImageInfo.originalPath.isEmpty()) {
            addFileToUploads(attachedImageInfo.editedPath.length() != 0 ? attachedImageInfo.editedPath : attachedImageInfo.originalPath);
        }
        return request;
    }

    /**
     * Position 0 on the kundli, mangal and shani spinners is the placeholder, so it is sent as an
     * empty string.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildMatrimonyRequest() {
        if (!validateFamilyDetails()) {
            return null;
        }
        GetJSONResponseHelper.ChangeRequestJson request = new GetJSONResponseHelper().new ChangeRequestJson();
        request.ReqProfileID = getSpinnerId(personNameSpinner);
        request.ShowInMatrimony = showMatrimonyGroup.getCheckedRadioButtonId() == R.id.radioShowInMatrimonyYes;
        request.Kundli = kundliSpinner.getSelectedItemPosition() != 0 ? kundliSpinner.getSelectedItem().toString() : "";
        request.Mangal = mangalSpinner.getSelectedItemPosition() != 0 ? mangalSpinner.getSelectedItem().toString() : "";
        request.Shani = shaniSpinner.getSelectedItemPosition() != 0 ? shaniSpinner.getSelectedItem().toString() : "";
        // A missing or placeholder height is sent as -1.
        if (heightSpinner.getSelectedItem() == null || heightSpinner.getSelectedItemPosition() == 0) {
            request.Height = -1;
        } else {
            String heightText = heightSpinner.getSelectedItem().toString();
            // Takes the text between the parentheses and strips the non-digits; for example "5 Ft
            // 6 Inch (166 cm)" becomes "166 cm" and then 166.
            request.Height = Integer.valueOf(heightText.substring(heightText.indexOf("(") + 1, heightText.indexOf(")")).replaceAll("\\D+", ""));
        }
        // A blank weight is sent as -1; otherwise the trimmed text is parsed as a whole number.
        if (weightField.getText().toString().trim().length() != 0) {
            request.Weight = Integer.valueOf(weightField.getText().toString().trim());
        } else {
            request.Weight = -1;
        }
        request.BirthPlace = birthPlaceField.getText().toString().trim();
        // BirthTime is set only when both hour and minute are past their placeholder; for example
        // 07, 05 and PM give "07:05:00 PM". Otherwise it stays unset.
        if (birthHourSpinner.getSelectedItem() != null && birthHourSpinner.getSelectedItemPosition() != 0 && birthMinuteSpinner.getSelectedItem() != null && birthMinuteSpinner.getSelectedItemPosition() != 0) {
            request.BirthTime = birthHourSpinner.getSelectedItem().toString() + ":" + birthMinuteSpinner.getSelectedItem().toString() + ":00 " + amPmSpinner.getSelectedItem().toString();
        }
        return request;
    }

    /**
     * Returns null when validateCoupleDetails fails; otherwise it builds the husband and wife
     * parts the same way.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildMarriageRequest() {
        String value;
        if (!validateCoupleDetails()) {
            return null;
        }
        GetJSONResponseHelper.ChangeRequestJson request = new GetJSONResponseHelper().new ChangeRequestJson();
        // Position 1 on each name spinner means the name is typed in. That side then gets profile
        // id 0 and the trimmed text field value. Any other position takes the first id from the
        // selected item and uses the item's text as the name.
        if (husbandNameSpinner.getSelectedItemPosition() == 1) {
            request.HusbandProfileID = 0L;
            value = husbandNameEdit.getText().toString().trim();
        } else {
            request.HusbandProfileID = Long.parseLong(splitSpinnerIds(husbandNameSpinner).get(0));
            value = husbandNameSpinner.getSelectedItem().toString();
        }
        request.HusbandName = value;
        if (familyTypeSpinner.getSelectedItemPosition() == 1) {
            request.WifeProfileID = 0L;
            value = wifeNameField.getText().toString().trim();
        } else {
            request.WifeProfileID = Long.parseLong(splitSpinnerIds(familyTypeSpinner).get(0));
            value = familyTypeSpinner.getSelectedItem().toString();
        }
        request.WifeName = value;
        request.MarriageDate = marriageDateEdit.getText().toString().trim();
        request.HusbandFatherName = husbandFatherNameEdit.getText().toString().trim();
        request.HusbandGFName = husbandGrandfatherNameEdit.getText().toString().trim();
        request.HusbandSurname = husbandSurnameEdit.getText().toString().trim();
        // Caste is "KDO" while the husband detail layout is hidden, otherwise the spinner choice.
        // Non-blank typed caste overrides either and is stored untrimmed.
        request.HusbandCaste = familyMemberLayout.getVisibility() == View.GONE ? "KDO" : husCasteSpinner.getSelectedItem().toString();
        if (!isEmptyInput(husCasteEdit)) {
            request.HusbandCaste = husCasteEdit.getText().toString();
        }
        // Religion follows the same rule as caste: the spinner value, replaced by the typed text
        // whenever that text is not blank.
        request.HusbandReligion = husReligionSpinner.getSelectedItem().toString();
        if (!isEmptyInput(husReligionEdit)) {
            request.HusbandReligion = husReligionEdit.getText().toString();
        }
        request.HusbandVillage = husNativePlaceEdit.getText().toString();
        request.WifeFatherName = wifeFatherNameField.getText().toString().trim();
        request.WifeGFName = wifeGrandfatherNameField.getText().toString().trim();
        request.WifeSurname = wifeSurnameField.getText().toString().trim();
        // The wife's caste and religion follow the same hidden-layout default and typed-text
        // override as the husband's.
        request.WifeCaste = layoutWifeSelection.getVisibility() == View.GONE ? "KDO" : wifeCasteSpinner.getSelectedItem().toString();
        if (!isEmptyInput(wifeCasteOtherField)) {
            request.WifeCaste = wifeCasteOtherField.getText().toString();
        }
        request.WifeReligion = wifeFatherReligionSpinner.getSelectedItem().toString();
        if (!isEmptyInput(wifeReligionOtherField)) {
            request.WifeReligion = wifeReligionOtherField.getText().toString();
        }
        request.WifeVillage = wifeVillageField.getText().toString();
        return request;
    }

    // Helpers — validation
    private boolean validateNameFields() {
        if (!validatePersonName()) return false;
        if (isEmptyInput(editFirstName)) return focusInvalidField(editFirstName, "First Name can not be blank.");
        return true;
    }

    /**
     * Requires a selected person and an attachment whose originalPath is non-empty. The file size
     * is not checked here, unlike the birth and divorce certificate flows.
     */
    private boolean validatePhotoUpload() {
        if (!validatePersonName()) return false;
        if (attachedImageInfo == null || attachedImageInfo.originalPath.isEmpty())
            return focusInvalidField(personImage, "Upload front face Photo");
        return true;
    }

    /**
     * Date text is parsed as dd/MM/yyyy in GMT and rejected if later than the current time. For
     * the certificate, editedPath is preferred when non-empty, otherwise originalPath. A
     * zero-length file is rejected, and the limit 8388608 is 8 × 1024 × 1024 bytes, so a file of
     * exactly 8 MB passes.
     */
    private boolean validateBirthDate() {
        if (!validatePersonName()) return false;
        if (isEmptyInput(birthDateField)) return focusInvalidField(birthDateField, "Enter Birth date");
        long dateMillis = AppUtils.parseDateToMillis(birthDateField.getText().toString().trim(), "dd/MM/yyyy", "GMT");
        if (dateMillis > new Date().getTime()) return focusInvalidField(birthDateField, "Birth date is Invalid");
        // If an attachment object exists but its originalPath is empty, neither branch returns,
        // and the method falls through to return true without any document check.
        if (attachedImageInfo != null) {
            if (!attachedImageInfo.originalPath.isEmpty()) {
                String fileToUpload = attachedImageInfo.editedPath.length() != 0 ? attachedImageInfo.editedPath : attachedImageInfo.originalPath;
                File file = new File(fileToUpload);
                if (file.length() < 1) return focusInvalidField(addBirthCertImageIcon, "Upload file");
                if (file.length() <= 8388608) return true;
                return focusInvalidField(addBirthCertImageIcon, "File should be less than 8 MB in size");
            }
        } else {
            return focusInvalidField(addBirthCertImageIcon, "Please upload relevant document");
        }
        return true;
    }

    private boolean validateOfficialSurname() {
        if (!validatePersonName()) return false;
        if (isEmptyInput(editOtherLastName)) return focusInvalidField(editOtherLastName, "Official Surname can not be blank.");
        return true;
    }

    /**
     * Education passes if any one of the four level spinners has a selection or the free-text
     * field is non-empty. The error is attached to the first spinner only.
     */
    private boolean validateEducation() {
        if (!validatePersonName()) return false;
        if (isSpinnerEmpty(education1Spinner) && isSpinnerEmpty(education2Spinner) &&
                isSpinnerEmpty(education3Spinner) && isSpinnerEmpty(education4Spinner) &&
                isEmptyInput(educationField)) return focusInvalidField(education1Spinner, "Education can not be blank.");
        return true;
    }

    private boolean validateOtherDetails() {
        if (!validatePersonName()) return false;
        return true;
    }

    private boolean validateBusinessDetails() {
        if (!validatePersonName()) return false;
        // A value without a dot gets ".0" appended before parsing, e.g. "8" becomes "8.0" and
        // passes, while "25" becomes "25.0" and fails the 0–24 range. Non-numeric text such as
        // "abc" becomes "abc.0", throws on parse and is reported with the same message.
        if (!isEmptyInput(editFromHomeTime)) {
            String val = editFromHomeTime.getText().toString().trim();
            if (!val.contains(".")) val += ".0";
            double p;
            try { p = Double.parseDouble(val); }
            catch (Exception e) { return focusInvalidField(editFromHomeTime, "Invalid Daily Hours Spent"); }
            if (p < 0 || p > 24) return focusInvalidField(editFromHomeTime, "Invalid Daily Hours Spent");
        }
        // Same parse-and-range rule as the from-home hours above, applied to the part-time hours
        // field.
        if (!isEmptyInput(editPartTimeTime)) {
            String val = editPartTimeTime.getText().toString().trim();
            if (!val.contains(".")) val += ".0";
            double p;
            try { p = Double.parseDouble(val); }
            catch (Exception e) { return focusInvalidField(editPartTimeTime, "Invalid Daily Hours Spent"); }
            if (p < 0 || p > 24) return focusInvalidField(editPartTimeTime, "Invalid Daily Hours Spent");
        }
        // A pin code that fails the 5–10 length pattern is still accepted when it contains a dash,
        // because both conditions must hold to reject it.
        if (isInvalidRegex(pinCodeField, "^[-0123456789]{5,10}$") && !pinCodeField.getText().toString().trim().contains("-"))
            return focusInvalidField(pinCodeField, "Invalid PinCode.");
        // Phone and fax fields are checked by pattern with length bounds of 8–15 characters, or
        // 8–17 for the business mobile. The order of checks decides which field gets focus when
        // several are wrong.
        if (isInvalidRegex(businessPhoneField, "^[+\\-0123456789]{8,15}$"))
            return focusInvalidField(businessPhoneField, "Invalid Business Tel. No.");
        if (isInvalidRegex(businessMobileField, "^[+\\-0123456789]{8,17}$"))
            return focusInvalidField(businessMobileField, "Invalid Business Mobile. No.");
        if (isInvalidRegex(faxNoField, "^[+\\-0123456789]{8,15}$"))
            return focusInvalidField(faxNoField, "Invalid Fax No.");
        if (isInvalidPattern(officeEmailField, Patterns.EMAIL_ADDRESS))
            return focusInvalidField(officeEmailField, "Invalid Office Email.");
        return true;
    }

    private boolean validateMobileAndEmail() {
        if (!validatePersonName()) return false;
        // Both mobile numbers use a 10–15 character pattern, and the email uses the platform's
        // EMAIL_ADDRESS matcher. The first failing field wins.
        if (isInvalidRegex(editMobile1, "^[+\\-0123456789]{10,15}$")) return focusInvalidField(editMobile1, "Invalid Mobile No. 1.");
        if (isInvalidRegex(editMobile2, "^[+\\-0123456789]{10,15}$")) return focusInvalidField(editMobile2, "Invalid Mobile No. 2.");
        if (isInvalidPattern(editPersonalEmail, Patterns.EMAIL_ADDRESS)) return focusInvalidField(editPersonalEmail, "Invalid Email Address.");
        return true;
    }

    private boolean validateAddressDetails() {
        if (!validatePersonName()) return false;
        return true;
    }

    private boolean validateResidencePhones() {
        if (!validatePersonName()) return false;
        // Residence landlines allow 5–15 characters, while residence mobiles require 10–15. The
        // STD code field is not checked here.
        if (isInvalidRegex(homePhone1Field, "^[+\\-0123456789]{5,15}$")) return focusInvalidField(homePhone1Field, "Residence Tel. No. 1 is invalid.");
        if (isInvalidRegex(homePhone2Field, "^[+\\-0123456789]{5,15}$")) return focusInvalidField(homePhone2Field, "Residence Tel. No. 2 is invalid.");
        if (isInvalidRegex(homeMobile1Field, "^[+\\-0123456789]{10,15}$")) return focusInvalidField(homeMobile1Field, "Residence Mobile No. 1 is invalid.");
        if (isInvalidRegex(homeMobile2Field, "^[+\\-0123456789]{10,15}$")) return focusInvalidField(homeMobile2Field, "Residence Mobile No. 2 is invalid.");
        return true;
    }

    /**
     * Order is name, then birth date text, then a not-in-future check, then attachment presence.
     * Only a null attachment is rejected here; an empty path or the file size is not examined.
     */
    private boolean validateBabyDetails() {
        if (!validatePersonName()) return false;
        if (isEmptyInput(babyNameField)) return focusInvalidField(babyNameField, "Baby Name can not be blank.");
        if (isEmptyInput(birthdateField2)) return focusInvalidField(birthdateField2, "Enter Birth date");
        long dateMillis = AppUtils.parseDateToMillis(birthdateField2.getText().toString().trim(), "dd/MM/yyyy", "GMT");
        if (dateMillis > new Date().getTime()) return focusInvalidField(birthdateField2, "Birth date is Invalid");
        if (attachedImageInfo == null) return focusInvalidField(babyPhotoView, "Upload Baby Photo");
        return true;
    }

    private boolean validateFamilyDetails() {
        if (!validatePersonName()) return false;
        return true;
    }

    /**
     * Unlike most validators, this one does not call validatePersonName; it validates its own two
     * spinners instead.
     */
    private boolean validateCoupleDetails() {
        if (isSpinnerEmpty(husbandNameSpinner)) return focusInvalidField(husbandNameSpinner, "Please select Husband Name");
        if (isSpinnerEmpty(familyTypeSpinner)) return focusInvalidField(familyTypeSpinner, "Please select Wife Name");
        // Together with the next check, exactly one of the two spinners must be at position 1. For
        // example, positions 1 and 1 fail, 2 and 3 fail, and 1 and 2 pass.
        if (husbandNameSpinner.getSelectedItemPosition() == 1 && familyTypeSpinner.getSelectedItemPosition() == 1)
            return focusInvalidField(familyTypeSpinner, "At least Husband or Wife should be from your family");
        if (husbandNameSpinner.getSelectedItemPosition() != 1 && familyTypeSpinner.getSelectedItemPosition() != 1)
            return focusInvalidField(familyTypeSpinner, "At least Husband or Wife should be from your family");
        if (isEmptyInput(marriageDateEdit)) return focusInvalidField(marriageDateEdit, "Enter marriage date");
        long dateMillis = AppUtils.parseDateToMillis(marriageDateEdit.getText().toString().trim(), "dd/MM/yyyy", "GMT");
        if (dateMillis > new Date().getTime()) return focusInvalidField(marriageDateEdit, "Marriage date is Invalid");
        // Husband details validation
        if (familyMemberLayout.getVisibility() == View.VISIBLE) {
            if (isEmptyInput(husbandNameEdit)) return focusInvalidField(husbandNameEdit, "Husband Name can not be blank.");
            if (isSpinnerEmpty(husCasteSpinner)) return focusInvalidField(husCasteSpinner, "Please Specify Husband Caste.");
            if (husCasteSpinner.getSelectedItem().toString().equalsIgnoreCase("Other") && isEmptyInput(husCasteEdit))
                return focusInvalidField(husCasteEdit, "Please Specify Husband Caste.");
            // No emptiness check on husReligionSpinner precedes this; getSelectedItem is read
            // directly.
            if (husReligionSpinner.getSelectedItem().toString().equalsIgnoreCase("Other") && isEmptyInput(husReligionEdit))
                return focusInvalidField(husReligionEdit, "Please Specify Husband Religion.");
        }
        // Wife details validation
        if (layoutWifeSelection.getVisibility() == View.VISIBLE) {
            if (isEmptyInput(wifeNameField)) return focusInvalidField(wifeNameField, "Wife Name can not be blank.");
            // Father, grandfather, surname, father religion and native place are demanded only
            // when familyTypeSpinner is at position 1. Name and caste are required whenever the
            // wife layout is visible.
            if (familyTypeSpinner.getSelectedItemPosition() == 1) {
                if (isEmptyInput(wifeFatherNameField)) return focusInvalidField(wifeFatherNameField, "Enter Wife Father Name.");
                if (isEmptyInput(wifeGrandfatherNameField)) return focusInvalidField(wifeGrandfatherNameField, "Enter Wife Grandfather Name.");
                if (isEmptyInput(wifeSurnameField)) return focusInvalidField(wifeSurnameField, "Enter Wife Father Surname.");
            }
            if (isSpinnerEmpty(wifeCasteSpinner)) return focusInvalidField(wifeCasteSpinner, "Please Specify Wife Father Caste.");
            if (wifeCasteSpinner.getSelectedItem().toString().equalsIgnoreCase("Other") && isEmptyInput(wifeCasteOtherField))
                return focusInvalidField(wifeCasteOtherField, "Please Specify Wife Father Caste.");
            if (familyTypeSpinner.getSelectedItemPosition() == 1 && isSpinnerEmpty(wifeFatherReligionSpinner))
                return focusInvalidField(wifeFatherReligionSpinner, "Please Specify Wife Father Religion.");
            // The religion "Other" text is required regardless of familyTypeSpinner's position,
            // even when the religion spinner itself was not required.
            if (wifeFatherReligionSpinner.getSelectedItem().toString().equalsIgnoreCase("Other") && isEmptyInput(wifeReligionOtherField))
                return focusInvalidField(wifeReligionOtherField, "Please Specify Wife Father Religion.");
            if (familyTypeSpinner.getSelectedItemPosition() == 1 && isEmptyInput(wifeVillageField))
                return focusInvalidField(wifeVillageField, "Enter Wife Father Native Place.");
        }
        return true;
    }

    /**
     * Here personNameSpinner holds couple entries rather than single persons, so only its
     * selection is checked before the date rules.
     */
    private boolean validateMarriageDate() {
        if (isSpinnerEmpty(personNameSpinner)) return focusInvalidField(personNameSpinner, "Couples Name can not be blank.");
        if (isEmptyInput(newMarriageDateEdit)) return focusInvalidField(newMarriageDateEdit, "Enter Marriage date");
        long dateMillis = AppUtils.parseDateToMillis(newMarriageDateEdit.getText().toString().trim(), "dd/MM/yyyy", "GMT");
        if (dateMillis > new Date().getTime()) return focusInvalidField(newMarriageDateEdit, "Marriage date is Invalid");
        return true;
    }

    /**
     * The death date must be present and not later than now, using the same dd/MM/yyyy GMT parsing
     * as the other dates.
     */
    private boolean validateDeathDate() {
        if (!validatePersonName()) return false;
        if (isEmptyInput(deathDateEdit)) return focusInvalidField(deathDateEdit, "Enter Death date");
        long dateMillis = AppUtils.parseDateToMillis(deathDateEdit.getText().toString().trim(), "dd/MM/yyyy", "GMT");
        if (dateMillis > new Date().getTime()) return focusInvalidField(deathDateEdit, "Death date is Invalid");
        return true;
    }

    /**
     * Mirrors validateBirthDate's attachment rules with the divorce certificate button as the
     * focus target. A non-null attachment with an empty originalPath likewise falls through to
     * true.
     */
    private boolean validateDivorceDetails() {
        if (isSpinnerEmpty(personNameSpinner)) return focusInvalidField(personNameSpinner, "Couples Name can not be blank.");
        if (isEmptyInput(divDateField)) return focusInvalidField(divDateField, "Enter Divorce date");
        long dateMillis = AppUtils.parseDateToMillis(divDateField.getText().toString().trim(), "dd/MM/yyyy", "GMT");
        if (dateMillis > new Date().getTime()) return focusInvalidField(divDateField, "Divorce date is Invalid");
        if (attachedImageInfo != null) {
            if (!attachedImageInfo.originalPath.isEmpty()) {
                String fileToUpload = attachedImageInfo.editedPath.length() != 0 ? attachedImageInfo.editedPath : attachedImageInfo.originalPath;
                File file = new File(fileToUpload);
                if (file.length() < 1) return focusInvalidField(divorceCertImageButton, "Upload file");
                if (file.length() <= 8388608) return true;
                return focusInvalidField(divorceCertImageButton, "File should be less than 8 MB in size");
            }
        } else {
            return focusInvalidField(divorceCertImageButton, "Please upload relevant document");
        }
        return true;
    }

    private boolean validateHobbyDetails() {
        if (!validatePersonName()) return false;
        return true;
    }

    // Helpers — UI section display
    private void showFamilyContactSection() {
        maleImageView.setVisibility(View.VISIBLE);
        familyContactLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showNewBornSection() {
        maleImageView.setVisibility(View.VISIBLE);
        femaleImageView.setVisibility(View.VISIBLE);
        newBornLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showHoroscopeSection() {
        maleImageView.setVisibility(View.VISIBLE);
        horoscopeLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    /**
     * New-marriage hides the person-name label and spinner that showLoadingState had just made
     * visible, since this section does not pick a person from that list.
     */
    private void showNewMarriageSection() {
        personNameLabelView.setVisibility(View.GONE);
        personNameSpinner.setVisibility(View.GONE);
        maleImageView.setVisibility(View.VISIBLE);
        newMarriageLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showChangeMarriageSection() {
        maleImageView.setVisibility(View.VISIBLE);
        femaleImageView.setVisibility(View.VISIBLE);
        changeMarriageLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showDeathSection() {
        maleImageView.setVisibility(View.VISIBLE);
        deathLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showDivorceSection() {
        maleImageView.setVisibility(View.VISIBLE);
        femaleImageView.setVisibility(View.VISIBLE);
        divorceLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showHobbySection() {
        maleImageView.setVisibility(View.VISIBLE);
        hobbyLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showOtherInfoSection() {
        maleImageView.setVisibility(View.VISIBLE);
        otherInfoLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    /**
     * Clears any leftover remarks text so a remark typed for one request type is not carried into
     * the next.
     */
    private void resetRemarks() {
        remarksLabel.setVisibility(View.VISIBLE);
        remarksField.setVisibility(View.VISIBLE);
        remarksField.setText("");
    }

    /**
     * Sends f=GetChangeRequestProfilesList with the selected type's display text as
     * ChangeRequestType, so the spinner text must match what the server expects. The tag passed to
     * sendRequest includes the type text, and retries are limited to one; nothing is returned
     * here.
     */
    private void loadChangeRequestList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("f", "GetChangeRequestProfilesList");
        params.put("ChangeRequestType", reqTypeSpinner.getSelectedItem().toString());
        ServerRequest serverRequest = new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(), params);
        serverRequest.setRetryCount(1);
        serverRequest.sendRequest("Request Get Change Request Profiles List" + reqTypeSpinner.getSelectedItem().toString(),
                Request.Priority.IMMEDIATE, 0L, false);
    }

    /**
     * Resets the screen for a new request type: hides everything, re-shows the shared cards,
     * person picker, the submitter's mobile row and remarks, and shows a loading image at 90×90
     * in both photo slots. The person spinner gets a single "Loading..." entry with key "0"
     * until the profile list arrives.
     */
    private void showLoadingState() {
        hideAllSections();
        reqLayoutsCard.setVisibility(View.VISIBLE);
        buttonLayoutCard.setVisibility(View.VISIBLE);
        personNameLabelView.setVisibility(View.VISIBLE);
        personNameSpinner.setVisibility(View.VISIBLE);
        cellPhoneLabelView.setVisibility(View.VISIBLE);
        cellField.setVisibility(View.VISIBLE);
        resetRemarks();
        personImageLayout.setVisibility(View.VISIBLE);
        Integer loadingImage = R.drawable.loading_img;
        AppUtils.loadImageInto(context, loadingImage, maleImageView, 90, 90);
        AppUtils.loadImageInto(context, loadingImage, femaleImageView, 90, 90);
        ArrayList<SpinnerKeyValue> spinnerCodes = new ArrayList<>();
        spinnerCodes.add(new SpinnerKeyValue("0", "Loading..."));
        populateKeyValueSpinner(personNameSpinner, "Select Full Name", spinnerCodes);
    }

    /**
     * Maps request-type positions to the field that should get focus, e.g. position 8 focuses
     * editMobile1 and position 17 focuses hobbyEdit. Any position not listed returns early without
     * focusing or showing the keyboard.
     */
    private void focusFieldForType() {
        EditText targetField;
        switch (reqTypeSpinner.getSelectedItemPosition()) {
            case 1:  targetField = editFirstName;         break;
            case 4:  targetField = editOtherLastName;      break;
            case 6:  targetField = remarksField;            break;
            case 8:  targetField = editMobile1;             break;
            case 9:  targetField = editResidenceAddress;    break;
            case 10: targetField = homePhone1StdField;      break;
            case 11: targetField = babyNameField;           break;
            case 17: targetField = hobbyEdit;               break;
            case 18: targetField = editOtherInfo;           break;
            default: return;
        }
        // Focus must be requested before showKeyboard, because showKeyboard reads getCurrentFocus
        // and does nothing when no view has focus.
        targetField.requestFocus();
        showKeyboard();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (imm != null && view != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Needs a focused view for its window token; with nothing focused it silently does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    private void dismissProgressDialog() {
        // After dismissal the field is cleared, so repeated calls are no-ops until a new dialog is
        // assigned.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Helpers — build thin ChangeRequestJson from current form state
    private GetJSONResponseHelper.ChangeRequestJson buildNameRequest() {
        if (!validateNameFields()) return null;
        GetJSONResponseHelper helper = new GetJSONResponseHelper();
        GetJSONResponseHelper.ChangeRequestJson json = helper.new ChangeRequestJson();
        json.ReqProfileID = getSpinnerId(personNameSpinner);
        json.FirstName = editFirstName.getText().toString().trim();
        json.GujaratiName = editGujaratiName.getText().toString().trim();
        json.AliasName = aliasNameField.getText().toString().trim();
        json.FamilyIdentityName = editFamilyIdentityName.getText().toString().trim();
        return json;
    }

    /**
     * The payload carries only the profile id; the image goes through addFileToUploads, using
     * editedPath when non-empty and otherwise originalPath.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildPhotoRequest() {
        if (!validatePhotoUpload()) return null;
        GetJSONResponseHelper helper = new GetJSONResponseHelper();
        GetJSONResponseHelper.ChangeRequestJson json = helper.new ChangeRequestJson();
        json.ReqProfileID = getSpinnerId(personNameSpinner);
        if (attachedImageInfo != null && !attachedImageInfo.originalPath.isEmpty()) {
            String fileToUpload = attachedImageInfo.editedPath.length() != 0 ? attachedImageInfo.editedPath : attachedImageInfo.originalPath;
            addFileToUploads(fileToUpload);
        }
        return json;
    }

    private GetJSONResponseHelper.ChangeRequestJson buildMarriageDateRequest() {
        if (!validateMarriageDate()) return null;
        GetJSONResponseHelper helper = new GetJSONResponseHelper();
        GetJSONResponseHelper.ChangeRequestJson json = helper.new ChangeRequestJson();
        // The couple spinner's selection yields two ids read by position: index 0 is the husband
        // and index 1 the wife. Long.parseLong throws NumberFormatException if either is not a
        // plain integer.
        List<String> coupleIds = splitSpinnerIds(personNameSpinner);
        json.HusbandProfileID = Long.parseLong(coupleIds.get(0));
        json.WifeProfileID = Long.parseLong(coupleIds.get(1));
        json.MarriageDate = newMarriageDateEdit.getText().toString().trim();
        return json;
    }

    /**
     * Death reason is optional and sent as typed, after trimming; only the date is validated.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildDeathRequest() {
        if (!validateDeathDate()) return null;
        GetJSONResponseHelper helper = new GetJSONResponseHelper();
        GetJSONResponseHelper.ChangeRequestJson json = helper.new ChangeRequestJson();
        json.ReqProfileID = getSpinnerId(personNameSpinner);
        json.DeathDate = deathDateEdit.getText().toString().trim();
        json.DeathReason = deathReasonEdit.getText().toString().trim();
        return json;
    }

    /**
     * Combines the couple-id handling of the marriage-date request with the attachment upload of
     * the photo request. The certificate is queued only when originalPath is non-empty.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildDivorceRequest() {
        if (!validateDivorceDetails()) return null;
        GetJSONResponseHelper helper = new GetJSONResponseHelper();
        GetJSONResponseHelper.ChangeRequestJson json = helper.new ChangeRequestJson();
        List<String> coupleIds = splitSpinnerIds(personNameSpinner);
        json.HusbandProfileID = Long.parseLong(coupleIds.get(0));
        json.WifeProfileID = Long.parseLong(coupleIds.get(1));
        json.DivorcedDate = divDateField.getText().toString().trim();
        if (attachedImageInfo != null && !attachedImageInfo.originalPath.isEmpty()) {
            String fileToUpload = attachedImageInfo.editedPath.length() != 0 ? attachedImageInfo.editedPath : attachedImageInfo.originalPath;
            addFileToUploads(fileToUpload);
        }
        return json;
    }

    /**
     * Hobby, professional hobby and speciality are all optional; only the person selection is
     * validated before they are copied, after trimming.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildHobbyRequest() {
        if (!validateHobbyDetails()) return null;
        GetJSONResponseHelper helper = new GetJSONResponseHelper();
        GetJSONResponseHelper.ChangeRequestJson json = helper.new ChangeRequestJson();
        json.ReqProfileID = getSpinnerId(personNameSpinner);
        json.Hobby = hobbyEdit.getText().toString().trim();
        json.ProfessionalHobby = profHobbyEdit.getText().toString().trim();
        json.Speciality = specialityEdit.getText().toString().trim();
        return json;
    }

    /**
     * Copies only the trimmed free-text other-info field together with the selected profile id.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildOtherInfoRequest() {
        if (!validateOtherInfo()) return null;
        GetJSONResponseHelper helper = new GetJSONResponseHelper();
        GetJSONResponseHelper.ChangeRequestJson json = helper.new ChangeRequestJson();
        json.ReqProfileID = getSpinnerId(personNameSpinner);
        json.OtherInfo = editOtherInfo.getText().toString().trim();
        return json;
    }

    /**
     * Returns null when validateBirthDate fails, so callers must check for null before sending.
     * The birth date is trimmed but otherwise sent exactly as typed.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildPersonalRequest() {
        if (!validateBirthDate()) {
            return null;
        }
        GetJSONResponseHelper.ChangeRequestJson getChangeRequestJson = new GetJSONResponseHelper().new ChangeRequestJson();

        getChangeRequestJson.ReqProfileID = getSpinnerId(personNameSpinner);
        getChangeRequestJson.Birthdate = birthDateField.getText().toString().trim();

        // The compressed copy is uploaded when it exists and the original path is the fallback. An
        // empty originalPath means nothing was attached, and no upload is added.
        if (attachedImageInfo != null && !attachedImageInfo.originalPath.isEmpty()) {
            addFileToUploads(attachedImageInfo.editedPath.length() != 0 ? attachedImageInfo.editedPath : attachedImageInfo.originalPath);
        }

        return getChangeRequestJson;
    }

    /**
     * Carries only the person id and the trimmed other last name; returns null when
     * validateOfficialSurname fails.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildOtherNameRequest() {
        if (!validateOfficialSurname()) {
            return null;
        }
        GetJSONResponseHelper.ChangeRequestJson getChangeRequestJson = new GetJSONResponseHelper().new ChangeRequestJson();

        getChangeRequestJson.ReqProfileID = getSpinnerId(personNameSpinner);
        getChangeRequestJson.OtherLastName = editOtherLastName.getText().toString().trim();

        return getChangeRequestJson;
    }

    /**
     * Joins the four education spinners into one comma-separated string. Position 0 is the
     * placeholder and is skipped. For example, "B.Com", placeholder, "MBA", placeholder and a
     * typed "CA" give "B.Com,MBA,CA". The typed field is always added after a comma, even when it
     * is blank.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildEducationRequest() {
        if (validateEducation()) {
            GetJSONResponseHelper.ChangeRequestJson getChangeRequestJson = new GetJSONResponseHelper().new ChangeRequestJson();

            getChangeRequestJson.ReqProfileID = getSpinnerId(personNameSpinner);

            // Only the first part has no leading comma. If spinner 1 is left on the placeholder
            // and spinner 2 is set to "MBA", the string starts as ",MBA".
            String education = education1Spinner.getSelectedItemPosition() != 0 ? String.valueOf(education1Spinner.getSelectedItem().toString()) : "";
            education += education2Spinner.getSelectedItemPosition() != 0 ? ("," + education2Spinner.getSelectedItem().toString()) : "";
            education += education3Spinner.getSelectedItemPosition() != 0 ? ("," + education3Spinner.getSelectedItem().toString()) : "";
            education += education4Spinner.getSelectedItemPosition() != 0 ? ("," + education4Spinner.getSelectedItem().toString()) : "";

            education += "," + educationField.getText().toString().trim();

            getChangeRequestJson.EducationCompleted = education;
            // Sends an empty string, not the placeholder text, when no medium is chosen.
            getChangeRequestJson.MediumOfSchool = mediumOfSchoolSpinner.getSelectedItemPosition() != 0 ? mediumOfSchoolSpinner.getSelectedItem().toString() : "";

            return getChangeRequestJson;
        }
        return null;
    }

    /**
     * Sends only the person id. The rest of the section's data is not read here; this method just
     * gates on validateOtherDetails.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildProfileIdRequest() {
        if (!validateOtherDetails()) {
            return null;
        }
        GetJSONResponseHelper.ChangeRequestJson getChangeRequestJson = new GetJSONResponseHelper().new ChangeRequestJson();

        getChangeRequestJson.ReqProfileID = getSpinnerId(personNameSpinner);

        return getChangeRequestJson;
    }

    /**
     * Fills the business section from the occupation widgets. Every text field is trimmed and sent
     * even when empty, so blank input becomes "" rather than being left out. BLID comes from the
     * blId field rather than from a widget.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildBusinessRequest() {
        if (!validateBusinessDetails()) {
            return null;
        }
        GetJSONResponseHelper.ChangeRequestJson getChangeRequestJson = new GetJSONResponseHelper().new ChangeRequestJson();

        getChangeRequestJson.BLID = blId;
        getChangeRequestJson.ReqProfileID = getSpinnerId(personNameSpinner);

        getChangeRequestJson.EstablishmentName = establishmentNameField.getText().toString().trim();
        getChangeRequestJson.NatureOfBusiness = natureOfBusinessField.getText().toString().trim();
        getChangeRequestJson.OfficeNo = officeNoField.getText().toString().trim();
        getChangeRequestJson.WingNo = editWingNo.getText().toString().trim();
        getChangeRequestJson.FloorNo = editFloorNo.getText().toString().trim();
        getChangeRequestJson.PlotNo = plotNoField.getText().toString().trim();
        getChangeRequestJson.MunicipalOfficeNo = municipalOfficeNoField.getText().toString().trim();
        getChangeRequestJson.BuildingName = buildingNameField.getText().toString().trim();
        getChangeRequestJson.StreetAddress = editStreetAddress.getText().toString().trim();
        getChangeRequestJson.LandMark = landMarkField.getText().toString().trim();
        getChangeRequestJson.Area = areaField.getText().toString().trim();
        getChangeRequestJson.Suburb = suburbField.getText().toString().trim();
        getChangeRequestJson.City = cityField.getText().toString().trim();
        getChangeRequestJson.PinCode = pinCodeField.getText().toString().trim();

        getChangeRequestJson.Taluka = talukaField.getText().toString().trim();
        getChangeRequestJson.District = districtField.getText().toString().trim();
        getChangeRequestJson.State = stateField.getText().toString().trim();
        getChangeRequestJson.Country = countryField.getText().toString().trim();

        // Each Show flag is true only when that group's "Yes" button is checked. If nothing is
        // checked, getCheckedRadioButtonId returns -1 and the flag becomes false.
        getChangeRequestJson.ShowBusinessPhone = businessPhoneVisibilityGroup.getCheckedRadioButtonId() == R.id.radioShowBussPhoneYes;
        getChangeRequestJson.BusinessPhone = businessPhoneField.getText().toString().trim();
        getChangeRequestJson.BusinessMobile = businessMobileField.getText().toString().trim();
        getChangeRequestJson.ShowBusinessMobile = directPhoneVisibilityGroup.getCheckedRadioButtonId() == R.id.radioShowOccMobileYes;
        getChangeRequestJson.FaxNo = faxNoField.getText().toString().trim();
        getChangeRequestJson.ShowFaxNo = faxVisibilityGroup.getCheckedRadioButtonId() == R.id.radioShowOccFaxYes;
        getChangeRequestJson.OfficeEmail = officeEmailField.getText().toString().trim();
        getChangeRequestJson.ShowOfficeEmail = officeEmailVisibilityGroup.getCheckedRadioButtonId() == R.id.radioShowOccEmailYes;
        getChangeRequestJson.OfficeWebsite = editOfficeWebsite.getText().toString().trim();
        getChangeRequestJson.ShowOfficeWebsite = radioShowOfficeWebsite.getCheckedRadioButtonId() == R.id.radioShowOccWebYes;
        getChangeRequestJson.WorkRole = workRoleField.getText().toString().trim();

        // Spinner position 0 is the placeholder and is sent as an empty string; any other position
        // sends the visible item text.
        getChangeRequestJson.DoPartTime = doPartTimeSpinner.getSelectedItemPosition() != 0 ? String.valueOf(doPartTimeSpinner.getSelectedItem().toString()) : "";
        getChangeRequestJson.PTNatureOfBusiness = editPartTimeNature.getText().toString().trim();
        // Blank hours leave PTTime unset. Whole numbers get ".0" added, so "4" is sent as "4.0",
        // while "4.5" is sent unchanged.
        if (!isEmptyInput(editPartTimeTime)) {
            String timeValue = editPartTimeTime.getText().toString().trim();
            if (!timeValue.contains(".")) {
                timeValue += ".0";
            }
            getChangeRequestJson.PTTime = timeValue;
        }

        getChangeRequestJson.DoFromHome = doFromHomeSpinner.getSelectedItemPosition() != 0 ? String.valueOf(doFromHomeSpinner.getSelectedItem().toString()) : "";
        getChangeRequestJson.FHNatureOfBusiness = editFromHomeNature.getText().toString().trim();
        // Uses the same rule as the part-time hours: "3" becomes "3.0", and a blank field leaves
        // FHTime unset.
        if (!isEmptyInput(editFromHomeTime)) {
            String timeValue = editFromHomeTime.getText().toString().trim();
            if (!timeValue.contains(".")) {
                timeValue += ".0";
            }
            getChangeRequestJson.FHTime = timeValue;
        }

        // The cast requires businessVyavasaySpinner to hold SpinnerKeyValue items. The id string
        // is sent as it is, placeholder included, and is not parsed.
        SpinnerKeyValue spinnerKeyValue = (SpinnerKeyValue)businessVyavasaySpinner.getSelectedItem();
        getChangeRequestJson.BusinessVyavasay = spinnerKeyValue.getId();

        return getChangeRequestJson;
    }

    /**
     * Returns null when validateMobileAndEmail fails. Cell 1 and cell 2 map to ShowCellPhone and
     * ShowCellPhone1, each true only when its "Yes" radio is checked.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildContactRequest() {
        if (!validateMobileAndEmail()) {
            return null;
        }
        GetJSONResponseHelper.ChangeRequestJson getChangeRequestJson = new GetJSONResponseHelper().new ChangeRequestJson();

        getChangeRequestJson.ReqProfileID = getSpinnerId(personNameSpinner);

        getChangeRequestJson.Mobile1 = editMobile1.getText().toString().trim();
        getChangeRequestJson.ShowCellPhone = radioShowCell1.getCheckedRadioButtonId() == R.id.radioShowCell1Yes;
        getChangeRequestJson.Mobile2 = editMobile2.getText().toString().trim();
        getChangeRequestJson.ShowCellPhone1 = radioShowCell2.getCheckedRadioButtonId() == R.id.radioShowCell2Yes;
        getChangeRequestJson.PersonalEmail = editPersonalEmail.getText().toString().trim();
        getChangeRequestJson.ShowEmail = radioShowEmail.getCheckedRadioButtonId() == R.id.radioShowEmailInVPYes;
        getChangeRequestJson.PersonalWebsite = editPersonalWebsite.getText().toString().trim();
        getChangeRequestJson.ShowWebsite = radioShowWebsite.getCheckedRadioButtonId() == R.id.radioShowWebInVPYes;

        return getChangeRequestJson;
    }

    /**
     * The residence address is written into StreetAddress, the same JSON field
     * buildBusinessRequest uses for the office street. The request type tells the two apart.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildAddressRequest() {
        if (!validateAddressDetails()) {
            return null;
        }
        GetJSONResponseHelper.ChangeRequestJson getChangeRequestJson = new GetJSONResponseHelper().new ChangeRequestJson();

        getChangeRequestJson.ReqProfileID = getSpinnerId(personNameSpinner);

        getChangeRequestJson.StreetAddress = editResidenceAddress.getText().toString().trim();
        getChangeRequestJson.FamilyMembers = familyMembersField.getText().toString().trim();

        return getChangeRequestJson;
    }

    /**
     * Requires the selected item to be a SpinnerKeyValue whose id is a plain number. The
     * placeholder "0" gives 0, and an id with any other character makes Long.parseLong throw
     * NumberFormatException.
     */
    private long getSpinnerId(Spinner spinner) {
        SpinnerKeyValue spinnerKeyValue = (SpinnerKeyValue) spinner.getSelectedItem();
        return Long.parseLong(spinnerKeyValue.getId());
    }

    /**
     * Builds form parameters f=GetBasicProfile and ProfileID and sends them to the V1 API path
     * from ConfigManager. The call does not block; the reply comes back through the activity's
     * network callback.
     */
    private void fetchBasicProfile(long profileId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("f", "GetBasicProfile");
        params.put("ProfileID", String.valueOf(profileId));

        ServerRequest request = new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(), params);
        request.sendRequest("Request Basic Profile ", Request.Priority.IMMEDIATE, 1440L, true);
    }

    /**
     * Makes the parent focusable in touch mode and asks it for focus, which pulls focus away from
     * the given view. The cast assumes the parent is a ViewGroup; a view with no parent is left
     * alone.
     */
    private void requestParentFocus(View view) {
        if (view.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup)view.getParent();
            viewGroup.setFocusable(true);
            viewGroup.setFocusableInTouchMode(true);
            viewGroup.requestFocus();
        }
    }

    /**
     * Reuses the spinner's existing adapter only when it already holds items, replacing its
     * contents. In that case the prompt and current selection are not reset. Otherwise a new
     * StringSpinnerAdapter is installed with the prompt and position 0. The reuse path casts, so
     * the spinner must already hold a StringSpinnerAdapter.
     */
    private void populateSpinner(Spinner spinner, String prompt, ArrayList<String> items) {
        if (spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0) {
            StringSpinnerAdapter adapter = (StringSpinnerAdapter) spinner.getAdapter();
            adapter.clear();
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        } else {
            StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, items, false);
            spinner.setAdapter(adapter);
            setSpinnerPrompt(spinner, prompt);
            spinner.setSelection(0);
        }
    }

    // Fills the form section that belongs to the selected request type.
    private void applyTypeSpecificFields(GetJSONResponseHelper.ChangeRequestJson response2) {
        // The case numbers are spinner positions, so they depend on the order of the request-type
        // list. Positions not listed, such as 2 or 6, fill no section here.
        switch (reqTypeSpinner.getSelectedItemPosition()) {
            case 1:
                fillNameFields(response2);
                break;
            case 3:
                fillSupportingDocument(response2);
                break;
            case 4:
                fillOtherLastName(response2);
                break;
            case 5:
                fillEducation(response2);
                break;
            case 7:
                fillBusinessDetails(response2);
                break;
            case 8:
                fillContactDetails(response2);
                break;
            case 9:
                fillAddressDetails(response2);
                break;
            case 10:
                fillHomePhones(response2);
                break;
            case 12:
                fillNameSection(response2);
                break;
            case 14:
                fillMarriageDateSection(response2);
                break;
            case 17:
                fillHobbySection(response2);
                break;
            case 18:
                fillOtherInfoSection(response2);
                break;
            default:
                break;
        }

        // Runs for every request type, including positions that match no case above.
        fillSubmittedCell(response2);
    }

    /**
     * Hides the progress indicators before parsing, so they are cleared even when parsing throws.
     * Status 0 opens a dialog chosen by Navigation: action 2 for the logout-and-login string, 15
     * for "Inbox" and 11 for "KeepSame". Status 1 with "KeepSame" fills the spinners. Malformed
     * JSON or a null Navigation ends in the catch and is logged with the raw response.
     */
    private void parseProfileListResponse(String response) {
        progressBar.setVisibility(View.GONE);
        loadingLabel.setVisibility(View.GONE);

        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.GetChangeRequestProfilesListResponse response1 = gson.fromJson(response, GetJSONResponseHelper.GetChangeRequestProfilesListResponse.class);

            if (response1.Status == 0) {
                if (response1.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "Change Request", response1.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
                } else if (response1.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "Change Request", response1.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                } else if (response1.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Change Request", response1.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (response1.Status == 1) {
                if (response1.Navigation.equalsIgnoreCase("KeepSame")) {
                    // A non-empty female list switches to the couple layout. The husband spinner
                    // is filled from NameIDs and the wife spinner from FemaleNameIDs. Both lists
                    // start with id "0" "Select" and id "1" "From other family", so real people
                    // begin at position 2.
                    if (response1.FemaleNameIDs.size() > 0) {
                        ArrayList<SpinnerKeyValue> keys = new ArrayList<SpinnerKeyValue>();
                        keys.add(new SpinnerKeyValue("0", "Select"));
                        keys.add(new SpinnerKeyValue(String.valueOf(1), "From other family"));
                        for (GetJSONResponseHelper.NameIDPair nameIDPair : response1.NameIDs) {
                            keys.add(new SpinnerKeyValue(nameIDPair.ID, nameIDPair.Name));
                        }
                        populateKeyValueSpinner(husbandNameSpinner, "Select Husband Name", keys);

                        ArrayList<SpinnerKeyValue> wifeKeys = new ArrayList<SpinnerKeyValue>();
                        wifeKeys.add(new SpinnerKeyValue("0", "Select"));
                        wifeKeys.add(new SpinnerKeyValue(String.valueOf(1), "From other family"));
                        for (GetJSONResponseHelper.NameIDPair nameIDPair : response1.FemaleNameIDs) {
                            wifeKeys.add(new SpinnerKeyValue(nameIDPair.ID, nameIDPair.Name));
                        }
                        // The wife spinner always gets a fresh adapter here, so its earlier
                        // contents and selection are dropped.
                        KeyValueSpinnerAdapter adapter = new KeyValueSpinnerAdapter(context, wifeKeys, false);
                        familyTypeSpinner.setAdapter(adapter);
                        setSpinnerPrompt(familyTypeSpinner, "Select Wife Name");
                        familyTypeSpinner.setSelection(0);

                        // For an existing request, selects the saved husband and wife by id and
                        // locks both spinners so the couple cannot be changed.
                        if (changeRequestJson != null && changeRequestJson.ChangeRequestID != 0) {
                            husbandNameSpinner.setSelection(getSpinnerPosition(husbandNameSpinner, keys, String.valueOf(changeRequestJson.HusbandProfileID)));
                            husbandNameSpinner.setEnabled(false);
                            familyTypeSpinner.setSelection(getSpinnerPosition(familyTypeSpinner, wifeKeys, String.valueOf(changeRequestJson.WifeProfileID)));
                            familyTypeSpinner.setEnabled(false);
                        }

                    } else {
                        ArrayList<SpinnerKeyValue> keys = new ArrayList<SpinnerKeyValue>();
                        if (response1.NameIDs.size() == 0) {
                            // With no names returned, the only entry is the placeholder. For
                            // request position 12 its text is a message saying no marriageable
                            // profile was found, so the user sees why the list is empty.
                            keys.add(reqTypeSpinner.getSelectedItemPosition() != 12 ? new SpinnerKeyValue("0", "Select") : new SpinnerKeyValue("0", "No Marriageable profile found in your family."));
                        } else {
                            keys.add(new SpinnerKeyValue("0", "Select"));
                            for (GetJSONResponseHelper.NameIDPair nameIDPair : response1.NameIDs) {
                                keys.add(new SpinnerKeyValue(nameIDPair.ID, nameIDPair.Name));
                            }
                        }

                        populateKeyValueSpinner(personNameSpinner, "Select Full Name", keys);

                        // Finds the saved selection for an existing request. It uses ReqProfileID
                        // when set, otherwise "husband;wife", otherwise "father;mother". For
                        // example, HusbandProfileID 12 and WifeProfileID 34 give "12;34", which
                        // must match the id of a list entry.
                        if (changeRequestJson != null) {
                            String selectedValues = "";
                            if (changeRequestJson.ChangeRequestID != 0) {
                                if (changeRequestJson.ReqProfileID != 0) {
                                    selectedValues = String.valueOf(changeRequestJson.ReqProfileID);
                                } else if (changeRequestJson.HusbandProfileID != 0 && changeRequestJson.WifeProfileID != 0) {
                                    selectedValues = changeRequestJson.HusbandProfileID + ";" + changeRequestJson.WifeProfileID;
                                } else if (changeRequestJson.FatherProfileID != 0 && changeRequestJson.MotherProfileID != 0) {
                                    selectedValues = changeRequestJson.FatherProfileID + ";" + changeRequestJson.MotherProfileID;
                                }

                                if (!selectedValues.isEmpty()) {
                                    personNameSpinner.setSelection(getSpinnerPosition(personNameSpinner, keys, selectedValues));
                                }
                                // The spinner is locked for every existing request, even when no
                                // saved value was found and the placeholder stays selected.
                                personNameSpinner.setEnabled(false);

                                // Fetches a basic profile for each id that splitSpinnerIds returns
                                // from the selection, so a couple entry sends two requests.
                                List<String> values = splitSpinnerIds(personNameSpinner);
                                for (String id : values) {
                                    fetchBasicProfile(Long.parseLong(id));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex2) {
            AppUtils.reportRequestError(context, response, "parseGetChangeRequestProfilesList", ex2);
        }
    }

    /**
     * Hides the progress dialog first. A Status 1 reply with "KeepSame" passes the profile id,
     * gender and 90-pixel image URL to loadRequestImage; every other status is ignored without a
     * message.
     */
    private void parseBasicProfileResponse(String response, String cacheKey) {
        dismissProgressDialog();

        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.GetBasicProfileResponse response1 = gson.fromJson(response, GetJSONResponseHelper.GetBasicProfileResponse.class);

            if (response1.Status == 1) {
                if (response1.Navigation.equalsIgnoreCase("KeepSame")) {
                    loadRequestImage(response1.ProfileID, response1.Gender, response1.ImageURL90);
                }
            }

        } catch (Exception ex2) {
            // Drop the cached response so that it is fetched again next time.
            Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
            cache.remove(cacheKey);
        }
    }

    /**
     * Checks the person spinner before the text, so only the first problem is reported. Each
     * failure returns whatever focusInvalidField returns.
     */
    private boolean validateOtherInfo() {
        if (!validatePersonName()) {
            return false;
        } else if (isEmptyInput(editOtherInfo)) {
            return focusInvalidField(editOtherInfo, "Other information can not be blank.");
        }
        return true;
    }

    /**
     * A null selection or the position-0 placeholder both count as blank.
     */
    private boolean validatePersonName() {
        if (isSpinnerEmpty(personNameSpinner)) {
            return focusInvalidField(personNameSpinner, "Person Name can not be blank.");
        }
        return true;
    }

    /**
     * Blank is reported before format. The pattern has to match the whole trimmed-or-not text that
     * isInvalidRegex checks, with 10 to 15 characters from the bracketed set.
     */
    private boolean validateMobile() {
        if (isEmptyInput(cellField)) {
            return focusInvalidField(cellField, "Your Mobile can not be blank.");
        } else if (isInvalidRegex(cellField, "^[+\\-0123456789]{10,15}$")) {
            return focusInvalidField(cellField, "Your Mobile No. is invalid.");
        }
        return true;
    }

    /**
     * A URL takes priority over a file path. A URL is looked up only in the Volley cache; there is
     * no network fetch here. A cache miss clears attachedImageInfo. A file is decoded by sampling
     * to about 1500 by 1500, preferring the compressed copy.
     */
    private void loadSelectedImage() {
        if (attachedImageInfo != null) {
            if (!attachedImageInfo.originalPath.isEmpty() || !attachedImageInfo.imageUrl.isEmpty()) {
                Bitmap bitmap = null;
                if (attachedImageInfo.imageUrl.length() != 0) {
                    RequestQueue requestQueue = RequestManager.getInstance().getRequestQueue();
                    Cache.Entry entry = requestQueue.getCache().get(attachedImageInfo.imageUrl);
                    if (entry != null) {
                        bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
                    } else {
                        attachedImageInfo = null;
                    }
                } else {
                    String path = attachedImageInfo.editedPath.length() != 0 ? attachedImageInfo.editedPath : attachedImageInfo.originalPath;
                    bitmap = BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888, path, 1500, 1500);
                }

                // This must come before the rotation step. After a cache miss, attachedImageInfo
                // is null and bitmap is null, so returning here avoids reading rotation from a
                // null object.
                if (bitmap == null) {
                    return;
                }

                // Only positive angles are applied. The rotated bitmap replaces the decoded one,
                // with filtering enabled.
                if (attachedImageInfo.rotation > 0.0F) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(attachedImageInfo.rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                setRequestPhoto(bitmap);
            }
        }
    }

    /**
     * Only request positions 16 and 3 have image slots. Each shows the loading drawable at 90 by
     * 90 in its image icon and tints the matching file icon with the accent colour. Any other
     * position returns without touching a view.
     */
    private void showImageLoading() {
        ImageView button;
        switch (reqTypeSpinner.getSelectedItemPosition()) {
            case 16:
                AppUtils.loadImageInto(context, R.drawable.loading_img, divorceCertImageButton, 90, 90);
                button = divorceCertFileButton;
                break;
            case 3:
                AppUtils.loadImageInto(context, R.drawable.loading_img, addBirthCertImageIcon, 90, 90);
                button = addBirthCertFileIcon;
                break;
            default:
                return;
        }

        tintIcon(button, R.color.colorAccent);
    }

    /**
     * For an existing request the view is switched to its existing-request layout before the saved
     * names are written into the fields.
     */
    private void fillNameFields(GetJSONResponseHelper.ChangeRequestJson response2) {
        if (response2.ChangeRequestID != 0) {
            showProfileNameSection();
        }
        editFirstName.setText(response2.FirstName);
        editGujaratiName.setText(response2.GujaratiName);
        aliasNameField.setText(response2.AliasName);
        editFamilyIdentityName.setText(response2.FamilyIdentityName);
    }

    /**
     * Uses the same Status and Navigation dialog codes as the profile-list parser. The local
     * changeRequestJson hides the field of the same name, so the prefilled CR is applied to the
     * form but not stored on the activity.
     */
    private void parsePrefillResponse(String response) {
        dismissProgressDialog();

        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.PrefillChangeRequestResponse response1 = gson.fromJson(response, GetJSONResponseHelper.PrefillChangeRequestResponse.class);

            if (response1.Status == 0) {
                if (response1.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "Change Request", response1.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
                } else if (response1.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "Change Request", response1.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                } else if (response1.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Change Request", response1.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (response1.Status == 1) {
                if (response1.Navigation.equalsIgnoreCase("KeepSame")) {
                    GetJSONResponseHelper.ChangeRequestJson changeRequestJson = response1.CR;
                    applyTypeSpecificFields(changeRequestJson);
                }
            }
        } catch (Exception ex2) {
            AppUtils.reportRequestError(context, response, "parsePreFillChangeRequestResponse", ex2);
        }
    }

    /**
     * Treats position 0 as empty, which relies on every spinner starting with a placeholder entry.
     */
    private boolean isSpinnerEmpty(Spinner spinner) {
        return spinner.getSelectedItem() == null || spinner.getSelectedItemPosition() == 0;
    }

    /**
     * Reacts to a husband choice. Position 0 hides the family-member layout. Choosing "From other
     * family" shows it, hides the wife picker and clears the wife spinner if it also says "From
     * other family".
     */
    private void updateWifeVisibility(int position) {
        if (position == 0) {
            familyMemberLayout.setVisibility(View.GONE);
            return;
        }

        if (husbandNameSpinner.getSelectedItem().toString().equalsIgnoreCase("From other family")) {
            familyMemberLayout.setVisibility(View.VISIBLE);
            layoutWifeSelection.setVisibility(View.GONE);
            if (familyTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("From other family")) {
                familyTypeSpinner.setSelection(0);
            }
        } else {
            // For a husband from this family, shows the wife picker with position 1 selected,
            // which is "From other family" in the list built by the profile-list parser. It then
            // shows a progress dialog and fetches the husband's basic profile by the first of his
            // ids.
            familyMemberLayout.setVisibility(View.GONE);
            layoutWifeSelection.setVisibility(View.VISIBLE);
            familyTypeSpinner.setSelection(1);

            showProgressDialog("Loading.Please wait...");
            fetchBasicProfile(Long.parseLong(splitSpinnerIds(husbandNameSpinner).get(0)));
        }
    }

    /**
     * Does nothing for a new request (ChangeRequestID 0). For an existing one it switches to the
     * existing-image view and then loads the saved image by name.
     */
    private void applyImageFromRequest(GetJSONResponseHelper.ChangeRequestJson response2) {
        if (response2.ChangeRequestID != 0) {
            showProfilePhotoSection();
            loadImage(response2.ImageName);
        }
    }

    /**
     * Dismisses the progress dialog before parsing, so it closes on every outcome, including a
     * parse failure.
     */
    private void handleChangeRequestResponse(String KeySync) {
        dismissProgressDialog();
        try {
            GetJSONResponseHelper.GetChangeRequestResponse successJSON = new Gson().fromJson(KeySync, GetJSONResponseHelper.GetChangeRequestResponse.class);
            // A Status of 0 means the server refused the request. The Navigation value selects the
            // dialog action code: 2 for the logout-and-login string, 15 for Inbox and 11 for
            // KeepSame. Any other Navigation value shows nothing.
            if (successJSON.Status == 0) {
                if (successJSON.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "Change Request", successJSON.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
                } else if (successJSON.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "Change Request", successJSON.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                } else if (successJSON.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Change Request", successJSON.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (successJSON.Status == 1 && successJSON.Navigation.equalsIgnoreCase("KeepSame")) {
                changeRequestJson = successJSON.CR;
                fillForm(successJSON.CR);
            }
        } catch (Exception ex) {
            AppUtils.reportRequestError(context, KeySync, "parseGetChangeRequestResponse", ex);
        }
    }

    /**
     * Passes the downloaded bitmap, together with the path it was requested for, on to
     * setPhotoByType.
     */
    private Response.Listener<Bitmap> createImageListener(final String filePath) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                setPhotoByType(response, filePath);
            }
        };
    }

    /**
     * Position 0 is the placeholder, which only hides the wife-selection block.
     */
    private void onFamilyTypeSelected(int i) {
        if (i == 0) {
            layoutWifeSelection.setVisibility(View.GONE);
        } else {
            // When the user chooses From other family, the wife-selection block replaces the
            // family-member block. If the husband spinner also shows that same text, it is reset
            // to its first entry.
            if (familyTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("From other family")) {
                familyMemberLayout.setVisibility(View.GONE);
                layoutWifeSelection.setVisibility(View.VISIBLE);
                if (husbandNameSpinner.getSelectedItem().toString().equalsIgnoreCase("From other family")) {
                    husbandNameSpinner.setSelection(0);
                }
            } else {
                // For any real family entry, the husband spinner is set to its second entry and
                // the selected member's basic profile is fetched by the first ID that
                // splitSpinnerIds extracts. The progress dialog stays up until the fetch reply
                // dismisses it.
                familyMemberLayout.setVisibility(View.VISIBLE);
                layoutWifeSelection.setVisibility(View.GONE);
                husbandNameSpinner.setSelection(1);
                showProgressDialog("Loading.Please wait...");
                List<String> spinnerIds = splitSpinnerIds(familyTypeSpinner);
                fetchBasicProfile(Long.parseLong(spinnerIds.get(0)));
            }
        }
    }

    private void fillSupportingDocument(GetJSONResponseHelper.ChangeRequestJson profileBean) {
        // A non-zero ChangeRequestID means an existing request is being shown, so its section is
        // opened before the fields are filled.
        if (profileBean.ChangeRequestID != 0) {
            showBirthDateSection();
            // The check matches .pdf anywhere in the lower-cased path. For example, doc.PDF counts
            // as a PDF and is kept by its server path with a See file link. Any other path is
            // treated as an image.
            if ((profileBean.SupprotingDoc.toLowerCase()).contains(".pdf")) {
                birthCertFileLabel.setVisibility(View.VISIBLE);
                birthCertFileLabel.setClickable(true);
                setLabelText(birthCertFileLabel, "See file");
                tintIcon(addBirthCertFileIcon, R.color.colorAccent);

                attachedImageInfo = new CTImageInfo();
                attachedImageInfo.imageUrl = profileBean.SupprotingDoc;
            } else {
                birthCertFileLabel.setVisibility(View.GONE);
                tintIcon(addBirthCertFileIcon, R.color.colorPrimary);
                // Puts a 90 by 90 loading placeholder into the icon while loadImage fetches the
                // real image.
                AppUtils.loadImageInto(context, Integer.valueOf(R.drawable.loading_img), addBirthCertImageIcon, 90, 90);
                loadImage(profileBean.SupprotingDoc);
            }
        }

        // The birthdate is filled whether or not an existing request is present. toggleClearIcon
        // then updates the icon beside the field to match its new content.
        birthDateField.setText(profileBean.Birthdate);
        toggleClearIcon(birthDateField, birthdateIconView);
    }

    /**
     * On a failed download, setPhotoByType receives null for the same path, so both success and
     * failure end in that one method.
     */
    private Response.ErrorListener createImageErrorListener(final String filePath) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setPhotoByType(null, filePath);
            }
        };
    }

    // Shows the form section that belongs to the selected request type.
    private void showRequestTypeSection(int i) {
        // Drops any attachment from the previously chosen type, so it is not submitted with the
        // new type.
        attachedImageInfo = null;

        showLoadingState();

        switch (i) {
            // Position 0 is the spinner's hint entry. It hides the form card, the buttons, the
            // person picker, the cell-phone row and the photo block.
            case 0:
                reqLayoutsCard.setVisibility(View.GONE);
                buttonLayoutCard.setVisibility(View.GONE);
                personNameLabelView.setVisibility(View.GONE);
                personNameSpinner.setVisibility(View.GONE);
                cellPhoneLabelView.setVisibility(View.GONE);
                cellField.setVisibility(View.GONE);
                personImageLayout.setVisibility(View.GONE);
                break;

            case 1:
                showProfileNameSection();
                break;
            case 2:
                showProfilePhotoSection();
                break;
            case 3:
                showBirthDateSection();
                break;
            case 4:
                showOfficialSurnameSection();
                break;
            case 5:
                showEducationSection();
                break;
            // Position 6 (Engagement) has no section of its own, so it shows only the
            // photo.
            case 6:
                showPhotoOnly();
                break;
            case 7:
                showOccupationSection();
                break;
            case 8:
                showPersonalContactSection();
                break;
            case 9:
                showFamilyAddressSection();
                break;
            case 10:
                showFamilyContactSection();
                break;
            case 11:
                showNewBornSection();
                break;
            case 12:
                showHoroscopeSection();
                break;
            case 13:
                showNewMarriageSection();
                break;
            case 14:
                showChangeMarriageSection();
                break;
            case 15:
                showDeathSection();
                break;
            case 16:
                showDivorceSection();
                break;
            case 17:
                showHobbySection();
                break;
            case 18:
                showOtherInfoSection();
                break;
            default:
                break;
        }
    }

    private void fillOtherLastName(GetJSONResponseHelper.ChangeRequestJson profileBean) {
        if (profileBean.ChangeRequestID != 0) {
            showOfficialSurnameSection();
        }
        // The other last name is filled even when no existing request ID is present.
        editOtherLastName.setText(profileBean.OtherLastName);
    }

    private void onPersonSelected(int i) {
        // Nothing happens while the spinner is disabled or when the Loading/placeholder entry at
        // position 0 is chosen.
        if (personNameSpinner.isEnabled() && i != 0) {
            showProgressDialog("Loading.Please wait...");
            List<String> spinnerIds = splitSpinnerIds(personNameSpinner);
            // The request type defaults to "0" and is taken from the second ID only when
            // splitSpinnerIds returns more than one. For example, the parts 42 and 7 prefill
            // person 42 with type 7.
            String reqType = "0";

            for (String id : spinnerIds) {
                fetchBasicProfile(Long.parseLong(id));
            }
            if (spinnerIds.size() > 1) {
                reqType = spinnerIds.get(1);
            }
            prefillRequest(spinnerIds.get(0), reqType);
            focusFieldForType();
        }
    }

    private void fillEducation(GetJSONResponseHelper.ChangeRequestJson changeRequest) {
        if (changeRequest.ChangeRequestID != 0) {
            showEducationSection();
        }
        // Splits on commas and trims the spaces around each item. The four slots are filled from
        // the last item back to the first.
        List<String> items = Arrays.asList(changeRequest.EducationCompleted.split("\\s*,\\s*"));
        // An item is selected in its education spinner when that spinner's adapter knows it.
        // Otherwise the item is appended, with a trailing comma, to the free-text field. For
        // example, "BSc, XYZ" selects BSc in the first spinner and writes "XYZ," into the field.
        if (items.size() > 3) {
            int position = ((StringSpinnerAdapter) education4Spinner.getAdapter()).getPosition(items.get(3));
            if (position != -1) {
                education4Spinner.setSelection(((StringSpinnerAdapter) education4Spinner.getAdapter()).getPosition(items.get(3)));
            } else {
                // This is the first write, so it replaces whatever the field held before; the
                // later branches append to it.
                educationField.setText(items.get(3) + ",");
            }
        }
        if (items.size() > 2) {
            if (((StringSpinnerAdapter) education3Spinner.getAdapter()).getPosition(items.get(2)) != -1) {
                education3Spinner.setSelection(((StringSpinnerAdapter) education3Spinner.getAdapter()).getPosition(items.get(2)));
            } else {
                educationField.setText(educationField.getText().toString() + items.get(2) + ",");
            }
        }
        if (items.size() > 1) {
            if (((StringSpinnerAdapter) education2Spinner.getAdapter()).getPosition(items.get(1)) != -1) {
                education2Spinner.setSelection(((StringSpinnerAdapter) education2Spinner.getAdapter()).getPosition(items.get(1)));
            } else {
                educationField.setText(educationField.getText().toString() + items.get(1) + ",");
            }
        }
        if (items.size() > 0) {
            if (((StringSpinnerAdapter) education1Spinner.getAdapter()).getPosition(items.get(0)) != -1) {
                education1Spinner.setSelection(((StringSpinnerAdapter) education1Spinner.getAdapter()).getPosition(items.get(0)));
            } else {
                educationField.setText(educationField.getText().toString() + items.get(0) + ",");
            }
        }
        // The medium of school is selected only when the adapter finds it, so an unknown value
        // leaves the spinner where it was.
        if (((StringSpinnerAdapter) mediumOfSchoolSpinner.getAdapter()).getPosition(changeRequest.MediumOfSchool) != -1) {
            mediumOfSchoolSpinner.setSelection(((StringSpinnerAdapter) mediumOfSchoolSpinner.getAdapter()).getPosition(changeRequest.MediumOfSchool));
        }
    }

    private void loadImage(String imageUrl) {
        // An empty URL is skipped before the cache is touched.
        if (imageUrl.isEmpty()) return;
        // The cache is checked with the URL as received, before spaces are replaced with %20 for
        // the network request.
        Cache.Entry cachedImage = RequestManager.getInstance().getRequestQueue().getCache().get(imageUrl);
        imageUrl = imageUrl.replaceAll("[ ]", "%20");
        // On a cache miss with no network connection, nothing is loaded and the attachment stays
        // as it was.
        if (cachedImage == null) {
            if (AppUtils.isNetworkConnected()) {
                ResizableImageRequest request = new ResizableImageRequest(imageUrl, createImageReloadListener(imageUrl), 0, 0, Bitmap.Config.ARGB_8888, createErrorListener());
                request.setShouldCache(true);
                // Waits 20 seconds per attempt, with 2 retries and a backoff multiplier of 1, so
                // the timeout does not grow between attempts.
                request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 2, 1f));
                request.setPriority(Request.Priority.HIGH);
                RequestManager.getInstance().addToRequestQueue(request, "Request Image ");
            }
        } else {
            // On a cache hit, the attachment is set straight away without any network request.
            setSelectedImage(imageUrl);
        }
    }

    /**
     * Ignores the downloaded bitmap and hands only the URL to setSelectedImage.
     */
    private Response.Listener<Bitmap> createImageReloadListener(final String filePath) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                setSelectedImage(filePath);
            }
        };
    }

    private void fillPhotoSection(GetJSONResponseHelper.ChangeRequestJson changeRequest) {
        if (changeRequest.ChangeRequestID != 0) {
            showPhotoOnly();
        }
    }

    private void fillBusinessDetails(GetJSONResponseHelper.ChangeRequestJson profileBean) {
        if (profileBean.ChangeRequestID != 0) {
            showOccupationSection();
        }

        blId = profileBean.BLID;
        doFromHomeSpinner.setSelection(((StringSpinnerAdapter) doFromHomeSpinner.getAdapter()).getPosition(profileBean.DoFromHome));
        editFromHomeNature.setText(profileBean.FHNatureOfBusiness);
        // A time of "0.00" is shown as an empty field rather than as zero hours. The part-time
        // field below works the same way.
        editFromHomeTime.setText(profileBean.FHTime.equals("0.00") ? "" : profileBean.FHTime);
        doPartTimeSpinner.setSelection(((StringSpinnerAdapter) doPartTimeSpinner.getAdapter()).getPosition(profileBean.DoPartTime));
        editPartTimeNature.setText(profileBean.PTNatureOfBusiness);
        editPartTimeTime.setText(profileBean.PTTime.equals("0.00") ? "" : profileBean.PTTime);

        // Looks up the occupation by ID. If nothing matches, an empty key/value pair is passed to
        // the adapter's getPosition, and the adapter decides the position for it.
        SpinnerKeyValue spinnerKeyValue = new SpinnerKeyValue("", "");
        for (SpinnerKeyValue keyValue : getOccupationOptions()) {
            if (keyValue.getId().equals(profileBean.BusinessVyavasay)) {
                spinnerKeyValue.setId(keyValue.getId());
                spinnerKeyValue.setName(keyValue.getName());
                break;
            }
        }

        businessVyavasaySpinner.setSelection(((KeyValueSpinnerAdapter) businessVyavasaySpinner.getAdapter()).getPosition(spinnerKeyValue));
        establishmentNameField.setText(profileBean.EstablishmentName);
        workRoleField.setText(profileBean.WorkRole);
        natureOfBusinessField.setText(profileBean.NatureOfBusiness);
        officeNoField.setText(profileBean.OfficeNo);
        editWingNo.setText(profileBean.WingNo);
        editFloorNo.setText(profileBean.FloorNo);
        plotNoField.setText(profileBean.PlotNo);
        municipalOfficeNoField.setText(profileBean.MunicipalOfficeNo);
        buildingNameField.setText(profileBean.BuildingName);
        editStreetAddress.setText(profileBean.StreetAddress);
        landMarkField.setText(profileBean.LandMark);
        areaField.setText(profileBean.Area);
        suburbField.setText(profileBean.Suburb);
        cityField.setText(profileBean.City);
        pinCodeField.setText(profileBean.PinCode);
        talukaField.setText(profileBean.Taluka);
        districtField.setText(profileBean.District);
        stateField.setText(profileBean.State);
        countryField.setText(profileBean.Country);
        businessPhoneField.setText(profileBean.BusinessPhone);

        // Each Show flag checks either its Yes radio or its No radio, so exactly one of each pair
        // is set after filling.
        if (profileBean.ShowBusinessPhone) businessPhoneShowYes.setChecked(true);
        else businessPhoneShowNo.setChecked(true);

        businessMobileField.setText(profileBean.BusinessMobile);

        if (profileBean.ShowBusinessMobile) directPhoneShowYes.setChecked(true);
        else directPhoneShowNo.setChecked(true);

        faxNoField.setText(profileBean.FaxNo);

        if (profileBean.ShowFaxNo) faxShowYes.setChecked(true);
        else faxShowNo.setChecked(true);

        officeEmailField.setText(profileBean.OfficeEmail);
        if (profileBean.ShowOfficeEmail) officeEmailShowYes.setChecked(true);
        else officeEmailShowNo.setChecked(true);

        editOfficeWebsite.setText(profileBean.OfficeWebsite);
        if (profileBean.ShowOfficeWebsite) showOfficeWebsiteYesRadio.setChecked(true);
        else showOfficeWebsiteNoRadio.setChecked(true);
    }

    /**
     * Replaces any earlier attachment with one that holds only the server path, then displays it
     * through loadSelectedImage.
     */
    private void setSelectedImage(String imageUrl) {
        attachedImageInfo = new CTImageInfo();
        attachedImageInfo.imageUrl = imageUrl;
        loadSelectedImage();
    }

    private void fillContactDetails(GetJSONResponseHelper.ChangeRequestJson changeRequest) {
        if (changeRequest.ChangeRequestID != 0) {
            showPersonalContactSection();
        }
        editMobile1.setText(changeRequest.Mobile1);
        editMobile2.setText(changeRequest.Mobile2);

        editPersonalEmail.setText(changeRequest.PersonalEmail);
        editPersonalWebsite.setText(changeRequest.PersonalWebsite);

        // The four visibility flags each check one radio of their own Yes/No pair.
        if (changeRequest.ShowCellPhone) showCellPhoneYesRadio.setChecked(true);
        else showCellPhoneNoRadio.setChecked(true);

        if (changeRequest.ShowCellPhone1) showCellPhone1YesRadio.setChecked(true);
        else showCellPhone1NoRadio.setChecked(true);

        if (changeRequest.ShowEmail) showEmailYesRadio.setChecked(true);
        else showEmailNoRadio.setChecked(true);

        if (changeRequest.ShowWebsite) showWebsiteYesRadio.setChecked(true);
        else showWebsiteNoRadio.setChecked(true);
    }

    /**
     * The progress dialog is dismissed on a refusal or on an exception. On success it is dismissed
     * just before the screen finishes.
     */
    private void handleSubmitResponse(String KeySync) {
        try {
            GetJSONResponseHelper.SubmitChangeRequestResponse successJSON = new Gson().fromJson(KeySync, GetJSONResponseHelper.SubmitChangeRequestResponse.class);

            if (successJSON.Status == 0) {
                dismissProgressDialog();
                if (successJSON.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "Change Request", successJSON.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
                } else if (successJSON.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "Change Request", successJSON.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                } else if (successJSON.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Change Request", successJSON.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (successJSON.Status == 1 && successJSON.Navigation.equalsIgnoreCase("KeepSame")) {

                // The attachment's local copy is deleted after upload only when a local path was
                // recorded.
                if (attachedImageInfo != null && attachedImageInfo.editedPath.length() != 0) {
                    AppUtils.deleteFileAtPath(attachedImageInfo.editedPath);
                }
                // ChangeRequestStatuses is an inner class, so it is created through an instance of
                // GetJSONResponseHelper.
                GetJSONResponseHelper ch = new GetJSONResponseHelper();
                GetJSONResponseHelper.ChangeRequestStatuses statusKeyValue = ch.new ChangeRequestStatuses();
                statusKeyValue.ChangeRequestID = successJSON.ChangeRequestID;
                statusKeyValue.ProfileIDs = photoPath;

                AppUtils.saveChangeRequestStatus(statusKeyValue);
                hideKeyboard();
                dismissProgressDialog();
                finish();
                AppUtils.overrideTransition(context, 2);
            }

        } catch (Exception ex) {
            dismissProgressDialog();
            AppUtils.reportRequestError(context, KeySync, "parseSubmitChangeRequestResponse", ex);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitleView = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        // The toolbar's back arrow uses the same handling as the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        showErrorMessage("New Change Request");
    }

    private void fillAddressDetails(GetJSONResponseHelper.ChangeRequestJson changeRequest) {
        if (changeRequest.ChangeRequestID != 0) {
            showFamilyAddressSection();
        }

        editResidenceAddress.setText(changeRequest.StreetAddress);
        familyMembersField.setText(changeRequest.FamilyMembers);
    }

    private void showProgressDialog(String progressMessage) {
        // Creates and shows a new dialog only when none is currently showing, so repeated calls
        // never stack dialogs. The dialog cannot be dismissed by the user; it closes only through
        // dismissProgressDialog.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, progressMessage));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private void initViews() {
        scrollView = findViewById(R.id.ScrlView);
        progressBar = findViewById(R.id.progressBar);
        AppUtils.tintProgressBar(context, progressBar);

        loadingLabel = findViewById(R.id.progressText);
        loadingLabel.setText("Please Select Request Type");
        AppUtils.applyNativeFace(context, loadingLabel);
        progressBar.setVisibility(View.GONE);

        String label = "Change Request Type";
        reqTypeLabelView = findViewById(R.id.lblReqType);
        setLabelText(reqTypeLabelView, label);
        reqTypeSpinner = findViewById(R.id.spinnerReqType);
        // Both spinners send their selections to this activity's onItemSelected, which tells them
        // apart by the view.
        populateSpinner(reqTypeSpinner, label, getChangeRequestTypes());

        reqTypeSpinner.setOnItemSelectedListener(this);
        reqLayoutsCard = findViewById(R.id.cardViewReqLayouts);

        personNameLabelView = findViewById(R.id.lblPersonName);
        setLabelText(personNameLabelView, "Full Name for whom Change Request being Submitted");
        personNameSpinner = findViewById(R.id.spinnerPersonName);

        // The person spinner starts with a single Loading entry keyed "0" until the real list of
        // names is set.
        ArrayList<SpinnerKeyValue> spinnerKeyValueArrayList = new ArrayList<>();
        spinnerKeyValueArrayList.add(new SpinnerKeyValue("0", "Loading..."));

        populateKeyValueSpinner(personNameSpinner, "Select Full Name", spinnerKeyValueArrayList);
        personNameSpinner.setOnItemSelectedListener(this);

        initImageViews();
        bindNameSection();
        bindPhotoSection();
        bindBirthDateSection();
        bindOfficialSurnameSection();
        bindEducationSection();
        bindEmptySection();
        bindOccupationSection();
        initPersonalContactViews();
        initFamilyAddressViews();
        initAddressAssignmentViews();
        initFamilyContactViews();
        initNewBornViews();
        initHoroscopeViews();
        bindMarriageViews();
        bindNewMarriageViews();
        bindDeathViews();
        bindDivorceViews();
        bindHobbyViews();
        bindOtherInfoViews();

        setLabelText(cellPhoneLabelView = findViewById(R.id.lblCellPhone), "Your Mobile Phone Number");
        cellField = findViewById(R.id.txtCellPhone);
        setLabelText(remarksLabel = findViewById(R.id.lblRemarks), "Remarks");
        remarksField = findViewById(R.id.txtRemarks);
        buttonLayoutCard = findViewById(R.id.layoutButton);
        saveButton = findViewById(R.id.btnSave);
        saveButton.setText("Submit");
        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setText(context.getResources().getString(R.string.Cancel));
        // This runs after every section is bound, so it reaches all EditTexts under the content
        // root.
        AppUtils.makeEditTextsMultiline((View) findViewById(android.R.id.content));
    }

    private void fillHomePhones(GetJSONResponseHelper.ChangeRequestJson profileBean) {
        if (profileBean.ChangeRequestID != 0) {
            // Home phones are filled after the family contact section is shown for an existing request.
            showFamilyContactSection();
        }

        homePhone1StdField.setText(profileBean.HomeSTD1);
        homePhone1Field.setText(profileBean.HomePhone1);
        homePhone2StdField.setText(profileBean.HomeSTD2);
        homePhone2Field.setText(profileBean.HomePhone2);
        homeMobile1Field.setText(profileBean.HomeMobile1);
        homeMobile2Field.setText(profileBean.HomeMobile2);
    }

    // Images are attached as downscaled bitmaps, PDFs by their path.
    private void addFileToUploads(String filePath) {
        String fileName;
        String[] tokens;
        // Clearing the map first means each new attachment replaces the previous one.
        requestParams.clear();

        fileName = new File(filePath).getName();
        // The file type is taken from the text after the last dot. For example, scan.JPG is
        // decoded into a bitmap sampled to fit within 1500 by 1500, while scan.pdf is sent as its
        // file path.
        tokens = fileName.split("\\.");

        if (!tokens[tokens.length - 1].equalsIgnoreCase("pdf")) {
            // The key is File_ followed by the current time in milliseconds, so every new
            // attachment gets a different key.
            requestParams.put("File_" + String.valueOf(System.currentTimeMillis()), BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888, filePath, 1500, 1500));
        } else {
            requestParams.put("File_" + String.valueOf(System.currentTimeMillis()), filePath);
        }
    }

    private void initImageViews() {
        personImageLayout = findViewById(R.id.layoutPersonImg);

        maleImageView = findViewById(R.id.img_male);
        femaleImageView = findViewById(R.id.img_female);
    }

    private void fillPersonalDetails(GetJSONResponseHelper.ChangeRequestJson profileBean) {
        // The existing request's image is requested only when a request ID is present.
        if (profileBean.ChangeRequestID != 0) {
            showNewBornSection();
            loadImage(profileBean.ImageName);
        }

        babyNameField.setText(profileBean.BabyName);
        babyGujNameField.setText(profileBean.GujaratiName);

        String gender = profileBean.Gender;

        // Only M or F selects a gender radio. Any other value leaves both radios as they were.
        if (gender.equals("M")) maleRadio.setChecked(true);
        else if (gender.equals("F")) femaleRadio.setChecked(true);

        birthdateField2.setText(profileBean.Birthdate);
        toggleClearIcon(birthdateField2, birthdateIconView2);
    }

    /**
     * Opens the image editor in Select mode. Its result comes back to this activity with request
     * code 2.
     */
    private void openImageOperation(String imagePath) {
        Intent imageIntent = new Intent(context, ImageOperationActivity.class);
        imageIntent.putExtra("imgPath", imagePath);
        imageIntent.putExtra("imgType", "Business Logo");
        imageIntent.putExtra("backScreen", "NewChangeRequestActivity");
        imageIntent.putExtra("operation", "Select");
        startActivityForResult(imageIntent, 2);
    }

    /**
     * Binds the name section's labels and inputs. Each label gets its caption through setLabelText
     * right after lookup, and its input field is stored beside it.
     */
    private void bindNameSection() {
        profileNameLayout = findViewById(R.id.layoutProfileName);

        firstNameLabel = findViewById(R.id.lblFirstName);
        setLabelText(firstNameLabel, "First Name");
        editFirstName = findViewById(R.id.txtFirstName);

        gujaratiNameLabel = findViewById(R.id.lblGujName);
        setLabelText(gujaratiNameLabel, "Gujarati Name");
        editGujaratiName = findViewById(R.id.txtGujName);

        aliasNameLabel = findViewById(R.id.lblAliasName);
        setLabelText(aliasNameLabel, "Alias Name");
        aliasNameField = findViewById(R.id.txtAliasName);

        // The Known By caption goes on contactSectionLabel, which pairs with
        // editFamilyIdentityName, so these two fields change together.
        contactSectionLabel = findViewById(R.id.lblKnownBy);
        setLabelText(contactSectionLabel, "Known By");
        editFamilyIdentityName = findViewById(R.id.txtKnownBy);
    }

    /**
     * Copies matrimony, horoscope, height, weight, birth place and birth time from the request
     * into widgets bound elsewhere. The spinners and edits it touches must be bound first, or
     * these calls throw NullPointerException.
     */
    private void fillNameSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        // Only a non-zero ChangeRequestID leads to showHoroscopeSection. With zero, the widgets are
        // still filled but no show method runs.
        if (requestJson.ChangeRequestID != 0)
            this.showHoroscopeSection();

        // A false ShowInMatrimony checks No, so one button of the pair is always checked after
        // this runs.
        if (requestJson.ShowInMatrimony)
            matrimonyShowYes.setChecked(true);
        else
            matrimonyShowNo.setChecked(true);



        // Each horoscope spinner is positioned by looking up the request's string in its
        // StringSpinnerAdapter. The stored value has to equal an adapter entry exactly, including
        // case and spacing.
        kundliSpinner.setSelection(((StringSpinnerAdapter) kundliSpinner.getAdapter()).getPosition(requestJson.Kundli));
        mangalSpinner.setSelection(((StringSpinnerAdapter) mangalSpinner.getAdapter()).getPosition(requestJson.Mangal));
        shaniSpinner.setSelection(((StringSpinnerAdapter) shaniSpinner.getAdapter()).getPosition(requestJson.Shani));

        // 30 cm - 1 foot
        // 2.54 cm - 1 inch
        if (requestJson.Height != -1) {
            // Height is held in whole centimetres, with -1 meaning none. Feet come from integer
            // division by 30: 170 cm gives 170 / 30 = 5 ft.
            int feet = requestJson.Height / 30;
            // The remainder is turned into inches and truncated by the int cast: for 170 cm, 170 -
            // 150 = 20, and 20 / 2.54 = 7.87, which becomes 7.
            int inch = (int) ((requestJson.Height - (feet * 30)) / 2.54);

            // Rebuilds the exact entry label, here "5 Ft 7 Inch (170 cm)", because the spinner is
            // selected by matching this text against its adapter. A label that differs by even one
            // space would not be found.
            String heightStr = String.valueOf(feet) + " Ft " + String.valueOf(inch) + " Inch (" + String.valueOf(requestJson.Height) + " cm)";
            heightSpinner.setSelection(((StringSpinnerAdapter) heightSpinner.getAdapter()).getPosition(heightStr));
        }

        // -1 marks an unset weight and leaves the field untouched. Any other value is written as
        // its decimal text through replaceText.
        if (requestJson.Weight != -1)
            replaceText(weightField, String.valueOf(requestJson.Weight));

        this.birthPlaceField.setText(requestJson.BirthPlace);

        // Birth time is split by fixed character positions, so a non-empty BirthTime must be at
        // least 11 characters long or substring throws StringIndexOutOfBoundsException.
        if (!requestJson.BirthTime.isEmpty()) {
            // For a value such as "07:45:00 PM", characters 0-1 give hour "07", characters 3-4
            // give minute "45", and characters 9-10 give "PM" for the third spinner.
            this.birthHourSpinner.setSelection(((StringSpinnerAdapter) this.birthHourSpinner.getAdapter()).getPosition(requestJson.BirthTime.substring(0, 2)));
            this.birthMinuteSpinner.setSelection(((StringSpinnerAdapter) this.birthMinuteSpinner.getAdapter()).getPosition(requestJson.BirthTime.substring(3, 5)));
            this.amPmSpinner.setSelection(((StringSpinnerAdapter) this.amPmSpinner.getAdapter()).getPosition(requestJson.BirthTime.substring(9, 11)));
        }

    }

    /**
     * Binds the photo section's container, heading caption and image view. No listener is attached
     * to the image here.
     */
    private void bindPhotoSection() {
        profilePhotoLayout = findViewById(R.id.layoutChangeProfilePhoto);

        headerLabel = findViewById(R.id.lblPhoto);
        setLabelText(headerLabel, "Upload Profile Photo");

        personImage = findViewById(R.id.imgPerson);

    }

    /**
     * Fills the marriage date and both spouses' names, castes, religions and home places from the
     * request. Wife and husband fields are both written, whichever of them applies.
     */
    private void fillSpouseSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        // A non-zero ChangeRequestID triggers showNewMarriageSection before any field is filled.
        if (requestJson.ChangeRequestID != 0)
            this.showNewMarriageSection();

        this.marriageDateEdit.setText(requestJson.MarriageDate);

        // Runs after setText, so the clear icon is decided from the date just written, not from
        // the field's previous text.
        this.toggleClearIcon(this.marriageDateEdit, this.clearMrgDateIcon);

        this.wifeNameField.setText(requestJson.WifeName);
        this.wifeFatherNameField.setText(requestJson.WifeFatherName);
        this.wifeGrandfatherNameField.setText(requestJson.WifeGFName);
        this.wifeSurnameField.setText(requestJson.WifeSurname);

        // A caste missing from the spinner list falls back to Other, with the raw text placed in
        // the free-text field. For example, a WifeCaste of "Abc" that is not in the adapter
        // selects "Other" and writes "Abc" to wifeCasteOtherField.
        if (((StringSpinnerAdapter) wifeCasteSpinner.getAdapter()).getPosition(requestJson.WifeCaste) != -1) {
            wifeCasteSpinner.setSelection(((StringSpinnerAdapter) wifeCasteSpinner.getAdapter()).getPosition(requestJson.WifeCaste));
        } else {
            wifeCasteSpinner.setSelection(((StringSpinnerAdapter) wifeCasteSpinner.getAdapter()).getPosition("Other"));
            this.wifeCasteOtherField.setText(requestJson.WifeCaste);
        }


        // Religion follows the same rule. A listed value selects its own entry; anything else
        // selects Other and keeps the original text in wifeReligionOtherField, so no value is lost
        // when the list lacks it.
        if (((StringSpinnerAdapter) wifeFatherReligionSpinner.getAdapter()).getPosition(requestJson.WifeReligion) != -1) {
            wifeFatherReligionSpinner.setSelection(((StringSpinnerAdapter) wifeFatherReligionSpinner.getAdapter()).getPosition(requestJson.WifeReligion));
        } else {
            wifeFatherReligionSpinner.setSelection(((StringSpinnerAdapter) wifeFatherReligionSpinner.getAdapter()).getPosition("Other"));
            this.wifeReligionOtherField.setText(requestJson.WifeReligion);
        }

        this.wifeVillageField.setText(requestJson.WifeVillage);

        this.husbandNameEdit.setText(requestJson.HusbandName);
        this.husbandFatherNameEdit.setText(requestJson.HusbandFatherName);
        this.husbandGrandfatherNameEdit.setText(requestJson.HusbandGFName);
        this.husbandSurnameEdit.setText(requestJson.HusbandSurname);

        // Husband caste and religion repeat the Other fallback, writing unlisted values into
        // husCasteEdit and husReligionEdit.
        if (((StringSpinnerAdapter) husCasteSpinner.getAdapter()).getPosition(requestJson.HusbandCaste) != -1) {
            husCasteSpinner.setSelection(((StringSpinnerAdapter) husCasteSpinner.getAdapter()).getPosition(requestJson.HusbandCaste));
        } else {
            husCasteSpinner.setSelection(((StringSpinnerAdapter) husCasteSpinner.getAdapter()).getPosition("Other"));
            this.husCasteEdit.setText(requestJson.HusbandCaste);
        }

        if (((StringSpinnerAdapter) husReligionSpinner.getAdapter()).getPosition(requestJson.HusbandReligion) != -1) {
            husReligionSpinner.setSelection(((StringSpinnerAdapter) husReligionSpinner.getAdapter()).getPosition(requestJson.HusbandReligion));
        } else {
            husReligionSpinner.setSelection(((StringSpinnerAdapter) husReligionSpinner.getAdapter()).getPosition("Other"));
            this.husReligionEdit.setText(requestJson.HusbandReligion);
        }

        this.husNativePlaceEdit.setText(requestJson.HusbandVillage);

    }

    /**
     * Binds the birth date input, its clear icon and the supporting-document controls. The
     * document label's tap has an effect only when a stored request has a document.
     */
    private void bindBirthDateSection() {
        birthDateLayout = findViewById(R.id.layoutChangeBirthDate);

        birthDateLabel = findViewById(R.id.lblBirth);
        setLabelText(birthDateLabel, "Birth Date");
        birthDateField = findViewById(R.id.txtBirth);
        // Taps on the date field go to this activity's onClick.
        birthDateField.setOnClickListener(this);
        birthdateIconView = findViewById(R.id.clearBirth);
        // Called at bind time, before any request data is written, so the icon starts in the state
        // that matches the field's initial text.
        toggleClearIcon(birthDateField, birthdateIconView);

        birthCertLabel = findViewById(R.id.lblBirthCert);
        setLabelText(birthCertLabel, "Attach relevant document");
        birthCertFileLabel = findViewById(R.id.lblBirthCertFileName);
        setLabelText(birthCertFileLabel, "See file");
        // The label starts hidden, and nothing in this method makes it visible again.
        birthCertFileLabel.setVisibility(View.GONE);
        birthCertFileLabel.setClickable(false);
        // The check runs at tap time. If changeRequestJson is null or SupprotingDoc is empty, the
        // tap is ignored; otherwise the document path is passed to AppUtils.openLinkInApp along
        // with the stored context.
        birthCertFileLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (changeRequestJson != null && !changeRequestJson.SupprotingDoc.isEmpty()) {
                    AppUtils.openLinkInApp(context, changeRequestJson.SupprotingDoc);
                }
            }
        });

        addBirthCertFileIcon = findViewById(R.id.imgAddBirthCertFile);
        // Only the file icon is tinted here; the image icon keeps the appearance set by its
        // layout.
        tintIcon(addBirthCertFileIcon, R.color.colorPrimary);
        addBirthCertImageIcon = findViewById(R.id.imgAddBirthCertImg);
    }

    /**
     * Writes the request's MarriageDate into the new-marriage date field. This is the same source
     * value that fillSpouseSection puts in marriageDateEdit.
     */
    private void fillMarriageDateSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        // A non-zero ChangeRequestID triggers showChangeMarriageSection.
        if (requestJson.ChangeRequestID != 0)
            this.showChangeMarriageSection();

        this.newMarriageDateEdit.setText(requestJson.MarriageDate);
        this.toggleClearIcon(this.newMarriageDateEdit, this.clearNewMrgDateIcon);
    }

    /**
     * Binds the official surname caption and its single text field.
     */
    private void bindOfficialSurnameSection() {
        officialSurnameLayout = findViewById(R.id.layoutChangeOfficialSurname);

        officialSurnameLabel = findViewById(R.id.lblOfficialSurName);
        setLabelText(officialSurnameLabel, "Official SurName");
        editOtherLastName = findViewById(R.id.txtOfficialSurName);
    }

    /**
     * Fills the death date and reason. The clear icon is updated after the date is written, for
     * the same reason as in the other fill methods.
     */
    private void fillDeathSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        // showDeathSection runs only for a non-zero ChangeRequestID.
        if (requestJson.ChangeRequestID != 0)
            this.showDeathSection();

        this.deathDateEdit.setText(requestJson.DeathDate);
        this.toggleClearIcon(this.deathDateEdit, this.clearDthDateIcon);
        this.deathReasonEdit.setText(requestJson.DeathReason);
    }

    /**
     * Binds four education level spinners, a school medium spinner and a free-text education
     * field. getDegreeOptions is called separately for each of the four spinners rather than
     * sharing one result.
     */
    private void bindEducationSection() {
        educationLayout = findViewById(R.id.layoutChangeEducation);

        labelEducation = findViewById(R.id.lblEducation);
        setLabelText(labelEducation, "Education");

        level1Label = findViewById(R.id.lblLevel1);
        setLabelText(level1Label, "Level 1");
        education1Spinner = findViewById(R.id.spinnerEduLevel1);
        populateSpinner(education1Spinner, "Education Level", getDegreeOptions());

        level2Label = findViewById(R.id.lblLevel2);
        setLabelText(level2Label, "Level 2");
        education2Spinner = findViewById(R.id.spinnerEduLevel2);
        populateSpinner(education2Spinner, "Education Level", getDegreeOptions());

        level3Label = findViewById(R.id.lblLevel3);
        setLabelText(level3Label, "Level 3");
        education3Spinner = findViewById(R.id.spinnerEduLevel3);
        populateSpinner(education3Spinner, "Education Level", getDegreeOptions());

        level4Label = findViewById(R.id.lblLevel4);
        setLabelText(level4Label, "Level 4");
        // The medium caption is bound between the level 4 caption and the level 4 spinner. Each
        // lookup targets a distinct id, so the order of these lookups is independent.
        mediumOfSchoolLabel = findViewById(R.id.lblMediumOfSchool);
        setLabelText(mediumOfSchoolLabel, "Medium of Instruction in School");
        education4Spinner = findViewById(R.id.spinnerEduLevel4);
        populateSpinner(education4Spinner, "Education Level", getDegreeOptions());
        mediumOfSchoolSpinner = findViewById(R.id.spinnerMediumOfSchool);
        populateSpinner(mediumOfSchoolSpinner, "School Medium", getLanguageOptions());

        educationField = findViewById(R.id.txtEducation);
    }

    /**
     * Writes the divorce date. For a non-zero ChangeRequestID, it first either links the PDF
     * supporting document or starts loading the document as an image.
     */
    private void fillDivorceSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        if (requestJson.ChangeRequestID != 0) {
            this.showDivorceSection();

            // A PDF document can only be opened; other documents are shown as an image preview
            if (requestJson.SupprotingDoc.toLowerCase().contains(".pdf")) {
                divorceCertFileLabel.setVisibility(View.VISIBLE);
                divorceCertFileLabel.setClickable(true);
                setLabelText(divorceCertFileLabel, "See file");
                tintIcon(divorceCertFileButton, R.color.colorAccent);
                // A new CTImageInfo is created to carry the server document path in imageUrl, as
                // fillSupportingDocument does, so a resubmit keeps it instead of uploading it.
                attachedImageInfo = new CTImageInfo();
                attachedImageInfo.imageUrl = requestJson.SupprotingDoc;
            } else {
                divorceCertFileLabel.setVisibility(View.GONE);
                tintIcon(divorceCertFileButton, R.color.colorPrimary);
                // A loading drawable is shown at 90 by 90 in the image button first, so the button
                // displays something while loadImage fetches the real image.
                AppUtils.loadImageInto(context, Integer.valueOf(R.drawable.loading_img), divorceCertImageButton, 90, 90);
                loadImage(requestJson.SupprotingDoc);
            }
        }

        // The divorce date and its clear icon are written whether or not the ID is zero.
        this.divDateField.setText(requestJson.DivorcedDate);
        this.toggleClearIcon(this.divDateField, this.clearDivDateIcon);
    }

    private void bindEmptySection() {}

    /**
     * Fills the hobby, professional hobby and speciality texts. showHobbySection runs first, and
     * only for a non-zero ChangeRequestID.
     */
    private void fillHobbySection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        if (requestJson.ChangeRequestID != 0)
            this.showHobbySection();

        this.hobbyEdit.setText(requestJson.Hobby);
        this.profHobbyEdit.setText(requestJson.ProfessionalHobby);
        this.specialityEdit.setText(requestJson.Speciality);
    }

    /**
     * Binds every occupation widget: the home-business and part-time questions, the occupation
     * choice, company details, office address, and contact entries with their Yes and No buttons.
     */
    private void bindOccupationSection() {
        occupationLayout = findViewById(R.id.layoutOccupation);

        homeBusinessLabel = findViewById(R.id.lblBussFromHome);
        setLabelText(homeBusinessLabel, "Business operating from Home?");
        doFromHomeSpinner = findViewById(R.id.spinnerFHBuss);
        // Both yes/no spinners use getYesNoOptions with their own caption. Each is followed by its
        // own nature and time edits.
        populateSpinner(doFromHomeSpinner, "Business from Home?", getYesNoOptions());
        editFromHomeNature = findViewById(R.id.txtFHNatureOfBuss);
        editFromHomeTime = findViewById(R.id.txtFHTime);

        partTimeJobLabel = findViewById(R.id.lblPTBuss);
        setLabelText(partTimeJobLabel, "Part Time Job?");
        doPartTimeSpinner = findViewById(R.id.spinnerPTBuss);
        populateSpinner(doPartTimeSpinner, "Part Time Job?", getYesNoOptions());
        editPartTimeNature = findViewById(R.id.txtPTNatureOfBuss);
        editPartTimeTime = findViewById(R.id.txtPTTime);

        occupationLabel = findViewById(R.id.lblOccupation);
        setLabelText(occupationLabel, "Doing What");
        businessVyavasaySpinner = findViewById(R.id.spinnerOccupation);
        // This spinner is loaded through populateKeyValueSpinner with getOccupationOptions, unlike the
        // plain string spinners loaded by populateSpinner.
        populateKeyValueSpinner(businessVyavasaySpinner, "Doing What", getOccupationOptions());

        establishmentNameLabel = findViewById(R.id.lblEstablishmentName);
        setLabelText(establishmentNameLabel, "Name Of Company");
        establishmentNameField = findViewById(R.id.txtEstablishmentName);

        workRoleLabel = findViewById(R.id.lblWorkRole);
        setLabelText(workRoleLabel, "Designation");
        workRoleField = findViewById(R.id.txtWorkRole);

        natureOfBusinessLabel = findViewById(R.id.lblNatureOfBuss);
        setLabelText(natureOfBusinessLabel, "Brief Nature of Business");
        natureOfBusinessField = findViewById(R.id.txtNatureOfBuss);

        officeNoLabel = findViewById(R.id.lblOfficeNo);
        setLabelText(officeNoLabel, "Office No");
        officeNoField = findViewById(R.id.txtOfficeNo);

        // The office address block is a fixed run of caption and field pairs, with each caption
        // set immediately after its view is found.
        wingLabel = findViewById(R.id.lblWing);
        setLabelText(wingLabel, "Wing");
        editWingNo = findViewById(R.id.txtWing);

        floorLabel = findViewById(R.id.lblFloor);
        setLabelText(floorLabel, "Floor");
        editFloorNo = findViewById(R.id.txtFloor);

        plotNoLabel = findViewById(R.id.lblPlotNo);
        setLabelText(plotNoLabel, "Plot No");
        plotNoField = findViewById(R.id.txtPlotNo);

        municipalOfficeNoLabel = findViewById(R.id.lblBMCOfficeNo);
        setLabelText(municipalOfficeNoLabel, "Municipal Office No");
        municipalOfficeNoField = findViewById(R.id.txtBMCOfficeNo);

        buildingNameLabel = findViewById(R.id.lblBldgName);
        setLabelText(buildingNameLabel, "Building Name");
        buildingNameField = findViewById(R.id.txtBldgName);

        roadLabel = findViewById(R.id.lblRoad);
        setLabelText(roadLabel, "Road/Street");
        editStreetAddress = findViewById(R.id.txtRoad);

        landMarkLabel = findViewById(R.id.lblLandMark);
        setLabelText(landMarkLabel, "Land Mark");
        landMarkField = findViewById(R.id.txtLandMark);

        areaLabel = findViewById(R.id.lblOccArea);
        setLabelText(areaLabel, "Area");
        areaField = findViewById(R.id.txtOccArea);

        suburbLabel = findViewById(R.id.lblOccSuburb);
        setLabelText(suburbLabel, "Suburb");
        suburbField = findViewById(R.id.txtOccSuburb);

        cityLabel = findViewById(R.id.lblOccCity);
        setLabelText(cityLabel, "City");
        cityField = findViewById(R.id.txtOccCity);

        pinCodeLabel = findViewById(R.id.lblOccPinCode);
        setLabelText(pinCodeLabel, "PinCode");
        pinCodeField = findViewById(R.id.txtOccPinCode);

        talukaLabel = findViewById(R.id.lblOccTaluka);
        setLabelText(talukaLabel, "Taluka");
        talukaField = findViewById(R.id.txtOccTaluka);

        districtLabel = findViewById(R.id.lblOccDistrict);
        setLabelText(districtLabel, "District");
        districtField = findViewById(R.id.txtOccDistrict);

        stateLabel = findViewById(R.id.lblOccState);
        setLabelText(stateLabel, "State");
        stateField = findViewById(R.id.txtOccState);

        countryLabel = findViewById(R.id.lblOccCountry);
        setLabelText(countryLabel, "Country");
        countryField = findViewById(R.id.txtOccCountry);

        // Each phone, fax, email and website entry is followed by its RadioGroup and its separate
        // Yes and No buttons. All are stored in fields, and no listeners are attached to them
        // here.
        businessPhoneLabel = findViewById(R.id.lblBussPhone);
        setLabelText(businessPhoneLabel, "Business Tel. No.");
        businessPhoneField = findViewById(R.id.txtBussPhone);
        businessPhoneVisibilityGroup = findViewById(R.id.radioShowBussPhone);
        businessPhoneShowYes = findViewById(R.id.radioShowBussPhoneYes);
        businessPhoneShowNo = findViewById(R.id.radioShowBussPhoneNo);

        directPhoneLabel = findViewById(R.id.lblOccMobileNo);
        setLabelText(directPhoneLabel, "Direct Tel. No.");
        businessMobileField = findViewById(R.id.txtOccMobileNo);
        directPhoneVisibilityGroup = findViewById(R.id.radioShowOccMobile);
        directPhoneShowYes = findViewById(R.id.radioShowOccMobileYes);
        directPhoneShowNo = findViewById(R.id.radioShowOccMobileNo);

        faxNoLabel = findViewById(R.id.lblOccFaxNo);
        setLabelText(faxNoLabel, "Fax No.");
        faxNoField = findViewById(R.id.txtOccFaxNo);
        faxVisibilityGroup = findViewById(R.id.radioShowOccFax);
        faxShowYes = findViewById(R.id.radioShowOccFaxYes);
        faxShowNo = findViewById(R.id.radioShowOccFaxNo);

        officeEmailLabel = findViewById(R.id.lblOccEmail);
        setLabelText(officeEmailLabel, "Office Email");
        officeEmailField = findViewById(R.id.txtOccEmail);
        officeEmailVisibilityGroup = findViewById(R.id.radioShowOccEmail);
        officeEmailShowYes = findViewById(R.id.radioShowOccEmailYes);
        officeEmailShowNo = findViewById(R.id.radioShowOccEmailNo);

        officeWebsiteLabel = findViewById(R.id.lblOccWebsite);
        setLabelText(officeWebsiteLabel, "Website");
        editOfficeWebsite = findViewById(R.id.txtOccWebsite);
        radioShowOfficeWebsite = findViewById(R.id.radioShowOccWeb);
        showOfficeWebsiteYesRadio = findViewById(R.id.radioShowOccWebYes);
        showOfficeWebsiteNoRadio = findViewById(R.id.radioShowOccWebNo);
    }

    /**
     * Writes OtherInfo into its text field, after calling showOtherInfoSection for a non-zero
     * ChangeRequestID.
     */
    private void fillOtherInfoSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        if (requestJson.ChangeRequestID != 0)
            this.showOtherInfoSection();

        this.editOtherInfo.setText(requestJson.OtherInfo);
    }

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
        this.familyMembersLabel = findViewById(R.id.lblFamilyMembers);
        setLabelText(this.familyMembersLabel, "Family Members Name (separated using comma) living above address");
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
    public void networkReqErrorListener(String tag, int errorType) {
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
                            focusInvalidField(reqTypeSpinner.getSelectedItemPosition() == 16 ? divorceCertFileButton : addBirthCertFileIcon, "Upload pdf file only");
                            return;
                        }

                        // The loading state is shown first, then a new info object holds only the
                        // file path.
                        showImageLoading();
                        attachedImageInfo = new CTImageInfo();
                        attachedImageInfo.originalPath = filePath;
                    }
                }
                break;
            case 27:
                if(resultCode == RESULT_OK){
                    fileNames = data.getStringArrayListExtra(Define.INTENT_PATH);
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
        requestParams.clear();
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
                request = buildMarriageDateRequest();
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
                updateWifeVisibility(position);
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
                onFamilyTypeSelected(position);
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
        FishBun.with(this)
                .setPickerCount(1)
                .setActionBarColor(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryDark))
                .setArrayPaths(fileNames)
                .setCamera(false)
                .startAlbum();
    }
}
