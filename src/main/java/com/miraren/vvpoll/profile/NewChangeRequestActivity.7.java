/*
 * Builds and pre-fills the form for a profile change request in an Android activity. Each bind
 * method looks up one section's views with findViewById, sets the label captions and loads the
 * spinners, storing every widget in a field. Each fill method later copies values from a
 * GetJSONResponseHelper.ChangeRequestJson into those same widgets, so the bind method for a widget
 * must run before any fill method that writes to it. A non-zero ChangeRequestID makes each fill
 * method call a matching show method first. The changeRequestJson and context fields are shared
 * with click handling, document opening and image loading.
 */
package com.miraren.vvpoll.profile;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.StringSpinnerAdapter;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.NetworkCallback;
import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as its own click, spinner-selection and network listener. The birth date field, for
 * example, is registered with this, so taps on it reach this class's onClick.
 */
public class NewChangeRequestActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, NetworkCallback {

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

    private EditText editWingNo;
    private EditText editFloorNo;
    private EditText plotNoField;
    private EditText municipalOfficeNoField;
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
    private EditText editFirstName;
    private EditText editGujaratiName;
    private EditText aliasNameField;
    private EditText editFamilyIdentityName;
    private EditText birthDateField;
    private EditText officialSurnameField;
    private EditText educationField;
    private EditText editFromHomeNature;
    private EditText editFromHomeTime;
    private EditText editPartTimeNature;
    private EditText editPartTimeTime;
    private EditText establishmentNameField;
    private EditText workRoleField;
    private EditText natureOfBusinessField;
    private EditText officeNoField;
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

    private ImageView personImage;
    private ImageView clearBirthDateIcon;
    private ImageView addBirthCertFileIcon;
    private ImageView addBirthCertImageIcon;
    private ImageView clearMrgDateIcon;
    private ImageView clearNewMrgDateIcon;
    private ImageView clearDthDateIcon;
    private ImageView clearDivDateIcon;
    private ImageView divorceCertFileButton;
    private ImageView divorceCertImageButton;

    private EditText weightField;
    private EditText birthPlaceField;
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

    /**
     * fillNameSection checks exactly one button of this pair, based on ShowInMatrimony.
     */
    private RadioButton matrimonyShowYes;
    private RadioButton matrimonyShowNo;

    /**
     * Assigned only in fillDivorceSection when the supporting document is a PDF, and then holds
     * requestJson.SupprotingDoc as its filePath.
     */
    private CTImageInfo attachedImageInfo;

    private RadioGroup businessPhoneVisibilityGroup;
    private RadioGroup directPhoneVisibilityGroup;
    private RadioGroup faxVisibilityGroup;
    private RadioGroup officeEmailVisibilityGroup;
    private RadioGroup radioShowOfficeWebsite;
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

    /**
     * The birth-certificate label's click listener reads this field at tap time, so whatever
     * request is stored here when the user taps decides which document opens. While the field is
     * null, a tap does nothing.
     */
    GetJSONResponseHelper.ChangeRequestJson changeRequestJson;

    private Button saveButton;
    private Button cancelButton;

    private TextView titleLabel;
    private TextView firstNameLabel;
    private TextView gujaratiNameLabel;
    private TextView aliasNameLabel;
    private TextView contactSectionLabel;
    private TextView headerLabel;
    private TextView birthDateLabel;
    private TextView birthCertLabel;
    private TextView birthCertFileLabel;
    private TextView officialSurnameLabel;
    private TextView labelEducation;
    private TextView level1Label;
    private TextView level2Label;
    private TextView level3Label;
    private TextView level4Label;
    private TextView mediumOfSchoolLabel;
    private TextView homeBusinessLabel;
    private TextView partTimeJobLabel;
    private TextView occupationLabel;
    private TextView establishmentNameLabel;
    private TextView workRoleLabel;
    private TextView natureOfBusinessLabel;
    private TextView officeNoLabel;
    private TextView wingLabel;
    private TextView floorLabel;
    private TextView plotNoLabel;
    private TextView municipalOfficeNoLabel;
    private TextView buildingNameLabel;
    private TextView roadLabel;
    private TextView landMarkLabel;
    private TextView areaLabel;
    private TextView suburbLabel;
    private TextView cityLabel;
    private TextView pinCodeLabel;
    private TextView talukaLabel;
    private TextView districtLabel;
    private TextView stateLabel;
    private TextView countryLabel;
    private TextView businessPhoneLabel;
    private TextView directPhoneLabel;
    private TextView faxNoLabel;
    private TextView officeEmailLabel;
    private TextView officeWebsiteLabel;
    private TextView divorceCertFileLabel;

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
    private Spinner birthHourSpinner;
    private Spinner birthMinuteSpinner;
    private Spinner amPmSpinner;
    private Spinner husCasteSpinner;
    private Spinner husReligionSpinner;
    private Spinner wifeCasteSpinner;
    private Spinner wifeFatherReligionSpinner;

    /**
     * Passed to AppUtils.openDocument and AppUtils.loadImage. It must be assigned before a tap on
     * the birth-certificate label, or a call to fillDivorceSection, reaches those calls.
     */
    private Context context;

    private ScrollView scrollView;

    /**
     * Declared final, so it gets exactly one value per instance, set during construction.
     */
    private final String defaultValue;

    Map<String, Object> requestParams;

    String selectedText;

    ArrayList<String> itemList;

    /**
     * Binds the name section's labels and inputs. Each label gets its caption through setLabelText
     * right after lookup, and its input field is stored beside it.
     */
    private void bindNameSection() {
        profileNameLayout = (RelativeLayout) findViewById(R.id.layoutProfileName);

        firstNameLabel = (TextView) findViewById(R.id.lblFirstName);
        setLabelText(firstNameLabel, "First Name");
        editFirstName = (EditText) findViewById(R.id.txtFirstName);

        gujaratiNameLabel = (TextView) findViewById(R.id.lblGujName);
        setLabelText(gujaratiNameLabel, "Gujarati Name");
        editGujaratiName = (EditText) findViewById(R.id.txtGujName);

        aliasNameLabel = (TextView) findViewById(R.id.lblAliasName);
        setLabelText(aliasNameLabel, "Alias Name");
        aliasNameField = (EditText) findViewById(R.id.txtAliasName);

        // The Known By caption goes on contactSectionLabel, which pairs with
        // editFamilyIdentityName, so these two fields change together.
        contactSectionLabel = (TextView) findViewById(R.id.lblKnownBy);
        setLabelText(contactSectionLabel, "Known By");
        editFamilyIdentityName = (EditText) findViewById(R.id.txtKnownBy);
    }

    /**
     * Copies matrimony, horoscope, height, weight, birth place and birth time from the request
     * into widgets bound elsewhere. The spinners and edits it touches must be bound first, or
     * these calls throw NullPointerException.
     */
    private void fillNameSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        // Only a non-zero ChangeRequestID leads to showDivorceSection. With zero, the widgets are
        // still filled but no show method runs.
        if (requestJson.ChangeRequestID != 0)
            this.showDivorceSection();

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
        profilePhotoLayout = (RelativeLayout) findViewById(R.id.layoutChangeProfilePhoto);

        headerLabel = (TextView) findViewById(R.id.lblPhoto);
        setLabelText(headerLabel, "Upload Profile Photo");

        personImage = (ImageView) findViewById(R.id.imgPerson);

    }

    /**
     * Fills the marriage date and both spouses' names, castes, religions and home places from the
     * request. Wife and husband fields are both written, whichever of them applies.
     */
    private void fillSpouseSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        // A non-zero ChangeRequestID triggers showDeathSection before any field is filled.
        if (requestJson.ChangeRequestID != 0)
            this.showDeathSection();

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
        birthDateLayout = (RelativeLayout) findViewById(R.id.layoutChangeBirthDate);

        birthDateLabel = (TextView) findViewById(R.id.lblBirth);
        setLabelText(birthDateLabel, "Birth Date");
        birthDateField = (EditText) findViewById(R.id.txtBirth);
        // Taps on the date field go to this activity's onClick.
        birthDateField.setOnClickListener(this);
        clearBirthDateIcon = (ImageView) findViewById(R.id.clearBirth);
        // Called at bind time, before any request data is written, so the icon starts in the state
        // that matches the field's initial text.
        toggleClearIcon(birthDateField, clearBirthDateIcon);

        birthCertLabel = (TextView) findViewById(R.id.lblBirthCert);
        setLabelText(birthCertLabel, "Attach relevant document");
        birthCertFileLabel = (TextView) findViewById(R.id.lblBirthCertFileName);
        setLabelText(birthCertFileLabel, "See file");
        // The label starts hidden, and nothing in this method makes it visible again.
        birthCertFileLabel.setVisibility(View.GONE);
        birthCertFileLabel.setClickable(false);
        // The check runs at tap time. If changeRequestJson is null or SupprotingDoc is empty, the
        // tap is ignored; otherwise the document path is passed to AppUtils.openDocument along
        // with the stored context.
        birthCertFileLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (changeRequestJson != null && !changeRequestJson.SupprotingDoc.isEmpty()) {
                    AppUtils.openDocument(context, changeRequestJson.SupprotingDoc);
                }
            }
        });

        addBirthCertFileIcon = (ImageView) findViewById(R.id.imgAddBirthCertFile);
        // Only the file icon is tinted here; the image icon keeps the appearance set by its
        // layout.
        tintIcon(addBirthCertFileIcon, R.color.colorPrimary);
        addBirthCertImageIcon = (ImageView) findViewById(R.id.imgAddBirthCertImg);
    }

    /**
     * Writes the request's MarriageDate into the new-marriage date field. This is the same source
     * value that fillSpouseSection puts in marriageDateEdit.
     */
    private void fillMarriageDateSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        // A non-zero ChangeRequestID triggers showRemarriageSection.
        if (requestJson.ChangeRequestID != 0)
            this.showRemarriageSection();

        this.newMarriageDateEdit.setText(requestJson.MarriageDate);
        this.toggleClearIcon(this.newMarriageDateEdit, this.clearNewMrgDateIcon);
    }

    /**
     * Binds the official surname caption and its single text field.
     */
    private void bindOfficialSurnameSection() {
        officialSurnameLayout = (RelativeLayout) findViewById(R.id.layoutChangeOfficialSurname);

        officialSurnameLabel = (TextView) findViewById(R.id.lblOfficialSurName);
        setLabelText(officialSurnameLabel, "Official SurName");
        officialSurnameField = (EditText) findViewById(R.id.txtOfficialSurName);
    }

    /**
     * Fills the death date and reason. The clear icon is updated after the date is written, for
     * the same reason as in the other fill methods.
     */
    private void fillDeathSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        // showDeathDateSection runs only for a non-zero ChangeRequestID.
        if (requestJson.ChangeRequestID != 0)
            this.showDeathDateSection();

        this.deathDateEdit.setText(requestJson.DeathDate);
        this.toggleClearIcon(this.deathDateEdit, this.clearDthDateIcon);
        this.deathReasonEdit.setText(requestJson.DeathReason);
    }

    /**
     * Binds four education level spinners, a school medium spinner and a free-text education
     * field. getEducationLevelList is called separately for each of the four spinners rather than
     * sharing one result.
     */
    private void bindEducationSection() {
        educationLayout = (RelativeLayout) findViewById(R.id.layoutChangeEducation);

        labelEducation = (TextView) findViewById(R.id.lblEducation);
        setLabelText(labelEducation, "Education");

        level1Label = (TextView) findViewById(R.id.lblLevel1);
        setLabelText(level1Label, "Level 1");
        education1Spinner = (Spinner) findViewById(R.id.spinnerEduLevel1);
        loadSpinner(education1Spinner, "Education Level", getEducationLevelList());

        level2Label = (TextView) findViewById(R.id.lblLevel2);
        setLabelText(level2Label, "Level 2");
        education2Spinner = (Spinner) findViewById(R.id.spinnerEduLevel2);
        loadSpinner(education2Spinner, "Education Level", getEducationLevelList());

        level3Label = (TextView) findViewById(R.id.lblLevel3);
        setLabelText(level3Label, "Level 3");
        education3Spinner = (Spinner) findViewById(R.id.spinnerEduLevel3);
        loadSpinner(education3Spinner, "Education Level", getEducationLevelList());

        level4Label = (TextView) findViewById(R.id.lblLevel4);
        setLabelText(level4Label, "Level 4");
        // The medium caption is bound between the level 4 caption and the level 4 spinner. Each
        // lookup targets a distinct id, so the order of these lookups is independent.
        mediumOfSchoolLabel = (TextView) findViewById(R.id.lblMediumOfSchool);
        setLabelText(mediumOfSchoolLabel, "Medium of Instruction in School");
        education4Spinner = (Spinner) findViewById(R.id.spinnerEduLevel4);
        loadSpinner(education4Spinner, "Education Level", getEducationLevelList());
        mediumOfSchoolSpinner = (Spinner) findViewById(R.id.spinnerMediumOfSchool);
        loadSpinner(mediumOfSchoolSpinner, "School Medium", getSchoolMediumList());

        educationField = (EditText) findViewById(R.id.txtEducation);
    }

    /**
     * Writes the divorce date. For a non-zero ChangeRequestID, it first either links the PDF
     * supporting document or starts loading the document as an image.
     */
    private void fillDivorceSection(GetJSONResponseHelper.ChangeRequestJson requestJson) {

        if (requestJson.ChangeRequestID != 0) {
            this.showDivorceDateSection();

            // A PDF document can only be opened; other documents are shown as an image preview
            if (requestJson.SupprotingDoc.toLowerCase().contains(".pdf")) {
                divorceCertFileLabel.setVisibility(View.VISIBLE);
                divorceCertFileLabel.setClickable(true);
                setLabelText(divorceCertFileLabel, "See file");
                tintIcon(divorceCertFileButton, R.color.colorAccent);
                // A new CTImageInfo is created to carry the document path in filePath. This is the
                // only place in this code where attachedImageInfo is assigned.
                attachedImageInfo = new CTImageInfo();
                attachedImageInfo.filePath = requestJson.SupprotingDoc;
            } else {
                divorceCertFileLabel.setVisibility(View.GONE);
                tintIcon(divorceCertFileButton, R.color.colorPrimary);
                // A loading drawable is shown at 90 by 90 in the image button first, so the button
                // displays something while downloadSupportingImage fetches the real image.
                AppUtils.loadImage(context, Integer.valueOf(R.drawable.loading_img), divorceCertImageButton, 90, 90);
                downloadSupportingImage(requestJson.SupprotingDoc);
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
        occupationLayout = (RelativeLayout) findViewById(R.id.layoutOccupation);

        homeBusinessLabel = (TextView) findViewById(R.id.lblBussFromHome);
        setLabelText(homeBusinessLabel, "Business operating from Home?");
        doFromHomeSpinner = (Spinner) findViewById(R.id.spinnerFHBuss);
        // Both yes/no spinners use getYesNoList with their own caption. Each is followed by its
        // own nature and time edits.
        loadSpinner(doFromHomeSpinner, "Business from Home?", getYesNoList());
        editFromHomeNature = (EditText) findViewById(R.id.txtFHNatureOfBuss);
        editFromHomeTime = (EditText) findViewById(R.id.txtFHTime);

        partTimeJobLabel = (TextView) findViewById(R.id.lblPTBuss);
        setLabelText(partTimeJobLabel, "Part Time Job?");
        doPartTimeSpinner = (Spinner) findViewById(R.id.spinnerPTBuss);
        loadSpinner(doPartTimeSpinner, "Part Time Job?", getYesNoList());
        editPartTimeNature = (EditText) findViewById(R.id.txtPTNatureOfBuss);
        editPartTimeTime = (EditText) findViewById(R.id.txtPTTime);

        occupationLabel = (TextView) findViewById(R.id.lblOccupation);
        setLabelText(occupationLabel, "Doing What");
        businessVyavasaySpinner = (Spinner) findViewById(R.id.spinnerOccupation);
        // This spinner is loaded through loadKeyValueSpinner with getOccupationList, unlike the
        // plain string spinners loaded by loadSpinner.
        loadKeyValueSpinner(businessVyavasaySpinner, "Doing What", getOccupationList());

        establishmentNameLabel = (TextView) findViewById(R.id.lblEstablishmentName);
        setLabelText(establishmentNameLabel, "Name Of Company");
        establishmentNameField = (EditText) findViewById(R.id.txtEstablishmentName);

        workRoleLabel = (TextView) findViewById(R.id.lblWorkRole);
        setLabelText(workRoleLabel, "Designation");
        workRoleField = (EditText) findViewById(R.id.txtWorkRole);

        natureOfBusinessLabel = (TextView) findViewById(R.id.lblNatureOfBuss);
        setLabelText(natureOfBusinessLabel, "Brief Nature of Business");
        natureOfBusinessField = (EditText) findViewById(R.id.txtNatureOfBuss);

        officeNoLabel = (TextView) findViewById(R.id.lblOfficeNo);
        setLabelText(officeNoLabel, "Office No");
        officeNoField = (EditText) findViewById(R.id.txtOfficeNo);

        // The office address block is a fixed run of caption and field pairs, with each caption
        // set immediately after its view is found.
        wingLabel = (TextView) findViewById(R.id.lblWing);
        setLabelText(wingLabel, "Wing");
        editWingNo = (EditText) findViewById(R.id.txtWing);

        floorLabel = (TextView) findViewById(R.id.lblFloor);
        setLabelText(floorLabel, "Floor");
        editFloorNo = (EditText) findViewById(R.id.txtFloor);

        plotNoLabel = (TextView) findViewById(R.id.lblPlotNo);
        setLabelText(plotNoLabel, "Plot No");
        plotNoField = (EditText) findViewById(R.id.txtPlotNo);

        municipalOfficeNoLabel = (TextView) findViewById(R.id.lblBMCOfficeNo);
        setLabelText(municipalOfficeNoLabel, "Municipal Office No");
        municipalOfficeNoField = (EditText) findViewById(R.id.txtBMCOfficeNo);

        buildingNameLabel = (TextView) findViewById(R.id.lblBldgName);
        setLabelText(buildingNameLabel, "Building Name");
        buildingNameField = (EditText) findViewById(R.id.txtBldgName);

        roadLabel = (TextView) findViewById(R.id.lblRoad);
        setLabelText(roadLabel, "Road/Street");
        editStreetAddress = (EditText) findViewById(R.id.txtRoad);

        landMarkLabel = (TextView) findViewById(R.id.lblLandMark);
        setLabelText(landMarkLabel, "Land Mark");
        landMarkField = (EditText) findViewById(R.id.txtLandMark);

        areaLabel = (TextView) findViewById(R.id.lblOccArea);
        setLabelText(areaLabel, "Area");
        areaField = (EditText) findViewById(R.id.txtOccArea);

        suburbLabel = (TextView) findViewById(R.id.lblOccSuburb);
        setLabelText(suburbLabel, "Suburb");
        suburbField = (EditText) findViewById(R.id.txtOccSuburb);

        cityLabel = (TextView) findViewById(R.id.lblOccCity);
        setLabelText(cityLabel, "City");
        cityField = (EditText) findViewById(R.id.txtOccCity);

        pinCodeLabel = (TextView) findViewById(R.id.lblOccPinCode);
        setLabelText(pinCodeLabel, "PinCode");
        pinCodeField = (EditText) findViewById(R.id.txtOccPinCode);

        talukaLabel = (TextView) findViewById(R.id.lblOccTaluka);
        setLabelText(talukaLabel, "Taluka");
        talukaField = (EditText) findViewById(R.id.txtOccTaluka);

        districtLabel = (TextView) findViewById(R.id.lblOccDistrict);
        setLabelText(districtLabel, "District");
        districtField = (EditText) findViewById(R.id.txtOccDistrict);

        stateLabel = (TextView) findViewById(R.id.lblOccState);
        setLabelText(stateLabel, "State");
        stateField = (EditText) findViewById(R.id.txtOccState);

        countryLabel = (TextView) findViewById(R.id.lblOccCountry);
        setLabelText(countryLabel, "Country");
        countryField = (EditText) findViewById(R.id.txtOccCountry);

        // Each phone, fax, email and website entry is followed by its RadioGroup and its separate
        // Yes and No buttons. All are stored in fields, and no listeners are attached to them
        // here.
        businessPhoneLabel = (TextView) findViewById(R.id.lblBussPhone);
        setLabelText(businessPhoneLabel, "Business Tel. No.");
        businessPhoneField = (EditText) findViewById(R.id.txtBussPhone);
        businessPhoneVisibilityGroup = (RadioGroup) findViewById(R.id.radioShowBussPhone);
        businessPhoneShowYes = (RadioButton) findViewById(R.id.radioShowBussPhoneYes);
        businessPhoneShowNo = (RadioButton) findViewById(R.id.radioShowBussPhoneNo);

        directPhoneLabel = (TextView) findViewById(R.id.lblOccMobileNo);
        setLabelText(directPhoneLabel, "Direct Tel. No.");
        businessMobileField = (EditText) findViewById(R.id.txtOccMobileNo);
        directPhoneVisibilityGroup = (RadioGroup) findViewById(R.id.radioShowOccMobile);
        directPhoneShowYes = (RadioButton) findViewById(R.id.radioShowOccMobileYes);
        directPhoneShowNo = (RadioButton) findViewById(R.id.radioShowOccMobileNo);

        faxNoLabel = (TextView) findViewById(R.id.lblOccFaxNo);
        setLabelText(faxNoLabel, "Fax No.");
        faxNoField = (EditText) findViewById(R.id.txtOccFaxNo);
        faxVisibilityGroup = (RadioGroup) findViewById(R.id.radioShowOccFax);
        faxShowYes = (RadioButton) findViewById(R.id.radioShowOccFaxYes);
        faxShowNo = (RadioButton) findViewById(R.id.radioShowOccFaxNo);

        officeEmailLabel = (TextView) findViewById(R.id.lblOccEmail);
        setLabelText(officeEmailLabel, "Office Email");
        officeEmailField = (EditText) findViewById(R.id.txtOccEmail);
        officeEmailVisibilityGroup = (RadioGroup) findViewById(R.id.radioShowOccEmail);
        officeEmailShowYes = (RadioButton) findViewById(R.id.radioShowOccEmailYes);
        officeEmailShowNo = (RadioButton) findViewById(R.id.radioShowOccEmailNo);

        officeWebsiteLabel = (TextView) findViewById(R.id.lblOccWebsite);
        setLabelText(officeWebsiteLabel, "Website");
        editOfficeWebsite = (EditText) findViewById(R.id.txtOccWebsite);
        radioShowOfficeWebsite = (RadioGroup) findViewById(R.id.radioShowOccWeb);
        showOfficeWebsiteYesRadio = (RadioButton) findViewById(R.id.radioShowOccWebYes);
        showOfficeWebsiteNoRadio = (RadioButton) findViewById(R.id.radioShowOccWebNo);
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

}
