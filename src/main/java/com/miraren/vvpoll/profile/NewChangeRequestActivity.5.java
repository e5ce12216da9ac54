/*
 * Drives a form for filing a profile change request, with one section for each request type
 * selected in reqTypeSpinner. Each section has a build method that runs its validator first and
 * returns null on failure; otherwise it returns a fresh ChangeRequestJson filled from that
 * section's widgets, with the chosen person's id taken from personNameSpinner. Server replies are
 * parsed with Gson. A profile-list reply fills the person, husband and wife spinners and, for an
 * existing request, selects its saved people, locks the spinners and fetches each person's basic
 * profile. A prefill reply fills the section that matches the selected request type. Images come
 * either from the Volley cache by URL or from a local file path.
 */
package com.miraren.vvpoll.profile;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.KeyValueSpinnerAdapter;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.StringSpinnerAdapter;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.SpinnerKeyValue;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, spinner-selection and network callback listener. The form state lives in
 * the widget fields rather than in a separate model, so every build and fill method reads or
 * writes the views directly.
 */
public class NewChangeRequestActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, NetworkCallback {

    private Spinner mediumOfSchoolSpinner;
    private Spinner doFromHomeSpinner;
    private Spinner doPartTimeSpinner;
    private Spinner businessVyavasaySpinner;
    private Spinner husbandNameSpinner;
    private Spinner wifeNameSpinner;

    private TextView statusLabel;
    private TextView loadingLabel;
    private TextView labelPersonName;
    private TextView labelImagePlaceholder;
    private TextView labelPersonalSection;
    private TextView labelOtherNameSection;
    private TextView labelEducationSection;
    private TextView labelProfileSection;
    private TextView labelBusinessSection;
    private TextView labelContactSection;
    private TextView labelAddressSection;
    private TextView labelOtherInfo;
    private TextView labelMobile;
    private TextView labelTitle;
    private TextView floorLabel;
    private TextView areaLabel;
    private TextView buildingNameLabel;

    private Context context;
    private ProgressBar progressBar;

    private TextView labelOtherName;
    private TextView labelEducation;
    private TextView labelBusiness;
    private TextView labelContact;
    private TextView imageNameView;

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
    private EditText editMobile1;
    private EditText editMobile2;
    private EditText editPersonalEmail;
    private EditText editPersonalWebsite;
    private EditText editResidenceAddress;
    private EditText familyMembersField;

    private RelativeLayout familyMemberLayout;
    private RelativeLayout layoutWifeSelection;

    private EditText editFirstName;
    private EditText editGujaratiName;
    private EditText aliasNameField;
    private EditText editFamilyIdentityName;
    private EditText birthDateField;
    private EditText editOtherLastName;
    private EditText educationField;
    private EditText editFromHomeNature;
    private EditText editFromHomeTime;
    private EditText editPartTimeNature;
    private EditText editPartTimeTime;
    private EditText establishmentNameField;
    private EditText workRoleField;
    private EditText natureOfBusinessField;
    private EditText officeNoField;
    private EditText editOtherInfo;
    private EditText cellField;

    private ImageView addBirthCertFileIcon;
    private ImageView addBirthCertImageIcon;
    private ImageView divorceCertFileButton;
    private ImageView divorceCertImageButton;

    /**
     * The image picked for the request. A non-empty filePath makes buildPersonalRequest queue a
     * file upload. loadSelectedImage resets this field to null when its imageUrl has no entry in
     * the Volley cache.
     */
    private CTImageInfo attachedImageInfo;
    /**
     * Sent unchanged as BLID by buildBusinessRequest; no other shown code reads it.
     */
    private long blId;

    private RadioGroup businessPhoneVisibilityGroup;
    private RadioGroup directPhoneVisibilityGroup;
    private RadioGroup faxVisibilityGroup;
    private RadioGroup officeEmailVisibilityGroup;
    private RadioGroup radioShowOfficeWebsite;
    private RadioGroup radioShowCell1;
    private RadioGroup radioShowCell2;
    private RadioGroup radioShowEmail;
    private RadioGroup radioShowWebsite;

    /**
     * When this is non-null with a non-zero ChangeRequestID, the profile-list parser treats the
     * form as an existing request: it selects the saved people and disables their spinners.
     */
    GetJSONResponseHelper.ChangeRequestJson changeRequestJson;

    private Button cancelButton;
    private ScrollView scrollView;
    private Spinner reqTypeSpinner;
    private Spinner personNameSpinner;
    private Spinner education1Spinner;
    private Spinner education2Spinner;
    private Spinner education3Spinner;
    private Spinner education4Spinner;

    Calendar calendar;
    Map<String, Object> requestParams;
    ArrayList<String> fileNames;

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
        // empty filePath means nothing was attached, and no upload is added.
        if (attachedImageInfo != null && !attachedImageInfo.filePath.isEmpty()) {
            addFileToUploads(attachedImageInfo.compressedPath.length() != 0 ? attachedImageInfo.compressedPath : attachedImageInfo.filePath);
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
        if (!validateContactDetails()) {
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
                fillMarriageSection(response2);
                break;
            case 14:
                fillRemarriageSection(response2);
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
                        wifeNameSpinner.setAdapter(adapter);
                        setSpinnerPrompt(wifeNameSpinner, "Select Wife Name");
                        wifeNameSpinner.setSelection(0);

                        // For an existing request, selects the saved husband and wife by id and
                        // locks both spinners so the couple cannot be changed.
                        if (changeRequestJson != null && changeRequestJson.ChangeRequestID != 0) {
                            husbandNameSpinner.setSelection(getSpinnerPosition(husbandNameSpinner, keys, String.valueOf(changeRequestJson.HusbandProfileID)));
                            husbandNameSpinner.setEnabled(false);
                            wifeNameSpinner.setSelection(getSpinnerPosition(wifeNameSpinner, wifeKeys, String.valueOf(changeRequestJson.WifeProfileID)));
                            wifeNameSpinner.setEnabled(false);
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
            AppUtils.logError(context, response, "parseGetChangeRequestProfilesList", ex2);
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
        } else if (isInvalidRegex(cellField, "^[+-0123456789]{10,15}$")) {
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
            if (!attachedImageInfo.filePath.isEmpty() || !attachedImageInfo.imageUrl.isEmpty()) {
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
                    String path = attachedImageInfo.compressedPath.length() != 0 ? attachedImageInfo.compressedPath : attachedImageInfo.filePath;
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
            setupExistingRequestView();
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
            AppUtils.logError(context, response, "parsePreFillChangeRequestResponse", ex2);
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
            if (wifeNameSpinner.getSelectedItem().toString().equalsIgnoreCase("From other family")) {
                wifeNameSpinner.setSelection(0);
            }
        } else {
            // For a husband from this family, shows the wife picker with position 1 selected,
            // which is "From other family" in the list built by the profile-list parser. It then
            // shows a progress dialog and fetches the husband's basic profile by the first of his
            // ids.
            familyMemberLayout.setVisibility(View.GONE);
            layoutWifeSelection.setVisibility(View.VISIBLE);
            wifeNameSpinner.setSelection(1);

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
            setupExistingImageRequestView();
            loadImage(response2.ImageName);
        }
    }
}
