package com.miraren.vvpoll;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.google.gson.Gson;

/**
 * Builds and shows three custom dialogs (error, single choice, permission rationale) and reports
 * button taps to a DialogCallback. The error and single-choice dialogs share errorDialog, so the
 * last one shown is the one dismissDialog closes.
 */
public class DialogHelper implements View.OnClickListener, NetworkCallback {

	private Context context;
	Dialog errorDialog;
	private Dialog permissionDialog;
	private boolean cancelable = true, autoLinkEnabled = false, showMenuItem = false;
	// animation type: 1 = up to down, 2 = down to up; menu item type: 1 = close, 2 = send error report
	private int animationType=1, menuItemType=1;
	/**
	 * Every dialog handler calls the listener without a null check, so setListener must be called
	 * before any dialog is shown.
	 */
	private DialogCallback listener;
	private String errorText="";

	public DialogHelper() {

	}

	/**
	 * Context must be an Activity for the show methods, which cast it to check isFinishing.
	 */
	public DialogHelper(Context context) {
		this.context = context;
	}

	/**
	 *  dismiss dialog if shown
	 */
	public void dismissDialog() {
		// Only errorDialog is closed; a shown permission dialog stays up.
		if (this.errorDialog != null && this.errorDialog.isShowing()) this.errorDialog.dismiss();
	}

	/**
	 * apply animation
	 *
	 * @param windowLayout	window attributes of the dialog
	 */
	private void applyAnimation(WindowManager.LayoutParams windowLayout) {
		// Values other than 1 or 2 leave the window's default animation in place.
		switch (this.animationType) {
			case 1:
				windowLayout.windowAnimations = R.style.DialogUpToDownAnimation;
				break;
			case 2:
				windowLayout.windowAnimations = R.style.DialogDownToUpAnimation;
				break;
			default:
				break;
		}
	}

	/**
	 * sets animation type of dialog box i.e. sliding down or sliding up
	 * @param animationType	int value for the animation style
	 */
	public void setAnimationType(int animationType) {
		this.animationType = animationType;
	}

	/**
	 * sets the listener ref of the activity that calls to dialog box
	 * @param listener	DialogCallback object
	 */
	public void setListener(DialogCallback listener) {
		try {
			// The parameter is already a DialogCallback, so this cast cannot throw and the catch
			// never runs.
			this.listener = (DialogCallback) listener;
		} catch (ClassCastException e) {
			//not implementing interface
		}
	}

	/**
	 * changes the background image of the menu item
	 * @param menuItem	ImageView object for the menu button
	 * @param RId	int val for icon resource
	 */
	private void setBackgroundCompat(final ImageView menuItem, final int RId) {
		// setBackground exists only from API 16; older devices need the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			menuItem.setBackground(context.getResources().getDrawable(RId));
		}
		else menuItem.setBackgroundDrawable(context.getResources().getDrawable(RId));
	}

	/**
	 * handle profile-related response
	 *
	 * @param responseStr	string val of response
	 * @param url	url call associated with request
	 */
	private void handleProfileResponse(final String responseStr, final String url){
		try {
			final GetJSONResponseHelper.GetBasicProfileResponse response = new Gson().fromJson(responseStr, GetJSONResponseHelper.GetBasicProfileResponse.class);

			// Status 0 drops the cached response for this url so the next call goes to the
			// network.
			if (response.Status == 0) RequestManager.getInstance().getRequestQueue().getCache().remove(url);

			else if (response.Status ==1 && response.Navigation.equalsIgnoreCase("KeepSame")) {
				//fetch from cache
				Cache.Entry imageUrl = RequestManager.getInstance().getRequestQueue().getCache().get(response.ImageURL90);

				// A cache miss starts a network fetch only when connected and then returns, so the
				// callback fires later from the image listener or not at all.
				if (imageUrl == null) {
					//request image if network connected
					if (AppUtils.isNetworkConnected()) {
						final ResizableImageRequest imgRequest = new ResizableImageRequest(
								response.ImageURL90,
								createImageListener(),
								0, 0,
								Bitmap.Config.ARGB_8888,
								createErrorListener());
						imgRequest.setShouldCache(true);
						// 20 second timeout, 2 retries, backoff multiplier 1 so each retry waits
						// the same 20 seconds.
						imgRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1f));
						imgRequest.setPriority(Request.Priority.HIGH);
						RequestManager.getInstance().addToRequestQueue(imgRequest,"Request Image "+response.ProfileID);
					}

					return;
				}

				// On a cache hit the cached bytes are decoded here and handed to imageCallback
				// synchronously.
				final Bitmap imgBitmap = BitmapFactory.decodeByteArray(imageUrl.data, 0, imageUrl.data.length);
				if (imageCallback != null) imageCallback.onImageLoaded(imgBitmap);
			}

		} catch (Exception error) {
			//drop the cached response if it could not be handled
			RequestManager.getInstance().getRequestQueue().getCache().remove(url);
		}
	}

	/**
	 * returns error message text
	 * @return	string object
	 */
	private String getErrorText() {
		// Never returns null, so the error report alert always gets a string.
		return (this.errorText == null) ? "" : this.errorText;
	}

	/**
	 * sets error text
	 * @param errorText	error description text
	 */
	public void setErrorText(final String errorText) {
		this.errorText = errorText;
	}

	//region Profile-related methods
	/**
	 * Interface for image receiver
	 */
	private interface ImageCallback {
		void onImageLoaded(final Bitmap imgBitmap);
	}
	/**
	 * Used by both the cached and network image paths, but it is never assigned in this class.
	 */
	private ImageCallback imageCallback;

	/**
	 * create image listener
	 *
	 * @return	image listener obj
	 */
	private Response.Listener<Bitmap> createImageListener() {
		return new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(final Bitmap imgBitmap) {
				if (imageCallback != null) imageCallback.onImageLoaded(imgBitmap);
			}
		};
	}

	/**
	 * create error listener
	 *
	 * @return	volley error listener
	 */
	private Response.ErrorListener createErrorListener(){
		return new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
	}
	//endregion

	//region NetworkCallback methods
	@Override
	public void networkReqErrorListener(final String tag, final int statusCode) {

	}

	@Override
	public void networkReqSuccessListener(String url, String tag, String responseStr) {
		// Every successful network response is treated as a basic profile response.
		handleProfileResponse(responseStr, url);
	}
	//endregion

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void showErrorDialog(final String title, final String error,
								final String PrimaryBtnLabel,
								final String SecondaryBtnLabel,
								final boolean ShowSecondaryBtn) {
		// skip if the hosting activity is gone
		try {
			// If context is not an Activity the cast throws; the error is logged and the dialog is
			// still built.
			if (this.context == null || ((Activity) this.context).isFinishing()) return;
		} catch (Exception e) {
			AppUtils.logError(this.context, "showAlertDialog activity finish check error:", e);
		}

		final View view = ((LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_show_error, null);

		this.errorDialog = new Dialog(this.context);
		this.errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.errorDialog.setContentView(view);
		this.errorDialog.setCancelable(this.cancelable);//allows dialog to close on back press
		this.errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back press cancels the dialog; it is dismissed here and the listener is told
				// through onDismiss.
				if (errorDialog.isShowing()) {
					errorDialog.dismiss();
				}
				listener.onDismiss();
			}
		});
		// Taps outside never close the dialog, so only buttons, the menu item or back press (when
		// cancelable) end it.
		this.errorDialog.setCanceledOnTouchOutside(false);

		//set window attributes for custom view
		int width,finalWidth;
		final DisplayMetrics displaymetrics;
		WindowManager.LayoutParams windowLayout;
		displaymetrics = new DisplayMetrics();
		try {
			windowLayout = this.errorDialog.getWindow().getAttributes();
			this.applyAnimation(windowLayout);
			windowLayout.gravity = Gravity.CENTER;

			this.errorDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Width is capped at 95% of the screen but never wider than the content. For example,
			// on a 1080 px screen the cap is 1026, so a 700 px view keeps 700.
			width = Math.round(0.95f * displaymetrics.widthPixels);
			// measure(0, 0) passes UNSPECIFIED specs, so the measured width is the content's
			// natural width.
			view.measure(0, 0);
			finalWidth = view.getMeasuredWidth();
			windowLayout.width = width>finalWidth ? finalWidth:width;
		} catch (Exception e) {
			AppUtils.logError(this.context, "showAlertDialog params error:", e);
		}

		// Setting title if assigned a non-zero length string title
		if (title.length() != 0) {
			final TextView titleView = this.errorDialog.findViewById(R.id.txtTitle);
			titleView.setText(

					VVPollApp.getInstance().translate(title));
			AppUtils.applyNativeFace(this.context, titleView);
			((RelativeLayout) this.errorDialog.findViewById(R.id.title_bar)).setVisibility(View.VISIBLE);
		}

		//show menu item if assigned
		if (this.showMenuItem) {
			final ImageView menuItem = this.errorDialog.findViewById(R.id.imgMenuItem);
			if (this.menuItemType == 1) this.setBackgroundCompat(menuItem, R.drawable.ic_close);
			else if (this.menuItemType == 2) this.setBackgroundCompat(menuItem, R.drawable.ic_share_menu);

			menuItem.setVisibility(View.VISIBLE);
			menuItem.setClickable(true);

			//handler for menu item
			menuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//close the dialog if menu item is for close
					if (menuItemType == 1) {
						if (errorDialog.isShowing()) errorDialog.dismiss();
					}
					else if (menuItemType == 2) {
						// The menu item's error report alert shows the text set through
						// setErrorText.
						AppUtils.showSimpleAlert(context, "Error Report", getErrorText(), "Send Error Report", "");
					}
				}
			});
		}

		// Setting message
		final TextView msg = this.errorDialog.findViewById(R.id.txtMsg);
		msg.setText(VVPollApp.getInstance().translate(error));
		if (this.autoLinkEnabled) {
			// ALL also links map addresses, unlike the narrower mask used in the permission
			// dialog.
			msg.setAutoLinkMask(Linkify.ALL);
		}
		AppUtils.applyNativeFace(this.context, msg);

		//set up primary button
		final Button btnValidate = this.errorDialog.findViewById(R.id.btnActionError);
		btnValidate.setText(VVPollApp.getInstance().translate(PrimaryBtnLabel));
		AppUtils.applyNativeFace(this.context, btnValidate);
		btnValidate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The listener runs before dismiss, so it can still read dialog state.
				listener.onPrimaryAction();
				if (errorDialog.isShowing()) {
					errorDialog.dismiss();
				}
			}
		});

		//setting cancelable button
		final Button btnCancel = this.errorDialog.findViewById(R.id.btnCancel);
		if (ShowSecondaryBtn) {

			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setTransformationMethod(null);
			btnCancel.setText(VVPollApp.getInstance().translate(SecondaryBtnLabel));
			AppUtils.applyNativeFace(this.context, btnCancel);
		}

		// The click listener is attached even when the button stays hidden, and it has no effect
		// until the button is made visible.
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				listener.onSecondaryAction();
				if (errorDialog.isShowing()) {
					errorDialog.dismiss();
				}
			}
		});

		// Showing Alert Message
		errorDialog.show();
	}

	/**
	 * shows custom options list to user
	 * @param title	title of dialog
	 * @param msg	message text, not used by this layout
	 * @param PrimaryBtnLabel	text for primary button
	 * @param SecondaryBtnLabel	text for secondary button
	 * @param ShowSecondaryBtn	indicates if secondary button needs to be shown
     */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void showSingleChoiceDialog(String title, String msg, String PrimaryBtnLabel, String SecondaryBtnLabel, boolean ShowSecondaryBtn) {
		// skip if the hosting activity is gone
		try {
			// Same guard as showErrorDialog; a non-Activity context logs and continues.
			if (this.context == null || ((Activity) this.context).isFinishing()) return;
		} catch (Exception e) {
			AppUtils.logError(this.context, "showAlertDialog activity finish check error:", e);
		}

		final View view = ((LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_single_choice_dialog, null);

		this.errorDialog = new Dialog(this.context);
		this.errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.errorDialog.setContentView(view);
		this.errorDialog.setCancelable(this.cancelable);//allows dialog to close on back press
		this.errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if (errorDialog.isShowing()) {
					errorDialog.dismiss();
				}
				listener.onDismiss();
			}
		});
		this.errorDialog.setCanceledOnTouchOutside(false);

		//set window attributes for custom view
		int width,finalWidth;
		DisplayMetrics displaymetrics;
		WindowManager.LayoutParams windowLayout;
		displaymetrics = new DisplayMetrics();
		try {
			windowLayout = this.errorDialog.getWindow().getAttributes();
			this.applyAnimation(windowLayout);
			windowLayout.gravity = Gravity.CENTER;
			this.errorDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			width = Math.round(0.95f * displaymetrics.widthPixels);
			view.measure(0, 0);
			finalWidth = view.getMeasuredWidth();
			windowLayout.width = width>finalWidth ? finalWidth:width;
		} catch (Exception e) {
			AppUtils.logError(this.context, "showAlertDialog params error:", e);
		}

		// Setting title
		if (title.length() != 0) {
			final TextView titleView = this.errorDialog.findViewById(R.id.txtTitle);
			titleView.setText(
					VVPollApp.getInstance().translate(title));
			AppUtils.applyNativeFace(context, titleView);

			RelativeLayout titleBar =this.errorDialog.findViewById(R.id.title_bar);
			titleBar.setVisibility(View.VISIBLE);
		}

		//show menu item if assigned
		if (this.showMenuItem) {
			final ImageView menuItem = this.errorDialog.findViewById(R.id.imgMenuItem);
			if (this.menuItemType == 1) this.setBackgroundCompat(menuItem, R.drawable.ic_close);
			else if (this.menuItemType == 2) this.setBackgroundCompat(menuItem, R.drawable.ic_share_menu);

			menuItem.setVisibility(View.VISIBLE);
			menuItem.setClickable(true);

			//handler for menu item
			menuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//close the dialog if menu item is for close
					if (menuItemType == 1) {
						if (errorDialog.isShowing()) errorDialog.dismiss();
					}
					else if (menuItemType == 2) {
						AppUtils.showSimpleAlert(context, "Error Report", getErrorText(), "Send Error Report", "");
					}
				}
			});
		}

		/** setting listener for change profile request
		 */

		final TextView lblTypeChangeProfile = this.errorDialog.findViewById(R.id.lblTypeChangeProfile);
		lblTypeChangeProfile.setText(    VVPollApp.getInstance().translate("Submit Change Request"));
		AppUtils.applyNativeFace(context,lblTypeChangeProfile);

		lblTypeChangeProfile.setClickable(true);
		// All three option labels route through this class's onClick, which maps them to listener
		// actions and closes errorDialog.
		lblTypeChangeProfile.setOnClickListener(this);

		/** setting listener for change family tree request
		 */
		final TextView lblTypeChangeTree = this.errorDialog.findViewById(R.id.lblTypeChangeTree);
		lblTypeChangeTree.setText(    VVPollApp.getInstance().translate("Change Family Tree"));
		AppUtils.applyNativeFace(context, lblTypeChangeTree);
		lblTypeChangeTree.setClickable(true);
		lblTypeChangeTree.setOnClickListener(this);

		/** setting listener for new message
		 */
		final TextView lblTypeNewMsg = this.errorDialog.findViewById(R.id.lblTypeNewMsg);
		lblTypeNewMsg.setText(VVPollApp.getInstance().translate("Send A Message"));
		AppUtils.applyNativeFace(context, lblTypeNewMsg);
		lblTypeNewMsg.setClickable(true);
		lblTypeNewMsg.setOnClickListener(this);

		/**
		 * set up primary button
		 */
		final Button btnValidate = this.errorDialog.findViewById(R.id.btnActionError);
		btnValidate.setText(VVPollApp.getInstance().translate(PrimaryBtnLabel));
		AppUtils.applyNativeFace(context, btnValidate);
		btnValidate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				listener.onPrimaryAction();
				if (errorDialog.isShowing()) errorDialog.dismiss();
			}
		});

		//setting cancelable button
		final Button btnCancel = this.errorDialog.findViewById(R.id.btnCancel);
		if (ShowSecondaryBtn) {
			btnCancel.setVisibility(View.VISIBLE);
			//keep button text as given instead of capitalizing it
			btnCancel.setTransformationMethod(null);
			btnCancel.setText(VVPollApp.getInstance().translate(SecondaryBtnLabel));
			AppUtils.applyNativeFace(context, btnCancel);
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onSecondaryAction();
				if (errorDialog.isShowing()) errorDialog.dismiss();
			}
		});

		// Showing Alert Message
		errorDialog.show();
	}

	/**
	 * Uses its own permissionDialog field, so it can be shown alongside errorDialog without
	 * replacing it. When isTextPlain is true, title and message are shown as given, without
	 * translation or the native typeface.
	 */
	public void showPermissionRationale(CharSequence title, CharSequence msg,
										String PrimaryBtnLabel, String SecondaryBtnLabel,
										boolean ShowSecondaryBtn, boolean isTextPlain) {
		int width,finalWidth;
		DisplayMetrics displaymetrics;
		WindowManager.LayoutParams windowLayout;

		// skip if the hosting activity is gone
		try {
			if (this.context == null || ((Activity) this.context).isFinishing()) return;
			// This also needs an Activity context; isActivityDestroyed casts without checking.
			if (UiHelper.isActivityDestroyed(context)) return;
		} catch (Exception e) {
			AppUtils.logError(this.context, "showAlertDialog activity finish check error:", e);
		}

		// Get alert message view
		final View view = ((LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_permission_rationale, null);

		// Create New Dialog
		this.permissionDialog = new Dialog(this.context);
		this.permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Alert dialog view
		this.permissionDialog.setContentView(view);

		// whether dialog should be cancelable on back press
		this.permissionDialog.setCancelable(this.cancelable);
		this.permissionDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			//respond to the dialog being cancelled
				@Override
				public void onCancel(DialogInterface dialog) {
					if (permissionDialog.isShowing()) permissionDialog.dismiss();
					listener.onDismiss();
				}
			});
		this.permissionDialog.setCanceledOnTouchOutside(false);

		// set dialog window attributes
		displaymetrics = new DisplayMetrics();
		try {
			windowLayout = this.permissionDialog.getWindow().getAttributes();
			applyAnimation(windowLayout);
			windowLayout.gravity = Gravity.CENTER;
			// Display metrics
			this.permissionDialog.getWindow().getWindowManager()
					.getDefaultDisplay().getMetrics(displaymetrics);
			// for wrap Content
			width = Math.round(0.95f * displaymetrics.widthPixels);
			view.measure(0, 0);
			finalWidth = view.getMeasuredWidth();
			windowLayout.width = width > finalWidth ? finalWidth : width;
		} catch (Exception e) {
			AppUtils.logError(this.context, "showAlertDialog params error:", e);
		}

		// Setting title
		if (title.length() != 0) {
			TextView titleView = this.permissionDialog.findViewById(R.id.txtTitle);
			if (isTextPlain) {
				titleView.setTypeface(null, Typeface.NORMAL);
				titleView.setText(title);
				titleView.setTextColor(context.getResources().getColor(R.color.lblColor));
			} else {
				titleView.setText(VVPollApp.getInstance().translate(title.toString()));
				AppUtils.applyNativeFace(context, titleView);
			}

			RelativeLayout titleBar = this.permissionDialog.findViewById(R.id.title_bar);
			titleBar.setVisibility(View.VISIBLE);
		}

		//show menu item if assigned
		if (this.showMenuItem) {
			final ImageView menuItem = this.permissionDialog.findViewById(R.id.imgMenuItem);
			if (this.menuItemType == 1) this.setBackgroundCompat(menuItem, R.drawable.ic_close);
			else if (this.menuItemType == 2) this.setBackgroundCompat(menuItem, R.drawable.ic_share_menu);

			menuItem.setVisibility(View.VISIBLE);
			menuItem.setClickable(true);

			//handler for menu item
			menuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//close the dialog if menu item is for close
					if (menuItemType == 1) {
						if (permissionDialog.isShowing()) permissionDialog.dismiss();
					}
					else if (menuItemType == 2) {
						AppUtils.showSimpleAlert(context, "Error Report", getErrorText(), "Send Error Report", "");
					}
				}
			});
		}

		// Setting message
		TextView msgView	=	((TextView) this.permissionDialog.findViewById(R.id.txtMsg));
		if (isTextPlain){
			msgView.setText(msg);
			msgView.setTextColor(context.getResources().getColor(R.color.text_color));
		}
		else
			msgView.setText(VVPollApp.getInstance().translate(msg.toString()));

		// Limited to web, email and phone links; map addresses are not linked here.
		if (this.autoLinkEnabled) msgView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

		if (!isTextPlain)
			AppUtils.applyNativeFace(context, msgView);

		// to create button for activating native action
		Button btn = this.permissionDialog.findViewById(R.id.btnActionError);
		btn.setText(VVPollApp.getInstance().translate(PrimaryBtnLabel));
		AppUtils.applyNativeFace(context, btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onPrimaryAction();
				if (permissionDialog.isShowing()) {
					permissionDialog.dismiss();
				}
			}
		});

		Button btnCancel = this.permissionDialog.findViewById(R.id.btnCancel);
		if (ShowSecondaryBtn) {
			btnCancel.setVisibility(View.VISIBLE);
			//keep button text as given instead of capitalizing it
			btnCancel.setTransformationMethod(null);
			btnCancel.setText(VVPollApp.getInstance().translate(SecondaryBtnLabel));
			AppUtils.applyNativeFace(context, btnCancel);
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onSecondaryAction();
				if (permissionDialog.isShowing()) {
					permissionDialog.dismiss();
				}
			}
		});
		// Showing Alert Message
		permissionDialog.show();
	}

	/**
	 * sets the flag whether auto-linking need to be enabled for text fields
	 * @param autoLinkEnabled	if true, auto-linking of the message text will be enabled
	 */
	public void setAutoLinkEnabled(boolean autoLinkEnabled) {
		this.autoLinkEnabled = autoLinkEnabled;
	}

	/**
	 * sets the flag whether the dialog is cancellable
	 * @param cancelable
	 */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/**
	 * sets the flag whether the menu item is to be displayed
	 * @param showMenuItem
	 * @param menuItemType
	 */
	public void setMenuItem(boolean showMenuItem, int menuItemType) {
		this.showMenuItem = showMenuItem;
		this.menuItemType = menuItemType;
	}

	@Override
	public void onClick(View v) {
		//handler for option clicks
		switch (v.getId()) {
			case R.id.lblTypeChangeProfile:
			case R.id.lblTypeChangeTree:
				// Both change options trigger the same primary action, so the listener cannot tell
				// them apart.
				this.listener.onPrimaryAction();
				break;

			case R.id.lblTypeNewMsg:
				this.listener.onSecondaryAction();
				break;

			default:
				break;
		}
		// Any click dismisses errorDialog, including ids that match no case.
		if (this.errorDialog.isShowing()) this.errorDialog.dismiss();
	}

	public interface DialogCallback {
		//Interface for calling dialog
		public void onPrimaryAction();
		public void onSecondaryAction();
		public void onDismiss();
	}
}
