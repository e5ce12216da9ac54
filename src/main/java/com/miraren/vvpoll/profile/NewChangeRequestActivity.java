/*
 * Builds the screen where a user writes a change request for a profile record; this part finds the
 * views for the marriage, new-marriage, death, divorce, hobby and other-info sections, and
 * supplies the fixed request-type and occupation lists. Each bind method looks up its section's
 * layout and views by resource id, sets the label text through setLabelText, fills spinners
 * through populateSpinner or populateSpinner2, and registers the activity itself as the click or
 * selection listener. So every date field and name spinner sends its events to this activity's
 * shared onClick and onItemSelected handlers. The divorce certificate link reads the shared
 * changeRequestJson field only when it is tapped.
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
import com.miraren.vvpoll.RequestHelper;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.SpinnerKeyValue;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity itself is the click listener, the spinner-selection listener and the network
 * callback, so every view registered with "this" ends up in the same handler methods, which must
 * tell views apart by the View or AdapterView they receive.
 */
public class NewChangeRequestActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, RequestHelper.NetworkCallback {

    long changeRequestId = 0L;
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
    ArrayList<String> selectedValues = new ArrayList<>();
    private final String fromOtherFamilyText = "From other family";

    private Button btnSave, cancelButton;
    private ScrollView scrollView;

    /**
     * The view fields below stay null until the bind method for their section assigns them, so a
     * section's views must be bound before they are read.
     */
    private Spinner reqTypeSpinner, personNameSpinner, education1Spinner, education2Spinner, education3Spinner, education4Spinner;
    private Spinner mediumOfSchoolSpinner, doFromHomeSpinner, doPartTimeSpinner, businessVyavasaySpinner, kundliSpinner, mangalSpinner, shaniSpinner, heightSpinner, birthHourSpinner, birthMinuteSpinner, amPmSpinner;
    private Spinner husbandNameSpinner, husCasteSpinner, husReligionSpinner, familyTypeSpinner, wifeCasteSpinner, wifeFatherReligionSpinner;

    private TextView labelTitle, reqTypeLabelView, personNameLabelView, loadingLabel, labelPersonName, imageNameView, firstNameLabel, gujaratiNameLabel, aliasNameLabel;
    private TextView labelImagePlaceholder, birthDateLabel, birthCertLabel, birthCertFileLabel, officialSurnameLabel, labelEducation, mediumOfSchoolLabel, engagementDateLabel, occupationLabel, homeBusinessLabel, doFromHomeLabel, fromHomeNatureLabel, fromHomeTimeLabel, doParttimeLabel, doParttimeNatureLabel, partTimeTimeLabel, businessVyavasayLabel, labelBusiness, officeNoLabel, wingLabel, floorLabel, buildingNameLabel, areaLabel, suburbLabel, cityLabel, pinCodeLabel;
    private TextView talukaLabel, districtLabel, stateLabel, countryLabel, businessPhoneLabel, directPhoneLabel, faxNoLabel, officeEmailLabel, officeWebsiteLabelView, labelMobile, cellPhoneOneLabelView, personalEmailLabelView, personalWebsiteLabel, homeBusinessAddressLabel, labelContact, homePhone1Label, homePhone2Label, homeMobile1Label, homeMobile2Label, familyMembersLabel, babyLabelHint, babyNameLabel, babyGujNameLabel, birthdateLabelView, genderLabelView, kundliLabel;
    private TextView mangalLabel, shaniLabel, heightLabel, weightLabel, birthPlaceLabel, birthTimeLabel, friendNameLabelView, businessPhoneLabelView, directPhoneLabelView, faxLabelView, officeEmailVisibilityLabelView;
    private TextView husbandNameLabel, husbandFirstNameLabel, husbandFatherNameLabel, husbandGrandfatherNameLabel, husbandSurnameLabel, husCasteLabel, husReligionLabel, husNativePlaceLabel, wifeNameLabel, marriageDateLabel, wifeDetailNameLabel, wifeFatherNameLabel, wifeGrandfatherNameLabel, wifeFatherSurnameLabel, wifeFatherCasteLabel;
    private TextView wifeFatherReligionLabel, wifeFatherNativePlaceLabel, newMarriageDateLabel, divorceDateLabel, divorceCertLabel, divorceCertFileLabel, hobbyLabel, profHobbyLabel, specialityLabel, otherChangesLabel, deathDateLabel, deathReasonLabel;

    private Context context;
    private ProgressBar progressBar;
    private CardView reqLayoutsCard, splitPanel;

    private RelativeLayout personImageLayout, profileNameLayout, profilePhotoLayout, birthDateLayout, officialSurnameLayout, educationLayout, engagementLayout, occupationLayout, personalContactLayout, familyAddressLayout;
    private RelativeLayout familyContactLayout, newBornLayout, horoscopeLayout, newMarriageLayout, familyMemberLayout, layoutWifeSelection, changeMarriageLayout, deathLayout, divorceLayout, hobbyLayout, otherInfoLayout;

    private EditText editFirstName, editGujaratiName, aliasNameField, editFamilyIdentityName, birthDateField, editOtherLastName, educationField, engagementDateField, establishmentNameField, workRoleField, natureOfBusinessField, editFromHomeNature, editFromHomeTime, editPartTimeNature, editPartTimeTime;
    private EditText officeNoField, editWingNo, editFloorNo, buildingNameField, editStreetAddress, landMarkField, areaField, suburbField, cityField, pinCodeField, talukaField, districtField, stateField, countryField, businessPhoneField, businessMobileField, faxNoField, officeEmailField, editOfficeWebsite, editMobile1, editMobile2, editPersonalEmail, editPersonalWebsite, editResidenceAddress, homePhone1StdField, homePhone1Field;
    private EditText homePhone2StdField, homePhone2Field, homeMobile1Field, homeMobile2Field, familyMembersField, birthdateField2, babyNameField, babyGujNameField, weightField, birthPlaceField, friendNameField, plotNoField, municipalOfficeNoField;
    private EditText husbandNameEdit, husbandFatherNameEdit, husbandGrandfatherNameEdit, husbandSurnameEdit, husCasteEdit, husReligionEdit, husNativePlaceEdit, marriageDateEdit, wifeNameField, wifeFatherNameField, wifeGrandfatherNameField, wifeSurnameField, wifeCasteOtherField;
    private EditText wifeReligionOtherField, wifeVillageField, newMarriageDateEdit, deathDateEdit, deathReasonEdit, divDateField, hobbyEdit, profHobbyEdit, specialityEdit, editOtherInfo, reqDatePicker;

    private ImageView personImage, maleImageView, femaleImageView, addImageIcon, birthdateIconView, addBirthCertFileIcon, addBirthCertImageIcon, birthdateIconView2;
    private ImageView clearMrgDateIcon, clearNewMrgDateIcon, clearDthDateIcon, clearDivDateIcon, divorceCertFileButton, divorceCertImageButton;

    private RadioGroup genderGroup;
    private RadioGroup businessPhoneVisibilityGroup, directPhoneVisibilityGroup, faxVisibilityGroup, officeEmailVisibilityGroup, radioShowOfficeWebsite, radioShowCell1, radioShowCell2, radioShowEmail, radioShowWebsite, showMatrimonyGroup;
    private RadioButton businessPhoneShowYes, businessPhoneShowNo, directPhoneShowYes, directPhoneShowNo, faxShowYes, faxShowNo, officeEmailShowYes, officeEmailShowNo, showOfficeWebsiteYesRadio, showOfficeWebsiteNoRadio, showCellPhoneYesRadio, showCellPhoneNoRadio, showCellPhone1YesRadio, showCellPhone1NoRadio, showEmailYesRadio, showEmailNoRadio;
    private RadioButton showWebsiteYesRadio, showWebsiteNoRadio, matrimonyShowYes, matrimonyShowNo, maleRadio, femaleRadio;

    private ProgressDialog progressDialog;
    private CTImageInfo imageInfo;
    private long blId;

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
        populateSpinner2(husbandNameSpinner, "Select Husband Name", options);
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
        populateSpinner2(familyTypeSpinner, "Select Wife Name", options);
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
}
