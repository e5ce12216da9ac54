/*
 * Shows how two profiles are related by fetching relation paths from the server and laying each
 * path out as rows of relation labels and profile cells that fit the screen width. When no target
 * name arrives in the intent, a relation-length request runs first and its reply starts the path
 * request; otherwise the path request starts at once. Replies come back through
 * networkReqSuccessListener, routed by request tag: a reply whose IsMore is 0 is drawn into the
 * main table and then triggers a second request with IsMore 1, whose paths fill the "more"
 * section. measurePaths and addCellWidth share the row, column and width fields that renderPaths
 * later reads, so each path must be measured before it is rendered. A banner ad and request
 * cancellation follow the activity lifecycle.
 */
package com.miraren.vvpoll.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewRelationActivity extends AppCompatActivity implements NetworkCallback {

	/**
	 * Created only by fetchRelationLength and dismissed when the length reply or a network error
	 * arrives, or in onDestroy; it is set back to null each time so the next length request can
	 * show a new one.
	 */
	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	private TextView loadLinkText;

	DbManager adManager = null;
	private CTAds ads = null;
	private AdView adView;
	LinearLayout adLayout;

	Context context;
	Profiles profile = null;
	Bundle extras;

	/**
	 * Holds the last profile cell created by renderPaths, kept across loop passes and across calls
	 * so that the next relation label can be placed RIGHT_OF it by id.
	 */
	private LinearLayout pathItemLayout;
	TableLayout tableLayout;
	private RelativeLayout moreLayout;
	/**
	 * Running layout state used while measuring one path: width used so far in the current row,
	 * current column and row, and the column cap found on the first wrap (0 until a wrap sets it).
	 */
	int rowWidth = 0;
	int columnIndex = 0;
	int rowIndex = 0;
	int maxColumns = 0;
	/**
	 * maxWidth is the screen width in pixels set in onCreate, and every row and every measured
	 * path must fit inside it; cellCount counts the cells measured for the current path.
	 */
	int maxWidth, cellCount = 0;
	/**
	 * Sum of the widest cell in each column from the last measurePaths run. A nonzero value also
	 * makes addCellWidth enforce the column cap on the first row.
	 */
	int totalWidth = 0;
	/**
	 * One entry per column, each the widest cell in that column; its size decides how many cells
	 * renderPaths puts in each row.
	 */
	List<Integer> columnWidths = null;
	/**
	 * Keys are "r<row>c<column>", for example "r1c0" for the first cell of the second row; cleared
	 * before each measuring pass.
	 */
	HashMap<String, Integer> cellWidths = new HashMap<String, Integer>();
	TextView moreRelationText;
	/**
	 * Kept from loadRelation so that loadMoreRelations can resend the same profile ids with only
	 * IsMore changed.
	 */
	Map<String, String> requestParams = null;
	int position = 0;
	Toolbar toolbar;
	TextView titleText;

	/**
	 * Uses the custom toolbar as the action bar with a back arrow that behaves like the system
	 * back button; the title goes into a separate TextView, so the built-in title is hidden.
	 */
	private void initToolbar() {
		toolbar = findViewById(R.id.toolbar);
		titleText = findViewById(R.id.text_view_toolbar_title);

		// Setting toolbar as the ActionBar with setSupportActionBar() call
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
	}

	/**
	 * Lets an approved, logged-in user stay on the screen. Otherwise it opens login, passing this
	 * class name and all intent extras so login can return here, or for a logged-in user who is
	 * not approved, opens the new-registration screen when no request id exists (0) and the
	 * registration-request screen when one does; finish() then closes this screen.
	 */
	private void checkLoginAndExit() {
		// Check if user logged in or not. If not navigate to login screen.
		if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
			Bundle bundle = new Bundle();
			bundle.putString("RedirectedActivity", ViewRelationActivity.class.getSimpleName());
			bundle.putAll(extras);
			AppUtils.startLoginActivity(context, 1, bundle);
		} else if (!VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {

			// Check if user is a New User or just waiting for approval
			if (VVPollApp.getRegReqId() == 0)
				AppUtils.startNewRegActivity(context, 1);
			else
				AppUtils.startRegRequestActivity(context, 1);
		} else
			return;
		finish();
	}

	/**
	 * Returns the pixel width of the text at the given pixel size, truncated to an int; a null
	 * typeface leaves the Paint's default font in place.
	 */
	private int measureTextWidth(String stringToBeMeasured, float textSize, Typeface typeface) {
		// Get the width of a text string.

		Paint textPaint = new Paint();
		textPaint.setTextSize(textSize);
		if (typeface != null)
			textPaint.setTypeface(typeface);
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		return (int) textPaint.measureText(stringToBeMeasured);
	}

	/**
	 * Returns the text before the first space, or the whole text if there is none: "A B C" gives
	 * "A".
	 */
	private String firstWord(String text) {
		int index = text.indexOf(" ");
		return index < 0 ? text : text.substring(0, index);
	}

	/**
	 * Returns everything after the first space, or "" when there is no space: "A B C" gives "B C",
	 * "A" gives "".
	 */
	private String afterFirstWord(String text) {
		int index = text.indexOf(" ");
		return index < 0 ? "" : text.substring(index + 1);
	}

	/**
	 * Records one cell of the given width, wrapping to a new row when the row would pass the
	 * screen width or, once a column cap applies, when the row already holds maxColumns cells. On
	 * the first wrap, maxColumns is set to the number of cells in the first row.
	 */
	private void addCellWidth(int width) {

		// Cell padding is 20 sp converted to pixels, added to every
		// measured cell so columns leave room between texts.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, getResources().getDisplayMetrics());
		// Example with a 1000 px screen and cells of 300 px after padding: rowWidth goes 300, 600,
		// 900, then 1200, which exceeds 1000, so the fourth cell starts row 1, maxColumns becomes
		// 3 and the cell is stored as "r1c0" with rowWidth reset to 300.
		width += pad;
		rowWidth += width;

		// The cap applies when a previous pass left totalWidth nonzero or a row has already
		// wrapped, so on a retry even row 0 stops at maxColumns cells.
		if (rowWidth > maxWidth || ((totalWidth != 0 || rowIndex > 0) && columnIndex == maxColumns)) {
			rowIndex++;
			if (maxColumns == 0)
				maxColumns = columnIndex;

			columnIndex = 0;
			rowWidth = width;
		}
		cellWidths.put("r" + String.valueOf(rowIndex) + "c" + String.valueOf(columnIndex), width);

		columnIndex++;
		cellCount++;
	}

	/**
	 * Measures every cell of one path, then derives each column's width as its widest cell and
	 * returns the sum. The local maxWidth declared below is the per-column maximum and shadows the
	 * screen-width field.
	 */
	private int measurePaths(ArrayList<GetJSONResponseHelper.PathPart> paths) {

		for (int i = 0; i < paths.size(); i++) {
			// An empty relation adds no cell, which matches renderPaths adding no label for it.
			if (paths.get(i).Relation.length() != 0) {
				// measure Relation
				String str = firstWord(paths.get(i).Relation);
				str = AppUtils.localizeText(context, str);
				int textPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, getResources().getDisplayMetrics());
				addCellWidth(measureTextWidth(str, textPixel, Typeface.MONOSPACE));
			}

			// measure FirstName
			String str = firstWord(paths.get(i).Name);
			str = AppUtils.localizeText(context, str);
			int textPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, getResources().getDisplayMetrics());
			Typeface typeface = null;
			if (!VVPollApp.getInstance().getLanguage().equals("ENG"))
				typeface = VVPollApp.getInstance().getFontForLanguage();

			int firstPartLength = measureTextWidth(str, textPixel, typeface);

			// measure LastName
			str = afterFirstWord(paths.get(i).Name);
			str = AppUtils.localizeText(context, str);
			textPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, getResources().getDisplayMetrics());
			typeface = null;
			if (!VVPollApp.getInstance().getLanguage().equals("ENG"))
				typeface = VVPollApp.getInstance().getFontForLanguage();
			int secondPartLength = measureTextWidth(str, textPixel, typeface);

			// determine length of Name
			if (firstPartLength < secondPartLength)
				firstPartLength = secondPartLength;

			addCellWidth(firstPartLength);

		} // for paths

		// Walks the cells column by column: for each column c, rows 0 to rowIndex are scanned for
		// the widest cell. The column closes when the last row is reached or the last cell is
		// counted.
		totalWidth = 0;
		columnWidths = new ArrayList<Integer>(maxColumns);

		int r = 0, c = 0, maxWidth = 0;

		for (int i = 0; i < cellCount; i++) {

			// A row with no cell in this column, which can happen in the last row, is skipped with
			// i-- so that only real cells count toward cellCount. For example, cells r0c0, r0c1,
			// r0c2 and r1c0 give columns of widths max(r0c0, r1c0), r0c1 and r0c2.
			if (cellWidths.get("r" + String.valueOf(r) + "c" + String.valueOf(c)) == null) {
				i--;
			} else if (cellWidths.get("r" + String.valueOf(r) + "c" + String.valueOf(c)) > maxWidth)
				maxWidth = cellWidths.get("r" + String.valueOf(r) + "c" + String.valueOf(c));

			if (r == rowIndex || i == cellCount - 1) {
				// Set to -1 so that r++ below starts the next column at row 0.
				r = -1;
				c++;
				totalWidth += maxWidth;
				columnWidths.add(maxWidth);

				maxWidth = 0;
			}
			r++;
		}
		return totalWidth;
	}

	/**
	 * Builds the rows of one path inside pathLayout. Each path part adds a relation label, unless
	 * its relation is empty, and a profile cell. Cells in a row are chained left to right with
	 * RIGHT_OF rules on ids starting at 1, and a full row, holding columnWidths.size() cells, is
	 * added to the table before a new row starts. The last row is added after the final part.
	 */
	private void renderPaths(TableLayout pathLayout, ArrayList<GetJSONResponseHelper.PathPart> paths) {

		int columnSize = 0;
		RelativeLayout rowLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rowLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams layoutParams;

		for (int i = 0; i < paths.size(); i++) {

			final long pathProfileId = paths.get(i).ProfileID;
			// Show Relation
			TextView textView = new TextView(this);
			// Each word of the relation goes on its own line, followed by " >".
			textView.setText(paths.get(i).Relation.replace(" ", "\n") + " >");
			textView.setPadding(10, 0, 0, 0);
			textView.setTextSize(12);
			textView.setTextColor(context.getResources().getColor(R.color.text_color));
			textView.setTypeface(Typeface.MONOSPACE);
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// start a new row once the current row holds as many cells as there are columns
			if (rowLayout.getChildCount() >= columnWidths.size()) {
				pathLayout.addView(rowLayout, rowLayoutParams);
				rowLayout = new RelativeLayout(this);
				textView.setId(1);
				columnSize = 0;
			} else {
				if (pathItemLayout != null) {
					layoutParams.addRule(RelativeLayout.RIGHT_OF, pathItemLayout.getId());
					textView.setId(pathItemLayout.getId() + 1);
				} else
					textView.setId(1);
			}
			// Every cell takes the width measured for its column, so cells line up across rows.
			layoutParams.width = columnWidths.get(columnSize);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			textView.setLayoutParams(layoutParams);

			if (paths.get(i).Relation.length() != 0) {
				columnSize++;
				rowLayout.addView(textView);
			}

			// Show profile
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			pathItemLayout = (LinearLayout) inflater.inflate(R.layout.relation_path, null);
			ImageView imageView = pathItemLayout.findViewById(R.id.imgPerson);

			Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
			// The image URL is the cache key. A cached entry is decoded straight from its bytes;
			// otherwise a placeholder shows and, only when the network is up, a request is queued.
			Cache.Entry entry = cache.get(paths.get(i).Image);
			if (entry == null) {
				AppUtils.loadImageInto(context, R.drawable.loading_img, imageView, 30, 30);
				if (AppUtils.isNetworkConnected()) {
					ResizableImageRequest imageRequest =
							new ResizableImageRequest(paths.get(i).Image, createImageListener(imageView), 0, 0, Bitmap.Config.ARGB_8888,
									createErrorListener(imageView));
					imageRequest.setShouldCache(true);
					// 20000 ms timeout, 2 retries and a backoff multiplier of 1.0. The tag lets
					// cancelRequests drop these image loads.
					imageRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
					imageRequest.setPriority(Request.Priority.HIGH);
					RequestManager.getInstance().addToRequestQueue(imageRequest, "Request Relation Image");
				}
			} else {
				Bitmap image = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
				imageView.setImageBitmap(image);
			}

			TextView textView1 = pathItemLayout.findViewById(R.id.personFName);
			textView1.setText(firstWord(paths.get(i).Name));

			textView1 = pathItemLayout.findViewById(R.id.personLName);
			textView1.setText(afterFirstWord(paths.get(i).Name));

			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// start a new row once the current row holds as many cells as there are columns
			if (rowLayout.getChildCount() >= columnWidths.size()) {
				pathLayout.addView(rowLayout, rowLayoutParams);
				rowLayout = new RelativeLayout(this);
				pathItemLayout.setId(1);
				columnSize = 0;
			} else {
				layoutParams.addRule(RelativeLayout.RIGHT_OF, textView.getId());
				// The profile cell is placed right of this part's label and given the next id, so
				// the next label can chain from it through pathItemLayout.
				pathItemLayout.setId(textView.getId() + 1);
			}
			layoutParams.width = columnWidths.get(columnSize);
			pathItemLayout.setLayoutParams(layoutParams);

			columnSize++;
			rowLayout.addView(pathItemLayout);
			if (i == paths.size() - 1) {
				pathLayout.addView(rowLayout, rowLayoutParams);
			}

			pathItemLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the tapped profile and closes this screen.
					AppUtils.startViewProfileActivity(context, pathProfileId, 1, false);
					((Activity) context).finish();
				}
			});
		}

		// Apply Custom Native Face

		AppUtils.applyNativeFace(context, pathLayout);
	}

	private void setTitleText(final String title) {
		titleText.setText(title);
		// Apply Custom Native Face
		AppUtils.applyNativeFace(context, titleText);
	}

	/**
	 * Sets the title, with the name after the phrase for "ENG" and before it otherwise, and sends
	 * the first path request with IsMore 0. The parameters are kept in the field for the later
	 * IsMore 1 request.
	 */
	private void loadRelation(int totalPaths, String toName, long fromProfileId, long toProfileId) {

		profile = new Profiles();
		position = totalPaths - 1;

		if (VVPollApp.getInstance().getLanguage().equals("ENG"))
			setTitleText(VVPollApp.getInstance().translate("Relation with") + " " + toName);
		else
			setTitleText(toName + "  " + VVPollApp.getInstance().translate("Relation with"));

		// Load the relation path
		requestParams = new HashMap<String, String>();
		requestParams.put("f", "GetRelationPath");
		requestParams.put("FromProfileID", String.valueOf(fromProfileId));
		requestParams.put("ToProfileID", String.valueOf(toProfileId));
		requestParams.put("IsMore", String.valueOf(0));

		fetchRelation(ConfigManager.shared().getV1ApiUrlPath(), requestParams);
	}

	/**
	 * On a successful download the bitmap replaces the placeholder in the same ImageView.
	 */
	private Response.Listener<Bitmap> createImageListener(final ImageView imageView) {
		return new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				imageView.setImageBitmap(response);
			}
		};
	}

	/**
	 * On failure the placeholder is loaded again.
	 */
	private Response.ErrorListener createErrorListener(final ImageView imageView) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.loadImageInto(context, R.drawable.loading_img, imageView, 30, 30);
			}
		};
	}

	/**
	 * Handles the relation-length reply. Status 0 removes the cached reply, so the failure is not
	 * served again from cache, and shows a dialog chosen by Navigation. Status 1 with "KeepSame"
	 * continues to loadRelation with the ids, name and path count from the reply. Parse failures
	 * are only logged.
	 */
	private void updateRelationLength(String response, String cacheKey) {
		try {

			Gson gson = new Gson();
			GetJSONResponseHelper.GetRelationLengthResponse getRelationLengthResponse =
					gson.fromJson(response, GetJSONResponseHelper.GetRelationLengthResponse.class);
			if (getRelationLengthResponse.Status == 0) {
				RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
				if (getRelationLengthResponse.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin)))
					AppUtils.showActionDialog(context, "Login", getRelationLengthResponse.Message,
							context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
				else if (getRelationLengthResponse.Navigation.equalsIgnoreCase("Inbox"))
					AppUtils.showActionDialog(context, "Profile", getRelationLengthResponse.Message, context.getResources()
							.getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
				else if (getRelationLengthResponse.Navigation.equalsIgnoreCase("KeepSame"))
					AppUtils.showActionDialog(context, "Profile", getRelationLengthResponse.Message, context.getResources()
							.getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
			} else if (getRelationLengthResponse.Status == 1) {
				// Go with standard navigation
				if (getRelationLengthResponse.Navigation.equalsIgnoreCase("KeepSame")) {
					loadRelation(getRelationLengthResponse.TotalPaths, getRelationLengthResponse.ToName,
							getRelationLengthResponse.FromProfileID, getRelationLengthResponse.ToProfileID);
				}

			}
		} catch (Exception e) {
			AppUtils.logError(context, "ViewRelationActivity updateRelationLength JSON Error:", e);
		}
	}

	/**
	 * Handles the IsMore 1 reply by drawing every returned path into the "more" section. Each path
	 * gets its own TableLayout, and a one-pixel separator line is placed between paths. On status
	 * 0 or a parse error, the spinner is replaced by the load link and the cached reply is
	 * removed.
	 */
	private void updateUi(String response, String cacheKey) {
		try {

			Gson gson = new Gson();
			GetJSONResponseHelper.GetRelationPathResponse getRelationPathResponse =
					gson.fromJson(response, GetJSONResponseHelper.GetRelationPathResponse.class);
			if (getRelationPathResponse.Status == 0) {
				progressBar.setVisibility(View.GONE);
				loadLinkText.setVisibility(View.VISIBLE);
				RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
				if (getRelationPathResponse.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin)))
					AppUtils.showActionDialog(context, "Login", getRelationPathResponse.Message,
							context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
				else if (getRelationPathResponse.Navigation.equalsIgnoreCase("Inbox"))
					AppUtils.showActionDialog(context, "View Relation", getRelationPathResponse.Message, context.getResources()
							.getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
				else if (getRelationPathResponse.Navigation.equalsIgnoreCase("KeepSame"))
					AppUtils.showActionDialog(context, "View Relation", getRelationPathResponse.Message, context.getResources()
							.getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
			} else if (getRelationPathResponse.Status == 1) {
				// Go with standard navigation
				if (getRelationPathResponse.Navigation.equalsIgnoreCase("KeepSame")) {
					moreLayout = findViewById(R.id.layoutRelMore);
					moreLayout.setPadding(0, 10, 0, 0);
					progressBar.setVisibility(View.GONE);

					ArrayList<GetJSONResponseHelper.RelationPath> relationPaths = getRelationPathResponse.Paths;
					if (relationPaths.size() > 0) {
						moreRelationText.setText(VVPollApp.getInstance().translate("More Relation"));
						moreRelationText.setVisibility(View.VISIBLE);
						AppUtils.applyNativeFace(context, moreRelationText);
					}

					TableLayout pathLayout = null;
					for (int i = 0; i < relationPaths.size(); i++) {
						GetJSONResponseHelper.RelationPath relationPath = relationPaths.get(i);
						// Reset for each path so each path finds its own column cap on its first
						// measuring pass.
						maxColumns = 0;

						// Measure the paths
						do {
							cellWidths.clear();
							rowWidth = 0;
							columnIndex = 0;
							rowIndex = 0;
							cellCount = 0;
							if (maxColumns != 0)
								maxColumns--;

							measurePaths(relationPath.PathParts);
						} while (totalWidth > maxWidth);

						// Separator line between paths
						RelativeLayout hrLayout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.hr_view, null, false);
						RelativeLayout.LayoutParams hrLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
						// Ids chain downward: each separator is BELOW the previous path table and
						// takes its id + 1, and the next table takes the separator's id + 1. For
						// the first path, the separator uses id 0, is not added, and only seeds
						// table id 1.
						if (pathLayout != null) {
							hrLayoutParams.addRule(RelativeLayout.BELOW, pathLayout.getId());
							hrLayout.setId(pathLayout.getId() + 1);
						} else {
							hrLayoutParams.addRule(RelativeLayout.BELOW, i);
							hrLayout.setId(i);
						}
						if (i != 0)
							moreLayout.addView(hrLayout, hrLayoutParams);

						RelativeLayout.LayoutParams pathLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						pathLayoutParams.addRule(RelativeLayout.BELOW, hrLayout.getId());
						pathLayout = new TableLayout(this);
						pathLayout.setPadding(0, 10, 0, 10);
						pathLayout.setId(hrLayout.getId() + 1);
						renderPaths(pathLayout, relationPath.PathParts);
						moreLayout.addView(pathLayout, pathLayoutParams);
					}
				}
			}
		} catch (Exception e) {
			// The inner catch keeps a failure during cleanup, such as a view not yet found, from
			// escaping the response handler.
			try {
				RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
				progressBar.setVisibility(View.GONE);
				loadLinkText.setVisibility(View.VISIBLE);
				AppUtils.reportRequestError(context, response, "GetRelationPathResponse", e);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The 0 passed here differs from the 1440 used for the length request; the tag "Request
	 * Relation" is what networkReqSuccessListener and cancelRequests match on.
	 */
	public void fetchRelation(String urlPath, Map<String, String> requestParams) {

		new ServerRequest(context, urlPath, requestParams).sendRequest("Request Relation", Request.Priority.HIGH, 0, true);

	}

	/**
	 * Shows a blocking progress dialog unless one is already showing. The tag string includes a
	 * trailing space and must match exactly in networkReqSuccessListener and onDestroy.
	 */
	private void fetchRelationLength(String urlPath, Map<String, String> requestParams) {

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Loading Relation ..."));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		new ServerRequest(context, urlPath, requestParams).sendRequest("Request relationLength ", Request.Priority.HIGH, 1440, true);
	}

	/**
	 * Handles the IsMore 0 reply by drawing only the first returned path into the pathLayout table
	 * from the layout, using the same measure-and-shrink loop as updateUi. On status 0 the spinner
	 * gives way to the load link, and the cached reply is removed on status 0 or a parse error.
	 */
	public void onRelationPathResponse(String response, String cacheKey) {

		try {

			Gson gson = new Gson();
			GetJSONResponseHelper.GetRelationPathResponse getRelationPathResponse =
					gson.fromJson(response, GetJSONResponseHelper.GetRelationPathResponse.class);
			if (getRelationPathResponse.Status == 0) {
				progressBar.setVisibility(View.GONE);
				loadLinkText.setVisibility(View.VISIBLE);
				RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
				if (getRelationPathResponse.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin)))
					AppUtils.showActionDialog(context, "Login", getRelationPathResponse.Message,
							context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
				else if (getRelationPathResponse.Navigation.equalsIgnoreCase("Inbox"))
					AppUtils.showActionDialog(context, "View Relation", getRelationPathResponse.Message, context.getResources()
							.getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
				else if (getRelationPathResponse.Navigation.equalsIgnoreCase("KeepSame"))
					AppUtils.showActionDialog(context, "View Relation", getRelationPathResponse.Message, context.getResources()
							.getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
			} else if (getRelationPathResponse.Status == 1) {
				// Go with standard navigation
				if (getRelationPathResponse.Navigation.equalsIgnoreCase("KeepSame")) {
					GetJSONResponseHelper.RelationPath relationPath = getRelationPathResponse.Paths.get(0);

					// Measure the paths
					do {
						cellWidths.clear();
						rowWidth = 0;
						columnIndex = 0;
						rowIndex = 0;
						cellCount = 0;
						if (maxColumns != 0)
							maxColumns--;

						measurePaths(relationPath.PathParts);
					} while (totalWidth > maxWidth);

					progressBar.setVisibility(View.GONE);
					TableLayout pathLayout = findViewById(R.id.pathLayout);
					renderPaths(pathLayout, relationPath.PathParts);
				}
			}
		} catch (Exception e) {
			try {
				RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
				AppUtils.reportRequestError(context, response, "updateUi GetRelationPathResponse", e);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * With isMore true, the first path is drawn and the IsMore 1 request is sent at once;
	 * otherwise the reply fills the "more" section.
	 */
	public void handleRelationResult(String response, boolean isMore, String cacheKey) {

		if (isMore) {
			onRelationPathResponse(response, cacheKey);
			loadMoreRelations();
		} else {
			updateUi(response, cacheKey);
		}
	}

	/**
	 * Adds a smart banner to the top or bottom container, depending on RelationPosition. The
	 * container stays hidden until an ad loads and is hidden again if loading fails.
	 */
	protected void initAd() {
		// Create a banner ad. The ad size and ad unit ID must be set before calling load.
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(ads.AdID);

		int layoutId = R.id.ad_bottom_layout;
		if (ads.RelationPosition.equals("Top"))
			layoutId = R.id.ad_top_layout;

		adLayout = findViewById(layoutId);
		adLayout.setVisibility(View.GONE);
		adLayout.addView(adView);

		// Set an AdListener on the AdView to respond to lifecycle events.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adLayout.setVisibility(View.VISIBLE);
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Code to be executed when an ad request fails.
				adLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAdOpened() {
				// Code to be executed when an ad opens an overlay that covers the screen.
			}

			@Override
			public void onAdLeftApplication() {
				// Code to be executed when the user has left the app.
			}

			@Override
			public void onAdClosed() {
				// Code to be executed when when the user is about to return to the app after tapping on an ad.
			}
		});

		AdRequest.Builder builder = new AdRequest.Builder();
		AdRequest adRequest = builder.build();
		adView.loadAd(adRequest);
	}

	/**
	 * Shows the spinner and resends the saved parameters with IsMore set to 1; the reply is
	 * handled by updateUi.
	 */
	private void loadMoreRelations() {

		progressBar.setVisibility(View.VISIBLE);

		requestParams.put("IsMore", String.valueOf(1));
		fetchRelation(ConfigManager.shared().getV1ApiUrlPath(), requestParams);

		tableLayout.setVisibility(View.GONE);

	}

	/**
	 * Cancels image and path requests by tag. The length request uses a different tag and is
	 * cancelled separately in onDestroy.
	 */
	public void cancelRequests() {

		try {
			VVPollApp.getInstance().cancelRequests("Request Relation Image");
			VVPollApp.getInstance().cancelRequests("Request Relation");

		} catch (Exception e) {
			AppUtils.logError(context, "ViewRelationActivity cancelPendingRequests error:", e);
		}
	}

	public void onClickCancel(View view) {
		onClickBack(view);
	}

	public void onClickLoadMore(View view) {
		loadMoreRelations();
	}

	/**
	 * Pending requests are cancelled before leaving so that no reply arrives for a closing screen.
	 */
	public void onClickBack(View view) {
		cancelRequests();
		onBackPressed();
		finish();
	}

	/**
	 * After the normal back handling, applies the app's exit transition with mode 2.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppUtils.overrideTransition(context, 2);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_relation);
		context = this;

		initToolbar();

		// Must be set before any reply is measured, since every row and path width is compared
		// with it.
		maxWidth = AppUtils.getScreenWidth();

		// extract the parameters passed with intent
		extras = getIntent().getExtras();

		if (extras != null) {

			// finish() only schedules closing, so the setup below still runs after the login
			// check.
			checkLoginAndExit();

			long fromProfileId = extras.getLong("FromProfileID");
			long toProfileId = extras.getLong("ToProfileID");
			progressBar = findViewById(R.id.progressRelation);
			AppUtils.tintProgressBar(context, progressBar);
			loadLinkText = findViewById(R.id.linkLoadRelation);
			moreRelationText = findViewById(R.id.tvMoreRelation);
			tableLayout = new TableLayout(context);

			// Without a target name, the relation length is fetched first and its reply calls
			// loadRelation; with one, the extras already hold what loadRelation needs.
			if (extras.getString("ToName") == null) {

				// Load the relation length
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("f", "GetRelationLength");
				requestParams.put("FromProfileID", String.valueOf(fromProfileId));
				requestParams.put("ToProfileID", String.valueOf(toProfileId));

				fetchRelationLength(ConfigManager.shared().getV1ApiUrlPath(), requestParams);
			} else {
				int totalPaths = extras.getInt("TotalPaths");
				String toName = extras.getString("ToName");
				loadRelation(totalPaths, toName, fromProfileId, toProfileId);
			}

			adManager = DbManager.getInstance();
			ads = adManager.getAdvtByType("Smart Banner");

			// show banner ads
			SharedPreferences pref = context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
			Gson gson1 = new Gson();

			String json1 = pref.getString("IsAdFreeResponse", "");
			GetJSONResponseHelper.IsAdFreeResponse isAdFreeResponse = gson1.fromJson(json1, GetJSONResponseHelper.IsAdFreeResponse.class);

			// The banner is shown only when a "Smart Banner" entry exists with a nonempty id and
			// showAd 1, and the stored ad-free response is absent or allows banners.
			if (ads != null && ads.AdID.length() != 0 && ads.showAd == 1 && android.os.Build.VERSION.SDK_INT > 8 && (isAdFreeResponse == null || isAdFreeResponse.ShowBannerAdvt)) {
				initAd();
			}
		}

		AppUtils.trackDailyOnce(context, "See Relation Open", true);
	}

	@Override
	public void onDestroy() {
		// Dismisses a dialog still showing so it is not left attached to a destroyed activity,
		// then cancels every tag this screen uses and releases the ad.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		cancelRequests();
		VVPollApp.getInstance().cancelRequests("Request relationLength ");
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {

		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping cancels the tagged requests only when the screen is finishing, so a reply
		// still reaches a screen in the background; onDestroy cancels any that remain.
		if (isFinishing()) cancelRequests();
	}

	@Override
	public void networkReqErrorListener(String requestTag, int errorCode) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		int neterror = 1; // No Internet Connection


		if (errorCode == neterror) {
			loadLinkText.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.check_internet)));
			AppUtils.applyNativeFace(context, loadLinkText);
		} else if (errorCode == 18) {
			AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg),
					context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
		}
		progressBar.setVisibility(View.GONE);
		loadLinkText.setVisibility(View.VISIBLE);
	}

	@Override
	public void networkReqSuccessListener(String cacheKey, String requestTag, String response) {
		if ("Request Relation".equals(requestTag)) {
			String isMore = (String) AppUtils.parseQueryParams(Uri.parse(cacheKey)).get("IsMore");
			boolean bIsMore = isMore.equals("0"); // is false
			handleRelationResult(response, bIsMore, cacheKey);
		} else if ("Request relationLength ".equals(requestTag))
			handleRelationLengthRequest(response, cacheKey);
	}

	/**
	 * The dialog is closed before parsing so that it goes away whether or not the reply is valid.
	 */
	private void handleRelationLengthRequest(String response, String cacheKey) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		updateRelationLength(response, cacheKey);
	}
}
