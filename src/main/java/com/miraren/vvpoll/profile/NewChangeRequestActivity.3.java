/*
 * Builds and edits a profile change request on one screen: the selected position of the
 * change-type spinner chooses which section is visible, which image view receives a fetched
 * picture and which fill routine copies a loaded ChangeRequestJson into the form. Server calls go
 * through ServerRequest with an "f" function name (GetChangeRequest, PrefillChangeRequest). Images
 * are read from the Volley cache first and otherwise fetched with a placeholder shown meanwhile.
 * The build methods validate the visible inputs and turn them into a ChangeRequestJson, returning
 * null when validation fails. Date fields share one Calendar and each has a clear icon that is
 * shown only while the field holds text.
 */
package com.miraren.vvpoll.profile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.DatePickerHelper;
import com.miraren.vvpoll.KeyValueSpinnerAdapter;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.StringSpinnerAdapter;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.SpinnerKeyValue;
import com.miraren.kdovp.network.AppImageRequest;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.network.V1NetworkResult;
import com.miraren.nativeface.FontHelper;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as its own click, spinner-selection and V1NetworkResult listener, so view events and server
 * results all arrive at this one instance.
 */
public class NewChangeRequestActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, V1NetworkResult {
    // --- UI: Spinners ---
    private Spinner kundliSpinner;
    private Spinner mangalSpinner;
    private Spinner shaniSpinner;
    private Spinner heightSpinner;
    private Spinner birthHourSpinner;
    private Spinner birthMinuteSpinner;
    private Spinner amPmSpinner;
    private Spinner husbandNameSpinner;
    private Spinner husbandCasteSpinner;
    private Spinner husbandReligionSpinner;
    private Spinner wifeNameSpinner;
    private Spinner wifeFatherCasteSpinner;
    private Spinner wifeFatherReligionSpinner;
    // --- UI: Labels ---
    private TextView messageLabel;
    private TextView loadingLabel;
    private TextView reqTypeLabelView;
    private TextView changeTypeLabel;
    private TextView firstNameLabel;
    private TextView gujaratiNameLabel;
    private TextView aliasNameLabel;
    private TextView contactSectionLabel;
    private TextView addressSectionLabel;
    private TextView suburbLabel;
    private TextView cityLabel;
    private TextView pinCodeLabel;
    private TextView talukaLabel;
    private TextView residenceLabel;
    private TextView babyLabel;
    private TextView childLabel;
    private TextView marriageLabel;
    private TextView businessLabel;
    private TextView homeBusinessLabel;
    private TextView hobbyNoteLabel;
    private Context appContext;
    private CardView cardTwo;
    private RelativeLayout profileNameLayout;
    private RelativeLayout profilePhotoLayout;
    private RelativeLayout birthDateLayout;
    private RelativeLayout officialSurnameLayout;
    private RelativeLayout educationLayout;
    private RelativeLayout occupationLayout;
    private RelativeLayout personalContactLayout;
    private RelativeLayout familyAddressLayout;
    private RelativeLayout addressAssignmentLayout;
    private RelativeLayout layoutNameFields;
    private RelativeLayout layoutPhotoFields;
    private RelativeLayout layoutContactFields;
    private RelativeLayout layoutDeathFields;
    private RelativeLayout layoutHusbandFields;
    private RelativeLayout layoutWifeFields;
    private RelativeLayout layoutBabyFields;
    private RelativeLayout layoutDivorceFields;
    private RelativeLayout layoutHobbyFields;
    private RelativeLayout layoutOtherFields;
    private RelativeLayout layoutDocumentFields;
    private EditText wifeFatherReligionField;
    private EditText wifeFatherNativePlaceField;
    private ImageView loadingImageOne;
    private ImageView loadingImageTwo;
    private ImageView frontPhotoView;
    private ImageView birthdateIconView;
    private ImageView addBirthCertFileIcon;
    private ImageView documentView;
    private ImageView birthdateIconView2;
    private ImageView babyPhotoView;
    private ImageView clearMrgDateIcon;
    private ImageView clearNewMrgDateIcon;
    private ImageView clearDthDateIcon;
    private ImageView clearDivDateIcon;
    private ImageView divorceCertFileButton;
    private ImageView divorceDocumentView;
    private RadioGroup genderGroup;
    private EditText nameFieldTwo;
    private EditText residenceTelOneField;
    private EditText homePhone2StdField;
    private EditText residenceTelTwoField;
    private EditText residenceMobileOneField;
    private EditText residenceMobileTwoField;
    private EditText babyNameField;
    private EditText babyGujNameField;
    private EditText babyBirthDateField;
    private EditText weightField;
    private EditText birthPlaceField;
    private EditText husbandNameField;
    private EditText husbandFatherNameEdit;
    private EditText husbandGrandfatherNameEdit;
    private EditText husbandSurnameEdit;
    private EditText husbandCasteField;
    private EditText husbandReligionField;
    private EditText husNativePlaceEdit;
    private EditText marriageDateFieldTwo;
    private EditText wifeNameField;
    private EditText wifeFatherNameField;
    private EditText wifeGrandfatherNameField;
    private EditText wifeFatherSurnameField;
    private EditText wifeFatherCasteField;
    private CTImageInfo photoInfo;
    private RadioGroup showMatrimonyGroup;
    /**
     * Holds the change request loaded from the server, which fillForm copies into the views.
     */
    GetJSONResponseHelper.ChangeRequestJson changeRequestJson;
    private Button saveButton;
    private Button cancelButton;
    private ScrollView scrollView;
    /**
     * Its selected position, not its label, decides the section, the photo target and the fill
     * routine; for example 2 is the profile photo, 3 a supporting document, 11 the baby photo and
     * 16 the divorce document.
     */
    private Spinner changeTypeSpinner;
    /**
     * The selected item's id may hold several profile ids separated by semicolons, which
     * splitSpinnerIds breaks apart; the first is used as the requested profile or the father, the
     * second as the mother.
     */
    private Spinner couplesSpinner;

    private final String noneLabel;
    /**
     * Shared by every date field: pickDate seeds it from the tapped field's text and then writes
     * the picked year, month and day back into it.
     */
    Calendar calendar;
    Map<String, Object> requestParams;
    String photoPath;
    ArrayList<String> fileNames;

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
        loadingImageOne.setVisibility(View.GONE);
        loadingImageTwo.setVisibility(View.GONE);
        profileNameLayout.setVisibility(View.GONE);
        profilePhotoLayout.setVisibility(View.GONE);
        birthDateLayout.setVisibility(View.GONE);
        officialSurnameLayout.setVisibility(View.GONE);
        educationLayout.setVisibility(View.GONE);
        occupationLayout.setVisibility(View.GONE);
        personalContactLayout.setVisibility(View.GONE);
        familyAddressLayout.setVisibility(View.GONE);
        addressAssignmentLayout.setVisibility(View.GONE);
        layoutNameFields.setVisibility(View.GONE);
        layoutPhotoFields.setVisibility(View.GONE);
        layoutContactFields.setVisibility(View.GONE);
        layoutDeathFields.setVisibility(View.GONE);
        layoutBabyFields.setVisibility(View.GONE);
        layoutDivorceFields.setVisibility(View.GONE);
        layoutHobbyFields.setVisibility(View.GONE);
        layoutOtherFields.setVisibility(View.GONE);
        layoutDocumentFields.setVisibility(View.GONE);
    }

    /**
     * Each show method makes the first loading image and its own section visible and then calls
     * loadChangeRequestList. They rely on hideAllSections having run first, or earlier sections
     * stay visible.
     */
    private void showProfileNameSection() {
        loadingImageOne.setVisibility(View.VISIBLE);
        profileNameLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showProfilePhotoSection() {
        loadingImageOne.setVisibility(View.VISIBLE);
        profilePhotoLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showBirthDateSection() {
        loadingImageOne.setVisibility(View.VISIBLE);
        birthDateLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showOfficialSurnameSection() {
        loadingImageOne.setVisibility(View.VISIBLE);
        officialSurnameLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showEducationSection() {
        loadingImageOne.setVisibility(View.VISIBLE);
        educationLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    /**
     * Unlike the others, it reveals no section layout and only shows the loading image.
     */
    private void showPhotoOnly() {
        loadingImageOne.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showOccupationSection() {
        loadingImageOne.setVisibility(View.VISIBLE);
        occupationLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showPersonalContactSection() {
        loadingImageOne.setVisibility(View.VISIBLE);
        personalContactLayout.setVisibility(View.VISIBLE);
        loadChangeRequestList();
    }

    private void showFamilyAddressSection() {
        loadingImageOne.setVisibility(View.VISIBLE);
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
        ServerRequest request = new ServerRequest(appContext, ConfigManager.shared().getV1ApiUrlPath(), params);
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
                AppImageRequest imageRequest = new AppImageRequest(fileUrl, createImageListener(gender), 0, 0, Bitmap.Config.ARGB_8888, createImageErrorListener(gender));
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
        int type = changeTypeSpinner.getSelectedItemPosition();
        if (type != 2) {
            if (type == 3) {
                documentView.setImageBitmap(bitmap);
                tintIcon(addBirthCertFileIcon, R.color.colorPrimary);
                return;
            } else if (type != 11) {
                if (type != 16) {
                    return;
                }
                divorceDocumentView.setImageBitmap(bitmap);
                tintIcon(divorceCertFileButton, R.color.colorPrimary);
                return;
            } else {
                babyPhotoView.setImageBitmap(bitmap);
                return;
            }
        }
        frontPhotoView.setImageBitmap(bitmap);
    }

    /**
     * Picks one of the two loading image views by change type. For types 11, 14 and 16 it also
     * uses the gender: "M" goes to the first view and anything else to the second, so gender must
     * be non-null for those types. Types 0 and any not listed change nothing.
     */
    private void setPhotoByType(Bitmap bitmap, String gender) {
        ImageView target;
        int type = changeTypeSpinner.getSelectedItemPosition();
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
                target = loadingImageOne;
                break;
            case 11:
                if (gender.equals("M")) {
                    target = loadingImageOne;
                    break;
                } else {
                    target = loadingImageTwo;
                    break;
                }
            case 14:
                if (gender.equals("M")) {
                    target = loadingImageOne;
                    break;
                } else {
                    target = loadingImageTwo;
                    break;
                }
            case 16:
                if (gender.equals("M")) {
                    target = loadingImageOne;
                    break;
                } else {
                    target = loadingImageTwo;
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
        new DatePickerHelper(appContext, title, 1800, Calendar.getInstance().get(1), calendar, new DatePickerHelper.DatePickerListener() {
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
        icon.setColorFilter(ContextCompat.getColor(appContext, colorRes));
    }

    /**
     * A null bitmap shows the loading_img drawable at 90 × 90 instead, so a view is never left
     * empty while a fetch is pending.
     */
    private void setImageOrPlaceholder(ImageView target, Bitmap bitmap) {
        if (bitmap != null) {
            target.setImageBitmap(bitmap);
        } else {
            AppUtils.loadImageInto(appContext, Integer.valueOf(R.drawable.loading_img), target, 90, 90);
        }
    }

    /**
     * The prompt text is passed through a TextView and AppUtils.applyNativeFace first. Only the
     * resulting text is kept for the spinner prompt.
     */
    private void setSpinnerPrompt(Spinner spinner, String text) {
        TextView prompt = new TextView(appContext);
        prompt.setText(text);
        AppUtils.applyNativeFace(appContext, prompt);
        spinner.setPrompt(prompt.getText());
    }

    /**
     * On first use, or while the adapter is empty, a new adapter is installed with the prompt, and
     * position 0 is selected. Later calls refill the same adapter in place and leave the current
     * selection position unchanged.
     */
    private void populateKeyValueSpinner(Spinner spinner, String hint, ArrayList<SpinnerKeyValue> items) {
        if (spinner.getAdapter() == null || spinner.getAdapter().getCount() <= 0) {
            spinner.setAdapter(new KeyValueSpinnerAdapter(appContext, items, false));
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
     * Canceled, in any letter case, has cardTwo hidden.
     */
    private void fillForm(GetJSONResponseHelper.ChangeRequestJson request) {
        changeTypeSpinner.setSelection(((StringSpinnerAdapter) changeTypeSpinner.getAdapter()).getPosition(request.RequestType));
        changeTypeSpinner.setEnabled(false);
        showLoadingState();
        if (request.Status.equalsIgnoreCase("Approved") || request.Status.equalsIgnoreCase("Canceled")) {
            cardTwo.setVisibility(View.GONE);
        }
        // Position 0, or a type label that matches no entry, fills no section, but the submitted
        // cell is still filled.
        switch (changeTypeSpinner.getSelectedItemPosition()) {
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
                fillBirthSection(request);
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
                fillRemarriageSection(request);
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
     * Sets the shared FontHelper to the app's current language and font before passing it,
     * together with the translated text and the crouton anchor view id, to the message call.
     */
    private void showCrouton(CharSequence text) {
        FontHelper fontHelper = FontHelper.getInstance(appContext);
        fontHelper.setFont(VVPollApp.getInstance().getLanguage(), VVPollApp.getInstance().getFontForLanguage());
        b.a.a.a.a.b_2.a(this, fontHelper, VVPollApp.getInstance().translate(text.toString()), b.a.a.a.a.f.a,
                R.id.fl_crouton_anchor).b();
    }

    /**
     * Shows the message inline in the message label rather than as a transient popup.
     */
    private void showErrorMessage(String message) {
        messageLabel.setText(message);
        AppUtils.applyNativeFace(appContext, messageLabel);
    }

    /**
     * Asks the server to prefill a new request, sending the selected change type label together
     * with the profile and spouse profile ids, with one retry and immediate priority.
     */
    private void prefillRequest(String profileId, String spouseId) {
        Map<String, String> params = new HashMap<>();
        params.put("f", "PrefillChangeRequest");
        params.put("ChangeRequestType", changeTypeSpinner.getSelectedItem().toString());
        params.put("ProfileID", profileId);
        params.put("SpouseProfileID", spouseId);
        ServerRequest request = new ServerRequest(appContext, ConfigManager.shared().getV1ApiUrlPath(), params);
        request.setRetryCount(1);
        request.sendRequest("Pre fill Change Request" + changeTypeSpinner.getSelectedItem().toString(), Request.Priority.IMMEDIATE, 0L, false);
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
        request.ReqProfileID = getSpinnerId(couplesSpinner);
        request.HomeSTD1 = nameFieldTwo.getText().toString().trim();
        request.HomePhone1 = residenceTelOneField.getText().toString().trim();
        request.HomeSTD2 = homePhone2StdField.getText().toString().trim();
        request.HomePhone2 = residenceTelTwoField.getText().toString().trim();
        request.HomeMobile1 = residenceMobileOneField.getText().toString().trim();
        request.HomeMobile2 = residenceMobileTwoField.getText().toString().trim();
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
        request.Birthdate = babyBirthDateField.getText().toString().trim();
        request.Gender = genderGroup.getCheckedRadioButtonId() == R.id.radioMale ? "M" : "F";
        // The couple spinner id must hold at least two numeric parts, father first then mother;
        // for example "101;202" gives father 101 and mother 202. Fewer parts or non-numeric text
        // makes get or parseLong throw.
        List<String> coupleIds = splitSpinnerIds(couplesSpinner);
        request.FatherProfileID = Long.parseLong(coupleIds.get(0));
        request.MotherProfileID = Long.parseLong(coupleIds.get(1));
        // Prefer the processed image path, fall back to the original one
        if (photoInfo != null && !photoInfo.originalPath.isEmpty()) {
            addFileToUploads(photoInfo.processedPath.length() != 0 ? photoInfo.processedPath : photoInfo.originalPath);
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
        request.ReqProfileID = getSpinnerId(couplesSpinner);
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
            value = husbandNameField.getText().toString().trim();
        } else {
            request.HusbandProfileID = Long.parseLong(splitSpinnerIds(husbandNameSpinner).get(0));
            value = husbandNameSpinner.getSelectedItem().toString();
        }
        request.HusbandName = value;
        if (wifeNameSpinner.getSelectedItemPosition() == 1) {
            request.WifeProfileID = 0L;
            value = wifeNameField.getText().toString().trim();
        } else {
            request.WifeProfileID = Long.parseLong(splitSpinnerIds(wifeNameSpinner).get(0));
            value = wifeNameSpinner.getSelectedItem().toString();
        }
        request.WifeName = value;
        request.MarriageDate = marriageDateFieldTwo.getText().toString().trim();
        request.HusbandFatherName = husbandFatherNameEdit.getText().toString().trim();
        request.HusbandGFName = husbandGrandfatherNameEdit.getText().toString().trim();
        request.HusbandSurname = husbandSurnameEdit.getText().toString().trim();
        // Caste is "KDO" while the husband detail layout is hidden, otherwise the spinner choice.
        // Non-blank typed caste overrides either and is stored untrimmed.
        request.HusbandCaste = layoutHusbandFields.getVisibility() == View.GONE ? "KDO" : husbandCasteSpinner.getSelectedItem().toString();
        if (!isEmptyInput(husbandCasteField)) {
            request.HusbandCaste = husbandCasteField.getText().toString();
        }
        // Religion follows the same rule as caste: the spinner value, replaced by the typed text
        // whenever that text is not blank.
        request.HusbandReligion = husbandReligionSpinner.getSelectedItem().toString();
        if (!isEmptyInput(husbandReligionField)) {
            request.HusbandReligion = husbandReligionField.getText().toString();
        }
        request.HusbandVillage = husNativePlaceEdit.getText().toString();
        request.WifeFatherName = wifeFatherNameField.getText().toString().trim();
        request.WifeGFName = wifeGrandfatherNameField.getText().toString().trim();
        request.WifeSurname = wifeFatherSurnameField.getText().toString().trim();
        // The wife's caste and religion follow the same hidden-layout default and typed-text
        // override as the husband's.
        request.WifeCaste = layoutWifeFields.getVisibility() == View.GONE ? "KDO" : wifeFatherCasteSpinner.getSelectedItem().toString();
        if (!isEmptyInput(wifeFatherCasteField)) {
            request.WifeCaste = wifeFatherCasteField.getText().toString();
        }
        request.WifeReligion = wifeFatherReligionSpinner.getSelectedItem().toString();
        if (!isEmptyInput(wifeFatherReligionField)) {
            request.WifeReligion = wifeFatherReligionField.getText().toString();
        }
        request.WifeVillage = wifeFatherNativePlaceField.getText().toString();
        return request;
    }

}
