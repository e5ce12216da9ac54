package com.miraren.kdovp.registration;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.DatePickerHelper;
import com.miraren.vvpoll.DialogHelper;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.StringSpinnerAdapter;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.DDCommValues;
import com.miraren.kdovp.models.DDValues;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.network.MultipartUploader;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.vvpoll.profile.ImageOperationActivity;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * New Registration Activity.
 */
public class NewRegActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        TextView.OnEditorActionListener, NetworkCallback {

    // Edit Texts
    private EditText firstNameEdit, lastNameEdit, otherLastNameEdit, birthEdit, marriageEdit;
    /**
     * Every text field is assigned in bindViews, so all of them are still null while the lists and
     * UI config are loading; code that can run during loading, such as saveToPreferences from
     * onPause, has to check for that first.
     */
    private EditText villageEdit, mobileEdit, areaEdit, cityEdit, eduSpecEdit;
    private EditText occupationOtherEdit, fatherNameEdit, motherNameEdit, fatherLastNameEdit;
    private EditText fatherGotraEdit, fatherVillageEdit, fatherFatherNameEdit, fatherMotherNameEdit;
    private EditText motherFatherNameEdit, motherMotherNameEdit, motherFatherLastNameEdit;
    private EditText motherFatherVillageEdit, gotraEdit, motherFatherGotraEdit;
    private EditText wifeNameEdit, wifeFatherNameEdit, wifeMotherNameEdit, wifeFatherLastNameEdit;
    private EditText wifeFatherGotraEdit, wifeFatherVillageEdit, husbandNameEdit;
    private EditText husbandFatherNameEdit, husbandMotherNameEdit;

    // Text Views
    private TextView toolbarTitle, progressText, genderLabel, basicLabel, photoLabel, firstNameLabel;
    /**
     * setLabels gives these labels translated text; the typed-surname labels get "Specify If Not
     * In The List" when a surname list exists and the plain field name when it does not.
     */
    private TextView lastNameLabel, otherLastNameLabel, birthLabel, marriageLabel, subCasteLabel;
    private TextView areaLabel, gotraLabel, villageLabel, mobileLabel, cityLabel, bloodGroupLabel;
    private TextView educationLevelLabel, eduSpecLabel, occupationLabel, occupationOtherLabel;
    private TextView parentDetailsLabel, fatherNameLabel, motherNameLabel, fatherLastNameLabel;
    private TextView fatherGotraLabel, fatherVillageLabel, fatherFatherNameLabel, fatherMotherNameLabel;
    private TextView motherFatherNameLabel, motherMotherNameLabel, motherFatherLastNameLabel;
    private TextView motherFatherVillageLabel, motherFatherGotraLabel, wifeDetailsLabel, wifeNameLabel;
    private TextView wifeFatherNameLabel, wifeMotherNameLabel, wifeFatherLastNameLabel;
    private TextView wifeFatherVillageLabel, wifeFatherGotraLabel, husbandDetailsLabel, husbandNameLabel;
    private TextView husbandFatherNameLabel, husbandMotherNameLabel, lastNameSpinnerLabel, fatherLastNameSpinnerLabel;
    private TextView motherFatherLastNameSpinnerLabel, wifeFatherLastNameSpinnerLabel, maritalStatusLabel;

    // Radio Group
    private RadioGroup genderGroup;
    /**
     * collectForm and saveToPreferences treat anything other than a checked male button as female,
     * and saveToPreferences uses maleButton being null as the sign that bindViews has not run yet.
     */
    private RadioButton maleButton, femaleButton;

    // Spinners
    private Spinner maritalStatusSpinner, lastNameSpinner, subCasteSpinner, bloodGroupSpinner, educationLevelSpinner, occupationSpinner;
    /**
     * These three surname spinners get adapters over the same community Surnames list as
     * lastNameSpinner, so all four read positions the same way: 0 for no choice, 1 for a typed
     * name and 2 and up for listed names.
     */
    private Spinner fatherLastNameSpinner, motherFatherLastNameSpinner, wifeFatherLastNameSpinner;

    // Layouts
    private RelativeLayout basicLayout, marriageLayout, parentsLayout, marriedMaleLayout, marriedFemaleLayout, fatherDetailsLayout;
    /**
     * updateFieldVisibility shows this button card in every branch, including the fallback for an
     * unknown marital status, so the user can still cancel when no data section is shown.
     */
    private CardView buttonLayout;

    // Images
    private ImageView personImage, clearBirthImage, clearMarriageImage;

    // DateTime
    Calendar calendar = Calendar.getInstance();

    // Button
    Button saveButton, cancelButton;

    // Scroll View
    ScrollView scrollView;

    /**
     * General lists such as marital status, education level and occupation, parsed in
     * parseDropDownValues; each non-empty list gets a translated "Select" entry at position 0, so
     * server items start at position 1.
     */
    DDValues dropDownValues;
    /**
     * Community lists parsed in parseDropDownValues; its Surnames list is cleared and rebuilt by
     * handleCommunityLastNames before bindViews hands it to the four surname spinners.
     */
    DDCommValues communityDropDownValues;
    /**
     * Raw JSON for the two list files, taken either from the cached file or from the server reply;
     * parseDropDownValues treats an empty string in either one as a failed load.
     */
    String dropDownValuesJson, communityDropDownValuesJson;

    /**
     * The chosen photo, or null when there is none, in which case validateForm refuses to submit.
     * A photo loaded from the server sets only imageUrl; a picked photo comes back from the image
     * editor with file paths and a rotation in degrees.
     */
    private CTImageInfo photoInfo;

    /**
     * Request code handed to the login screen in onCreate when no user is logged in.
     */
    private final int initialCode = 1;

    // progress bar
    private ProgressBar progressBar;
    /**
     * Created in SubmitTask.onPreExecute and dismissed in onPostExecute, networkReqErrorListener
     * or onDestroy; each of those sets it back to null, so the next submit creates a fresh dialog.
     */
    private ProgressDialog progressDialog;

    // Spinner Selection
    private int spinnerSelections = 0, spinnerCount = 0;

    // Context
    private Context context;

    // if true, form is saved and submitted
    private boolean submitted = false;

    // Get UI Config
    private GetJSONResponseHelper.GetUIConfigResponse uiConfig;

    /**
     * False while the general lists load and set to true by loadDropDownValues before the
     * community lists are requested; DropDownTask and handleDropDownValues read it to decide which
     * JSON field and cache folder a file or reply belongs to.
     */
    private boolean loadingCommunityValues = false;

    // <editor-fold defaultstate="collapsed" desc="Core">

    private class DropDownTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The three task arguments are copied into fields so onPostExecute can reuse the URL, the
         * cached file name and the cache folder name after the background check.
         */
        String url, timestamp, cacheName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread and answers whether the server copy is newer than the cached
         * one. The cached file name is parsed as a number and used as the since-time, which
         * matches how handleDropDownValues names files with System.currentTimeMillis().
         */
        @Override
        protected Boolean doInBackground(String... arguments) {
            url = arguments[0];
            timestamp = arguments[1];
            cacheName = arguments[2];
            // The network check comes first, so with no connection no remote call is made, the
            // answer is false and the cached file is read instead.
            boolean isModified = AppUtils.isNetworkConnected() && new MessageLoader().isRemoteModifiedSince(url, Long.valueOf(timestamp));
            return isModified;
        }

        /**
         * Back on the main thread. A newer server file replaces the cache: the old file is deleted
         * and the list is fetched again, whose reply reaches handleDropDownValues. Otherwise the
         * cached JSON goes on to the same next step a fresh reply would take.
         */
        @Override
        protected void onPostExecute(Boolean isModified) {
            // server file is more recent than cache, so fetch this file from server
            if (((Activity) context).isFinishing()) {
                // A finishing screen must not start more loading or touch its views, so the result
                // is dropped.
                return;
            }
            // Example: the cached file is named 1000 and the server reports a change after that
            // time; file 1000 is deleted and requestDropDownValues runs with the same URL, so the
            // new file is saved under a new time-based name.
            if(isModified) {
                AppUtils.deleteFile(context, timestamp, cacheName);
                requestDropDownValues(url);
            } else {
                // read from cache
                if (loadingCommunityValues) {
                    // The community file is loaded second, so reaching this branch means the
                    // general JSON is already set and both can be parsed.
                    communityDropDownValuesJson = AppUtils.readHtmlFile(context, timestamp, cacheName);
                    parseDropDownValues();
                } else {
                    // The general lists are loaded first; loadDropDownValues then starts the same
                    // cache-or-fetch step for the community lists.
                    dropDownValuesJson = AppUtils.readHtmlFile(context, timestamp, cacheName);
                    loadDropDownValues();
                }
            }
        }
    }

    /**
     * Reads the form into a RegRequestDetails for SubmitTask. Fields in hidden sections are not
     * assigned, and optional spinners left at position 0 contribute nothing, so those fields keep
     * whatever value RegRequestDetails starts with.
     */
    private RegRequestDetails collectForm() {
        // collect form data from UI
        RegRequestDetails regData = new RegRequestDetails();
        // gender
        regData.gender = (genderGroup.getCheckedRadioButtonId() == R.id.radioMale) ? "M" : "F";
        // marital status
        if(maritalStatusSpinner.getSelectedItem() != null && maritalStatusSpinner.getSelectedItemPosition() != 0) {
            // Position 0 is the "Select" entry added in parseDropDownValues, so it counts as no
            // choice and maritalStatus is left unassigned.
            regData.maritalStatus = maritalStatusSpinner.getSelectedItem().toString();
        }
        // first name
        String firstName = firstNameEdit.getText().toString().trim();
        regData.firstName = firstName;
        // last name
        String lastName = "";
        // At position 2 or above the listed name is used; at 0 or 1, or when the spinner has no
        // items, the typed text is used. Example: a list Select, Not In The List, Surname A with
        // position 2 gives "Surname A"; position 1 gives whatever was typed.
        if (lastNameSpinner.getSelectedItem() != null && lastNameSpinner.getSelectedItemPosition() >= 2) {
            lastName = lastNameSpinner.getSelectedItem().toString();
        } else {
            lastName = lastNameEdit.getText().toString().trim();
        }
        regData.familySurname = lastName;
        // other last name
        String otherLastName = otherLastNameEdit.getText().toString().trim();
        // The official surname is read even when its row is hidden by the UI config; in that case
        // the field is normally empty.
        regData.officialSurname = otherLastName;
        // birth day
        String birthDate = birthEdit.getText().toString().trim();
        regData.birthDate = birthDate;
        // marriage date
        if(marriageLayout.getVisibility() == View.VISIBLE) {
            // The marriage date is read only when its row is shown, which updateFieldVisibility
            // allows only for the Married status.
            String marriageDate = marriageEdit.getText().toString().trim();
            regData.marriageDate = marriageDate;
        }
        // subcaste
        if (subCasteSpinner.getVisibility() == View.VISIBLE && subCasteSpinner.getSelectedItem() != null && subCasteSpinner.getSelectedItemPosition() != 0) {
            // Sub-caste is sent only when its spinner is shown, which bindViews does only when the
            // community list has entries, and a real entry beyond position 0 is chosen.
            regData.subCaste = subCasteSpinner.getSelectedItem().toString();
        }
        // gotra
        String gotra = gotraEdit.getText().toString().trim();
        regData.gotra = gotra;
        // village
        String village = villageEdit.getText().toString().trim();
        regData.village = village;
        // mobile number
        String mobileNumber = mobileEdit.getText().toString().trim();
        regData.cellNumber = mobileNumber;
        // area
        String area = areaEdit.getText().toString().trim();
        regData.currentArea = area;
        // city
        String city = cityEdit.getText().toString().trim();
        regData.currentCity = city;
        // blood group
        if(bloodGroupSpinner.getSelectedItem() != null && bloodGroupSpinner.getSelectedItemPosition() != 0) {
            regData.bloodGroup = bloodGroupSpinner.getSelectedItem().toString();
        }
        // education level
        regData.educationLevel = educationLevelSpinner.getSelectedItem().toString();
        // education specialization
        String eduSpec = eduSpecEdit.getText().toString().trim();
        // Education level and occupation above are taken as the selected item text without a
        // position check; validateForm has already rejected an education level at position 0.
        regData.educationSpecialization = eduSpec;
        // occupation
        regData.occupation = occupationSpinner.getSelectedItem().toString();
        // occupation other
        String occOther = occupationOtherEdit.getText().toString().trim();
        regData.occupationOther = occOther;
        // father name
        String fatherName = fatherNameEdit.getText().toString().trim();
        regData.fatherName = fatherName;
        // mother name
        String motherName = motherNameEdit.getText().toString().trim();
        regData.motherName = motherName;
        // father father name
        String fatherFatherName = fatherFatherNameEdit.getText().toString().trim();
        regData.fatherFatherName = fatherFatherName;
        // father mother name
        String fatherMotherName = fatherMotherNameEdit.getText().toString().trim();
        regData.fatherMotherName = fatherMotherName;
        // mother parent details
        if(motherFatherNameEdit.getText().toString().trim().length() != 0) {
            // mother father name
            String motherFatherName = motherFatherNameEdit.getText().toString().trim();
            // The mother's parents are collected only when the mother's father name is filled;
            // validateForm requires that name, so on a normal submit this block runs.
            regData.motherFatherName = motherFatherName;
            // mother mother name
            String motherMotherName = motherMotherNameEdit.getText().toString().trim();
            regData.motherMotherName = motherMotherName;
            // mother father last name
            String motherFatherLastName = "";
            // Same spinner-or-text rule as the family surname: position 2 or higher takes the
            // listed name, anything else takes the typed field.
            if (motherFatherLastNameSpinner.getSelectedItem() != null && motherFatherLastNameSpinner.getSelectedItemPosition() >= 2) {
                motherFatherLastName = motherFatherLastNameSpinner.getSelectedItem().toString();
            } else {
                motherFatherLastName = motherFatherLastNameEdit.getText().toString().trim();
            }
            regData.motherFatherSurname = motherFatherLastName;
            // mother father village
            String motherFatherVillage = motherFatherVillageEdit.getText().toString().trim();
            regData.motherFatherVillage = motherFatherVillage;
            // mother father gotra
            String motherFatherGotra = motherFatherGotraEdit.getText().toString().trim();
            regData.motherFatherGotra = motherFatherGotra;
        }
        // One married section is read at most: the female section is tried first, and
        // updateFieldVisibility shows at most one of the two whenever it runs.
        if(marriedFemaleLayout.getVisibility() == View.VISIBLE) {
            // father last name
            String fatherLastName = "";
            if (fatherLastNameSpinner.getSelectedItem() != null && fatherLastNameSpinner.getSelectedItemPosition() >= 2) {
                fatherLastName = fatherLastNameSpinner.getSelectedItem().toString();
            } else {
                fatherLastName = fatherLastNameEdit.getText().toString().trim();
            }
            regData.fatherLastName = fatherLastName;
            // father village
            String fatherVillage = fatherVillageEdit.getText().toString().trim();
            regData.fatherNativePlace = fatherVillage;
            // father gotra
            String fatherGotra = fatherGotraEdit.getText().toString().trim();
            regData.fatherGotra = fatherGotra;
            // husband name
            String husbandName = husbandNameEdit.getText().toString().trim();
            regData.husbandName = husbandName;
            // husband father name
            String husbandFatherName = husbandFatherNameEdit.getText().toString().trim();
            regData.husbandFatherName = husbandFatherName;
            // husband mother name
            String husbandMotherName = husbandMotherNameEdit.getText().toString().trim();
            regData.husbandMotherName = husbandMotherName;
        } else if(marriedMaleLayout.getVisibility() == View.VISIBLE) {
            // wife name
            String wifeName = wifeNameEdit.getText().toString().trim();
            regData.wifeName = wifeName;
            // wife father name
            String wifeFatherName = wifeFatherNameEdit.getText().toString().trim();
            regData.wifeFatherName = wifeFatherName;
            // wife mother name
            String wifeMotherName = wifeMotherNameEdit.getText().toString().trim();
            regData.wifeMotherName = wifeMotherName;
            // father last name
            String fatherLastName = "";
            // The wife's father surname follows the same spinner-or-text rule as the family
            // surname.
            if (wifeFatherLastNameSpinner.getSelectedItem() != null && wifeFatherLastNameSpinner.getSelectedItemPosition() >= 2) {
                fatherLastName = wifeFatherLastNameSpinner.getSelectedItem().toString();
            } else {
                fatherLastName = wifeFatherLastNameEdit.getText().toString().trim();
            }
            regData.wifeFatherSurname = fatherLastName;
            // father village
            String wifeFatherVillage = wifeFatherVillageEdit.getText().toString().trim();
            regData.wifeFatherVillage = wifeFatherVillage;
            // father gotra
            String wifeFatherGotra = wifeFatherGotraEdit.getText().toString().trim();
            regData.wifeFatherGotra = wifeFatherGotra;
        }
        return regData;
    }

    /**
     * Draws photoInfo into the person image. A server photo is decoded from the Volley cache entry
     * stored under its URL; a local photo is decoded from the edited file when one exists,
     * otherwise the original, with 1500 by 1500 passed as the sampling size. The stored rotation
     * is applied afterwards.
     */
    private void showPhoto() {
        // Nothing to show when there is no photo or neither a URL nor an original path is set.
        if(photoInfo == null || (photoInfo.originalPath.isEmpty() && photoInfo.imageUrl.isEmpty())) return;
        Bitmap bitmap = null;
        if(photoInfo.imageUrl.length() != 0) {
            // The bytes come from the entry cached by the image request in populateForm, which is
            // set to cache; a photo with a URL is never fetched here.
            Cache.Entry entry = RequestManager.getInstance().getRequestQueue().getCache().get(photoInfo.imageUrl);
            if(entry != null) {
                bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            } else {
                // A missing cache entry drops the photo so validateForm will ask for one again;
                // bitmap stays null and the method returns just below.
                photoInfo = null;
            }
        } else {
            final String imgPath = photoInfo.editedPath.length() != 0 ? photoInfo.editedPath : photoInfo.originalPath;
            bitmap = BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888, imgPath, 1500, 1500);
        }
        if(bitmap == null) return;
        // The rotation is in degrees; createBitmap with the rotated matrix builds a new bitmap, so
        // for 90 or 270 degrees its width and height are swapped.
        if(photoInfo.rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(photoInfo.rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        // The view is looked up again when the field is still null, since this can run from
        // onActivityResult or the image listener as well as from the restore paths.
        if(personImage == null) personImage = findViewById(R.id.imgPerson);
        personImage.setImageBitmap(bitmap);
    }

    /**
     * Shows and hides form sections from the marital status and gender. Single, Divorced and
     * Engaged get the basic and parents sections; Married and Widowed add the wife section for a
     * male or the husband and father sections otherwise; any other item, including "Select",
     * leaves only the buttons. It also resets the village label and sets the keyboard action of
     * the last parents field.
     */
    private void updateFieldVisibility() {
        // Without an adapter or list there is no status yet, so nothing is changed.
        if(maritalStatusSpinner.getSelectedItem() == null) return;
        // The label is reset first because only the married-female branch below gives it a
        // different text.
        villageLabel.setText(VVPollApp.getInstance().translate("Village"));
        AppUtils.applyNativeFace(context, villageLabel);
        String maritalStatus = maritalStatusSpinner.getSelectedItem().toString();
        // The item text from the server list is compared with fixed English strings, so the list
        // must contain exactly these words for the sections to appear.
        if(maritalStatus.equals("Single") || maritalStatus.equals("Divorced") || maritalStatus.equals("Engaged")) {
            buttonLayout.setVisibility(View.VISIBLE);
            basicLayout.setVisibility(View.VISIBLE);
            parentsLayout.setVisibility(View.VISIBLE);
            marriedMaleLayout.setVisibility(View.GONE);
            marriedFemaleLayout.setVisibility(View.GONE);
            fatherDetailsLayout.setVisibility(View.GONE);
            marriageLabel.setVisibility(View.GONE);
            marriageLayout.setVisibility(View.GONE);
        } else if(maritalStatus.equals("Married") || maritalStatus.equals("Widowed")) {
            // marriage date
            if(maritalStatus.equals("Married")) {
                // Only Married asks for a marriage date; Widowed hides the row, so collectForm and
                // validateForm skip it.
                marriageLabel.setVisibility(View.VISIBLE);
                marriageLayout.setVisibility(View.VISIBLE);
                // For a married female the village field is relabelled as the husband's village.
                if(genderGroup.getCheckedRadioButtonId() == R.id.radioFemale) {
                    villageLabel.setText(VVPollApp.getInstance().translate("Husband's Village"));
                    AppUtils.applyNativeFace(context, villageLabel);
                }
            } else {
                marriageLabel.setVisibility(View.GONE);
                marriageLayout.setVisibility(View.GONE);
            }
            basicLayout.setVisibility(View.VISIBLE);
            parentsLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
            // Anything other than a checked male button, including no choice yet, is treated as
            // female here.
            if(genderGroup.getCheckedRadioButtonId() != R.id.radioMale) {
                marriedMaleLayout.setVisibility(View.GONE);
                marriedFemaleLayout.setVisibility(View.VISIBLE);
                fatherDetailsLayout.setVisibility(View.VISIBLE);
            } else {
                marriedMaleLayout.setVisibility(View.VISIBLE);
                marriedFemaleLayout.setVisibility(View.GONE);
                fatherDetailsLayout.setVisibility(View.GONE);
            }
        } else {
            // Unknown status or "Select": every data section is hidden and only the buttons stay
            // visible.
            marriageLabel.setVisibility(View.GONE);
            marriageLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
            basicLayout.setVisibility(View.GONE);
            parentsLayout.setVisibility(View.GONE);
            marriedMaleLayout.setVisibility(View.GONE);
            marriedFemaleLayout.setVisibility(View.GONE);
            fatherDetailsLayout.setVisibility(View.GONE);
        }
        // The mother's father village is the last field of the parents section. With no married
        // section after it the keyboard shows Done; with one, Next moves on to that section.
        if(marriedMaleLayout.getVisibility() != View.VISIBLE && marriedFemaleLayout.getVisibility() != View.VISIBLE) {
            motherFatherVillageEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            if(motherFatherVillageEdit == null) return;
            motherFatherVillageEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    /**
     * Shows the soft keyboard for whichever view holds focus; callers request focus first, and
     * nothing happens when no view is focused.
     */
    private void showKeyboard() {
        InputMethodManager inputMethod = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if(inputMethod != null && view != null) {
            inputMethod.showSoftInput(view, 0);
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token; with no focused view it does
     * nothing.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethod = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if(inputMethod != null && view != null) {
            inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds a custom confirmation dialog from layout_show_error with translated texts. Only
     * actionID 25 has an effect on the positive button: it clears the birth or marriage date that
     * v, the tapped clear icon, belongs to. The negative button is made visible when showNegative
     * is true and only closes the dialog.
     */
    private void showErrorDialog(final Context context, String heading, String message, String positiveString,
                                 String negativeString, final int actionID, boolean showNegative, final View v) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layout_show_error, null);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // The dialog cannot be closed with back or an outside tap, so one of its buttons has to be
        // pressed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Sizing can throw, for example when the dialog has no window; the error is logged and the
        // dialog is shown at its default width.
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            final WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int displayWidth = displayMetrics.widthPixels;
            // The width is the smaller of 90% of the screen and the content's natural width.
            // Example: a 1080 px screen gives 972; content measuring 800 px keeps 800, while
            // content of 1200 px is capped at 972.
            int dialogWindowWidth = Math.round(displayWidth * 0.9f);
            // measure(0, 0) passes unspecified specs, so the measured width is the content's
            // natural width.
            view.measure(0,0);
            int viewWidth = view.getMeasuredWidth();
            layoutParams.width = (dialogWindowWidth > viewWidth) ? viewWidth : dialogWindowWidth;
        } catch (Exception e) {
            AppUtils.logError(context, "dialog NewReg error:", e);
        }

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setText(VVPollApp.getInstance().translate(heading));
        AppUtils.applyNativeFace(context,  txtTitle);
        RelativeLayout titleBar = dialog.findViewById(R.id.title_bar);
        titleBar.setVisibility(View.VISIBLE);

        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(VVPollApp.getInstance().translate(message));
        AppUtils.applyNativeFace(context,  txtMsg);

        Button btnAction = dialog.findViewById(R.id.btnActionError);
        btnAction.setText(VVPollApp.getInstance().translate(positiveString));
        AppUtils.applyNativeFace(context,  btnAction);

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialog.isShowing()) dialog.dismiss();
                // 25 is the code onClickClearDates passes, and v is the clear icon that opened the
                // dialog, so its id tells which date to clear and which icon to hide.
                if(actionID == 25) {
                    switch (v.getId()) {
                        case R.id.clearBirth:
                            birthEdit.setText("");
                            clearBirthImage.setVisibility(View.GONE);
                            break;
                        case R.id.clearMrg:
                            marriageEdit.setText("");
                            clearMarriageImage.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        });

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        // The cancel text is set either way; it only appears when the button is shown.
        if(showNegative) btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setText(VVPollApp.getInstance().translate(negativeString));
        AppUtils.applyNativeFace(context,  btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialog.isShowing()) dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the clear icon beside a date field only while the field holds non-blank text; views
     * other than the two date fields are ignored.
     */
    private void updateClearButton(View v) {
        switch (v.getId()) {
            case R.id.txtBirth:
                if(((EditText) v).getText().toString().trim().length() != 0) {
                    clearBirthImage.setVisibility(View.VISIBLE);
                } else {
                    clearBirthImage.setVisibility(View.GONE);
                }
                break;
            case R.id.txtMrg:
                if(((EditText) v).getText().toString().trim().length() != 0) {
                    clearMarriageImage.setVisibility(View.VISIBLE);
                } else {
                    clearMarriageImage.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Receives the date picker's result for the one date field given in the constructor. It writes
     * the date as dd/MM/yyyy, moves focus to a following field and refreshes that field's clear
     * icon.
     */
    private class DOBSetListener implements DatePickerHelper.DatePickerListener {
        private final View dateView;

        public DOBSetListener(View v) {
            this.dateView = v;
        }

        @Override
        public void onDateSet(Dialog dialog, Calendar dt) {
            dialog.dismiss();
            // The activity calendar keeps the picked year, month and day; pickDate reparses the
            // field or resets the calendar before the next use.
            calendar.set(Calendar.YEAR, dt.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, dt.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, dt.get(Calendar.DAY_OF_MONTH));

            // Example: 5 March 1990, which Calendar holds as MONTH 2, becomes "05/03/1990".
            // SubmitTask later cuts this text at fixed positions, so the pattern must stay
            // dd/MM/yyyy.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            ((EditText) dateView).setText(dateFormat.format(dt.getTime()));
            // When the marriage row is visible and this was the birth date, or when the sub-caste
            // spinner is shown, focus goes to the field's parent without a keyboard; otherwise
            // gotra, or village when gotra is hidden, takes focus and the keyboard opens.
            if ((marriageLayout.getVisibility() == View.VISIBLE && dateView.getId() == R.id.txtBirth) || subCasteSpinner.getVisibility() == View.VISIBLE) {
                focusParent(dateView);
            } else {
                EditText editText = gotraEdit.getVisibility() == View.VISIBLE ? gotraEdit : villageEdit;
                editText.requestFocus();
                showKeyboard();
            }
            // Run last so the icon reflects the text just written.
            updateClearButton(dateView);
        }

        @Override
        public void onCancel(Dialog dialog) {
            // On cancel the field keeps its old text; the icon is refreshed and focus moves off
            // the field.
            updateClearButton(dateView);
            dialog.dismiss();
            focusParent(dateView);
        }
    }

    /**
     * Opens the date picker for a birth or marriage field. An existing dd/MM/yyyy value seeds the
     * shared calendar; text that fails to parse leaves the calendar at its previous date. An empty
     * field restarts the calendar at today.
     */
    private void pickDate(View v, String title) {
        if(((EditText)v).getText().toString().trim().length() != 0) {
            String dateString = ((EditText)v).getText().toString().trim();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date date = dateFormat.parse(dateString);
                calendar.setTime(date);
            } catch (ParseException ignored) {}
        } else {
            calendar = Calendar.getInstance();
            // Sets the calendar's date to its own current year, month and day, leaving the time of
            // day unchanged.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        }

        // The picker gets the title, 1800 and the current year, the seeded calendar and a
        // DOBSetListener bound to this field, which receives the chosen date.
        DatePickerHelper datePicker = new DatePickerHelper(context, title, 1800, Calendar.getInstance().get(Calendar.YEAR), calendar, new DOBSetListener(v));
        datePicker.show();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Preference">

    private void setTextValue(EditText editText, CharSequence text) {
        // Used by both restore paths for every text field: the field's earlier content is
        // discarded before the new value is appended.
        editText.setText("");
        editText.append(text);
    }

    /**
     * Sets a spinner's dialog prompt to the translated label. The text goes through a TextView and
     * applyNativeFace, and the view's text is then read back as the prompt.
     */
    private void setSpinnerPrompt(Spinner spinner, String s) {
        TextView promptText = new TextView(context);
        promptText.setText(VVPollApp.getInstance().translate(s));
        AppUtils.applyNativeFace(context, promptText);
        spinner.setPrompt(promptText.getText());
    }

    /**
     * Fills the form from the server's saved request. Order matters: gender and marital status are
     * set first and updateFieldVisibility runs before any section is filled, because the mother's
     * parents, husband and wife blocks are filled only when their layouts are visible. Each
     * surname spinner set here raises spinnerCount by one, adding one more selection callback that
     * onItemSelected ignores. Any exception, such as a missing field, stops the rest of the
     * filling and is only logged.
     */
    private void populateForm(GetJSONResponseHelper.NewRegSerializable regForm) {
        try {
            // show scroll view
            scrollView.setVisibility(View.VISIBLE);

            // Gender
            final String gender = regForm.Gender;
            // Any gender value other than M or F leaves the radio buttons as they are.
            if (gender.equals("M")) {
                maleButton.setChecked(true);
            } else if (gender.equals("F")) {
                femaleButton.setChecked(true);
            }

            // Marital Status
            maritalStatusSpinner.setSelection(((StringSpinnerAdapter)maritalStatusSpinner.getAdapter()).getPosition(regForm.MaritalStatus));
            // update visibility
            updateFieldVisibility();

            // first name
            setTextValue(firstNameEdit, regForm.FirstName);

            // last name
            if(lastNameSpinner.getAdapter() != null) {
                // A listed surname is selected directly; one not in the list selects position 1
                // ("Not In The List") and puts the text into the edit field, the same state a user
                // creates by hand. getPosition returning -1 is the not-found case.
                spinnerCount++;
                if(((StringSpinnerAdapter) lastNameSpinner.getAdapter()).getPosition(regForm.FamilySurname) != -1) {
                    lastNameSpinner.setSelection(((StringSpinnerAdapter) lastNameSpinner.getAdapter()).getPosition(regForm.FamilySurname));
                    lastNameLabel.setVisibility(View.GONE);
                    lastNameEdit.setVisibility(View.GONE);
                } else {
                    lastNameSpinner.setSelection(1);
                    setTextValue(lastNameEdit, regForm.FamilySurname);
                    lastNameLabel.setVisibility(View.VISIBLE);
                    lastNameEdit.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a surname list the typed field is the only input, so it is filled and
                // shown.
                setTextValue(lastNameEdit, regForm.FamilySurname);
                lastNameLabel.setVisibility(View.VISIBLE);
                lastNameEdit.setVisibility(View.VISIBLE);
            }

            // other last name
            setTextValue(otherLastNameEdit, regForm.OfficialSurname);

            // birth date
            if(regForm.BirthDay.length() != 0) {
                // Rebuilt as day/month/year so it matches what the picker writes and what
                // SubmitTask cuts apart. Example: day "07", month "03" and year "1990" give
                // "07/03/1990".
                birthEdit.setText(regForm.BirthDay + "/" + regForm.BirthMonth + "/" + regForm.BirthYear);
                clearBirthImage.setVisibility(View.VISIBLE);
            }

            // subcaste
            if(regForm.SubCaste.length() != 0) {
                // Only set when the server sent a sub-caste; otherwise the spinner stays at
                // position 0.
                subCasteSpinner.setSelection(((StringSpinnerAdapter) subCasteSpinner.getAdapter()).getPosition(regForm.SubCaste));
            }

            // marriage date
            if(regForm.MarriageDay.length() != 0) {
                marriageEdit.setText(regForm.MarriageDay + "/" + regForm.MarriageMonth + "/" + regForm.MarriageYear);
                clearMarriageImage.setVisibility(View.VISIBLE);
            }

            // Gotra, village, contact and address fields are filled unconditionally, even if the
            // gotra row is hidden by the UI config.
            setTextValue(gotraEdit, regForm.Gotra);

            // native village
            setTextValue(villageEdit, regForm.Village);

            // mobile number
            setTextValue(mobileEdit, regForm.CellNumber);

            // current area
            setTextValue(areaEdit, regForm.CurrentArea);

            // current city
            setTextValue(cityEdit, regForm.CurrentCity);

            // blood group
            bloodGroupSpinner.setSelection(((StringSpinnerAdapter) bloodGroupSpinner.getAdapter()).getPosition(regForm.BloodGroup));

            // education level
            educationLevelSpinner.setSelection(((StringSpinnerAdapter) educationLevelSpinner.getAdapter()).getPosition(regForm.EducationLevel));

            // education specialization
            setTextValue(eduSpecEdit, regForm.EducationSpecialization);

            // occupation
            occupationSpinner.setSelection(((StringSpinnerAdapter) occupationSpinner.getAdapter()).getPosition(regForm.Occupation));
            // When the stored occupation did not end up as a listed choice, meaning no selection
            // or position 0, the value is placed in the other-occupation field instead.
            if(occupationSpinner.getSelectedItem() == null || occupationSpinner.getSelectedItemPosition() == 0) {
                setTextValue(occupationOtherEdit, regForm.Occupation);
            }

            // parent details

            // father name
            setTextValue(fatherNameEdit, regForm.FatherName);

            // mother name
            setTextValue(motherNameEdit, regForm.MotherName);

            // father father name
            setTextValue(fatherFatherNameEdit, regForm.FatherFatherName);

            // father mother name
            setTextValue(fatherMotherNameEdit, regForm.FatherMotherName);

            // mother parent details
            setTextValue(motherFatherNameEdit, regForm.MotherFatherName);
            // The mother's parents are filled only when a mother's father name came back, matching
            // the condition collectForm uses.
            if(motherFatherNameEdit.getText().toString().trim().length() != 0) {
                // mother mother name
                setTextValue(motherMotherNameEdit, regForm.MotherMotherName);
                // last name
                if(motherFatherLastNameSpinner.getAdapter() != null) {
                    // Counted before setSelection, like the family surname, so the callback this
                    // causes is absorbed.
                    spinnerCount++;
                    if(((StringSpinnerAdapter) motherFatherLastNameSpinner.getAdapter()).getPosition(regForm.MotherFatherSurname) != -1) {
                        motherFatherLastNameSpinner.setSelection(((StringSpinnerAdapter) motherFatherLastNameSpinner.getAdapter()).getPosition(regForm.MotherFatherSurname));
                        motherFatherLastNameLabel.setVisibility(View.GONE);
                        motherFatherLastNameEdit.setVisibility(View.GONE);
                    } else {
                        motherFatherLastNameSpinner.setSelection(1);
                        setTextValue(motherFatherLastNameEdit, regForm.MotherFatherSurname);
                        motherFatherLastNameLabel.setVisibility(View.VISIBLE);
                        motherFatherLastNameEdit.setVisibility(View.VISIBLE);
                    }
                } else {
                    setTextValue(motherFatherLastNameEdit, regForm.MotherFatherSurname);
                    motherFatherLastNameLabel.setVisibility(View.VISIBLE);
                    motherFatherLastNameEdit.setVisibility(View.VISIBLE);
                }
                // native village
                setTextValue(motherFatherVillageEdit, regForm.MotherFatherVillage);
                // gotra
                setTextValue(motherFatherGotraEdit, regForm.MotherFatherGotra);
            }
            // The married sections are filled only if updateFieldVisibility has just made them
            // visible for this gender and status.
            if(marriedFemaleLayout.getVisibility() == View.VISIBLE) {
                // father last name
                if(fatherLastNameSpinner.getAdapter() != null) {
                    spinnerCount++;
                    if(((StringSpinnerAdapter) fatherLastNameSpinner.getAdapter()).getPosition(regForm.FatherLastName) != -1) {
                        fatherLastNameSpinner.setSelection(((StringSpinnerAdapter) fatherLastNameSpinner.getAdapter()).getPosition(regForm.FatherLastName));
                        fatherLastNameLabel.setVisibility(View.GONE);
                        fatherLastNameEdit.setVisibility(View.GONE);
                    } else {
                        fatherLastNameSpinner.setSelection(1);
                        setTextValue(fatherLastNameEdit, regForm.FatherLastName);
                        fatherLastNameLabel.setVisibility(View.VISIBLE);
                        fatherLastNameEdit.setVisibility(View.VISIBLE);
                    }
                } else {
                    setTextValue(fatherLastNameEdit, regForm.FatherLastName);
                    fatherLastNameLabel.setVisibility(View.VISIBLE);
                    fatherLastNameEdit.setVisibility(View.VISIBLE);
                }
                // native village
                setTextValue(fatherVillageEdit, regForm.FatherNativePlace);
                // gotra
                setTextValue(fatherGotraEdit, regForm.FatherGotra);
                // husband
                setTextValue(husbandNameEdit, regForm.HusbandName);
                setTextValue(husbandFatherNameEdit, regForm.HusbandFatherName);
                setTextValue(husbandMotherNameEdit, regForm.HusbandMotherName);
            } else if(marriedMaleLayout.getVisibility() == View.VISIBLE) {
                // wife name
                setTextValue(wifeNameEdit, regForm.WifeName);
                // wife father name
                setTextValue(wifeFatherNameEdit, regForm.WifeFatherName);
                // wife mother name
                setTextValue(wifeMotherNameEdit, regForm.WifeMotherName);
                // last name
                if(wifeFatherLastNameSpinner.getAdapter() != null) {
                    spinnerCount++;
                    if(((StringSpinnerAdapter) wifeFatherLastNameSpinner.getAdapter()).getPosition(regForm.WifeFatherSurname) != -1) {
                        wifeFatherLastNameSpinner.setSelection(((StringSpinnerAdapter) wifeFatherLastNameSpinner.getAdapter()).getPosition(regForm.WifeFatherSurname));
                        wifeFatherLastNameLabel.setVisibility(View.GONE);
                        wifeFatherLastNameEdit.setVisibility(View.GONE);
                    } else {
                        wifeFatherLastNameSpinner.setSelection(1);
                        setTextValue(wifeFatherLastNameEdit, regForm.WifeFatherSurname);
                        wifeFatherLastNameLabel.setVisibility(View.VISIBLE);
                        wifeFatherLastNameEdit.setVisibility(View.VISIBLE);
                    }
                } else {
                    setTextValue(wifeFatherLastNameEdit, regForm.WifeFatherSurname);
                    wifeFatherLastNameLabel.setVisibility(View.VISIBLE);
                    wifeFatherLastNameEdit.setVisibility(View.VISIBLE);
                }
                // native village
                setTextValue(wifeFatherVillageEdit, regForm.WifeFatherVillage);
                // gotra
                setTextValue(wifeFatherGotraEdit, regForm.WifeFatherGotra);
            }

            // image
            final String imgUrl = regForm.PhotoURL;
            // The photo comes from the Volley cache when present; otherwise, when online, it is
            // downloaded and createImageListener shows it. Offline with no cache entry no photo is
            // set, and validateForm will ask for one.
            Cache.Entry entry = RequestManager.getInstance().getRequestQueue().getCache().get(imgUrl);
            if(entry == null) {
                if(AppUtils.isNetworkConnected()) {
                    // make volley request
                    ResizableImageRequest request = new ResizableImageRequest(imgUrl, createImageListener(imgUrl), 0, 0, Bitmap.Config.ARGB_8888, createErrorListener());
                    request.setShouldCache(true);
                    // 20000 ms timeout, 2 retries and a backoff multiplier of 1.0, so every retry
                    // waits the same 20 seconds.
                    request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
                    request.setPriority(Request.Priority.HIGH);
                    // The tag lets cancelPendingRequests cancel this download when the screen
                    // closes.
                    RequestManager.getInstance().addToRequestQueue(request, "Request New Reg Image");
                }
            } else {
                // Cache hit: showPhoto decodes straight from the cache entry stored under this
                // URL.
                photoInfo = new CTImageInfo();
                photoInfo.imageUrl = imgUrl;
                showPhoto();
            }
        } catch (Exception e) {
            // Because one try covers the whole method, fields after a failing step stay empty or
            // at their defaults.
            AppUtils.logError(context, "NewReg JSON Error updateUI :", e);
        }
    }

// </editor-fold>

    // region networkReqSuccessListener

    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
        AppUtils.applyNativeFace(context,  toolbarTitle);
    }

    /**
     * Parses the UI config reply. Status 0 shows the server message with an action code chosen by
     * Navigation; Status 1 with KeepSame is where the form is finally built. A parse or view
     * failure hides the progress UI, removes the cached reply stored under cacheKey (the request
     * URL) and reports the error.
     */
    private void handleUiConfigResponse(String response, String cacheKey) {
        try {
            uiConfig = new Gson().fromJson(response, GetJSONResponseHelper.GetUIConfigResponse.class);
            if(uiConfig.Status == 0) {
                // Navigation values other than the three handled ones show nothing, leaving the
                // progress UI as it is.
                if (uiConfig.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "New Registration",
                            uiConfig.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                } else if (uiConfig.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "New Registration",
                            uiConfig.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 15, false);
                } else if (uiConfig.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "New Registration",
                            uiConfig.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if(uiConfig.Status == 1) {
                if(uiConfig.Navigation.equalsIgnoreCase("KeepSame")) {
                    // bindViews needs dropDownValues, communityDropDownValues and uiConfig, and
                    // all three exist by this point in the chain.
                    bindViews();
                    // A non-zero request id means a request already exists on the server, so its
                    // saved form is fetched; otherwise a local draft, if one was saved, is
                    // restored.
                    if(VVPollApp.getRegReqId() != 0) {
                        // fetch details from server
                        requestRegistrationForm();
                    } else {
                        // On the draft path the progress UI and labels are handled here; on the
                        // server path handleRegRequestForm does the same when the form arrives.
                        progressBar.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                        // set labels
                        setLabels();
                        // restore from previous session
                        restoreFromPreferences();
                    }
                }
            }
        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            // remove cached response
            RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
            AppUtils.reportRequestError(context, response, "loadRegistrationDetails", e);
        }
    }

    /**
     * The reply comes back tagged "Request Registration Form" and is routed by
     * networkReqSuccessListener to handleRegRequestForm.
     */
    private void sendFormRequest(String url, Map<String, String> params) {
        ServerRequest sr = new ServerRequest(context, url, params);
        sr.sendRequest("Request Registration Form", Request.Priority.HIGH,0,false);
    }

    /**
     * Both list files go through this one request; the reply reaches handleDropDownValues, which
     * uses loadingCommunityValues to know which list it is.
     */
    private void requestDropDownValues(String url) {
        ServerRequest sr = new ServerRequest(context, url);
        sr.sendRequest("Request dropdown values", Request.Priority.HIGH,0, false);
    }

    /**
     * Moves focus off a field onto its parent, making the parent focusable, also in touch mode,
     * first so that requestFocus can take effect; a view with no parent is left alone.
     */
    private void focusParent(View view) {
        if (view.getParent() != null) {
            View parent = (ViewGroup) view.getParent();
            parent.setFocusable(true);
            parent.setFocusableInTouchMode(true);
            parent.requestFocus();
        }
    }

    /**
     * Stores a fresh list reply in the cache folder for its kind, named by the current time in
     * milliseconds so DropDownTask can later parse the name as its since-time, then continues the
     * load chain with the same step a cache hit takes.
     */
    private void handleDropDownValues(String response) {
        if(loadingCommunityValues) {
            AppUtils.saveFileToInternalStorage(context, String.valueOf(System.currentTimeMillis()), "DDCommValues", response, (Bitmap) null);
            communityDropDownValuesJson = response;
            parseDropDownValues();
        } else {
            AppUtils.saveFileToInternalStorage(context, String.valueOf(System.currentTimeMillis()), "DDValues", response, (Bitmap) null);
            dropDownValuesJson = response;
            loadDropDownValues();
        }
    }

    /**
     * Rebuilds the community surname list from the server. After a Status 1 KeepSame reply, a
     * non-empty list becomes Select, Not In The List and then the names; an empty list leaves
     * Surnames empty, which makes bindViews show plain text fields instead of surname spinners. In
     * both of those cases the UI config is requested next.
     */
    private void handleCommunityLastNames(String response) {
        try {
            GetJSONResponseHelper.GetCommunityLastNamesResponse lastNames = new Gson().fromJson(response, GetJSONResponseHelper.GetCommunityLastNamesResponse.class);
            if(lastNames.Status == 0) {
                if (lastNames.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "New Registration",
                            lastNames.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                } else if (lastNames.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "New Registration",
                            lastNames.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 15, false);
                } else if (lastNames.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "New Registration",
                            lastNames.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if(lastNames.Status == 1) {
                if(lastNames.Navigation.equalsIgnoreCase("KeepSame")) {
                    // remove first
                    communityDropDownValues.Surnames.clear();
                    // Clearing first also removes the "Select" entry parseDropDownValues put at
                    // position 0, so it is not doubled. Example: names X and Y give Select, Not In
                    // The List, X, Y, so X sits at position 2.
                    if(lastNames.LastNames.size() > 0) {
                        communityDropDownValues.Surnames.add(0, "Select");
                        communityDropDownValues.Surnames.add(1, "Not In The List");
                        communityDropDownValues.Surnames.addAll(2, lastNames.LastNames);
                    }
                    requestUiConfig();
                }
            }
        } catch (Exception e) {
            AppUtils.reportRequestError(context, response, "parseCommunityLastNames", e);
        }
    }

    /**
     * Handles the saved form from the server. The progress UI is hidden and labels are set before
     * parsing; the local draft is cleared and submitted is set, so saveToPreferences writes
     * nothing from here on and the server copy is what the form shows.
     */
    private void handleRegRequestForm(String response) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        // set labels
        setLabels();
        AppUtils.clearSharedPrefs(context, "newRegPref");
        submitted = true;
        try {
            GetJSONResponseHelper.GetRegRequestFormResponse regRequestForm = new Gson().fromJson(response, GetJSONResponseHelper.GetRegRequestFormResponse.class);
            if(regRequestForm.Status == 0) {
                if (regRequestForm.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "New Registration",
                            regRequestForm.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                } else if (regRequestForm.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "New Registration",
                            regRequestForm.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 15, false);
                } else if (regRequestForm.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "New Registration",
                            regRequestForm.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if(regRequestForm.Status == 1) {
                if(regRequestForm.Navigation.equalsIgnoreCase("KeepSame")) {
                    // Only Status 1 with KeepSame fills the form; Status 0 replies show the server
                    // message instead.
                    populateForm(regRequestForm.RegRequestForm);
                }
            }
        } catch (Exception e) {
            AppUtils.reportRequestError(context, response, "GetRegRequestFormResponse", e);
        }
    }

    // endregion

    // region Image Loader

    // handle network image display
    private Response.Listener<Bitmap> createImageListener(final String imgPath) {
        // showPhoto looks the image up in the Volley cache by URL rather than using the Bitmap
        // passed in.
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                photoInfo = new CTImageInfo();
                photoInfo.imageUrl = imgPath;
                showPhoto();
            }
        };
    }

    /**
     * Opens the image editor for a picked file; its result comes back to onActivityResult under
     * request code 2 with the edited image info as JSON.
     */
    private void openImageEditor(String imgPath) {
        Intent intent = new Intent(context, ImageOperationActivity.class);
        intent.putExtra("imgPath", imgPath); // full image file path
        intent.putExtra("imgType", "Business Logo");
        intent.putExtra("backScreen", "EditProfileActivity");
        intent.putExtra("operation", "Select");
        startActivityForResult(intent, 2);
    }

    // endregion

    // region Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_reg);

        // Kept as a field because dialogs, requests and the inner task classes all use it.
        context = this;

        // Not logged in: the login screen is started with this class's simple name as
        // RedirectedActivity, and this instance closes without loading anything.
        if(!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            // Login Required
            Bundle extras = new Bundle();
            extras.putString("RedirectedActivity", NewRegActivity.class.getSimpleName());
            AppUtils.startLoginActivity(context, initialCode, extras);
            finish();
        } else {
            // An approved request needs no form. The screen hands off to the inbox and closes
            // before any view is bound.
            if(VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
                // reg request is approved, go inbox
                AppUtils.startInboxActivity(context, 2);
                finish();
                return;
            }

            setupToolbar();

            // find views
            scrollView = findViewById(R.id.ScrlView);

            // progress bar
            progressBar = findViewById(R.id.progressBar);
            // The progress bar and text stay visible through the whole load chain and are hidden
            // by the step that ends it, whether it ends in the form, an error dialog or a failure.
            AppUtils.tintProgressBar(context, progressBar);
            progressText = findViewById(R.id.progressText);
            progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
            AppUtils.applyNativeFace(context,  progressText);

            // get dropdown values
            Map<String, String> params = new HashMap<>();
            params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
            // Name of the cached general list file, or an empty string when none is stored yet.
            String cachedFileName = AppUtils.getFirstFileName(context, "DDValues");
            // No cache: fetch directly. With a cache: DropDownTask first asks the server whether
            // the file changed since the time in the cached file's name.
            if(cachedFileName.length() == 0) {
                requestDropDownValues(ServerUrls.dropDownValuesUrl + "?" + AppUtils.buildQueryString(params));
            } else {
                new DropDownTask().execute(ServerUrls.dropDownValuesUrl + "?" + AppUtils.buildQueryString(params),
                        cachedFileName, "DDValues");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The draft is saved whenever the screen leaves the foreground; saveToPreferences does
        // nothing once the request is submitted or before bindViews has run.
        saveToPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        // In-flight requests are cancelled here only when the screen is finishing. A merely
        // stopped screen keeps its views, so loading can complete when the user returns.
        if(isFinishing()) cancelPendingRequests();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away, since a dialog left showing on a destroyed
        // activity leaks its window.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // A final draft save, then the tagged requests are cancelled.
        saveToPreferences();
        cancelPendingRequests();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the picture chooser started by pickPhoto and code 2 the image editor started
        // by openImageEditor; other codes are ignored.
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    // A Google Photos URI is refused with a message and the editor is not opened.
                    if(AppUtils.isGooglePhotosUri(uri)) {
                        AppUtils.showActionDialog(context, "Select Photo", "This photo is not available in your phone. Please select another photo",
                                context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                    } else {
                        // A URI that cannot be resolved to a non-empty file path is ignored
                        // without a message.
                        String imgPath = CTFileUtils.getPath(context, uri);
                        if (imgPath != null && !imgPath.isEmpty())
                            openImageEditor(imgPath);
                    }
                }
                break;
            }
            case 2: {
                if (resultCode == RESULT_OK && data != null) {
                    // The editor returns the image info as a JSON string in the CTImageInfo extra,
                    // and it replaces any earlier photoInfo.
                    String imgEditPath = data.getStringExtra("CTImageInfo");
                    photoInfo = new Gson().fromJson(imgEditPath, CTImageInfo.class);
                    showPhoto();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles a failed request: closes the progress dialog and bar, then shows the no-internet
     * message for error code 1 or a general error otherwise. The tag is not read, so the same
     * message appears whichever request failed.
     */
    @Override
    public void networkReqErrorListener(String tag, int errorCode) {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        if (errorCode == 1) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet),
                    context.getResources().getString(R.string.check_internet),
                    context.getResources().getString(R.string.ok), "", 15, false);
        } else {
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    /**
     * Routes each reply by the tag its request was sent with; replies with other tags are ignored.
     */
    @Override
    public void networkReqSuccessListener(String url, String tag, String response) {
        if ("Request Registration Form".equals(tag)) {
            handleRegRequestForm(response);
        } else if ("Request UI Config".equals(tag)) {
            handleUiConfigResponse(response, url);
        } else if ("Request dropdown values".equals(tag)) {
            handleDropDownValues(response);
        } else if ("Request Community LastNames".equals(tag)) {
            handleCommunityLastNames(response);
        }
    }

    /**
     * Reacts to spinner choices by moving focus on or by showing the typed-surname field.
     * Selections made while the form is being filled fire this too, so callbacks from spinners
     * other than marital status are counted in spinnerSelections and ignored until the count
     * reaches spinnerCount - 1.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Spinner spinner = ((Spinner) parent);
        // Example: spinnerCount 5, the four base spinners plus sub-caste. spinnerSelections goes
        // 0, 1, 2, 3 on the first four callbacks, which are ignored; the fifth sees 4 >= 4 and is
        // handled. Marital status is handled on every call, since the sections depend on it.
        if (spinnerSelections >= (spinnerCount - 1) || spinner.getId() == R.id.spinnerMS) {
            if (spinner.getId() == R.id.spinnerMS) {
                updateFieldVisibility();
            } else if(spinner.getId() == R.id.spinnerLastName) {
                // Position 1 ("Not In The List") opens the typed surname field; any other choice
                // hides it and empties it, so collectForm finds no leftover text there.
                lastNameSpinner.clearFocus();
                EditText editText;
                if (spinner.getSelectedItemPosition() == 1) {
                    lastNameLabel.setVisibility(View.VISIBLE);
                    lastNameEdit.setVisibility(View.VISIBLE);
                    editText = lastNameEdit;
                } else {
                    lastNameLabel.setVisibility(View.GONE);
                    lastNameEdit.setVisibility(View.GONE);
                    lastNameEdit.setText("");
                    // Without the official surname row, focus skips to the birth date, whose click
                    // opens the date picker.
                    if(otherLastNameEdit.getVisibility() == View.GONE) {
                        hideKeyboard();
                        // if other last name field is not visible, skip to next
                        birthEdit.performClick();
                        // Returning skips the focus and keyboard steps below, which would
                        // otherwise act on the picker's field.
                        return;
                    } else {
                        editText = otherLastNameEdit;
                    }
                }
                editText.requestFocus();
                showKeyboard();
            } else if(spinner.getId() == R.id.spinnerSC) {
                subCasteSpinner.clearFocus();
                // Sub-caste is followed by gotra, or by village when the UI config hides gotra.
                EditText editText = gotraEdit.getVisibility() == View.VISIBLE ? gotraEdit : villageEdit;
                editText.requestFocus();
                showKeyboard();
            } else if(spinner.getId() == R.id.spinnerBG) {
                bloodGroupSpinner.clearFocus();
                // After a blood group choice no text field is focused; focus moves to the
                // spinner's parent.
                focusParent(bloodGroupSpinner);
            } else if(spinner.getId() == R.id.spinnerEduLevel) {
                educationLevelSpinner.clearFocus();
                eduSpecEdit.requestFocus();
                showKeyboard();
            } else if(spinner.getId() == R.id.spinnerOccupation) {
                occupationSpinner.clearFocus();
                occupationOtherEdit.requestFocus();
                showKeyboard();
            } else if(spinner.getId() == R.id.spinnerFatherLastName) {
                fatherLastNameSpinner.clearFocus();
                EditText editText;
                // Same pattern as the family surname: position 1 shows the typed field; anything
                // else hides and empties it and focuses the father's gotra, or his village when
                // gotra is hidden.
                if (spinner.getSelectedItemPosition() == 1) {
                    fatherLastNameLabel.setVisibility(View.VISIBLE);
                    fatherLastNameEdit.setVisibility(View.VISIBLE);
                    editText = fatherLastNameEdit;
                } else {
                    fatherLastNameLabel.setVisibility(View.GONE);
                    fatherLastNameEdit.setVisibility(View.GONE);
                    fatherLastNameEdit.setText("");
                    editText = fatherGotraEdit.getVisibility() == View.VISIBLE ? fatherGotraEdit : fatherVillageEdit;
                }
                editText.requestFocus();
                showKeyboard();
            } else if(spinner.getId() == R.id.spinnerMFLastName) {
                motherFatherLastNameSpinner.clearFocus();
                EditText editText;
                if (spinner.getSelectedItemPosition() == 1) {
                    motherFatherLastNameLabel.setVisibility(View.VISIBLE);
                    motherFatherLastNameEdit.setVisibility(View.VISIBLE);
                    editText = motherFatherLastNameEdit;
                } else {
                    motherFatherLastNameLabel.setVisibility(View.GONE);
                    motherFatherLastNameEdit.setVisibility(View.GONE);
                    motherFatherLastNameEdit.setText("");
                    // Mother's father surname: the typed field, or else gotra or village of the
                    // mother's father.
                    editText = motherFatherGotraEdit.getVisibility() == View.VISIBLE ? motherFatherGotraEdit : motherFatherVillageEdit;
                }
                editText.requestFocus();
                showKeyboard();
            } else if(spinner.getId() == R.id.spinnerWFLastName) {
                wifeFatherLastNameSpinner.clearFocus();
                EditText editText;
                if (spinner.getSelectedItemPosition() == 1) {
                    wifeFatherLastNameLabel.setVisibility(View.VISIBLE);
                    wifeFatherLastNameEdit.setVisibility(View.VISIBLE);
                    editText = wifeFatherLastNameEdit;
                } else {
                    wifeFatherLastNameLabel.setVisibility(View.GONE);
                    wifeFatherLastNameEdit.setVisibility(View.GONE);
                    wifeFatherLastNameEdit.setText("");
                    // Wife's father surname: the typed field, or else gotra or village of the
                    // wife's father.
                    editText = wifeFatherGotraEdit.getVisibility() == View.VISIBLE ? wifeFatherGotraEdit : wifeFatherVillageEdit;
                }
                editText.requestFocus();
                showKeyboard();
            }
        } else {
            // Counts a callback during form filling without acting on it.
            spinnerSelections++;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.overrideTransition(context, 2);
    }

    /**
     * Back and cancel both end in onBackPressed, so they close the screen the same way and trigger
     * onPause, which saves the draft.
     */
    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickCancel(View view) {
        onClickBack(view);
    }

    /**
     * Asks before clearing a date; the answer is handled in showErrorDialog under action 25 using
     * the tapped icon. Views other than the two clear icons are ignored.
     */
    public void onClickClearDates(View view) {
        String title;
        String message;
        switch (view.getId()) {
            case R.id.clearBirth:
                title = "Clear Birth Date";
                message = "Do you want to clear Birth Date?";
                break;
            case R.id.clearMrg:
                title = "Clear Marriage Date";
                message = "Do you want to clear Marriage Date?";
                break;
            default:
                return;
        }
        showErrorDialog(context, title, message, "Yes", "No", 25, true, view);
    }

    /**
     * Validation runs first, then a connectivity check; only if both pass does SubmitTask collect
     * and upload the form in the background.
     */
    public void onClickSave(View view) {
        if (!validateForm()) {
            return;
        }
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet),
                    context.getResources().getString(R.string.check_internet),
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            return;
        }
        new SubmitTask().execute();
    }

    /**
     * Opens a chooser for images; the pick comes back to onActivityResult as request code 1.
     */
    public void pickPhoto(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // EXTRA_LOCAL_ONLY asks providers for content already on the device; the extra exists from
        // API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Handles the keyboard action of the text fields registered in bindViews and steps through the
     * form, opening the next spinner or date picker where a text field is followed by one. The
     * second parameter is the action id, and 5 equals EditorInfo.IME_ACTION_NEXT; other actions
     * are consumed without effect because the method returns true.
     */
    @Override
    public boolean onEditorAction(TextView view, int position, KeyEvent event) {
        if (position == 5) {
            // The family surname field keeps the keyboard because focus may move on to the
            // official surname field.
            if (view.getId() != R.id.txtLastName) hideKeyboard();
            if (view.getId() == R.id.txtFirstName) {
                lastNameSpinner.requestFocus();
                lastNameSpinner.performClick();
            } else if (view.getId() == R.id.txtLastName) {
                // The official surname comes next when shown; otherwise the birth date picker
                // opens.
                if(otherLastNameEdit.getVisibility() != View.GONE) {
                    otherLastNameEdit.requestFocus();
                } else {
                    hideKeyboard();
                    birthEdit.performClick();
                }
            } else if (view.getId() == R.id.txtOtherLastName) {
                birthEdit.performClick();
            } else if (view.getId() == R.id.txtArea) {
                bloodGroupSpinner.requestFocus();
                bloodGroupSpinner.performClick();
                // The blood group spinner is opened and focus then moves off the area field onto
                // its parent.
                focusParent(areaEdit);
            } else if (view.getId() == R.id.txtEduSpec) {
                occupationSpinner.requestFocus();
                occupationSpinner.performClick();
                focusParent(eduSpecEdit);
            } else if (view.getId() == R.id.txtMotherName) {
                // When the father details section is hidden, the father's father name follows the
                // mother name; otherwise the father surname spinner opens.
                if(fatherDetailsLayout.getVisibility() != View.VISIBLE) {
                    fatherFatherNameEdit.requestFocus();
                    showKeyboard();
                    return true;
                }
                fatherLastNameSpinner.requestFocus();
                fatherLastNameSpinner.performClick();
            } else if (view.getId() == R.id.txtMMName) {
                // When parentsLayout is hidden, focus goes to the mother's father village;
                // otherwise the mother's father surname spinner opens.
                if(parentsLayout.getVisibility() != View.VISIBLE) {
                    motherFatherVillageEdit.requestFocus();
                    showKeyboard();
                    return true;
                }
                motherFatherLastNameSpinner.requestFocus();
                motherFatherLastNameSpinner.performClick();
            } else if (view.getId() == R.id.txtWMName) {
                // When the wife section is hidden, focus goes to the wife's father village;
                // otherwise the wife's father surname spinner opens.
                if(marriedMaleLayout.getVisibility() != View.VISIBLE) {
                    wifeFatherVillageEdit.requestFocus();
                    showKeyboard();
                    return true;
                }
                wifeFatherLastNameSpinner.requestFocus();
                wifeFatherLastNameSpinner.performClick();
            }
        }
        return true;
    }

    /**
     * Only the two date fields are registered for clicks; each opens the picker with its own
     * title, and other views are ignored.
     */
    @Override
    public void onClick(View view) {
        String title;
        switch (view.getId()) {
            case R.id.txtBirth:
                title = "Birth Date";
                break;
            case R.id.txtMrg:
                title = "Marriage Date";
                break;
            default:
                return;
        }
        pickDate(view, title);
    }

    // endregion

    // region Methods

    private void loadDropDownValues() {
        // From here on DropDownTask and handleDropDownValues treat files and replies as the
        // community lists.
        loadingCommunityValues = true;
        Map<String, String> params = new HashMap<>();
        params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
        // The community id goes into the query, and the file comes from ConfigManager's index path
        // rather than the general list URL.
        params.put("CID", String.valueOf(ConfigManager.shared().getCommunityID()));
        // Same cache-or-fetch logic as onCreate, under the DDCommValues folder.
        String cachedFileName = AppUtils.getFirstFileName(context, "DDCommValues");
        if(cachedFileName.length() == 0) {
            requestDropDownValues(ConfigManager.shared().getIndexPath() + "DropDownValues.json?" + AppUtils.buildQueryString(params));
        } else {
            new NewRegActivity.DropDownTask().execute(ConfigManager.shared().getIndexPath() + "DropDownValues.json?" + AppUtils.buildQueryString(params),
                    cachedFileName, "DDCommValues");
        }
    }

    /**
     * Parses both list files once the community file is in hand, puts "Select" at position 0 of
     * every non-empty list, then requests the community surnames. An empty JSON string counts as a
     * failed load: it is tracked, the cached file behind it is deleted so the next visit fetches
     * it again, and an error dialog is shown whose secondary action leaves the screen.
     */
    private void parseDropDownValues() {
        try {
            if(dropDownValuesJson.length() == 0 || communityDropDownValuesJson.length() == 0) {
                AppUtils.trackDDValuesFailed(context);
                // When both strings are empty, only the general list cache is deleted here.
                if (dropDownValuesJson.length() == 0) {
                    String cachedFileName = AppUtils.getFirstFileName(context, "DDValues");
                    AppUtils.deleteFile(context, cachedFileName, "DDValues");
                } else if (communityDropDownValuesJson.length() == 0) {
                    String cachedFileName = AppUtils.getFirstFileName(context, "DDCommValues");
                    AppUtils.deleteFile(context, cachedFileName, "DDCommValues");
                }
                // The primary action and dismiss do nothing, so after OK the screen stays open
                // without a form.
                DialogHelper dialogHelper = new DialogHelper(context);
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
                progressText.setVisibility(View.GONE);
                dialogHelper.showErrorDialog( "Error", context.getResources().getString(R.string.err_msg),
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), false);
                return;
            }
            Gson gson = new Gson();
            dropDownValues = gson.fromJson(dropDownValuesJson, DDValues.class);
            // Example: Occupation [Farmer, Teacher] becomes [Select, Farmer, Teacher], so server
            // items keep their order from position 1 and position 0 means no choice.
            if (dropDownValues.Occupation != null && dropDownValues.Occupation.size() != 0) {
                dropDownValues.Occupation.add(0, VVPollApp.getInstance().translate("Select"));
            }
            if (dropDownValues.EducationLevel != null && dropDownValues.EducationLevel.size() != 0) {
                dropDownValues.EducationLevel.add(0, VVPollApp.getInstance().translate("Select"));
            }
            if (dropDownValues.MaritalStatus != null && dropDownValues.MaritalStatus.size() != 0) {
                dropDownValues.MaritalStatus.add(0, VVPollApp.getInstance().translate("Select"));
            }
            if (dropDownValues.Country != null && dropDownValues.Country.size() != 0) {
                dropDownValues.Country.add(0, VVPollApp.getInstance().translate("Select"));
            }
            if (dropDownValues.State != null && dropDownValues.State.size() != 0) {
                dropDownValues.State.add(0, VVPollApp.getInstance().translate("Select"));
            }
            if (dropDownValues.City != null && dropDownValues.City.size() != 0) {
                dropDownValues.City.add(0, VVPollApp.getInstance().translate("Select"));
            }

            communityDropDownValues = gson.fromJson(communityDropDownValuesJson, DDCommValues.class);
            // Surnames gets an untranslated "Select", unlike the other lists;
            // handleCommunityLastNames clears and rebuilds this list before it is used.
            if (communityDropDownValues.Surnames != null && communityDropDownValues.Surnames.size() != 0) {
                communityDropDownValues.Surnames.add(0, "Select");
            }
            if (communityDropDownValues.SurnameTranslations != null && communityDropDownValues.SurnameTranslations.size() != 0) {
                communityDropDownValues.SurnameTranslations.add(0, VVPollApp.getInstance().translate("Select"));
            }
            if (communityDropDownValues.Villages != null && communityDropDownValues.Villages.size() != 0) {
                communityDropDownValues.Villages.add(0, VVPollApp.getInstance().translate("Select"));
            }
            if (communityDropDownValues.Religion != null && communityDropDownValues.Religion.size() != 0) {
                communityDropDownValues.Religion.add(0, VVPollApp.getInstance().translate("Select"));
            }
            if (communityDropDownValues.Subcasts != null && communityDropDownValues.Subcasts.size() != 0) {
                communityDropDownValues.Subcasts.add(0, VVPollApp.getInstance().translate("Select"));
            }
            if (communityDropDownValues.Gotra != null && communityDropDownValues.Gotra.size() != 0) {
                communityDropDownValues.Gotra.add(0, VVPollApp.getInstance().translate("Select"));
            }
            // get community last names
            requestCommunityLastNames();
        } catch (Exception e) {
            // A malformed file ends the chain here with an error dialog; no cached file is deleted
            // on this path.
            AppUtils.logError(context, "NewReg parseDropDownValues error:", e);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    /**
     * The reply comes back tagged "Request Community LastNames" and goes to
     * handleCommunityLastNames.
     */
    private void requestCommunityLastNames() {
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetCommunityLastNames");
        // request GET Community LastNames
        ServerRequest sr = new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(), params);
        sr.sendRequest("Request Community LastNames", Request.Priority.HIGH, 0, false);
    }

    /**
     * The last request of the load chain; its reply goes to handleUiConfigResponse. It passes 1440
     * and true to sendRequest where the other requests here pass 0 and false.
     */
    private void requestUiConfig() {
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetUIConfig");
        // request GET UI Config
        ServerRequest sr = new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(), params);
        sr.sendRequest("Request UI Config", Request.Priority.HIGH, 1440L, true);
    }

    /**
     * Finds every view and wires adapters and listeners. It reads dropDownValues,
     * communityDropDownValues and uiConfig, so it runs only after the UI config reply.
     * spinnerCount starts at 4, gains one when the sub-caste spinner is shown, and the restore and
     * populate paths add one for each surname spinner they set.
     */
    private void bindViews() {
        spinnerCount = 4;
        basicLayout = findViewById(R.id.layoutBasic);
        parentsLayout = findViewById(R.id.layoutParents);
        parentDetailsLabel = findViewById(R.id.lblParentDetails);
        basicLabel = findViewById(R.id.LblBasic);
        wifeDetailsLabel = findViewById(R.id.lblWifeDetails);
        marriedMaleLayout = findViewById(R.id.layoutMarriedMale);
        husbandDetailsLabel = findViewById(R.id.lblHusbandDetails);
        marriedFemaleLayout = findViewById(R.id.layoutMarriedFemale);
        fatherDetailsLayout = findViewById(R.id.layoutFatherDetails);
        buttonLayout = findViewById(R.id.layoutButton);

        genderLabel = findViewById(R.id.lblGender);
        genderGroup = findViewById(R.id.radioGender);
        // A gender change can switch between the wife and husband sections, so the visibility is
        // worked out again.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // update visibility
                updateFieldVisibility();
            }
        });
        maleButton = findViewById(R.id.radioMale);
        femaleButton = findViewById(R.id.radioFemale);

        maritalStatusLabel = findViewById(R.id.lblMS);
        maritalStatusSpinner = findViewById(R.id.spinnerMS);
        // Without marital status values the spinner gets no adapter, and updateFieldVisibility
        // then returns early on every call.
        if(dropDownValues.MaritalStatus != null && dropDownValues.MaritalStatus.size() != 0) {
            StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, dropDownValues.MaritalStatus);
            maritalStatusSpinner.setAdapter(adapter);
            setSpinnerPrompt(maritalStatusSpinner, "Marital Status");
            maritalStatusSpinner.setSelection(0);
        }

        photoLabel = findViewById(R.id.lblPhoto);
        personImage = findViewById(R.id.imgPerson);

        firstNameLabel = findViewById(R.id.lblFirstName);
        firstNameEdit = findViewById(R.id.txtFirstName);
        lastNameSpinnerLabel = findViewById(R.id.lblSpinnerLastName);
        lastNameSpinner = findViewById(R.id.spinnerLastName);
        lastNameLabel = findViewById(R.id.lblLastName);
        lastNameEdit = findViewById(R.id.txtLastName);
        // With a surname list the spinner is shown and the typed field hidden until "Not In The
        // List" is chosen; without one only the typed field is made visible.
        if(communityDropDownValues.Surnames != null && communityDropDownValues.Surnames.size() > 0) {
            StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, communityDropDownValues.Surnames);
            lastNameSpinner.setAdapter(adapter);
            setSpinnerPrompt(lastNameSpinner, "Family Surname");
            lastNameSpinnerLabel.setVisibility(View.VISIBLE);
            lastNameSpinner.setVisibility(View.VISIBLE);
            lastNameLabel.setVisibility(View.GONE);
            lastNameEdit.setVisibility(View.GONE);
            lastNameSpinner.setSelection(0);
        } else {
            lastNameLabel.setVisibility(View.VISIBLE);
            lastNameEdit.setVisibility(View.VISIBLE);
        }

        otherLastNameLabel = findViewById(R.id.lblOtherLastName);
        otherLastNameEdit = findViewById(R.id.txtOtherLastName);

        birthLabel = findViewById(R.id.lblBirth);
        birthEdit = findViewById(R.id.txtBirth);
        clearBirthImage = findViewById(R.id.clearBirth);

        marriageLabel = findViewById(R.id.lblMrg);
        marriageLayout = findViewById(R.id.layoutMrg);
        marriageEdit = findViewById(R.id.txtMrg);
        clearMarriageImage = findViewById(R.id.clearMrg);

        subCasteLabel = findViewById(R.id.lblSubCaste);
        subCasteSpinner = findViewById(R.id.spinnerSC);
        // The sub-caste spinner appears only when the community has sub-castes; its prompt is the
        // label the UI config supplies.
        if(communityDropDownValues.Subcasts != null && communityDropDownValues.Subcasts.size() != 0) {
            StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, communityDropDownValues.Subcasts, false);
            subCasteSpinner.setAdapter(adapter);
            setSpinnerPrompt(subCasteSpinner, uiConfig.SubCasteLabel);
            subCasteSpinner.setSelection(0);
            subCasteLabel.setVisibility(View.VISIBLE);
            subCasteSpinner.setVisibility(View.VISIBLE);
            // Its initial selection adds one more callback to be ignored in onItemSelected.
            spinnerCount++;
        }

        gotraLabel = findViewById(R.id.lblGotra);
        gotraEdit = findViewById(R.id.txtGotra);

        villageLabel = findViewById(R.id.lblVillage);
        villageEdit = findViewById(R.id.txtVillage);
        mobileLabel = findViewById(R.id.lblMobileNo);
        mobileEdit = findViewById(R.id.txtMobileNo);

        areaLabel = findViewById(R.id.lblArea);
        areaEdit = findViewById(R.id.txtArea);
        cityLabel = findViewById(R.id.lblCity);
        cityEdit = findViewById(R.id.txtCity);

        bloodGroupLabel = findViewById(R.id.lblBG);
        bloodGroupSpinner = findViewById(R.id.spinnerBG);
        setupBloodGroupSpinner();

        educationLevelLabel = findViewById(R.id.lblEduLevel);
        educationLevelSpinner = findViewById(R.id.spinnerEduLevel);
        if(dropDownValues.EducationLevel != null && dropDownValues.EducationLevel.size() != 0) {
            StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, dropDownValues.EducationLevel);
            educationLevelSpinner.setAdapter(adapter);
            setSpinnerPrompt(educationLevelSpinner, "Education Level");
            educationLevelSpinner.setSelection(0);
        }

        eduSpecLabel = findViewById(R.id.lblEduSpec);
        eduSpecEdit = findViewById(R.id.txtEduSpec);

        occupationLabel = findViewById(R.id.lblOccupation);
        occupationSpinner = findViewById(R.id.spinnerOccupation);
        if(dropDownValues.Occupation != null && dropDownValues.Occupation.size() != 0) {
            StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, dropDownValues.Occupation);
            occupationSpinner.setAdapter(adapter);
            setSpinnerPrompt(occupationSpinner, "Occupation");
            occupationSpinner.setSelection(0);
        }
        occupationOtherLabel = findViewById(R.id.lblOccOther);
        occupationOtherEdit = findViewById(R.id.txtOccOther);

        // parent details

        fatherNameLabel = findViewById(R.id.lblFatherName);
        fatherNameEdit = findViewById(R.id.txtFatherName);
        motherNameLabel = findViewById(R.id.lblMotherName);
        motherNameEdit = findViewById(R.id.txtMotherName);

        fatherLastNameLabel = findViewById(R.id.lblFatherLastName);
        fatherLastNameEdit = findViewById(R.id.txtFatherLastName);
        fatherLastNameSpinnerLabel = findViewById(R.id.lblSpinnerFatherLastName);
        fatherLastNameSpinner = findViewById(R.id.spinnerFatherLastName);
        // The father, mother's father and wife's father surname spinners are set up exactly like
        // the family surname spinner over the same list.
        if(communityDropDownValues.Surnames != null && communityDropDownValues.Surnames.size() > 0) {
            StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, communityDropDownValues.Surnames);
            fatherLastNameSpinner.setAdapter(adapter);
            setSpinnerPrompt(fatherLastNameSpinner, "Father's Surname");
            fatherLastNameSpinnerLabel.setVisibility(View.VISIBLE);
            fatherLastNameSpinner.setVisibility(View.VISIBLE);
            fatherLastNameLabel.setVisibility(View.GONE);
            fatherLastNameEdit.setVisibility(View.GONE);
            fatherLastNameSpinner.setSelection(0);
        } else {
            fatherLastNameLabel.setVisibility(View.VISIBLE);
            fatherLastNameEdit.setVisibility(View.VISIBLE);
        }
        fatherGotraLabel = findViewById(R.id.lblFatherGotra);
        fatherGotraEdit = findViewById(R.id.txtFatherGotra);
        fatherVillageLabel = findViewById(R.id.lblFatherVillage);
        fatherVillageEdit = findViewById(R.id.txtFatherVillage);

        fatherFatherNameLabel = findViewById(R.id.lblFFName);
        fatherFatherNameEdit = findViewById(R.id.txtFFName);
        fatherMotherNameLabel = findViewById(R.id.lblFMName);
        fatherMotherNameEdit = findViewById(R.id.txtFMName);

        motherFatherNameLabel = findViewById(R.id.lblMFName);
        motherFatherNameEdit = findViewById(R.id.txtMFName);
        motherMotherNameLabel = findViewById(R.id.lblMMName);
        motherMotherNameEdit = findViewById(R.id.txtMMName);

        motherFatherLastNameLabel = findViewById(R.id.lblMFLastName);
        motherFatherLastNameEdit = findViewById(R.id.txtMFLastName);
        motherFatherLastNameSpinnerLabel = findViewById(R.id.lblSpinnerMFLastName);
        motherFatherLastNameSpinner = findViewById(R.id.spinnerMFLastName);
        if(communityDropDownValues.Surnames != null && communityDropDownValues.Surnames.size() > 0) {
            StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, communityDropDownValues.Surnames);
            motherFatherLastNameSpinner.setAdapter(adapter);
            setSpinnerPrompt(motherFatherLastNameSpinner, "Mother's Father Surname");
            motherFatherLastNameSpinnerLabel.setVisibility(View.VISIBLE);
            motherFatherLastNameSpinner.setVisibility(View.VISIBLE);
            motherFatherLastNameLabel.setVisibility(View.GONE);
            motherFatherLastNameEdit.setVisibility(View.GONE);
            motherFatherLastNameSpinner.setSelection(0);
        } else {
            motherFatherLastNameLabel.setVisibility(View.VISIBLE);
            motherFatherLastNameEdit.setVisibility(View.VISIBLE);
        }
        motherFatherGotraLabel = findViewById(R.id.lblMFGotra);
        motherFatherGotraEdit = findViewById(R.id.txtMFGotra);
        motherFatherVillageLabel = findViewById(R.id.lblMFVillage);
        motherFatherVillageEdit = findViewById(R.id.txtMFVillage);

        wifeNameLabel = findViewById(R.id.lblWifeName);
        wifeNameEdit = findViewById(R.id.txtWifeName);
        wifeFatherNameLabel = findViewById(R.id.lblWFName);
        wifeFatherNameEdit = findViewById(R.id.txtWFName);
        wifeMotherNameLabel = findViewById(R.id.lblWMName);
        wifeMotherNameEdit = findViewById(R.id.txtWMName);
        wifeFatherLastNameLabel = findViewById(R.id.lblWFLastName);
        wifeFatherLastNameEdit = findViewById(R.id.txtWFLastName);
        wifeFatherLastNameSpinnerLabel = findViewById(R.id.lblSpinnerWFLastName);
        wifeFatherLastNameSpinner = findViewById(R.id.spinnerWFLastName);
        if(communityDropDownValues.Surnames != null && communityDropDownValues.Surnames.size() > 0) {
            StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, communityDropDownValues.Surnames);
            wifeFatherLastNameSpinner.setAdapter(adapter);
            setSpinnerPrompt(wifeFatherLastNameSpinner, "Wife's Father Last Name");
            wifeFatherLastNameSpinnerLabel.setVisibility(View.VISIBLE);
            wifeFatherLastNameSpinner.setVisibility(View.VISIBLE);
            wifeFatherLastNameLabel.setVisibility(View.GONE);
            wifeFatherLastNameEdit.setVisibility(View.GONE);
            wifeFatherLastNameSpinner.setSelection(0);
        } else {
            wifeFatherLastNameLabel.setVisibility(View.VISIBLE);
            wifeFatherLastNameEdit.setVisibility(View.VISIBLE);
        }
        wifeFatherGotraLabel = findViewById(R.id.lblWFGotra);
        wifeFatherGotraEdit = findViewById(R.id.txtWFGotra);
        wifeFatherVillageLabel = findViewById(R.id.lblWFVillage);
        wifeFatherVillageEdit = findViewById(R.id.txtWFVillage);

        husbandNameLabel = findViewById(R.id.lblHusbandName);
        husbandNameEdit = findViewById(R.id.txtHusbandName);
        husbandFatherNameLabel = findViewById(R.id.lblHFName);
        husbandFatherNameEdit = findViewById(R.id.txtHFName);
        husbandMotherNameLabel = findViewById(R.id.lblHMName);
        husbandMotherNameEdit = findViewById(R.id.txtHMName);

        saveButton = findViewById(R.id.btnSave);
        cancelButton = findViewById(R.id.btnCancel);

        // Only these fields handle keyboard actions; onEditorAction moves from each to the next
        // input.
        firstNameEdit.setOnEditorActionListener(this);
        lastNameEdit.setOnEditorActionListener(this);
        otherLastNameEdit.setOnEditorActionListener(this);
        areaEdit.setOnEditorActionListener(this);
        eduSpecEdit.setOnEditorActionListener(this);

        motherNameEdit.setOnEditorActionListener(this);
        motherMotherNameEdit.setOnEditorActionListener(this);
        wifeMotherNameEdit.setOnEditorActionListener(this);

        // All nine spinners share onItemSelected, which tells them apart by id.
        maritalStatusSpinner.setOnItemSelectedListener(this);
        lastNameSpinner.setOnItemSelectedListener(this);
        subCasteSpinner.setOnItemSelectedListener(this);
        bloodGroupSpinner.setOnItemSelectedListener(this);
        educationLevelSpinner.setOnItemSelectedListener(this);
        occupationSpinner.setOnItemSelectedListener(this);
        fatherLastNameSpinner.setOnItemSelectedListener(this);
        motherFatherLastNameSpinner.setOnItemSelectedListener(this);
        wifeFatherLastNameSpinner.setOnItemSelectedListener(this);

        // Clicks on the two date fields go to onClick, which opens the picker.
        birthEdit.setOnClickListener(this);
        marriageEdit.setOnClickListener(this);

        AppUtils.makeEditTextsMultiline(findViewById(android.R.id.content));

        // Both read uiConfig, which handleUiConfigResponse set just before calling bindViews.
        updateOtherLastNameVisibility();
        updateGotraVisibility();
    }

    /**
     * IsOfficialSurname from the UI config decides whether the official surname row is shown;
     * onItemSelected and onEditorAction check that row's visibility to pick the next field.
     */
    private void updateOtherLastNameVisibility() {
        if(uiConfig.IsOfficialSurname) {
            otherLastNameLabel.setVisibility(View.VISIBLE);
            otherLastNameEdit.setVisibility(View.VISIBLE);
        } else {
            int visibility = View.GONE;
            otherLastNameLabel.setVisibility(visibility);
            otherLastNameEdit.setVisibility(visibility);
        }
    }

    /**
     * IsGotraInRegRequest shows or hides all four gotra fields together; the focus steps fall back
     * to the village fields when they are hidden.
     */
    private void updateGotraVisibility() {
        if(uiConfig.IsGotraInRegRequest) {
            gotraLabel.setVisibility(View.VISIBLE);
            gotraEdit.setVisibility(View.VISIBLE);
            fatherGotraLabel.setVisibility(View.VISIBLE);
            fatherGotraEdit.setVisibility(View.VISIBLE);
            motherFatherGotraLabel.setVisibility(View.VISIBLE);
            motherFatherGotraEdit.setVisibility(View.VISIBLE);
            wifeFatherGotraLabel.setVisibility(View.VISIBLE);
            wifeFatherGotraEdit.setVisibility(View.VISIBLE);
        } else {
            int visibility = View.GONE;
            gotraLabel.setVisibility(visibility);
            gotraEdit.setVisibility(visibility);
            fatherGotraLabel.setVisibility(visibility);
            fatherGotraEdit.setVisibility(visibility);
            motherFatherGotraLabel.setVisibility(visibility);
            motherFatherGotraEdit.setVisibility(visibility);
            wifeFatherGotraLabel.setVisibility(visibility);
            wifeFatherGotraEdit.setVisibility(visibility);
        }
    }

    /**
     * Uses the toolbar as the action bar with a back icon that calls onBackPressed, and a separate
     * title view in place of the built-in title.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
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

    /**
     * Sets every label to its translated text once the views exist. The typed-surname labels read
     * "Specify If Not In The List" when a surname list exists, since the field then sits below a
     * spinner, and the plain field name otherwise.
     */
    private void setLabels() {
        toolbarTitle.setText(VVPollApp.getInstance().translate("Registration Form"));
        genderLabel.setText(VVPollApp.getInstance().translate("Select Gender"));
        maleButton.setText(VVPollApp.getInstance().translate("Male"));
        femaleButton.setText(VVPollApp.getInstance().translate("Female"));
        maritalStatusLabel.setText(VVPollApp.getInstance().translate("Marital Status"));
        basicLabel.setText(VVPollApp.getInstance().translate("Basic Details"));
        photoLabel.setText(VVPollApp.getInstance().translate("Upload Photo"));
        firstNameLabel.setText(VVPollApp.getInstance().translate("First Name"));
        lastNameSpinnerLabel.setText(VVPollApp.getInstance().translate("Family Surname"));
        String lastNameLabelStr = ((communityDropDownValues.Surnames != null && communityDropDownValues.Surnames.size() > 0) ? VVPollApp.getInstance().translate("Specify If Not In The List") : VVPollApp.getInstance().translate("Family Surname"));
        lastNameLabel.setText(lastNameLabelStr);
        otherLastNameLabel.setText(VVPollApp.getInstance().translate("Official Surname if Different"));
        birthLabel.setText(VVPollApp.getInstance().translate("Birth Date"));
        marriageLabel.setText(VVPollApp.getInstance().translate("Marriage Date"));
        subCasteLabel.setText(VVPollApp.getInstance().translate(uiConfig.SubCasteLabel));
        gotraLabel.setText(VVPollApp.getInstance().translate("Gotra"));
        villageLabel.setText(VVPollApp.getInstance().translate("Village"));
        mobileLabel.setText(VVPollApp.getInstance().translate("Cell Number"));
        areaLabel.setText(VVPollApp.getInstance().translate("Current Area"));
        cityLabel.setText(VVPollApp.getInstance().translate("Current City"));
        bloodGroupLabel.setText(VVPollApp.getInstance().translate("Blood Group"));
        educationLevelLabel.setText(VVPollApp.getInstance().translate("Education Level"));
        eduSpecLabel.setText(VVPollApp.getInstance().translate("Education Specialization"));
        occupationLabel.setText(VVPollApp.getInstance().translate("Occupation"));
        occupationOtherLabel.setText(VVPollApp.getInstance().translate("Specify If Other"));
        parentDetailsLabel.setText(VVPollApp.getInstance().translate("Parent Details"));
        fatherNameLabel.setText(VVPollApp.getInstance().translate("Father Name"));
        motherNameLabel.setText(VVPollApp.getInstance().translate("Mother Name"));
        fatherLastNameSpinnerLabel.setText(VVPollApp.getInstance().translate("Father's Surname"));
        String fatherLastNameLabelStr = ((communityDropDownValues.Surnames != null && communityDropDownValues.Surnames.size() > 0) ? VVPollApp.getInstance().translate("Specify If Not In The List") : VVPollApp.getInstance().translate("Father's Surname"));
        fatherLastNameLabel.setText(fatherLastNameLabelStr);
        fatherGotraLabel.setText(VVPollApp.getInstance().translate("Father's Gotra"));
        fatherVillageLabel.setText(VVPollApp.getInstance().translate("Father's Village"));
        fatherFatherNameLabel.setText(VVPollApp.getInstance().translate("Father's Father Name"));
        fatherMotherNameLabel.setText(VVPollApp.getInstance().translate("Father's Mother Name"));
        motherFatherNameLabel.setText(VVPollApp.getInstance().translate("Mother's Father Name"));
        motherMotherNameLabel.setText(VVPollApp.getInstance().translate("Mother's Mother Name"));
        motherFatherLastNameSpinnerLabel.setText(VVPollApp.getInstance().translate("Mother's Father Surname"));
        String motherFatherLastNameLabelStr = ((communityDropDownValues.Surnames != null && communityDropDownValues.Surnames.size() > 0) ? VVPollApp.getInstance().translate("Specify If Not In The List") : VVPollApp.getInstance().translate("Mother's Father Surname"));
        motherFatherLastNameLabel.setText(motherFatherLastNameLabelStr);
        motherFatherGotraLabel.setText(VVPollApp.getInstance().translate("Mother's Father Gotra"));
        motherFatherVillageLabel.setText(VVPollApp.getInstance().translate("Mother's Father Village"));
        wifeDetailsLabel.setText(VVPollApp.getInstance().translate("Wife's Details"));
        wifeNameLabel.setText(VVPollApp.getInstance().translate("Wife's Name"));
        wifeFatherNameLabel.setText(VVPollApp.getInstance().translate("Wife's Father Name"));
        wifeMotherNameLabel.setText(VVPollApp.getInstance().translate("Wife's Mother Name"));
        wifeFatherLastNameSpinnerLabel.setText(VVPollApp.getInstance().translate("Wife's Father Surname"));
        String wifeFatherLastNameLabelStr = ((communityDropDownValues.Surnames != null && communityDropDownValues.Surnames.size() > 0) ? VVPollApp.getInstance().translate("Specify If Not In The List") : VVPollApp.getInstance().translate("Wife's Father Surname"));
        wifeFatherLastNameLabel.setText(wifeFatherLastNameLabelStr);
        wifeFatherGotraLabel.setText(VVPollApp.getInstance().translate("Wife's Father Gotra"));
        wifeFatherVillageLabel.setText(VVPollApp.getInstance().translate("Wife's Father Village"));
        husbandDetailsLabel.setText(VVPollApp.getInstance().translate("Husband Details"));
        husbandNameLabel.setText(VVPollApp.getInstance().translate("Husband Name"));
        husbandFatherNameLabel.setText(VVPollApp.getInstance().translate("Husband's Father Name"));
        husbandMotherNameLabel.setText(VVPollApp.getInstance().translate("Husband's Mother Name"));
        saveButton.setText(VVPollApp.getInstance().translate("Submit"));
        cancelButton.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.Cancel)));
        // The native face is applied once to the whole content view after all the texts are set.
        AppUtils.applyNativeFace(context, findViewById(android.R.id.content));
    }

    /**
     * The blood groups are a fixed list; only the "Select" entry at position 0 is translated, so
     * collectForm sends the group text as listed here.
     */
    private void setupBloodGroupSpinner() {
        ArrayList<String> bloodGroups = new ArrayList<>();
        bloodGroups.add(VVPollApp.getInstance().translate("Select"));
        bloodGroups.add("O +");
        bloodGroups.add("O -");
        bloodGroups.add("A +");
        bloodGroups.add("A -");
        bloodGroups.add("B +");
        bloodGroups.add("B -");
        bloodGroups.add("AB +");
        bloodGroups.add("AB -");
        StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, bloodGroups);
        bloodGroupSpinner.setAdapter(adapter);
        setSpinnerPrompt(bloodGroupSpinner, "Blood Group");
    }

    /**
     * The saved request is fetched with function GetRegRequestForm; the reply is handled by
     * handleRegRequestForm.
     */
    private void requestRegistrationForm() {
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetRegRequestForm");
        sendFormRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * Image download errors are not acted on; the form just shows no photo.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    /**
     * Restores the local draft from the newRegPref preferences; the Gender key marks that a draft
     * exists. As in populateForm, gender and marital status come first and updateFieldVisibility
     * runs before any section is restored, because sections are restored only when visible.
     * Spinners are restored by stored index, so a changed list order would select different items.
     */
    private void restoreFromPreferences() {
        // show scroll view
        scrollView.setVisibility(View.VISIBLE);
        SharedPreferences sharedPreferences = context.getSharedPreferences("newRegPref", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("Gender")) { // restore saved state
            final String gender = sharedPreferences.getString("Gender", "M");
            if (gender.equals("M")) {
                maleButton.setChecked(true);
            } else if (gender.equals("F")) {
                femaleButton.setChecked(true);
            }

            // A missing key gives position 0, the "Select" entry.
            maritalStatusSpinner.setSelection(sharedPreferences.getInt("MSType", 0));

            // update visibility
            updateFieldVisibility();

            String photoInfoJson = sharedPreferences.getString("PI", "");
            if(photoInfoJson.length() != 0) {
                photoInfo = new Gson().fromJson(photoInfoJson, CTImageInfo.class);
            }
            // Called even when no info was stored, so a photoInfo already set is shown; with none
            // it returns at once.
            showPhoto();

            setTextValue(firstNameEdit, sharedPreferences.getString("FirstName", ""));
            int spinnerLastNameSelection = sharedPreferences.getInt("SpinnerLastName", 0);
            // Position 1 ("Not In The List"), or having no surname list at all, is where the typed
            // surname is restored and shown.
            if(spinnerLastNameSelection == 1 || lastNameSpinner.getAdapter() == null) {
                setTextValue(lastNameEdit, sharedPreferences.getString("LastName", ""));
                lastNameLabel.setVisibility(View.VISIBLE);
                lastNameEdit.setVisibility(View.VISIBLE);
            } else {
                lastNameLabel.setVisibility(View.GONE);
                lastNameEdit.setVisibility(View.GONE);
            }
            // Each surname spinner set here adds one to spinnerCount before setSelection, raising
            // the number of callbacks onItemSelected ignores.
            spinnerCount++;
            lastNameSpinner.setSelection(spinnerLastNameSelection);
            setTextValue(otherLastNameEdit, sharedPreferences.getString("OtherLastName", ""));
            setTextValue(birthEdit, sharedPreferences.getString("Birth", ""));
            setTextValue(marriageEdit, sharedPreferences.getString("Mrg", ""));
            // Position 0 is used when no sub-caste was stored.
            subCasteSpinner.setSelection(sharedPreferences.getInt("SubCaste", 0));
            setTextValue(gotraEdit, sharedPreferences.getString("Gotra", ""));
            setTextValue(villageEdit, sharedPreferences.getString("Village", ""));
            setTextValue(mobileEdit, sharedPreferences.getString("MobileNo", ""));
            setTextValue(areaEdit, sharedPreferences.getString("Area", ""));
            setTextValue(cityEdit, sharedPreferences.getString("City", ""));
            bloodGroupSpinner.setSelection(sharedPreferences.getInt("BGType", 0));
            educationLevelSpinner.setSelection(sharedPreferences.getInt("EduLevel", 0));
            setTextValue(eduSpecEdit, sharedPreferences.getString("EduSpec", ""));
            occupationSpinner.setSelection(sharedPreferences.getInt("Occupation", 0));
            setTextValue(occupationOtherEdit, sharedPreferences.getString("OccOther", ""));
            setTextValue(fatherNameEdit, sharedPreferences.getString("FName", ""));
            setTextValue(motherNameEdit, sharedPreferences.getString("MName", ""));
            setTextValue(fatherFatherNameEdit, sharedPreferences.getString("FFName", ""));
            setTextValue(fatherMotherNameEdit, sharedPreferences.getString("FMName", ""));
            setTextValue(motherFatherNameEdit, sharedPreferences.getString("MFName", ""));
            // Mother's parents are restored only when the mother's father name was saved, which
            // saveToPreferences also requires before writing them.
            if(motherFatherNameEdit.getText().toString().trim().length() != 0) {
                setTextValue(motherMotherNameEdit, sharedPreferences.getString("MMName", ""));
                int spinnerMFLastNameSelection = sharedPreferences.getInt("SpinnerMFLastName", 0);
                if(spinnerMFLastNameSelection == 1 || motherFatherLastNameSpinner.getAdapter() == null) {
                    setTextValue(motherFatherLastNameEdit, sharedPreferences.getString("MFLastName", ""));
                    motherFatherLastNameLabel.setVisibility(View.VISIBLE);
                    motherFatherLastNameEdit.setVisibility(View.VISIBLE);
                } else {
                    motherFatherLastNameLabel.setVisibility(View.GONE);
                    motherFatherLastNameEdit.setVisibility(View.GONE);
                }
                spinnerCount++;
                motherFatherLastNameSpinner.setSelection(spinnerMFLastNameSelection);
                setTextValue(motherFatherVillageEdit, sharedPreferences.getString("MFVillage", ""));
                setTextValue(motherFatherGotraEdit, sharedPreferences.getString("MFGotra", ""));
            }
            // The married sections are restored only when updateFieldVisibility has just made them
            // visible.
            if(marriedFemaleLayout.getVisibility() == View.VISIBLE) {
                int spinnerFLastNameSelection = sharedPreferences.getInt("SpinnerFatherLastName", 0);
                if(spinnerFLastNameSelection == 1 || fatherLastNameSpinner.getAdapter() == null) {
                    setTextValue(fatherLastNameEdit, sharedPreferences.getString("FatherLastName", ""));
                    fatherLastNameLabel.setVisibility(View.VISIBLE);
                    fatherLastNameEdit.setVisibility(View.VISIBLE);
                } else {
                    fatherLastNameLabel.setVisibility(View.GONE);
                    fatherLastNameEdit.setVisibility(View.GONE);
                }
                spinnerCount++;
                fatherLastNameSpinner.setSelection(spinnerFLastNameSelection);
                setTextValue(fatherGotraEdit, sharedPreferences.getString("FatherGotra", ""));
                setTextValue(fatherVillageEdit, sharedPreferences.getString("FatherVillage", ""));
                setTextValue(husbandNameEdit, sharedPreferences.getString("HusbandName", ""));
                setTextValue(husbandFatherNameEdit, sharedPreferences.getString("HFName", ""));
                setTextValue(husbandMotherNameEdit, sharedPreferences.getString("HMName", ""));
            } else if (marriedMaleLayout.getVisibility() == View.VISIBLE) {
                setTextValue(wifeNameEdit, sharedPreferences.getString("WifeName", ""));
                setTextValue(wifeFatherNameEdit, sharedPreferences.getString("WFName", ""));
                setTextValue(wifeMotherNameEdit, sharedPreferences.getString("WMName", ""));
                int spinnerWFLastNameSelection = sharedPreferences.getInt("SpinnerWFLastName", 0);
                if(spinnerWFLastNameSelection == 1 || wifeFatherLastNameSpinner.getAdapter() == null) {
                    setTextValue(wifeFatherLastNameEdit, sharedPreferences.getString("WFLastName", ""));
                    wifeFatherLastNameLabel.setVisibility(View.VISIBLE);
                    wifeFatherLastNameEdit.setVisibility(View.VISIBLE);
                } else {
                    wifeFatherLastNameLabel.setVisibility(View.GONE);
                    wifeFatherLastNameEdit.setVisibility(View.GONE);
                }
                spinnerCount++;
                wifeFatherLastNameSpinner.setSelection(spinnerWFLastNameSelection);
                setTextValue(wifeFatherVillageEdit, sharedPreferences.getString("WFVillage", ""));
                setTextValue(wifeFatherGotraEdit, sharedPreferences.getString("WFGotra", ""));
            }
        }
    }

    /**
     * Writes the current form as a draft to newRegPref. Nothing is written once submitted is set
     * or before bindViews has run. Conditional sections are written only when visible, so keys
     * from a section hidden now keep their earlier values.
     */
    private void saveToPreferences() {
        if(submitted) return;
        SharedPreferences pref = context.getSharedPreferences("newRegPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // maleButton is null until bindViews runs, for example when onPause comes while the lists
        // are still loading.
        if(maleButton == null) return;
        editor.putString("Gender", maleButton.isChecked() ? "M" : "F");
        // Spinners are stored by position; restoreFromPreferences sets them back by the same
        // index.
        editor.putInt("MSType", maritalStatusSpinner.getSelectedItemPosition());
        // Only written when a photo exists, so an earlier PI value stays when the photo is gone.
        if(photoInfo != null) {
            Gson gson = new Gson();
            String photoInfoJson = gson.toJson(photoInfo);
            editor.putString("PI", photoInfoJson);
        }
        editor.putString("FirstName", firstNameEdit.getText().toString());
        // Position 0 is stored by removing the key. A missing key reads back as 0 in restoreFromPreferences.
        if(lastNameSpinner.getSelectedItem() != null && lastNameSpinner.getSelectedItemPosition() != 0) {
            editor.putInt("SpinnerLastName", lastNameSpinner.getSelectedItemPosition());
        } else {
            editor.remove("SpinnerLastName");
        }
        // The typed surname is saved even when a listed name is chosen; restoreFromPreferences
        // puts it back only for position 1 or when there is no list.
        editor.putString("LastName", lastNameEdit.getText().toString().trim());
        editor.putString("OtherLastName", otherLastNameEdit.getText().toString());
        editor.putString("Birth", birthEdit.getText().toString());
        editor.putString("Mrg", marriageEdit.getText().toString());
        editor.putString("Gotra", gotraEdit.getText().toString());
        editor.putString("Village", villageEdit.getText().toString());
        editor.putInt("SubCaste", subCasteSpinner.getSelectedItemPosition());
        editor.putString("MobileNo", mobileEdit.getText().toString());
        editor.putString("Area", areaEdit.getText().toString());
        editor.putString("City", cityEdit.getText().toString());
        editor.putInt("BGType", bloodGroupSpinner.getSelectedItemPosition());
        editor.putInt("EduLevel", educationLevelSpinner.getSelectedItemPosition());
        editor.putString("EduSpec", eduSpecEdit.getText().toString());
        editor.putInt("Occupation", occupationSpinner.getSelectedItemPosition());
        editor.putString("OccOther", occupationOtherEdit.getText().toString());
        editor.putString("FName", fatherNameEdit.getText().toString());
        editor.putString("MName", motherNameEdit.getText().toString());
        editor.putString("FFName", fatherFatherNameEdit.getText().toString());
        editor.putString("FMName", fatherMotherNameEdit.getText().toString());
        // Matches the restore condition: the mother's parents are stored only when her father's
        // name is filled.
        if(motherFatherNameEdit.getText().toString().trim().length() != 0) {
            editor.putString("MFName", motherFatherNameEdit.getText().toString());
            editor.putString("MMName", motherMotherNameEdit.getText().toString());
            if(motherFatherLastNameSpinner.getSelectedItem() != null && motherFatherLastNameSpinner.getSelectedItemPosition() != 0) {
                editor.putInt("SpinnerMFLastName", motherFatherLastNameSpinner.getSelectedItemPosition());
            } else {
                editor.remove("SpinnerMFLastName");
            }
            editor.putString("MFLastName", motherFatherLastNameEdit.getText().toString().trim());
            editor.putString("MFVillage", motherFatherVillageEdit.getText().toString());
            editor.putString("MFGotra", motherFatherGotraEdit.getText().toString());
        }
        if(marriedFemaleLayout.getVisibility() == View.VISIBLE) {
            if(fatherLastNameSpinner.getSelectedItem() != null && fatherLastNameSpinner.getSelectedItemPosition() != 0) {
                editor.putInt("SpinnerFatherLastName", fatherLastNameSpinner.getSelectedItemPosition());
            } else {
                editor.remove("SpinnerFatherLastName");
            }
            editor.putString("FatherLastName", fatherLastNameEdit.getText().toString().trim());
            editor.putString("FatherVillage", fatherVillageEdit.getText().toString());
            editor.putString("FatherGotra", fatherGotraEdit.getText().toString());

            editor.putString("HusbandName", husbandNameEdit.getText().toString());
            editor.putString("HFName", husbandFatherNameEdit.getText().toString());
            editor.putString("HMName", husbandMotherNameEdit.getText().toString());
        } else if(marriedMaleLayout.getVisibility() == View.VISIBLE) {
            editor.putString("WifeName", wifeNameEdit.getText().toString());
            editor.putString("WFName", wifeFatherNameEdit.getText().toString());
            editor.putString("WMName", wifeMotherNameEdit.getText().toString());
            if(wifeFatherLastNameSpinner.getSelectedItem() != null && wifeFatherLastNameSpinner.getSelectedItemPosition() != 0) {
                editor.putInt("SpinnerWFLastName", wifeFatherLastNameSpinner.getSelectedItemPosition());
            } else {
                editor.remove("SpinnerWFLastName");
            }
            editor.putString("WFLastName", wifeFatherLastNameEdit.getText().toString().trim());
            editor.putString("WFVillage", wifeFatherVillageEdit.getText().toString());
            editor.putString("WFGotra", wifeFatherGotraEdit.getText().toString());
        }
        // commit writes synchronously, so the draft is on disk before onPause or onDestroy
        // returns.
        editor.commit();
    }

    /**
     * Checks the form top to bottom and stops at the first problem, showing a dialog, focusing the
     * field and scrolling to it. The married sections are checked only when visible, and the
     * marriage date only when shown and filled.
     */
    private boolean validateForm() {
        // Marital Status
        if (maritalStatusSpinner.getSelectedItem() == null || maritalStatusSpinner.getSelectedItemPosition() == 0) {
            // Position 0 is "Select", so a real status is required; it comes first because it also
            // decides which sections the later checks see.
            AppUtils.showActionDialog(context, "Marital Status", "Select Marital Status",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            maritalStatusSpinner.requestFocus();
            return false;
        }

        // photo
        if(photoInfo == null) {
            // A photo is required; photoInfo is null until one is picked, loaded from the server
            // or restored.
            AppUtils.showActionDialog(context, "Upload Photo", "Upload your front face Photo",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            personImage.requestFocus();
            scrollView.scrollTo(0, personImage.getTop());
            return false;
        }

        // first name
        if (firstNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "First Name", "Enter First Name",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            firstNameEdit.requestFocus();
            scrollView.scrollTo(0, firstNameEdit.getTop());
            return false;
        }

        // last name
        if (lastNameSpinner != null && (lastNameSpinner.getSelectedItem() == null || lastNameSpinner.getSelectedItemPosition() == 0) &&
                (lastNameEdit.getText().toString().trim().length() == 0)) {
            // Surname rules: a spinner at 0 with no typed text, or at 1 with no typed text, is
            // refused; typed text must then be letters, spaces, commas, parentheses and hyphens, 2
            // to 25 characters, after underscores become spaces. Example: "Van-Dyke" passes,
            // "O'Neil" fails on the apostrophe and "X" fails on length.
            AppUtils.showActionDialog(context, "Family Surname", "Select Family Surname",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            lastNameSpinner.requestFocus();
            scrollView.scrollTo(0, lastNameSpinner.getTop());
            return false;
        } else if (lastNameSpinner != null && lastNameSpinner.getSelectedItemPosition() == 1 && lastNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Family Surname", "Enter Family Surname",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            lastNameEdit.requestFocus();
            scrollView.scrollTo(0, lastNameEdit.getTop());
            return false;
        } else if (lastNameEdit != null && lastNameEdit.getText().toString().trim().length() != 0 && !Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", lastNameEdit.getText().toString().trim().replace("_", " "))) {
            AppUtils.showActionDialog(context, "Family Surname", "Invalid Family Surname",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            lastNameEdit.requestFocus();
            scrollView.scrollTo(0, lastNameEdit.getTop());
            return false;
        }

        // date of birth
        if (birthEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Birth Date", "Enter Birth date",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            birthEdit.requestFocus();
            scrollView.scrollTo(0, birthEdit.getTop());
            return false;
        }

        // The current time is the upper bound for both the birth and the marriage date.
        Date dateDOB = new Date();
        // The dd/MM/yyyy text is parsed in GMT, the same zone used for the marriage date below, so
        // the two compare consistently.
        long birthDate = AppUtils.parseDateToMillis(birthEdit.getText().toString().trim(), "dd/MM/yyyy", "GMT");
        if (birthDate > dateDOB.getTime()) {
            // dob is future date
            AppUtils.showActionDialog(context, "Birth Date", "Birth date is Invalid",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            birthEdit.requestFocus();
            scrollView.scrollTo(0, birthEdit.getTop());
            return false;
        }

        // marriage date, when shown and filled
        if (marriageLayout.getVisibility() == View.VISIBLE && (marriageEdit.getText().toString().trim().length() != 0)) {
            long marriageDate = AppUtils.parseDateToMillis(marriageEdit.getText().toString().trim(), "dd/MM/yyyy", "GMT");
            // The marriage date must not be in the future and must be strictly after the birth
            // date. Example: born 01/01/1990 and married 01/01/1990 give equal times, so it is
            // refused.
            if ((marriageDate > dateDOB.getTime()) || AppUtils.parseDateToMillis(birthEdit.getText().toString().trim(), "dd/MM/yyyy", "GMT") >= AppUtils.parseDateToMillis(marriageEdit.getText().toString().trim(), "dd/MM/yyyy", "GMT")) {
                // dom is future date or not after dob
                AppUtils.showActionDialog(context, "Marriage Date", "Marriage date is Invalid",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                marriageEdit.requestFocus();
                scrollView.scrollTo(0, marriageEdit.getTop());
                return false;
            }
        }

        // subcaste
        if(subCasteSpinner.getVisibility() == View.VISIBLE && (subCasteSpinner.getSelectedItem() == null || subCasteSpinner.getSelectedItemPosition() == 0)) {
            // Sub-caste is required only when its spinner is shown; the title and message use the
            // label from the UI config.
            AppUtils.showActionDialog(context, uiConfig.SubCasteLabel, "Select " + uiConfig.SubCasteLabel,
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            subCasteSpinner.requestFocus();
            scrollView.scrollTo(0, subCasteSpinner.getTop());
            return false;
        }

        // village
        if (villageEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Village", "Enter Your Native Place / Village",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            villageEdit.requestFocus();
            scrollView.scrollTo(0, villageEdit.getTop());
            return false;
        }

        // mobile number
        if (mobileEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Mobile Number", "Enter Your Mobile Number",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            mobileEdit.requestFocus();
            scrollView.scrollTo(0, mobileEdit.getTop());
            return false;
        }

        // 10 to 15 characters of digits, plus or minus signs. Example: "+12345678901" (12
        // characters) passes; "12345" fails on length and "98 765 43210" fails on the spaces.
        String phonePattern = "^[+\\-0123456789]{10,15}$";
        if (!Pattern.matches(phonePattern, mobileEdit.getText().toString().trim())) {
            AppUtils.showActionDialog(context, "Mobile Number", "Invalid Mobile Number",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            mobileEdit.requestFocus();
            scrollView.scrollTo(0, mobileEdit.getTop());
            return false;
        }

        // city
        if (cityEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Current City", "Enter Your Current City",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            cityEdit.requestFocus();
            scrollView.scrollTo(0, cityEdit.getTop());
            return false;
        }

        // area
        if (areaEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Current Area", "Enter Your Current Area",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            areaEdit.requestFocus();
            scrollView.scrollTo(0, areaEdit.getTop());
            return false;
        }

        // education level
        if (educationLevelSpinner.getSelectedItem() == null || educationLevelSpinner.getSelectedItemPosition() == 0) {
            AppUtils.showActionDialog(context, "Education Level", "Select Education Level",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            educationLevelSpinner.requestFocus();
            scrollView.scrollTo(0, educationLevelSpinner.getTop());
            return false;
        }

        // occupation
        if (occupationOtherEdit.getText().toString().trim().length() == 0) {
            // A listed occupation is required only when the other-occupation text is empty.
            if(occupationSpinner.getSelectedItem() == null || occupationSpinner.getSelectedItemPosition() == 0) {
                AppUtils.showActionDialog(context, "Occupation", "Select Occupation",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                occupationSpinner.requestFocus();
                scrollView.scrollTo(0, occupationSpinner.getTop());
                return false;
            }
        }

        // father name
        if (fatherNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Father Name", "Enter Father Name",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            fatherNameEdit.requestFocus();
            // The label's top is added to parentsLayout's top to reach a scroll position inside
            // the parents section.
            scrollView.scrollTo(0, parentsLayout.getTop() + fatherNameLabel.getTop());
            return false;
        }

        // mother name
        if (motherNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Mother Name", "Enter Mother Name",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            motherNameEdit.requestFocus();
            scrollView.scrollTo(0, parentsLayout.getTop() + motherNameLabel.getTop());
            return false;
        }

        // father's father name
        if (fatherFatherNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Father's Father Name", "Enter Father's Father Name",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            fatherFatherNameEdit.requestFocus();
            scrollView.scrollTo(0, parentsLayout.getTop() + fatherFatherNameLabel.getTop());
            return false;
        }

        // father's mother name
        if (fatherMotherNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Father's Mother Name", "Enter Father's Mother Name",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            fatherMotherNameEdit.requestFocus();
            scrollView.scrollTo(0, parentsLayout.getTop() + fatherMotherNameLabel.getTop());
            return false;
        }

        // mother father name
        if (motherFatherNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Mother's Father Name", "Enter Mother's Father Name",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            motherFatherNameEdit.requestFocus();
            scrollView.scrollTo(0, parentsLayout.getTop() + motherFatherNameLabel.getTop());
            return false;
        }

        // mother mother name
        if (motherMotherNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Mother's Mother Name", "Enter Mother's Mother Name",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            motherMotherNameEdit.requestFocus();
            scrollView.scrollTo(0, parentsLayout.getTop() + motherMotherNameLabel.getTop());
            return false;
        }

        // mother father last name
        if (motherFatherLastNameSpinner != null && (motherFatherLastNameSpinner.getSelectedItem() == null || motherFatherLastNameSpinner.getSelectedItemPosition() == 0) &&
                (motherFatherLastNameEdit.getText().toString().trim().length() == 0)) {
            // Same three surname rules as the family surname, applied to the mother's father.
            AppUtils.showActionDialog(context, "Mother's Father Surname", "Select Mother's Father Surname",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            motherFatherLastNameSpinner.requestFocus();
            scrollView.scrollTo(0, parentsLayout.getTop() + motherFatherLastNameSpinner.getTop());
            return false;
        } else if (motherFatherLastNameSpinner != null && motherFatherLastNameSpinner.getSelectedItemPosition() == 1 && motherFatherLastNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Mother's Father Surname", "Enter Mother's Father Surname",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            motherFatherLastNameEdit.requestFocus();
            scrollView.scrollTo(0, parentsLayout.getTop() + motherFatherLastNameLabel.getTop());
            return false;
        } else if (motherFatherLastNameEdit != null && motherFatherLastNameEdit.getText().toString().trim().length() != 0 && !Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", motherFatherLastNameEdit.getText().toString().trim().replace("_", " "))) {
            AppUtils.showActionDialog(context, "Mother's Father Surname", "Invalid Mother's Father Surname",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            motherFatherLastNameEdit.requestFocus();
            scrollView.scrollTo(0, parentsLayout.getTop() + motherFatherLastNameLabel.getTop());
            return false;
        }

        // mother father village
        if (motherFatherVillageEdit.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Mother's Father Village", "Enter Mother's Father Village",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            motherFatherVillageEdit.requestFocus();
            scrollView.scrollTo(0, parentsLayout.getTop() + motherFatherVillageLabel.getTop());
            return false;
        }

        // wife parent details
        if(marriedMaleLayout.getVisibility() == View.VISIBLE) {
            // wife name
            if (wifeNameEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(context, "Wife's Name", "Enter Wife's Name",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                wifeNameEdit.requestFocus();
                // Wife checks run only when the married-male section is visible; offsets are taken
                // from that section.
                scrollView.scrollTo(0, marriedMaleLayout.getTop() + wifeNameLabel.getTop());
                return false;
            }

            // wife father name
            if (wifeFatherNameEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(context, "Wife's Father Name", "Enter Wife's Father Name",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                wifeFatherNameEdit.requestFocus();
                scrollView.scrollTo(0, marriedMaleLayout.getTop() + wifeFatherNameLabel.getTop());
                return false;
            }

            // wife mother name
            if (wifeMotherNameEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(context, "Wife's Mother Name", "Enter Wife's Mother Name",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                wifeMotherNameEdit.requestFocus();
                scrollView.scrollTo(0, marriedMaleLayout.getTop() + wifeMotherNameLabel.getTop());
                return false;
            }

            // wife father last name
            if (wifeFatherLastNameSpinner != null && (wifeFatherLastNameSpinner.getSelectedItem() == null || wifeFatherLastNameSpinner.getSelectedItemPosition() == 0) &&
                    (wifeFatherLastNameEdit.getText().toString().trim().length() == 0)) {
                AppUtils.showActionDialog(context, "Wife's Father Last Name", "Select Wife's Father Last Name",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                wifeFatherLastNameSpinner.requestFocus();
                scrollView.scrollTo(0, marriedMaleLayout.getTop() + wifeFatherLastNameSpinnerLabel.getTop());
                return false;
            } else if (wifeFatherLastNameSpinner != null && wifeFatherLastNameSpinner.getSelectedItemPosition() == 1 && wifeFatherLastNameEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(context, "Wife's Father Last Name", "Enter Wife's Father Last Name",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                wifeFatherLastNameEdit.requestFocus();
                scrollView.scrollTo(0, marriedMaleLayout.getTop() + wifeFatherLastNameLabel.getTop());
                return false;
            } else if (wifeFatherLastNameEdit != null && wifeFatherLastNameEdit.getText().toString().trim().length() != 0 && !Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", wifeFatherLastNameEdit.getText().toString().trim().replace("_", " "))) {
                AppUtils.showActionDialog(context, "Wife's Father Last Name", "Invalid Wife's Father Last Name",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                wifeFatherLastNameEdit.requestFocus();
                scrollView.scrollTo(0, marriedMaleLayout.getTop() + wifeFatherLastNameLabel.getTop());
                return false;
            }

            // wife father village
            if (wifeFatherVillageEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(context, "Wife's Father Village", "Enter Wife's Father Village",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                wifeFatherVillageEdit.requestFocus();
                scrollView.scrollTo(0, marriedMaleLayout.getTop() + wifeFatherVillageLabel.getTop());
                return false;
            }
        } else if(marriedFemaleLayout.getVisibility() == View.VISIBLE) {
            // father last name
            if (fatherLastNameSpinner != null && (fatherLastNameSpinner.getSelectedItem() == null || fatherLastNameSpinner.getSelectedItemPosition() == 0) &&
                    (fatherLastNameEdit.getText().toString().trim().length() == 0)) {
                AppUtils.showActionDialog(context, "Father's Surname", "Select Father's Surname",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                fatherLastNameSpinner.requestFocus();
                // Father surname checks run only in the married-female branch; the scroll offset
                // is taken from parentsLayout.
                scrollView.scrollTo(0, parentsLayout.getTop() + fatherLastNameSpinnerLabel.getTop());
                return false;
            } else if (fatherLastNameSpinner != null && fatherLastNameSpinner.getSelectedItemPosition() == 1 && fatherLastNameEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(context, "Father's Surname", "Enter Father's Surname",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                fatherLastNameEdit.requestFocus();
                scrollView.scrollTo(0, parentsLayout.getTop() + fatherLastNameLabel.getTop());
                return false;
            } else if (fatherLastNameEdit != null && fatherLastNameEdit.getText().toString().trim().length() != 0 && !Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", fatherLastNameEdit.getText().toString().trim().replace("_", " "))) {
                AppUtils.showActionDialog(context, "Father's Surname", "Invalid Father's Surname",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                fatherLastNameEdit.requestFocus();
                scrollView.scrollTo(0, parentsLayout.getTop() + fatherLastNameLabel.getTop());
                return false;
            }

            // father village
            if (fatherVillageEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(context, "Father's Village", "Enter Father's Village",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                fatherVillageEdit.requestFocus();
                scrollView.scrollTo(0, parentsLayout.getTop() + fatherVillageLabel.getTop());
                return false;
            }

            // husband name
            if (husbandNameEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(context, "Husband Name", "Enter Husband's Name",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                husbandNameEdit.requestFocus();
                scrollView.scrollTo(0, marriedFemaleLayout.getTop() + husbandNameLabel.getTop());
                return false;
            }

            // husband father name
            if (husbandFatherNameEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(context, "Husband's Father Name", "Enter Husband's Father Name",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                husbandFatherNameEdit.requestFocus();
                scrollView.scrollTo(0, marriedFemaleLayout.getTop() + husbandFatherNameLabel.getTop());
                return false;
            }

            // husband mother name
            if (husbandMotherNameEdit.getText().toString().trim().length() == 0) {
                AppUtils.showActionDialog(context, "Husband's Mother Name", "Husband's Mother Name",
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                husbandMotherNameEdit.requestFocus();
                scrollView.scrollTo(0, marriedFemaleLayout.getTop() + husbandMotherNameLabel.getTop());
                return false;
            }
        }

        return true;
    }

    /**
     * Cancels queued requests by tag: the form, image and list-file requests. A failure while
     * cancelling is logged and not rethrown.
     */
    public void cancelPendingRequests() {
        try {
            VVPollApp.getInstance().cancelRequests((Object) "Request Registration Form");
            VVPollApp.getInstance().cancelRequests((Object) "Request New Reg Image");
            VVPollApp.getInstance().cancelRequests((Object) "Request dropdown values");
        } catch (Exception e) {
            AppUtils.logError(context, "NewRegActivity cancelPendingRequests error:", e);
        }
    }

    // endregion

    class SubmitTask extends AsyncTask<String, Void, String> {
        /**
         * Holds the server reply text, or "InternetDown" after an exception in doInBackground.
         */
        String result = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An already open dialog is reused; otherwise a new one is shown that the user cannot
            // cancel.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Registering please wait ..."));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
            AppUtils.trackDailyOnce(context, "Regrequest Created", true);
        }

        /**
         * Runs in the background: collects the form, builds a multipart upload with session fields
         * and every form value, adds the photo when it is a local file, and returns the server's
         * reply text. Any exception becomes "InternetDown".
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                RegRequestDetails regRequestDetails = collectForm();
                // The upload goes to the same v1 API path as the other requests, with UTF-8 as the
                // charset.
                MultipartUploader multipart = new MultipartUploader(ConfigManager.shared().getV1ApiUrlPath(), "UTF-8", true);

                // form fields
                multipart.addFormField("Function", "SubmitNewReg");
                multipart.addFormField("Lang", VVPollApp.getInstance().getLanguage());
                multipart.addFormField("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                // The login token from the session manager is sent with the form.
                multipart.addFormField("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
                multipart.addFormField("Gender", regRequestDetails.gender);
                multipart.addFormField("MaritalStatus", regRequestDetails.maritalStatus);
                multipart.addFormField("FirstName", regRequestDetails.firstName);
                multipart.addFormField("FamilySurname", regRequestDetails.familySurname);
                multipart.addFormField("OfficialSurname", regRequestDetails.officialSurname);
                // birth date
                if(regRequestDetails.birthDate.trim().length() != 0) {
                    // The date text is dd/MM/yyyy, so fixed cuts split it. Example: "05/03/1990"
                    // gives day "05" from 0 to 2, month "03" from 3 to 5 and year "1990" from 6.
                    multipart.addFormField("BirthDay", regRequestDetails.birthDate.substring(0, 2));
                    multipart.addFormField("BirthMonth", regRequestDetails.birthDate.substring(3, 5));
                    multipart.addFormField("BirthYear", regRequestDetails.birthDate.substring(6));
                } else {
                    multipart.addFormField("BirthDay", "");
                    multipart.addFormField("BirthMonth", "");
                    multipart.addFormField("BirthYear", "");
                }
                // marriage date
                if(regRequestDetails.marriageDate.trim().length() != 0) {
                    // Same cuts for the marriage date.
                    multipart.addFormField("MarriageDay", regRequestDetails.marriageDate.substring(0, 2));
                    multipart.addFormField("MarriageMonth", regRequestDetails.marriageDate.substring(3, 5));
                    multipart.addFormField("MarriageYear", regRequestDetails.marriageDate.substring(6));
                } else {
                    multipart.addFormField("MarriageDay", "");
                    multipart.addFormField("MarriageMonth", "");
                    multipart.addFormField("MarriageYear", "");
                }
                multipart.addFormField("SubCaste", regRequestDetails.subCaste);
                multipart.addFormField("Gotra", regRequestDetails.gotra);
                multipart.addFormField("Village", regRequestDetails.village);
                multipart.addFormField("CellNumber", regRequestDetails.cellNumber);
                multipart.addFormField("CurrentArea", regRequestDetails.currentArea);
                multipart.addFormField("CurrentCity", regRequestDetails.currentCity);
                multipart.addFormField("BloodGroup", regRequestDetails.bloodGroup);
                multipart.addFormField("EducationLevel", regRequestDetails.educationLevel);
                multipart.addFormField("EducationSpecialization", regRequestDetails.educationSpecialization);
                multipart.addFormField("Occupation", regRequestDetails.occupation);
                multipart.addFormField("OccupationOther", regRequestDetails.occupationOther);
                multipart.addFormField("FatherName", regRequestDetails.fatherName);
                multipart.addFormField("MotherName", regRequestDetails.motherName);
                multipart.addFormField("FatherFatherName", regRequestDetails.fatherFatherName);
                multipart.addFormField("FatherMotherName", regRequestDetails.fatherMotherName);
                multipart.addFormField("MotherFatherName", regRequestDetails.motherFatherName);
                multipart.addFormField("MotherMotherName", regRequestDetails.motherMotherName);
                multipart.addFormField("MotherFatherSurname", regRequestDetails.motherFatherSurname);
                multipart.addFormField("MotherFatherGotra", regRequestDetails.motherFatherGotra);
                multipart.addFormField("MotherFatherVillage", regRequestDetails.motherFatherVillage);
                multipart.addFormField("FatherLastName", regRequestDetails.fatherLastName);
                multipart.addFormField("FatherNativePlace", regRequestDetails.fatherNativePlace);
                multipart.addFormField("FatherGotra", regRequestDetails.fatherGotra);
                multipart.addFormField("HusbandName", regRequestDetails.husbandName);
                multipart.addFormField("HusbandFatherName", regRequestDetails.husbandFatherName);
                multipart.addFormField("HusbandMotherName", regRequestDetails.husbandMotherName);
                multipart.addFormField("WifeName", regRequestDetails.wifeName);
                multipart.addFormField("WifeFatherName", regRequestDetails.wifeFatherName);
                multipart.addFormField("WifeMotherName", regRequestDetails.wifeMotherName);
                multipart.addFormField("WifeFatherSurname", regRequestDetails.wifeFatherSurname);
                multipart.addFormField("WifeFatherGotra", regRequestDetails.wifeFatherGotra);
                multipart.addFormField("WifeFatherVillage", regRequestDetails.wifeFatherVillage);

                // file fields
                if(photoInfo != null && !photoInfo.originalPath.isEmpty()) {
                    // The photo part is added only when originalPath is non-empty, that is, for a
                    // picked local file; a photo shown from a server URL alone is not sent again.
                    Date photoDate = new Date();
                    // The part file name is File_ plus the current time in milliseconds; example:
                    // a time of 1000 gives File_1000.jpeg.
                    final String fileName = String.format("File_%d.jpeg", photoDate.getTime());
                    // The edited file is preferred over the original, as in showPhoto.
                    final String photoPath = (photoInfo.editedPath.length() != 0) ? photoInfo.editedPath : photoInfo.originalPath;
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888,
                            photoPath, 1500, 1500);
                    if(bitmap != null) {
                        // The stored rotation is applied before upload, so the server gets the
                        // image as it was shown on screen.
                        if(photoInfo.rotation > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(photoInfo.rotation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        // The bitmap goes into the imgPerson part under the generated name; a file
                        // that fails to decode is left out and the form is sent without it.
                        multipart.addFilePart(fileName, "imgPerson", bitmap);
                    }
                }

                // finish
                result = multipart.finish();
            } catch (Exception e) {
                // Every exception, including a read or upload failure, is shown to the user as the
                // no-internet message.
                result = "InternetDown";
                AppUtils.logError(context, "New Registration error :", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The result is dropped when the screen is closing.
            if (((Activity) context).isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // "InternetDown" comes from the catch above and "CaptivePortalNetwork" is compared as
            // a reply value; any other text is parsed as the server's JSON.
            if ("InternetDown".equals(result)) { // internet down
                AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet),
                        context.getResources().getString(R.string.check_internet),
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            } else if ("CaptivePortalNetwork".equals(result)) {
                AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet),
                        context.getResources().getString(R.string.check_internet_settings),
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            } else {
                try {
                    // success
                    Gson gson = new Gson();
                    GetJSONResponseHelper.SubmitNewRegResponse submitNewRegResponse = gson.fromJson(result, GetJSONResponseHelper.SubmitNewRegResponse.class);
                    // set registration id and status
                    VVPollApp.setRegReqId(submitNewRegResponse.RegRequestID);
                    // The new request id and status are stored before the Status check, so on the
                    // next visit handleUiConfigResponse fetches this request from the server, and
                    // an approved status sends onCreate straight to the inbox.
                    VVPollApp.setRegReqStatus(submitNewRegResponse.RegStatus);
                    // Status 0 shows the server's message with an action code chosen by
                    // Navigation, as in the other handlers.
                    if(submitNewRegResponse.Status == 0) {
                        if (submitNewRegResponse.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                            AppUtils.showActionDialog(context, "New Registration",
                                    submitNewRegResponse.Message, context.getResources().getString(R.string.ok),
                                    context.getResources().getString(R.string.Cancel), 2, false);
                        } else if (submitNewRegResponse.Navigation.equalsIgnoreCase("Inbox")) {
                            AppUtils.showActionDialog(context, "New Registration",
                                    submitNewRegResponse.Message, context.getResources().getString(R.string.ok),
                                    context.getResources().getString(R.string.Cancel), 15, false);
                        } else if (submitNewRegResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                            AppUtils.showActionDialog(context, "New Registration",
                                    submitNewRegResponse.Message, context.getResources().getString(R.string.ok),
                                    context.getResources().getString(R.string.Cancel), 11, false);
                        }
                    } else if(submitNewRegResponse.Status == 1) {
                        // Success with Inbox navigation: the draft is cleared and submitted is set
                        // so onPause and onDestroy do not write it back, then the message is shown
                        // with action code 4.
                        if(submitNewRegResponse.Navigation.equalsIgnoreCase("Inbox")) {
                            AppUtils.clearSharedPrefs(context, "newRegPref");
                            submitted = true;
                            AppUtils.showActionDialog(context, "New Registration",
                                    submitNewRegResponse.Message, context.getResources().getString(R.string.ok),
                                    context.getResources().getString(R.string.Cancel), 4, false);
                            // The edited image file is deleted after a successful submit; the
                            // original file is left in place.
                            if(photoInfo != null) {
                                AppUtils.deleteFileAtPath(photoInfo.editedPath);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppUtils.reportRequestError(context, result, "SubmitNewRegResponse", e);
                }
            }
        }
    }
}
