/*
 * Holds static UI helpers: opening this app's system details page, showing a translated toast in
 * the app's font, and testing whether an activity is destroyed.
 */
package com.miraren.vvpoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

public class UiHelper {

	public static void openAppSettings(Context context) {
		// The context must be an Activity because the intent is started for a result. The package
		// URI targets this app's own details page.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		((Activity) context).startActivityForResult(intent, 287);
	}
	//toast with custom font
	public static void showToast(Context context, CharSequence text, int duration) {
		// Any exception while styling the toast view falls back to a plain toast with the
		// untranslated text.
		try {
			Toast toast = Toast.makeText(context, text, duration);
			TextView v = toast.getView().findViewById(android.R.id.message);
			v.setText(VVPollApp.getInstance().translate(text.toString()));
			v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			AppUtils.applyNativeFace(context,v);
			toast.show();
		} catch (Exception e) {
			Toast.makeText(context, text, duration).show();
		}
	}

	/**
	 * checks if activity being destroyed
	 *
	 * @return true if activity is destroyed else false
	 */
	public static boolean isActivityDestroyed(final Context context) {
		boolean isDestroyed = false;
		// A null context counts as destroyed. Below API 17 the result is always false.
		if (context == null) return true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			isDestroyed = ((Activity) context).isDestroyed();
		}

		return isDestroyed;
	}
}
