/*
 * Uploads a list of images received as JSON in the "listImageInfo" extra, one multipart POST per
 * image, and shows their progress in a three-column grid. Each item's ImageUploadStatus is
 * mirrored into DbManager by ImageUrl. VVPollApp.launchCount counts requests in flight: it rises
 * per send and falls per response, and startUploads does nothing while it is above zero. Requests
 * are tagged "MessagePhotoUpload;<index>" so each response, routed through the EventBus when a
 * subscriber exists and handled directly otherwise, finds its item. When the count reaches zero,
 * the DB's remaining uploads decide between showing Retry and reporting success. isActive chooses
 * a notification over a dialog while the screen is not in front.
 */
package com.miraren.kdovp.imgpicker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.DialogHelper;
import com.miraren.vvpoll.NotificationBuilder;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.MessageImageUpload;
import com.miraren.kdovp.preference.NotificationContent;
import com.miraren.kdovp.preference.NotificationHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UploadImageInfoProgress extends AppCompatActivity implements View.OnClickListener, NetworkCallback
{
	private Context activityContext;
	private EventBus eventBus;
	private ArrayList<MessageImageUpload> uploadItems;
	private RecyclerView imageList;
	ImageInfoAdapter uploadAdapter;
	private TextView cancelButton;
	private TextView retryButton;

	/**
	 * Set true in onCreate and onResume and false in onPause; static, so it can be read without an
	 * instance.
	 */
	static boolean isActive;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.upload_imageinfo_progress);
		this.eventBus = EventBus.getDefault();
		eventBus.register(this);
		activityContext = this;
		isActive = true;

		setupViews();

		Bundle extras = getIntent().getExtras();
		if ( extras == null )
		{
			cancelUpload();
			Toast.makeText(this, "Invalid Message", Toast.LENGTH_LONG).show();
			return;
		}

		String uploadFilePathList = extras.getString( "listImageInfo");
		Type listType = new TypeToken<List<MessageImageUpload>>() {}.getType();
		// Gson yields null for a null or empty extra, which is treated the same as missing extras.
		uploadItems = new Gson().fromJson(uploadFilePathList, listType);
		if ( uploadItems == null )
		{
			cancelUpload();
			Toast.makeText(this, "Invalid Message", Toast.LENGTH_LONG).show();
			return;
		}

		// Items whose ctImageInfo.imageType is 1 are dropped before the list is shown. After a
		// removal the index steps back, so the element that shifts into index i is checked too.
		for ( int i = 0; i < uploadItems.size(); i++ )
		{
			if ( uploadItems.get(i).ctImageInfo.imageType == 1 )
			{
				AppUtils.trackDailyOnce(activityContext, "Message Image Upload Error", false);
				uploadItems.remove(i);
				i--;
			}
		}

		setupImageList();
	}

	@Override
	public void onClick( View v )
	{
		switch( v.getId() )
		{
			// Cancelling deletes the pending upload entry, so it goes through a confirmation
			// dialog first.
			case R.id.cancelAsync:
				showCancelConfirm();
				break;

			case R.id.retryAsync:
				// Hidden while the new pass runs; showPostError makes it visible again if uploads
				// are still outstanding.
				retryButton.setVisibility( View.GONE );
				retryUploads();
				break;

			default:
				break;
		}
	}

	private void setupViews()
	{
		setupToolbar();

		cancelButton = (TextView) findViewById (R.id.cancelAsync);
		cancelButton.setOnClickListener(this);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setText(VVPollApp.getInstance().translate("Cancel"));
		AppUtils.applyNativeFace( activityContext, cancelButton );

		retryButton = (TextView) findViewById (R.id.retryAsync);
		retryButton.setOnClickListener(this);
		retryButton.setVisibility(View.GONE);
		retryButton.setText(VVPollApp.getInstance().translate("Retry"));
		AppUtils.applyNativeFace( activityContext, retryButton );
	}

	private void setupToolbar()
	{
		Toolbar toolbar = findViewById( R.id.toolbar );
		TextView titleView = findViewById( R.id.text_view_toolbar_title );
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
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		AppUtils.overrideTransition( activityContext, 2 );
	}

	private void setupImageList()
	{
		imageList = findViewById( R.id.imageInfoUploadList );
		GridLayoutManager layoutManager = new GridLayoutManager( this, 3 );
		imageList.setLayoutManager( layoutManager );

		uploadAdapter = new ImageInfoAdapter(this, uploadItems);
		imageList.setAdapter( uploadAdapter );
		uploadAdapter.notifyDataSetChanged();
	}

	// Upload status: 0 pending, 1 uploading, 2 uploaded, 3 failed
	private void startUploads()
	{
		// While any request is still in flight the whole pass is skipped, so onResume or Retry
		// cannot send an item twice.
		if ( VVPollApp.getInstance().launchCount > 0 )
			return;

		// Runs only with nothing in flight, so it turns failed and stale "uploading" items back to
		// pending while finished ones stay at 2.
		resetPendingStatus();

		for (int i = 0; i < uploadItems.size(); i++)
		{
			if ( uploadItems.get(i).ImageUploadStatus != 2 && uploadItems.get(i).ImageUploadStatus != 1 )
			{
				Map<String, String> params = new HashMap<>();
				params.put("Function", "MessagePhotoUpload");
				params.put("MessageRequestID", String.valueOf( uploadItems.get(i).MessageRequestID ) );
				params.put("PhotoDescription", uploadItems.get(i).ctImageInfo.caption.trim() );

				ServerRequest serverRequest = new ServerRequest( activityContext, Request.Method.POST, ConfigManager.shared().getV1ApiUrlPath(), params );
				// With no automatic retries each failure is reported once, and the user resends
				// through Retry.
				serverRequest.setRetryCount(0);
				Map<String, Object> imageMap = new HashMap<>();

				CTImageInfo ctImageInfo = uploadItems.get(i).ctImageInfo;
				String filePath;
				if ( ctImageInfo.editedPath.length() != 0 )
					filePath = ctImageInfo.editedPath; //unrotated file
				else
					filePath = ctImageInfo.originalPath; //unmodified file if only editing image info

				imageMap.clear();
				Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile( Bitmap.Config.ARGB_8888, filePath, 1500, 1500 );
				// The edited file is stored unrotated, so the saved rotation is applied to the
				// pixels before upload; a rotation of 0 sends the decoded bitmap as it is.
				if ( bitmap != null && ctImageInfo.rotation > 0.0f )
				{
					Matrix matrix = new Matrix();
					matrix.postRotate( ctImageInfo.rotation );
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				// The part name joins the request id and list index, e.g. request 42, item 0 gives
				// "File_42_0".
				imageMap.put( "File_" + String.valueOf( uploadItems.get(i).MessageRequestID ) + "_" + String.valueOf( i ), bitmap );

				// Counted before the send; networkReqSuccessListener or networkReqErrorListener
				// decrements it when the response arrives.
				VVPollApp.getInstance().launchCount++;
				uploadItems.get(i).ImageUploadStatus = 1;
				DbManager.getInstance().setImageUploadStatus( uploadItems.get(i).ImageUrl, 1 );
				// The index after the semicolon is parsed back in handleUploadSuccess and
				// handleUploadFailure to find the item.
				String reqKey = "MessagePhotoUpload;" + String.valueOf(i);
				serverRequest.sendMultipartRequest( reqKey, Request.Priority.HIGH, 0L, false, imageMap );
			}
		}
	}

	private void resetPendingStatus()
	{
		for (int i = 0; i < uploadItems.size(); i++)
		{
			MessageImageUpload imageInfo = uploadItems.get(i);
			if ( imageInfo.ImageUploadStatus == 2 )
				continue;
			imageInfo.ImageUploadStatus = 0;
		}
		uploadAdapter.notifyDataSetChanged();
	}

	private void openNewMessage()
	{
		Intent intent = new Intent( this, WebVIewActivity.class );
		startActivity(intent);
		AppUtils.overrideTransition( activityContext, 1 );
		finish();
	}

	private void cancelUpload()
	{
		// Zeroed so the guard in startUploads is not left blocked by requests that are being
		// cancelled.
		VVPollApp.getInstance().launchCount = 0;
		cancelPendingRequests();

		DbManager.getInstance().deleteMessageImageUploadEntry();
		finish();
	}

	private void showCancelConfirm()
	{
		DialogHelper dialogHelper = new DialogHelper(activityContext);
		dialogHelper.setListener(new DialogHelper.DialogCallback()
		{
			@Override
			public void onDismiss()
			{

			}

			@Override
			public void onPrimaryAction()
			{
				cancelUpload();
			}

			@Override
			public void onSecondaryAction()
			{

			}
		});
		dialogHelper.showErrorDialog( "Cancel Message", "Do you really want to cancel ?", "Yes", "No", true );
	}

	private void cancelPendingRequests()
	{
		if ( uploadItems != null )
		{
			for (int i = 0; i < uploadItems.size(); i++)
			{
				// Rebuilds the same tags startUploads used, one per list index.
				String reqKey = "MessagePhotoUpload;" + String.valueOf(i);
				VVPollApp.getInstance().cancelRequests( (Object) reqKey );
			}
		}
	}

	/**
	 * False when no list was parsed and true for an empty list, since no item has a status other
	 * than 2.
	 */
	private boolean allUploaded()
	{
		if ( uploadItems != null )
		{
			for (int i = 0; i < uploadItems.size(); i++)
			{
				if ( uploadItems.get(i).ImageUploadStatus != 2 )
					return false;
			}
			return true;
		}
		return false;
	}

	private void retryUploads()
	{
		startUploads();
	}

	public void setRetryVisibility(boolean visible)
	{
		if (visible)
			retryButton.setVisibility(View.VISIBLE);
		else
			retryButton.setVisibility(View.GONE);
	}

	void showPostError()
	{
		// The notification reopens this screen, carrying the current list so Retry is available
		// there.
		if ( !isActive )
			showNotification( activityContext, "Message Post Error", UploadImageInfoProgress.class );

		setRetryVisibility(true);
	}

	private void showPostStatus(String msg)
	{
		cancelButton.setVisibility(View.GONE);
		if ( !isActive )
			showNotification( activityContext, msg, WebVIewActivity.class );
		else
			showResultDialog( msg );
	}

	/**
	 * The same number 54378 is used for the PendingIntent request code and the notification id,
	 * which lets onResume dismiss the notification by id; when the target is this activity, the
	 * current statuses are serialized back into the extra.
	 */
	private void showNotification(Context context, String message, Class<?> activity )
	{
		Intent intent = new Intent( context, activity );
		if ( activity == UploadImageInfoProgress.class )
			intent.putExtra("listImageInfo", new Gson().toJson(uploadItems) );
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 54378, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationContent content = new NotificationContent(context);
		content.setTitleAndText( message, VVPollApp.getInstance().translate( message ) );
		Notification notification = new NotificationBuilder(context).buildNotification(content, pendingIntent);

		NotificationHelper notificationHelper = new NotificationHelper( VVPollApp.getInstance().getApplicationContext() );
		notificationHelper.showNotification( 54378, notification );
	}

	private void showResultDialog(String message)
	{
		final DialogHelper dialogHelper = new DialogHelper(activityContext);
		dialogHelper.setCancelable( false );
		dialogHelper.setListener( new DialogHelper.DialogCallback()
		{
			@Override
			public void onDismiss()
			{

			}

			@Override
			public void onPrimaryAction()
			{
				dialogHelper.dismissDialog();
				openNewMessage();
			}

			@Override
			public void onSecondaryAction()
			{
			}
		} );
		dialogHelper.showErrorDialog("", message, "Ok", "No", false);
	}

	/**
	 * Status 0 with Navigation "KeepSame" (case-insensitive) marks the item failed, and status 1
	 * with "KeepSame" marks it uploaded and deletes the edited file. Any other combination leaves
	 * the item at 1, while a parse error or missing field marks it failed.
	 */
	private void handleUploadResponse(String response, int i)
	{
		try
		{
			GetJSONResponseHelper.MessagePhotoUploadResponse imageUploadResponse;
			imageUploadResponse = new Gson().fromJson(response, GetJSONResponseHelper.MessagePhotoUploadResponse.class);
			if ( imageUploadResponse.Status == 0 )
			{
				if ( imageUploadResponse.Navigation.equalsIgnoreCase("KeepSame") )
				{
					uploadItems.get(i).IsUploaded = 0;
					uploadItems.get(i).ImageUploadStatus = 3;
					DbManager.getInstance().setImageUploadStatus(uploadItems.get(i).ImageUrl, 3);
				}
			} else if ( imageUploadResponse.Status == 1 )
			{
				if ( imageUploadResponse.Navigation.equalsIgnoreCase("KeepSame") )
				{
					uploadItems.get(i).IsUploaded = 1;
					uploadItems.get(i).ImageUploadStatus = 2;

					AppUtils.deleteFileAtPath( uploadItems.get(i).ctImageInfo.editedPath );
					DbManager.getInstance().setImageUploaded(uploadItems.get(i).ImageUrl, 1);
					DbManager.getInstance().setImageUploadStatus(uploadItems.get(i).ImageUrl, 2);
				}
			}
		} catch( Exception ex )
		{
			uploadItems.get(i).IsUploaded = 0;
			uploadItems.get(i).ImageUploadStatus = 3;
			DbManager.getInstance().setImageUploadStatus( uploadItems.get(i).ImageUrl, 3 );
		}
	}

	@Subscribe
	public void onEvent(final UploadSuccessEvent event)
	{
		handleUploadSuccess( event.url, event.tag, event.response );
	}

	private void handleUploadSuccess(String url, String tag, String response)
	{
		// the request tag ends with the item index
		int i = Integer.parseInt(tag.substring(tag.lastIndexOf(';') + 1));

		handleUploadResponse(response, i);

		// Only the last outstanding response reaches zero and decides between Retry and the
		// success message.
		if ( VVPollApp.getInstance().launchCount <= 0 )
		{
			if ( DbManager.getInstance().getAllImagesToUpload(0).size() > 0 )
			{
				showPostError();
			}
			else
			{
				DbManager.getInstance().deleteMessageImageUploadEntry();
				showPostStatus( "Message Posted Successfully." );
			}
		}

		uploadAdapter.onItemRangeChanged( i, uploadItems.get(i).ImageUploadStatus );
	}

	@Subscribe
	public void onEvent(final UploadErrorEvent event)
	{
		handleUploadFailure( event.tag, event.errorCode );
	}

	private void handleUploadFailure(String tag, int errorCode)
	{
		int i = Integer.parseInt(tag.substring(tag.lastIndexOf(';') + 1));

		uploadItems.get(i).IsUploaded = 0;
		uploadItems.get(i).ImageUploadStatus = 3;
		DbManager.getInstance().setImageUploadStatus( uploadItems.get(i).ImageUrl, 3 );

		// A failure reports only after the last response is in and the DB still lists images to
		// upload.
		if ( VVPollApp.getInstance().launchCount <= 0 && DbManager.getInstance().getAllImagesToUpload(0).size() > 0 )
		{
			showPostError();
		}

		uploadAdapter.onItemRangeChanged( i, uploadItems.get(i).ImageUploadStatus );
	}

	/**
	 * Carries a network success from the network callback to the EventBus subscriber in this
	 * activity.
	 */
	public class UploadSuccessEvent
	{
		private final String url;
		private final String tag;
		private final String response;

		public UploadSuccessEvent(String url, String tag, String response) {
			this.url = url;
			this.tag = tag;
			this.response = response;
		}
	}

	public class UploadErrorEvent
	{
		private final int errorCode;
		private final String tag;

		public UploadErrorEvent(String tag, int errorCode) {
			this.tag = tag;
			this.errorCode = errorCode;
		}
	}

	@Override
	public void networkReqErrorListener( String tag, int error )
	{
		// Decrements before dispatch so the handler sees the count without this request.
		VVPollApp.getInstance().launchCount--;

		if ( eventBus.hasSubscriberForEvent(UploadErrorEvent.class) )
			eventBus.post( new UploadErrorEvent( tag, error ) );
		else
			handleUploadFailure( tag, error );
	}

	@Override
	public void networkReqSuccessListener( String url, String tag, String response )
	{
		VVPollApp.getInstance().launchCount--;

		if ( eventBus.hasSubscriberForEvent(UploadSuccessEvent.class) )
			eventBus.post(new UploadSuccessEvent( url, tag, response ));
		else
			handleUploadSuccess( url, tag, response );
	}

	/**
	 * onCreate does not call startUploads, so the first upload pass begins here; a later return
	 * resends anything unfinished, or dismisses the notification and confirms when all items are
	 * uploaded.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		isActive = true;
		if ( allUploaded() )
		{
			NotificationBuilder.dismissNotification( activityContext, 54378 );
			showResultDialog("Message Posted Successfully.");
		} else
			retryUploads();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isActive = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters so the EventBus stops delivering to a destroyed activity; the network
		// listeners then fall back to the direct handlers.
		eventBus.unregister(this);
	}
}
