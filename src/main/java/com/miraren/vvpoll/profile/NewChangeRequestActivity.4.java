/*
 * Runs a form screen for submitting profile change requests: a request-type spinner picks which
 * section is shown, and each section has its own validator and, for some types, a builder that
 * turns the form into a ChangeRequestJson. Choosing a type resets the screen to a loading state,
 * reveals the matching layout and fetches the list of selectable profiles for that type from the
 * V1 API. On submit, a build method runs its validator first and returns null on any failure, so
 * callers must stop on null. The single attachedImageInfo slot is shared by the photo, birth
 * certificate, baby photo and divorce certificate flows.
 */
package com.miraren.vvpoll.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.SpinnerKeyValue;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click, spinner-selection and network callback listener, so events and
 * server replies come back into this instance rather than separate handler objects.
 */
public class NewChangeRequestActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, NetworkCallback
{
    GetJSONResponseHelper.ChangeRequestJson changeRequestJson;

    private Context context;
    /**
     * Only one attachment is held at a time, so the section-specific validators all read this same
     * slot. Switching request type without clearing it would let an image picked for one section
     * satisfy another section's check.
     */
    private CTImageInfo attachedImageInfo;
    /**
     * Kept so dismissProgressDialog can close it; it is set back to null after dismissal.
     */
    private ProgressDialog progressDialog;

    /**
     * The selected position of reqTypeSpinner picks the section; see focusFieldForType for the
     * position-to-field mapping. The selected text of reqTypeSpinner is sent to the server as the
     * request type.
     */
    private Spinner reqTypeSpinner, personNameSpinner;
    private Spinner education1Spinner, education2Spinner, education3Spinner, education4Spinner;
    /**
     * husbandNameSpinner and familyTypeSpinner hold the husband and wife choices for the couple
     * section; validateCoupleDetails compares their selected positions.
     */
    private Spinner husbandNameSpinner, familyTypeSpinner, husCasteSpinner, husReligionSpinner;
    private Spinner wifeCasteSpinner, wifeFatherReligionSpinner;

    // Layouts
    private CardView reqLayoutsCard, buttonLayoutCard;

    private Button  cancelButton;

    private ImageView maleImageView, femaleImageView;
    private ImageView personImage, babyPhotoView, addBirthCertImageIcon, divorceCertImageButton;
    private RelativeLayout personImageLayout;
    private RelativeLayout familyContactLayout, newBornLayout, horoscopeLayout, newMarriageLayout, familyMemberLayout, layoutWifeSelection;
    private RelativeLayout changeMarriageLayout, deathLayout, divorceLayout, hobbyLayout, otherInfoLayout;
    private EditText editFirstName, editGujaratiName, aliasNameField, editFamilyIdentityName;
    private EditText birthDateField, editOtherLastName, educationField, editFromHomeTime, editPartTimeTime;
    private EditText pinCodeField, businessPhoneField, businessMobileField, faxNoField, officeEmailField;
    private EditText editMobile1, editMobile2, editPersonalEmail, editResidenceAddress;
    private EditText homePhone1StdField, homePhone1Field, homePhone2Field, homeMobile1Field, homeMobile2Field;
    private EditText babyNameField, babyBirthDateField;
    private EditText husbandNameEdit, husCasteEdit, husReligionEdit, marriageDateEdit;
    private EditText wifeNameField, wifeFatherNameField, wifeGrandfatherNameField, wifeSurnameField;
    private EditText wifeCasteOtherField, wifeReligionOtherField, wifeVillageField;
    private EditText newMarriageDateEdit, deathDateEdit, deathReasonEdit, divDateField, hobbyEdit, profHobbyEdit, specialityEdit, editOtherInfo;
    private EditText remarksField;
    private TextView personNameLabelView, remarksLabel;
    private TextView labelTitle, birthdateLabelView, babyNameLabelView;
    private TextView labelOtherNameSection, labelEducationSection, labelProfileSection, labelBusinessSection;
    private TextView labelContactSection, labelAddressSection;
    private TextView labelPersonName, birthDateLabel, birthCertLabel, birthCertFileLabel;
    private TextView stateLabel, countryLabel, districtLabel, businessPhoneLabel, directPhoneLabel, faxNoLabel, officeEmailLabel, labelPersonalSection;
    private TextView level4Label, mediumOfSchoolLabel, occupationLabel, homeBusinessLabel, officeWebsiteLabelView;
    private TextView wingLabel, officeNoLabel;
    private TextView labelFamilySection, labelMarriageSection, labelDeathSection, labelDivorceSection;
    private TextView labelHobbySection, labelOtherInfoSection, labelResidenceSection, labelBabySection;
    private TextView labelPhotoSection, labelSurnameSection, husbandLabel, wifeLabel, marriageDateLabel, deathDateLabel;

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
     * the certificate, processedPath is preferred when non-empty, otherwise originalPath. A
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
                String fileToUpload = attachedImageInfo.processedPath.length() != 0 ? attachedImageInfo.processedPath : attachedImageInfo.originalPath;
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
        if (isInvalidRegex(businessPhoneField, "^[+-0123456789]{8,15}$"))
            return focusInvalidField(businessPhoneField, "Invalid Business Tel. No.");
        if (isInvalidRegex(businessMobileField, "^[+-0123456789]{8,17}$"))
            return focusInvalidField(businessMobileField, "Invalid Business Mobile. No.");
        if (isInvalidRegex(faxNoField, "^[+-0123456789]{8,15}$"))
            return focusInvalidField(faxNoField, "Invalid Fax No.");
        if (isInvalidPattern(officeEmailField, Patterns.EMAIL_ADDRESS))
            return focusInvalidField(officeEmailField, "Invalid Office Email.");
        return true;
    }

    private boolean validateMobileAndEmail() {
        if (!validatePersonName()) return false;
        // Both mobile numbers use a 10–15 character pattern, and the email uses the platform's
        // EMAIL_ADDRESS matcher. The first failing field wins.
        if (isInvalidRegex(editMobile1, "^[+-0123456789]{10,15}$")) return focusInvalidField(editMobile1, "Invalid Mobile No. 1.");
        if (isInvalidRegex(editMobile2, "^[+-0123456789]{10,15}$")) return focusInvalidField(editMobile2, "Invalid Mobile No. 2.");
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
        if (isInvalidRegex(homePhone1Field, "^[+-0123456789]{5,15}$")) return focusInvalidField(homePhone1Field, "Residence Tel. No. 1 is invalid.");
        if (isInvalidRegex(homePhone2Field, "^[+-0123456789]{5,15}$")) return focusInvalidField(homePhone2Field, "Residence Tel. No. 2 is invalid.");
        if (isInvalidRegex(homeMobile1Field, "^[+-0123456789]{10,15}$")) return focusInvalidField(homeMobile1Field, "Residence Mobile No. 1 is invalid.");
        if (isInvalidRegex(homeMobile2Field, "^[+-0123456789]{10,15}$")) return focusInvalidField(homeMobile2Field, "Residence Mobile No. 2 is invalid.");
        return true;
    }

    /**
     * Order is name, then birth date text, then a not-in-future check, then attachment presence.
     * Only a null attachment is rejected here; an empty path or the file size is not examined.
     */
    private boolean validateBabyDetails() {
        if (!validatePersonName()) return false;
        if (isEmptyInput(babyNameField)) return focusInvalidField(babyNameField, "Baby Name can not be blank.");
        if (isEmptyInput(babyBirthDateField)) return focusInvalidField(babyBirthDateField, "Enter Birth date");
        long dateMillis = AppUtils.parseDateToMillis(babyBirthDateField.getText().toString().trim(), "dd/MM/yyyy", "GMT");
        if (dateMillis > new Date().getTime()) return focusInvalidField(babyBirthDateField, "Birth date is Invalid");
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
                String fileToUpload = attachedImageInfo.processedPath.length() != 0 ? attachedImageInfo.processedPath : attachedImageInfo.originalPath;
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
     * person picker and remarks, and shows a loading image at 90×90 in both photo slots. The
     * person spinner gets a single "Loading..." entry with key "0" until the profile list arrives.
     */
    private void showLoadingState() {
        hideAllSections();
        reqLayoutsCard.setVisibility(View.VISIBLE);
        buttonLayoutCard.setVisibility(View.VISIBLE);
        personNameLabelView.setVisibility(View.VISIBLE);
        personNameSpinner.setVisibility(View.VISIBLE);
        resetRemarks();
        personImageLayout.setVisibility(View.VISIBLE);
        Integer loadingImage = R.drawable.loading_img;
        AppUtils.loadImageInto(context, loadingImage, maleImageView, 90, 90);
        AppUtils.loadImageInto(context, loadingImage, femaleImageView, 90, 90);
        ArrayList<SpinnerKeyValue> spinnerCodes = new ArrayList<>();
        spinnerCodes.add(new SpinnerKeyValue("0", "Loading..."));
        populateSpinner2(personNameSpinner, "Select Full Name", spinnerCodes);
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
            // Uses a toggle with SHOW_FORCED, so calling it while the keyboard is already open may
            // close it instead.
            imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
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
     * processedPath when non-empty and otherwise originalPath.
     */
    private GetJSONResponseHelper.ChangeRequestJson buildPhotoRequest() {
        if (!validatePhotoUpload()) return null;
        GetJSONResponseHelper helper = new GetJSONResponseHelper();
        GetJSONResponseHelper.ChangeRequestJson json = helper.new ChangeRequestJson();
        json.ReqProfileID = getSpinnerId(personNameSpinner);
        if (attachedImageInfo != null && !attachedImageInfo.originalPath.isEmpty()) {
            String fileToUpload = attachedImageInfo.processedPath.length() != 0 ? attachedImageInfo.processedPath : attachedImageInfo.originalPath;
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
        List<String> coupleIds = getCoupleProfileIds(personNameSpinner);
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
        List<String> coupleIds = getCoupleProfileIds(personNameSpinner);
        json.HusbandProfileID = Long.parseLong(coupleIds.get(0));
        json.WifeProfileID = Long.parseLong(coupleIds.get(1));
        json.DivorcedDate = divDateField.getText().toString().trim();
        if (attachedImageInfo != null && !attachedImageInfo.originalPath.isEmpty()) {
            String fileToUpload = attachedImageInfo.processedPath.length() != 0 ? attachedImageInfo.processedPath : attachedImageInfo.originalPath;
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

}
