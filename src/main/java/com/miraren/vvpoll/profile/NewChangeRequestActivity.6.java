/*
 * Runs a screen where the user picks a change-request type and a person, sees the form section for
 * that type, and has it prefilled from a change request that the server returns. Selecting a type
 * calls showRequestTypeSection, and selecting a person calls fetchBasicProfile and prefillRequest.
 * The server reply is parsed in handleChangeRequestResponse, whose fillForm step reaches the fill
 * methods; each of these opens its own section when the request already has an ID. Supporting
 * images go through the shared Volley queue with a cache check first and end up in
 * attachedImageInfo. handleSubmitResponse deletes the local attachment, records the new request
 * status and closes the screen.
 */
package com.miraren.vvpoll.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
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
import com.miraren.vvpoll.KeyValueSpinnerAdapter;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.StringSpinnerAdapter;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.SpinnerKeyValue;
import com.miraren.kdovp.network.ImageRequest;
import com.miraren.kdovp.network.NetworkCallback;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NewChangeRequestActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, NetworkCallback {
	private Spinner mediumOfSchoolSpinner;
	private Spinner doFromHomeSpinner;
	private Spinner doPartTimeSpinner;
	private Spinner businessVyavasaySpinner;
	private Spinner daySpinner;
	private Spinner monthSpinner;
	private Spinner yearSpinner;
	private Spinner relationSpinner;
	private Spinner husbandNameSpinner;
	private Spinner familyTypeSpinner;
	private TextView toolbarTitleView;
	private TextView loadingLabel;
	private TextView reqTypeLabelView;
	private TextView personNameLabelView;
	private TextView nameLabel;
	private TextView surnameLabel;
	private TextView birthdateLabel;
	private TextView otherLastNameLabel;
	private TextView educationLabel;
	private TextView mediumLabel;
	private TextView occupationLabel;
	private TextView birthCertFileLabel;
	private TextView cellPhoneLabelView;
	private TextView businessLabel;
	private TextView contactLabel;
	private TextView addressLabel;
	private TextView familyMembersLabel;
	private TextView homePhoneLabel;
	private TextView babyNameLabel;
	private TextView genderLabel;
	private TextView babyBirthdateLabel;
	private TextView babyPhotoLabel;
	private TextView remarksLabel;
	private Context context;
	private ProgressBar progressBar;
	private CardView reqLayoutsCard;
	private CardView buttonLayoutCard;
	private RelativeLayout personImageLayout;
	private TextView photoLabel;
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
	private EditText cellField;
	private ImageView maleImageView;
	private ImageView femaleImageView;
	private ImageView birthdateIconView;
	private ImageView addBirthCertFileIcon;
	private ImageView addBirthCertImageIcon;
	private ImageView birthdateIconView2;
	private EditText homePhone1StdField;
	private EditText homePhone1Field;
	private EditText homePhone2StdField;
	private EditText homePhone2Field;
	private EditText homeMobile1Field;
	private EditText homeMobile2Field;
	private EditText babyNameField;
	private EditText babyGujNameField;
	private EditText birthdateField2;
	private RadioButton showEmailYesRadio;
	private RadioButton showEmailNoRadio;
	private RadioButton showWebsiteYesRadio;
	private RadioButton showWebsiteNoRadio;
	private ProgressDialog progressDialog;
	/**
	 * Holds the current attachment, either a server path or a local file. It is reset on every
	 * request-type change and read when a submit succeeds.
	 */
	private CTImageInfo attachedImageInfo;
	/**
	 * Set from the fetched request in fillBirthSection.
	 */
	private long blId;
	private RadioButton maleRadio;
	private RadioButton femaleRadio;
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
	/**
	 * The last change request the server returned with Status 1 and KeepSame; it is kept so that
	 * later steps can read the fetched values.
	 */
	GetJSONResponseHelper.ChangeRequestJson changeRequestJson;
	private Button saveButton;
	private Button cancelButton;
	private ScrollView scrollView;
	private Spinner reqTypeSpinner;
	private Spinner personNameSpinner;
	private Spinner education1Spinner;
	private Spinner education2Spinner;
	private Spinner education3Spinner;
	private Spinner education4Spinner;
	private final String noneLabel;
	Calendar calendar;
	/**
	 * Upload parameters for the attachment. addFileToUploads clears the map on every call, so it
	 * holds at most one file entry at a time.
	 */
	Map<String, Object> requestParams;
	/**
	 * Sent as ProfileIDs in the saved change-request status after a successful submit.
	 */
	String photoPath;
	ArrayList<String> fileNames;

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
			showSection3();
			// The check matches .pdf anywhere in the lower-cased path. For example, doc.PDF counts
			// as a PDF and is kept by its server path with a See file link. Any other path is
			// treated as an image.
			if ((profileBean.SupprotingDoc.toLowerCase()).contains(".pdf")) {
				birthCertFileLabel.setVisibility(View.VISIBLE);
				birthCertFileLabel.setClickable(true);
				setLabelText(birthCertFileLabel, "See file");
				tintIcon(addBirthCertFileIcon, R.color.colorAccent);

				attachedImageInfo = new CTImageInfo();
				attachedImageInfo.serverPath = profileBean.SupprotingDoc;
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
				showSection1();
				break;
			case 2:
				showSection2();
				break;
			case 3:
				showSection3();
				break;
			case 4:
				showSection4();
				break;
			case 5:
				showSection5();
				break;
			// Spinner positions and section numbers drift apart from here on. For example,
			// position 6 shows only the photo and position 7 shows section 6.
			case 6:
				showPhotoOnly();
				break;
			case 7:
				showSection6();
				break;
			case 8:
				showSection7();
				break;
			case 9:
				showSection8();
				break;
			case 10:
				showHusbandSection();
				break;
			case 11:
				showMarriageSection();
				break;
			case 12:
				showDivorceSection();
				break;
			case 13:
				showDeathSection();
				break;
			case 14:
				showBabySection();
				break;
			case 15:
				showHobbySection();
				break;
			case 16:
				showEducationSection();
				break;
			case 17:
				showContactSection();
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
			showSection4();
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
			showSection5();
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
				ImageRequest request = new ImageRequest(imageUrl, createImageReloadListener(imageUrl), 0, 0, Bitmap.Config.ARGB_8888, createErrorListener());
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

	private void fillBirthSection(GetJSONResponseHelper.ChangeRequestJson profileBean) {
		if (profileBean.ChangeRequestID != 0) {
			showSection6();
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
		attachedImageInfo.serverPath = imageUrl;
		loadSelectedImage();
	}

	private void fillContactDetails(GetJSONResponseHelper.ChangeRequestJson changeRequest) {
		if (changeRequest.ChangeRequestID != 0) {
			showSection7();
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
	 * The progress dialog is dismissed only on a refusal or on an exception. On success the screen
	 * finishes instead.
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
				if (attachedImageInfo != null && attachedImageInfo.localPath.length() != 0) {
					AppUtils.deleteFileAtPath(attachedImageInfo.localPath);
				}
				// ChangeRequestStatuses is an inner class, so it is created through an instance of
				// GetJSONResponseHelper.
				GetJSONResponseHelper ch = new GetJSONResponseHelper();
				GetJSONResponseHelper.ChangeRequestStatuses statusKeyValue = ch.new ChangeRequestStatuses();
				statusKeyValue.ChangeRequestID = successJSON.ChangeRequestID;
				statusKeyValue.ProfileIDs = photoPath;

				AppUtils.saveChangeRequestStatus(statusKeyValue);
				hideKeyboard();
				finish();
				AppUtils.overrideTransition(context, 2);
			}

		} catch (Exception ex) {
			dismissProgressDialog();
			AppUtils.reportRequestError(context, KeySync, "parseSubmitChangeRequestResponse", ex);
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbarTitleView = (TextView) findViewById(R.id.text_view_toolbar_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().c(true);
		getSupportActionBar().a(true);
		getSupportActionBar().b(false);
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
			showSection8();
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
		scrollView = (ScrollView) findViewById(R.id.ScrlView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		AppUtils.tintProgressBar(context, progressBar);

		loadingLabel = (TextView) findViewById(R.id.progressText);
		loadingLabel.setText("Please Select Request Type");
		AppUtils.applyNativeFace(context, loadingLabel);
		progressBar.setVisibility(View.GONE);

		String label = "Change Request Type";
		reqTypeLabelView = (TextView) findViewById(R.id.lblReqType);
		setLabelText(reqTypeLabelView, label);
		reqTypeSpinner = (Spinner) findViewById(R.id.spinnerReqType);
		// Both spinners send their selections to this activity's onItemSelected, which tells them
		// apart by the view.
		populateSpinner(reqTypeSpinner, label, getChangeRequestTypes());

		reqTypeSpinner.setOnItemSelectedListener(this);
		reqLayoutsCard = (CardView) findViewById(R.id.cardViewReqLayouts);

		personNameLabelView = (TextView) findViewById(R.id.lblPersonName);
		setLabelText(personNameLabelView, "Full Name for whom Change Request being Submitted");
		personNameSpinner = (Spinner) findViewById(R.id.spinnerPersonName);

		// The person spinner starts with a single Loading entry keyed "0" until the real list of
		// names is set.
		ArrayList<SpinnerKeyValue> spinnerKeyValueArrayList = new ArrayList<>();
		spinnerKeyValueArrayList.add(new SpinnerKeyValue("0", "Loading..."));

		populateSpinner2(personNameSpinner, "Select Full Name", spinnerKeyValueArrayList);
		personNameSpinner.setOnItemSelectedListener(this);

		initImageViews();
		bindNameSection();
		bindPhotoSection();
		bindBirthSection();
		bindOfficialSurnameSection();
		bindEducationSection();
		bindUnusedSection();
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

		setLabelText(cellPhoneLabelView = (TextView) findViewById(R.id.lblCellPhone), "Your Mobile Phone Number");
		cellField = (EditText) findViewById(R.id.txtCellPhone);
		buttonLayoutCard = (CardView) findViewById(R.id.layoutButton);
		saveButton = (Button) findViewById(R.id.btnSave);
		saveButton.setText("Submit");
		cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setText(context.getResources().getString(R.string.Cancel));
		// This runs after every section is bound, so it reaches all EditTexts under the content
		// root.
		AppUtils.makeEditTextsMultiline((View) findViewById(android.R.id.content));
	}

	private void fillHomePhones(GetJSONResponseHelper.ChangeRequestJson profileBean) {
		if (profileBean.ChangeRequestID != 0) {
			// Home phones are filled after the husband section is shown for an existing request.
			showHusbandSection();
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
		personImageLayout = (RelativeLayout) findViewById(R.id.layoutPersonImg);

		maleImageView = (ImageView) findViewById(R.id.img_male);
		femaleImageView = (ImageView) findViewById(R.id.img_female);
	}

	private void fillPersonalDetails(GetJSONResponseHelper.ChangeRequestJson profileBean) {
		// The existing request's image is requested only when a request ID is present.
		if (profileBean.ChangeRequestID != 0) {
			showMarriageSection();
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
}
