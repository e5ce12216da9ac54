/*
 * Shows a web page under a toolbar titled with the translated "New Message". Without extras it
 * loads a confirmation page built from ServerUrls.resourceBaseUrl, the current language and a
 * RightNow query value. Otherwise it loads the "url" extra when that is non-empty.
 * LoadStatusClient shows a progress dialog while a page loads, and on an error it hides the dialog
 * and opens the inbox through AppUtils.
 */
package com.miraren.kdovp.imgpicker;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;

import java.util.HashMap;
import java.util.Map;

public class WebVIewActivity extends AppCompatActivity
{
	private WebView webView;

	private Context activityContext;
	private Toolbar toolbar;
	private TextView titleView;

	ProgressDialog progressDialog;

	private void setToolbarTitle( String title )
	{
		titleView.setText( title );
		AppUtils.applyNativeFace( activityContext, titleView );
	}

	private void setupToolbar()
	{
		toolbar = findViewById( R.id.toolbar );
		titleView = findViewById( R.id.text_view_toolbar_title );
		setSupportActionBar( toolbar );

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		toolbar.setNavigationIcon( R.drawable.btn_back );
		toolbar.setNavigationOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		setToolbarTitle( VVPollApp.getInstance().translate("New Message") );
	}

	private void setupWebView()
	{
		WebSettings webSettings = webView.getSettings();
		// App cache and DOM storage are turned on only at ECLAIR_MR1 or later; the cache is kept
		// in the app's cache directory and capped at 5 * 1024 * 1024 = 5242880 bytes.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1 )
		{
			webSettings.setAppCacheEnabled(true);
			webSettings.setAppCachePath(activityContext.getCacheDir().getAbsolutePath());
			webSettings.setAppCacheMaxSize(5 * 1024 * 1024);

			webSettings.setDomStorageEnabled(true);
		}
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load go to the network rather than the HTTP cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			webSettings.setMixedContentMode( WebSettings.MIXED_CONTENT_ALWAYS_ALLOW );

		webView.setWebViewClient(new LoadStatusClient());
	}

	/**
	 * A new dialog is built only when none is showing, so several onPageStarted calls, as with
	 * redirects, do not stack dialogs.
	 */
	private void showProgress()
	{
		if (progressDialog == null || !progressDialog.isShowing())
		{
			progressDialog = new ProgressDialog(activityContext);
			progressDialog.setMessage(AppUtils.getTextAsCharSequence( activityContext, "Loading status..."));
			progressDialog.show();
		}
	}

	private void hideProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			// Clearing the reference lets the next showProgress build a fresh dialog.
			progressDialog = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview);
		activityContext = this;
		webView = this.findViewById(R.id.browser);
		setupWebView();
		AppUtils.enableWebViewZoom( webView );
		setupToolbar();
		Bundle extras = getIntent().getExtras();
		String urlToLoad;

		if( extras == null )
		{
			Map<String, String> parameterList = new HashMap<>();
			parameterList.put("RightNow", String.valueOf( AppUtils.getTimeSlotKey(1 ) ) );
			// The page name is "NewMessageConfirmation" followed by the language and ".html", with
			// the RightNow time-slot key appended as the query string.
			urlToLoad = ServerUrls.resourceBaseUrl + "NewMessageConfirmation" + VVPollApp.getInstance().getLanguage() + ".html?" + AppUtils.buildQueryString( parameterList );
			webView.loadUrl( urlToLoad );
			return;
		}
		urlToLoad = extras.getString( "url" );
		// A null or empty "url" extra loads nothing and leaves the page blank.
		if ( urlToLoad == null || urlToLoad.length() <= 0 )
			return;

		webView.loadUrl( urlToLoad );
	}

	private class LoadStatusClient extends WebViewClient
	{
		@Override
		public void onPageFinished( WebView view, String url )
		{
			super.onPageFinished( view, url );
			hideProgress();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		/**
		 * This four-argument callback is the one overridden; on a failed load it sends the user to
		 * the inbox.
		 */
		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl)
		{
			hideProgress();
			AppUtils.startInboxActivity( activityContext, 2 );
		}
	}
}
