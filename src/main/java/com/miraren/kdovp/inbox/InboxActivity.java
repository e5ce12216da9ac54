/*
 * Runs the main inbox screen. It lists stored push messages from DbManager with ad rows and one
 * native ad slot mixed in, shows a login, registration or unread-count banner, and opens messages,
 * menu pages and the compose flow. When no config is cached (empty index path), it fetches one
 * through ServerRequest; parseConfig then stores it, seeds the welcome and auto-start help
 * messages and reloads the list. A list load goes from loadMessages to UpdateMessagesTask, whose
 * worker thread runs updatePushMessages and whose onPostExecute swaps loadedMessages into messages
 * and the PushMessageAdapter. Server replies come back through networkReqSuccessListener and
 * networkReqErrorListener, matched by tag strings, so each tag built in a request method must
 * equal the one tested there; shared flags such as unreadMode, skipNextLoad, adPosition and
 * actionMode decide what each reload shows.
 */
package com.miraren.kdovp.inbox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AllCommunitiesActivity;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.AutoStartHelpLoader;
import com.miraren.vvpoll.CTDrawerActivity;
import com.miraren.vvpoll.CacheRecord;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.DialogHelper;
import com.miraren.vvpoll.GetWishTask;
import com.miraren.vvpoll.Marker;
import com.miraren.vvpoll.NotificationBuilder;
import com.miraren.vvpoll.OnDoneListener;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RemoveCacheTask;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.SelectLangActivity;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.UrlCommandHandler;
import com.miraren.vvpoll.VPActivity;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.ads.AdMessageCache;
import com.miraren.kdovp.ads.NativeAdListener;
import com.miraren.kdovp.ads.NativeAdManager;
import com.miraren.kdovp.permission.ConnectivityChecker;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.imgpicker.ModifiedMessageActivity;
import com.miraren.kdovp.imgpicker.UploadImageAdapter;
import com.miraren.kdovp.imgpicker.UploadImageInfoProgress;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.CTWish;
import com.miraren.kdovp.models.Config;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Groups;
import com.miraren.kdovp.models.MessageImageUpload;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.models.ServerRequestCallback;
import com.miraren.kdovp.models.UserEdit;
import com.miraren.kdovp.models.WishType;
import com.miraren.kdovp.network.ApiStringRequest;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.preference.SharedPrefs;
import com.miraren.vvpoll.profile.NewChangeRequestActivity;
import com.miraren.kdovp.receiver.USBDetectReceiver;
import com.miraren.kdovp.receiver.UpdateMessagesResultReceiver;
import com.miraren.kdovp.service.CTSyncDataService;
import com.miraren.kdovp.service.MsgIntentService;
import com.miraren.kdovp.service.MsgJobIntentService;
import com.miraren.kdovp.service.MsgUpdateIntentService;
import com.miraren.kdovp.service.MsgUpdateJobIntentService;
import com.miraren.kdovp.widget.InboxItemAnimator;
import com.daimajia.swipe.util.Attributes;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Implements the callback interfaces its helpers report to: View clicks for the reveal menu,
 * native ad loading, message taps, network replies, wish status replies and the result receiver of
 * the quick update services.
 */
public class InboxActivity extends CTDrawerActivity implements View.OnClickListener, NativeAdListener,
        Marker, NetworkCallback, MessageListener, CTWish.CTWishListener,
        UpdateMessagesResultReceiver.ResultListener {
    // region [=== Regions ===]
    /************* Region Member Variables *************/
    public static int pendingLoads;
    /**
     * Static, so it reflects whether any inbox instance is between onResume and onPause.
     */
    static boolean resumed;
    /**
     * Runs splashDismissTask for the splash ad's auto-close; SplashDialog and dismissSplash remove
     * the pending task before posting or closing, so at most one timer is live.
     */
    final Handler splashHandler = new Handler();
    /**
     * Put into the intent extra of the quick update services; their result arrives in onResult,
     * where code 0 reloads the list and any other code only stops the refresh spinner.
     */
    public UpdateMessagesResultReceiver messagesResultReceiver;
    /**
     * Set by onNativeAdLoaded; while it is null, insertAdPlaceholder adds no native slot even when
     * adPosition has been chosen.
     */
    private View nativeAdView;
    private NativeAdManager nativeAdManager;
    /**
     * Filled from a notification intent in processIntent and consumed by dismissNotification,
     * which clears just that notification and resets this to 0, or clears all notifications when
     * it is 0.
     */
    private int _notificationId;
    /**
     * -1 until pickRandomPosition chooses a slot; after that it keeps its value for the life of
     * the activity, so every reload puts the native ad at the same index.
     */
    int adPosition = -1;
    /**
     * Shared DbManager instance that the send controls use to count and list pending image
     * uploads.
     */
    DbManager messageStore = DbManager.getInstance();
    /**
     * revealed is true from the moment the circular menu starts opening until its collapse
     * animation ends; revealHidden is true while the menu view is invisible, and toggleReveal
     * starts a reveal only then.
     */
    boolean revealed = false;
    boolean revealHidden = true;
    ArrayList<CTImageInfo> imageInfos = new ArrayList<>();
    ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Main-thread handler for wishRunnable; the scroll listener removes its callbacks when a drag
     * starts, so no status request goes out for rows that were scrolled past.
     */
    Handler mHandler = new Handler();
    HashMap<String, CTImageInfo> imageInfoMap = new HashMap<>();
    /**
     * Non-null only while the multi-select delete mode is active; taps then toggle selection, the
     * broadcast receiver and onResume skip reloads, and the fab stays hidden.
     */
    ActionMode actionMode;

    private ProgressBar progressBar;
    TextView progressText;
    private ProgressDialog loadingDialog;
    RecyclerView inboxList;
    LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private PushMessageAdapter messageAdapter;
    /**
     * messages is what the adapter shows; adMessages holds ad rows prepared before a load and is
     * emptied once they are merged; loadedMessages is the list built on the worker thread and
     * swapped into messages in onPostExecute.
     */
    private List<Messages> messages = new ArrayList<>();
    private List<Messages> adMessages = new ArrayList<>();
    private List<Messages> loadedMessages = new ArrayList<>();
    /**
     * Written by AdLoadTask on its worker thread; initDrawer reads AdID and InboxPosition from it,
     * so initDrawer runs only after AdLoadTask found a usable record.
     */
    private CTAds smartBannerAd = null;
    private SplashDialog splashDialog = null;
    private AdView bannerAdView;
    Button removeAdButton;
    LinearLayout adLayout;
    /**
     * Created in onCreate only after the config check; parseConfig and registerDevice use it, so
     * they rely on onCreate having got past that check.
     */
    MessageLoader requestHelper;
    /**
     * Registered in onCreate for screen on and off and for the message download action that
     * startMessageDownload and updateMessages broadcast. A non-null value later tells onDestroy
     * that both receivers were registered.
     */
    USBDetectReceiver usbDetectReceiver;
    // reloads the list when a background download has stored new messages
    private final BroadcastReceiver inboxUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Reloading during multi-select would replace the rows under the selected positions,
            // so updates are ignored while actionMode is set, and a later load picks them up.
            if (actionMode == null) {
                loadMessages();
            }
        }
    };
    Context context;
    WishRunnable wishRunnable;
    /**
     * True while the list shows only unread messages from the last 24 hours; loadMessages then
     * goes through showUnreadBanner instead of a full reload.
     */
    private boolean unreadMode = false;
    /**
     * loadMessages runs only while this is true; when it is false, the next call is skipped and
     * the flag is set back to true. onActivityResult clears it after request 100 ends without
     * RESULT_OK, and processIntent sets it again.
     */
    private boolean skipNextLoad = true;

    /**
     * Posted on splashHandler by SplashDialog so the splash closes by itself; dismissSplash
     * removes it again.
     */
    final Runnable splashDismissTask = new Runnable() {
        @Override
        public void run() {
            dismissSplash();
        }
    };
    // endregion
    // region [=== View Pointers ===]
    /************* Region View Pointers *************/
    LinearLayout revealItems;
    ImageButton directoryButton;
    ImageButton matrimonyButton;
    ImageButton marketButton;
    ImageButton orgButton;
    ImageButton settingsButton;
    ImageButton jobsButton;

    TextView directoryLabel;
    TextView matrimonyLabel;
    TextView marketLabel;
    TextView orgLabel;
    TextView settingsLabel;
    TextView jobsLabel;

    EditText chatText;

    ImageView selectImage;

    FloatingActionButton sendButton;

    ImageView croutonCloseIcon;

    RelativeLayout uploadLayout;

    RelativeLayout croutonView;

    RelativeLayout croutonBackView;

    ImageView uploadImage;

    TextView uploadStatusText;

    TextView croutonText;

    /**
     * Null until the first reveal; collapseReveal replaces it with its reversed animator, and the
     * isRunning checks keep taps and the back key from interrupting a running animation.
     */
    SupportAnimator revealAnimator;
    // endregion
    // region [=== Action Mode ===]
    /************* Region Action Mode *************/
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // creates the delete menu of the action mode
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Switches the theme colors to a gray set while rows are selected; onDestroyActionMode
            // restores the normal set.
            AppUtils.applyThemeColors(context, "#616161", "#757575", "#E9E9E9");
            mode.getMenuInflater().inflate(R.menu.delete_msg_menu, menu);
            return true;
        }

        // nothing to prepare
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the delete item is handled. It asks for confirmation and returns true, so the
            // click is consumed; any other item returns false.
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    DialogHelper dialog = new DialogHelper(context);
                    dialog.setListener(new DialogHelper.DialogCallback() {
                        @Override
                        public void onPrimaryAction() {
                            // Selected positions are walked from last to first, so each removal
                            // leaves the lower positions that are still to be removed unchanged;
                            // for a selection of 1 and 4, row 4 goes first, then row 1.
                            List<Integer> selectedItems = messageAdapter.getSelectedPositions();
                            for (int i = selectedItems.size() - 1; i >= 0; i--) {
                                // The stored row is soft-deleted before the adapter removes it,
                                // because markMessageDeleted reads the message through
                                // messageAdapter.getItem at this same position.
                                markMessageDeleted(selectedItems.get(i).intValue());
                                messageAdapter.removeMessage(selectedItems.get(i).intValue());
                            }
                            actionMode.finish();
                            fab.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSecondaryAction() {
                            // Declining only ends the mode; onDestroyActionMode then clears the
                            // selection.
                            actionMode.finish();
                            fab.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
                    dialog.showErrorDialog("Delete", "Do you want to delete this message", "Yes", "No", true);
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the receiver, onResume and the tap handlers treat the screen
            // as normal again.
            actionMode = null;
            messageAdapter.clearSelection();
            fab.setVisibility(View.VISIBLE);
            AppUtils.applyThemeColors(context, "#2e4c7a", "#355689", "#E9E9E9");
        }
    };
    // endregion
    // region [=== Life Cycle Events ===]
    /************* Region Life Cycle Events *************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        // Every helper and callback in this class uses context, so it is set before anything else
        // runs.
        context = this;
        setCheckedItem(1);
        // Without a config URL the inbox cannot load, so this screen closes; the language picker
        // opens first when no language has been chosen, else the community list.
        if (VVPollApp.getConfigUrl().length() == 0) {
            if (!VVPollApp.getSelectLang()) {
                Intent selectLang = new Intent(context, SelectLangActivity.class);
                startActivity(selectLang);
            } else
                AppUtils.launchCommClassification(context, null, 1);
            finish();
            return;
        }
        requestHelper = new MessageLoader();
        // setupToolbar binds the banner views that later list loads write to, before
        // setupImageList creates the adapter.
        setupToolbar();
        progressBar = findViewById(R.id.progressBar);
        AppUtils.tintProgressBar(context, progressBar);

        progressText = findViewById(R.id.progressText);
        progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
        AppUtils.applyNativeFace(context, progressText);
        // The progress views start hidden; UpdateMessagesTask shows them only while the adapter is
        // empty.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        setSearchHint(VVPollApp.getInstance().translate(VVPollApp.getCommName()), true);

        // The receiver's Handler is created on the main thread, so onResult runs there and may
        // touch views.
        messagesResultReceiver = new UpdateMessagesResultReceiver(new Handler());
        messagesResultReceiver.setListener(this);
        usbDetectReceiver = new USBDetectReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.miraren.android.action.broadcastmsgdownload");
        registerReceiver(usbDetectReceiver, filter);
        // Both receivers stay registered until onDestroy, so they also fire while the screen is in
        // the background.
        registerReceiver(inboxUpdateReceiver, new IntentFilter("com.miraren.updateInboxMessagesAction"));

        uploadImage = findViewById(R.id.ivUpload);
        uploadLayout = findViewById(R.id.layoutMsgUpload);
        uploadStatusText = findViewById(R.id.txtUploadStatus);
        setupImageList();
        setupToolbar2();
        AppUtils.trackDailyOnce(context, "App Open", true);
        // After recreation the saved state is non-null, so the launch intent is not handled again
        // and a splash or notification action runs only once. This runs after setupImageList
        // because processIntent uses uploadLayout and the layout manager.
        if (savedInstanceState == null) {
            processIntent(getIntent());
        }
        startAdLoad();
        if (AppUtils.trackAutoStart(context)) {
            loadAutoStartHelp();
        }
        // false stamps the trigger time in the service record, unlike the resume path, which
        // passes true; see startMessageDownload.
        startMessageDownload(false);
        // Returns at once while no config is cached; parseConfig calls it again once the config
        // has arrived.
        startFcmRegistration();
    }

    /**
     * Binds the reveal menu (API 15 and up only), the compose hint and the send controls. The send
     * button and the chat field share one behavior: while uploads are pending they open the upload
     * progress screen, otherwise the send-options dialog.
     */
    private void setupToolbar2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            bindRevealMenu();
            RelativeLayout revealMenuLayout = findViewById(R.id.layoutRevealMenu);
            revealMenuLayout.setVisibility(View.VISIBLE);
            revealMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        toggleReveal();
                    }
                }
            });
        }
        chatText = findViewById(R.id.chat_text);
        createAvatarImage();
        sendButton = findViewById(R.id.fabSendMsg);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbManager store = messageStore;
                boolean resend = false;
                // Counts upload rows by passing status 0; when that count is zero, the stored
                // upload entries are deleted before the send options are shown.
                int pendingCount = store.getMessageImageUploadCount(0);
                if (messageStore.getMessageImageUploadCount(0) == 0) {
                    messageStore.deleteMessageImageUploadEntry();
                }
                if (pendingCount > 0) {
                    // resend is true only when no Volley request with the upload adapter's tag
                    // prefix is queued, so the progress screen is asked to send again; while
                    // uploads are in flight it only shows their progress.
                    if (RequestManager.getInstance().getRequestQueue().isQueueEmpty(UploadImageAdapter.TAG_PREFIX)) {
                        resend = true;
                    }
                    openUploadProgress(resend);
                } else {
                    showSendOptions();
                }
            }
        });
        selectImage = findViewById(R.id.select_msg_img);
        // The chat field is not focusable, so tapping it opens no keyboard and runs the same
        // handler as the send button.
        chatText.setFocusable(false);
        chatText.setClickable(true);
        chatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbManager store = messageStore;
                boolean resend = false;
                int pendingCount = store.getMessageImageUploadCount(0);
                if (messageStore.getMessageImageUploadCount(0) == 0) {
                    messageStore.deleteMessageImageUploadEntry();
                }
                if (pendingCount > 0) {
                    if (RequestManager.getInstance().getRequestQueue().isQueueEmpty(UploadImageAdapter.TAG_PREFIX)) {
                        resend = true;
                    }
                    openUploadProgress(resend);
                } else {
                    showSendOptions();
                }
            }
        });
    }

    private void startAdLoad() {
        AdLoadTask adLoadTask = new AdLoadTask();
        adLoadTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        resumed = true;
        // An empty index path means no config has been loaded yet. Online, the config is fetched
        // behind a blocking progress dialog; offline, the retry dialog with id 12 is shown.
        // Nothing else in onResume runs in that case.
        if (ConfigManager.shared().getIndexPath().length() == 0) {
            try {
                if (AppUtils.isNetworkConnected()) {
                    refreshProfileDialog();
                } else {
                    AppUtils.showActionDialog(context,
                            context.getResources().getString(R.string.no_internet),
                            "Connect Internet to receive community Messages",
                            VVPollApp.getInstance().translate("Try Again"),
                            VVPollApp.getInstance().translate("Connect"),
                            12, true);
                }
            } catch (Exception e) {
                AppUtils.logError(context, "Inbox OnResume error :", e);
            }
        } else {
            // A forced update takes priority: when the server's app version is newer than the
            // installed one and force is set, the alarm is cancelled and the update dialog with id
            // 13 replaces the normal resume work.
            if (ConfigManager.shared().getUpdatedAppVersion() > VVPollApp.getAppVersion(VVPollApp.getInstance().getApplicationContext())
                    && ConfigManager.shared().IsForceUpdate()) {

                ((VVPollApp) getApplication()).cancelAlarm();
                // Only below API 26 is MsgIntentService stopped explicitly here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent intent = new Intent(VVPollApp.getInstance().getApplicationContext(), MsgIntentService.class);
                    stopService(intent);
                }

                AppUtils.showActionDialog(context, "Important update",
                        "To continue using " + getResources().getString(R.string.app_name) + ",an update is required.",
                        "Update", "", 13, false);

            } else {
                if (nativeAdManager != null) {
                    nativeAdManager.resumeAds();
                }
                // For non-English users the app language follows the community's default language
                // from the config.
                if (!VVPollApp.getInstance().getLanguage().equals("ENG")) {
                    AppUtils.setVpLanguage(ConfigManager.shared().getDefaultLanguage());
                }
                refreshMenu(R.layout.activity_inbox);
                refreshLabels();
                createAvatarImage();
                // An empty adapter means nothing has been shown yet, so the header image is reset
                // to its default.
                if (messageAdapter.getItemCount() == 0) {
                    refreshLayout();
                }
                setSearchHint(VVPollApp.getInstance().translate(VVPollApp.getCommName()), true);

                Calendar c = Calendar.getInstance();
                // The alarm is rescheduled when the last schedule is at least the interval plus 5
                // minutes old, or lies in the future after a clock change. With a 15 minute
                // interval, a schedule made 20 or more minutes ago is renewed.
                if (AppUtils.minutesBetween(VVPollApp.getAlarmLastSchedule(), c.getTimeInMillis()) >= ConfigManager.shared().getScheduleIntervalInMin() + 5
                        || VVPollApp.getAlarmLastSchedule() > c.getTimeInMillis()) {
                    ((VVPollApp) getApplication()).scheduleAlarm(ConfigManager.shared().getServiceIntervalTime());
                    VVPollApp.setAlarmLastSchedule(c.getTimeInMillis());
                }

                CacheRecord rec = VVPollApp.getServiceAvailability();
                if (rec != null) {
                    // Times later than now can only come from a device clock that was set back, so
                    // they are pulled to now; the age checks in startMessageDownload then measure
                    // from a time that has already passed.
                    if (rec.getUpdatedAt() == 0 || rec.getUpdatedAt() > System.currentTimeMillis()) {
                        rec.setUpdatedAt(System.currentTimeMillis());
                    }
                    if (rec.getLastTriggerTime() > System.currentTimeMillis()) {
                        rec.setLastTriggerTime(System.currentTimeMillis());
                    }
                    VVPollApp.setServiceAvailability(rec);
                }

                // true means a download is triggered only when the record is stale and more than
                // 30 seconds have passed since the last trigger.
                startMessageDownload(true);

                // GMT yyyyMMdd strings act as day keys, so the server date check and the read
                // marking below each run at most once per GMT day.
                SimpleDateFormat sdfTicker = new SimpleDateFormat("yyyyMMdd");
                sdfTicker.setTimeZone(TimeZone.getTimeZone("GMT"));

                if (!VVPollApp.getDateChecked().equals(sdfTicker.format(c.getTimeInMillis()))) {
                    // The day key is stored only when the request is actually sent, so a resume
                    // while offline leaves the check for a later resume.
                    if (AppUtils.isNetworkConnected() && !VVPollApp.isStopNative()) {
                        VVPollApp.setDateChecked(sdfTicker.format(c.getTimeInMillis()));
                        Profiles basicProfile = Profiles.shared().getProfile();
                        Map<String, String> params = new HashMap<>();
                        params.put("f", "GetUTCDate");
                        params.put("ClientID", String.valueOf(basicProfile.ClientID));
                        requestServerDate(ConfigManager.shared().getV1ApiUrlPath(), params);
                    }
                }

                // Once per GMT day, markMessageAsRead is given the GMT day key three days back.
                if (!VVPollApp.getReadMark().equals(sdfTicker.format(c.getTimeInMillis()))) {
                    VVPollApp.setReadMark(sdfTicker.format(c.getTimeInMillis()));
                    c.add(Calendar.DAY_OF_YEAR, -3);
                    String last = sdfTicker.format(c.getTime());
                    DbManager.getInstance().markMessageAsRead(last);
                }

                // When the stored value differs from 39, it is set to 39 and the auto-start help
                // is loaded, so the help loads once until that stored value changes again.
                if (VVPollApp.getInstance().getCTVersionCode() != 39) {
                    VVPollApp.getInstance().setCTVersionCode(39);
                    loadAutoStartHelp();
                }

                // Clears the notification that opened the screen, or all notifications when none
                // was recorded.
                dismissNotification();

                // Posted so it runs after the pending layout pass; the spinner then stops in
                // onRefreshResult, or at once when a message service is already running.
                if (VVPollApp.getInstance().isPullToRefresh()) {
                    swipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                            swipeRefresh.setRefreshing(true);
                            startMessageService();
                        }
                    });
                }

                // Unread mode needs a logged-in user, so it ends after a logout.
                if (!VVPollApp.getInstance().getSessionManager().isLoggedIn() && unreadMode) {
                    unreadMode = false;
                    croutonCloseIcon.setVisibility(View.GONE);
                }

                // During multi-select the list is not reloaded, which would shift the selected
                // positions; the fab stays hidden instead.
                if (actionMode != null) {
                    fab.setVisibility(View.GONE);
                } else {
                    loadMessages();
                }

                clearPending();

                // Asks the server about locally stored change requests; the reply goes to
                // resolveMarketCategory.
                updateChangeRequestStatus();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A running inbox can receive a new intent, so splash and notification extras are handled
        // here just as in onCreate.
        processIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 100, any result other than RESULT_OK clears skipNextLoad, so the
        // loadMessages in the onResume that follows is skipped once.
        if (requestCode == 100) {
            if (resultCode != Activity.RESULT_OK) {
                skipNextLoad = false;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Storage permission is requested on every start; when it is granted app data is migrated,
        // and when it is denied the activity finishes.
        new ConnectivityChecker(context, new ConnectivityChecker.PermissionCallback() {
            @Override
            public void onGranted() {
                CTFileUtils.migrateAppData();
            }

            @Override
            public void onDenied() {
                ((Activity) context).finish();
            }
        }).requestStoragePermission();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the ad cache, including IsRead flags set by markMessageRead; hideKeyboard then
        // cancels the tagged requests that are still open.
        AdMessageCache.getInstance().saveAds();
        hideKeyboard();
    }

    @Override
    public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        if (nativeAdManager != null) {
            nativeAdManager.pauseAds();
        }
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        try {
            // A non-null usbDetectReceiver means onCreate got past the config check and registered
            // both receivers; when onCreate finished early, neither exists and neither is
            // unregistered.
            if (usbDetectReceiver != null) {
                unregisterReceiver(usbDetectReceiver);
                unregisterReceiver(inboxUpdateReceiver);
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            dismissSplash();
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
            AppUtils.logError(context, "InboxActivity onDestroy error:", e);
        }
        // Banner and native ad cleanup sits outside the try, so a failure above does not skip it.
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        hideKeyboard();
        if (nativeAdManager != null) {
            nativeAdManager.destroyAds();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by the first state that applies, in this order: open drawer,
        // multi-select, open reveal menu, unread mode, then an exit prompt when this activity is
        // the task root; only otherwise does the default back action run.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (isDrawerOpen()) {
            closeDrawer();
            return true;
        } else if (actionMode != null) {
            actionMode.finish();
            messageAdapter.clearSelection();
            fab.setVisibility(View.VISIBLE);
            return true;
        } else if (revealAnimator != null && !revealAnimator.isRunning() && revealed) {
            collapseReveal();
            return true;
        } else if (unreadMode) {
            unreadMode = false;
            // Leaving unread mode reloads the full list and returns to the top.
            loadMessages();
            scrollToTop();
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && isTaskRoot()) {
            AppUtils.showActionDialog(context, "Close", "Exit from " + context.getResources().getString(R.string.app_name),
                    "Yes", "No", 26, true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the smart banner ad view. It goes in the top ad layout when InboxPosition is Top and
     * in the bottom one otherwise, stays hidden until onAdLoaded and is hidden again on failure.
     * AdLoadTask calls this only when a banner record passed its checks.
     */
    protected void initDrawer() {
        bannerAdView = new AdView(context);
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId(smartBannerAd.AdID);
        LinearLayout adLayoutView = null;
        if (smartBannerAd.InboxPosition.equals("Top")) {
            adLayoutView = findViewById(R.id.ad_top_layout);
        } else {
            adLayoutView = findViewById(R.id.ad_bottom_layout);
        }
        adLayout = adLayoutView;
        adLayout.setVisibility(View.GONE);
        adLayout.addView(bannerAdView);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLoaded() {
                adLayout.setVisibility(View.VISIBLE);
                bannerAdView.setVisibility(View.VISIBLE);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Cancels in-flight Volley requests by tag. Each tag must match the one used when the request
     * was queued: server date, profile image, registration status and basic profile, the last two
     * with the community ID appended. onStop and onDestroy call it.
     */
    public void hideKeyboard() {
        try {
            VVPollApp.getInstance().cancelRequests("Request Server date");
            VVPollApp.getInstance().cancelRequests("Request Person Image");
            VVPollApp.getInstance().cancelRequests("Request GetRegStatus" + String.valueOf(ConfigManager.shared().getCommunityID()));
            VVPollApp.getInstance().cancelRequests("Request Basic Profile " + String.valueOf(ConfigManager.shared().getCommunityID()));

        } catch (Exception e) {
            AppUtils.logError(context, "Inbox cancelPendingRequests error:", e);
        }
    }

    // endregion
    // region [=== Profile Methods ===]
    /************* Region Profile Methods *************/
    public void loadProfileHeader() {
        // Runs on pull-to-refresh. Without a config it behaves like onResume's config branch; with
        // one, it checks the server date and starts a message update, whose result stops the
        // spinner.
        if (ConfigManager.shared().getIndexPath().length() == 0) {
            try {
                if (AppUtils.isNetworkConnected()) {
                    refreshProfileDialog();
                } else {
                    AppUtils.showActionDialog(context,
                            context.getResources().getString(R.string.no_internet),
                            "Connect Internet to receive community Messages",
                            VVPollApp.getInstance().translate("Try Again"),
                            VVPollApp.getInstance().translate("Connect"),
                            12, true);
                }
            } catch (Exception e) {
                AppUtils.logError(context, "Inbox onClickRefresh Config Reload error :", e);
            }
        } else {
            if (AppUtils.isNetworkConnected() && !VVPollApp.isStopNative()) {
                Profiles basicProfile = Profiles.shared().getProfile();
                Map<String, String> params = new HashMap<>();
                params.put("f", "GetUTCDate");
                params.put("ClientID", String.valueOf(basicProfile.ClientID));
                requestServerDate(ConfigManager.shared().getV1ApiUrlPath(), params);
            }

            updateMessages();
        }
    }

    /**
     * Decides what the banner shows after each list load. Not logged in: Please Login. Logged in
     * without a profile: logout. Registration not approved: the register prompt. Approved: the
     * header image is loaded, and the banner shows the unread count only when the ShowUnreadOption
     * preference is on and unread messages exist; otherwise the banner hides and unread mode ends.
     */
    public void showLoginOrRegister() {
        String crouton = "Please Login";
        if (VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            croutonView.setVisibility(View.VISIBLE);
            Profiles basicProfile = Profiles.shared().getProfile();
            // A logged-in session without a usable profile ID is logged out.
            if ((basicProfile == null) || (basicProfile.ProfileID == 0)) {
                VVPollApp.getInstance().getSessionManager().logoutUser(context);
                return;
            } else {
                if (!VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
                    if (AppUtils.isNetworkConnected() && !VVPollApp.isStopNative()) {
                        // The prompt is shown at once from the stored status; when online,
                        // requestRegStatus refreshes it through parseRegStatus.
                        showRegisterPrompt();
                        requestRegStatus();
                    } else {
                        showRegisterPrompt();
                    }
                    return;
                } else {
                    if (basicProfile.ImageURL.length() != 0) {
                        // The header image is taken from Volley's cache when present, so no
                        // request is made; otherwise it is fetched when online, cached, with a 20
                        // s timeout and 2 retries.
                        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
                        Cache.Entry entry = cache.get(basicProfile.ImageURL);

                        if (entry == null) {
                            if (AppUtils.isNetworkConnected()) {
                                ResizableImageRequest r = new ResizableImageRequest(basicProfile.ImageURL,
                                        createImageListener(), 0, 0, Bitmap.Config.ARGB_8888, createImageErrorListener());

                                r.setShouldCache(true);
                                r.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0F));
                                r.setPriority(Request.Priority.HIGH);
                                RequestManager.getInstance().addToRequestQueue(r, "Request Person Image");

                            }
                        } else {
                            setProfileImageBytes(entry.data, R.layout.activity_inbox);
                        }
                    } else {
                        // Without an image URL the basic profile is requested;
                        // handleBasicProfileResponse stores ImageURL140 and then loads that image.
                        requestBasicProfile(basicProfile.ProfileID);
                    }

                    SharedPreferences splashPrefs = context.getSharedPreferences("SplashPref",
                            Context.MODE_PRIVATE);
                    if (splashPrefs.getBoolean("ShowUnreadOption", false)) {
                        // 86400000 ms is 24 hours, so only messages from the last day count as
                        // new.
                        int count = DbManager.getInstance().getUnreadMessagesCount(System.currentTimeMillis() - 86400000L);
                        if (count > 0) {
                            croutonCloseIcon.setVisibility(View.GONE);
                            crouton = AppUtils.translateDigits(count) + " " + VVPollApp.getInstance().translate("New Messages");
                        } else {
                            unreadMode = false;
                            croutonView.setVisibility(View.GONE);
                            return;
                        }
                    } else {
                        unreadMode = false;
                        croutonView.setVisibility(View.GONE);
                        return;
                    }
                }
            }
        } else {
            // When logged out, the header image is cleared and the banner keeps its default Please
            // Login text.
            setProfileImageBytes((byte[]) null, R.layout.activity_inbox);
        }

        showCroutonText(crouton);
    }

    /**
     * The text is translated and shown in the native font, and the banner becomes clickable; its
     * click handler from setupToolbar opens the profile or unread mode.
     */
    private void showCroutonText(String text) {
        croutonText.setText(VVPollApp.getInstance().translate(text));
        AppUtils.applyNativeFace(context, croutonText);
        croutonView.setVisibility(View.VISIBLE);
        croutonView.setClickable(true);
    }

    /**
     * Shows Register when no registration request exists (id 0), otherwise the request's current
     * status text.
     */
    private void showRegisterPrompt() {
        setHeaderImage(R.layout.activity_inbox, (Bitmap) null);
        showCroutonText(VVPollApp.getRegReqId() == 0L ? "Register" : VVPollApp.getRegReqStatus());
    }

    private void onBasicProfileResponse(String response, String cacheKey) {
        handleBasicProfileResponse(response, cacheKey);
    }

    /**
     * Applies a GetBasicProfile reply. On status 0 the cached reply under cacheKey is removed, so
     * the next request goes to the server, and a logout-and-login navigation opens the login
     * dialog. On status 1 with KeepSame the stored profile is updated, with the 140 image URL as
     * ImageURL, and the header image is loaded from cache or network. A parse failure also drops
     * the cached reply.
     */
    private void handleBasicProfileResponse(String response, String cacheKey) {
        try {
            GetJSONResponseHelper.GetBasicProfileResponse profileResponse = new Gson().fromJson(response,
                    GetJSONResponseHelper.GetBasicProfileResponse.class);
            Profiles basicProfile = Profiles.shared().getProfile();
            if (basicProfile == null) {
                basicProfile = new Profiles();
            }
            if (profileResponse.Status == 0) {
                RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
                if (profileResponse.Navigation.equalsIgnoreCase(context.getResources()
                        .getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "Login", profileResponse.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                }
            } else if (profileResponse.Status == 1 && profileResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                basicProfile.ProfileID = profileResponse.ProfileID;
                basicProfile.Gender = profileResponse.Gender;
                basicProfile.ImageURL = profileResponse.ImageURL140;
                basicProfile.OriginalImageURL = profileResponse.OriginalImageURL;
                basicProfile.Name = profileResponse.FullName;
                basicProfile.MaritalStatus = profileResponse.MaritalStatus;
                // The server sends these flags as integers; 1 maps to true and any other value to
                // false.
                basicProfile.IsAlive = profileResponse.IsAlive == 1;
                basicProfile.IsActive = profileResponse.IsActive == 1;
                basicProfile.Village = profileResponse.Native;
                basicProfile.Suburb = profileResponse.Area;
                Profiles.shared().InsertProfile(basicProfile);
                Profiles.shared().UpdateBasicProfile(basicProfile);
                if (basicProfile.ImageURL.length() != 0) {
                    Cache.Entry entry = RequestManager.getInstance().getRequestQueue().getCache().get(basicProfile.ImageURL);
                    if (entry == null) {
                        if (AppUtils.isNetworkConnected()) {
                            ResizableImageRequest r = new ResizableImageRequest(basicProfile.ImageURL, createImageListener(), 0, 0,
                                    Bitmap.Config.ARGB_8888, createImageErrorListener());
                            r.setShouldCache(true);
                            r.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0F));
                            r.setPriority(Request.Priority.HIGH);
                            RequestManager.getInstance().addToRequestQueue(r, "Request Person Image");
                        }
                    } else {
                        setProfileImageBytes(entry.data, R.layout.activity_inbox);
                    }
                }
            }
        } catch (Exception e) {
            RequestManager.getInstance().getRequestQueue().getCache().remove(cacheKey);
            AppUtils.logError(context, "JSON Error updateBasicProfile :", e);
        }
    }

    /**
     * Both image callbacks update the header: a loaded bitmap is shown, and a failed load resets
     * the header to its default.
     */
    private Response.Listener<Bitmap> createImageListener() {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                setHeaderImage(R.layout.activity_inbox, bitmap);
            }
        };
    }

    private Response.ErrorListener createImageErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setHeaderImage(R.layout.activity_inbox, (Bitmap) null);
            }
        };
    }

    // endregion
    // region [=== Messages/Message Loading Methods ===]
    /************* Region Messages/Message Loading Methods *************/
    private void loadMessages() {
        // A false skipNextLoad swallows exactly one call and sets the flag back to true.
        if (!skipNextLoad) {
            skipNextLoad = true;
            return;
        }
        // In unread mode the banner path reloads only unread rows; otherwise the full list is
        // built on a worker thread.
        if (unreadMode) {
            showUnreadBanner();
        } else {
            UpdateMessagesTask loadTask = new UpdateMessagesTask();
            loadTask.execute();
        }
    }

    /**
     * Runs on the main thread and fetches unread messages from the last 24 hours. When none are
     * left it ends unread mode and falls back to a full load, which cannot come back here because
     * unreadMode is now false.
     */
    private void loadUnreadMessages() {
        messages = DbManager.getInstance().getAllMessages(true, System.currentTimeMillis() - 86400000L);
        if (messages.size() > 0) {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            messageAdapter.setMessages(messages);
            swipeRefresh.setRefreshing(false);
            checkWishStatus(inboxList);
        } else {
            unreadMode = false;
            loadMessages();
        }
    }

    /**
     * Builds ad rows from the cached ad list: each type 4 entry becomes one business vendor row,
     * and each type 2 entry becomes an image row when its thumbnail is stored. Returns an empty
     * list when the stored ad-free reply turns inline ads off; Gson turns an empty stored string
     * into null, which keeps ads on. Called on the main thread from onPreExecute, and on the
     * worker thread from updatePushMessages when nothing was prepared.
     */
    private List<Messages> getMessageAds() {
        List<Messages> tempMessages = new ArrayList<Messages>();
        try {
            SharedPreferences adPrefs = context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
            GetJSONResponseHelper.IsAdFreeResponse rec = (new Gson()).fromJson(adPrefs.getString("IsAdFreeResponse", ""), GetJSONResponseHelper.IsAdFreeResponse.class);

            if (rec != null && !rec.ShowMiraRenAdvt) {
                return tempMessages;
            }

            JSONArray ads = AdMessageCache.getInstance().getCachedAds();

            for (int i = 0; i < ads.length(); i++) {
                JSONObject msg = ads.getJSONObject(i);
                // A type 4 entry refers to a business main category by ID; when no categories are
                // saved, it is skipped.
                if (msg.getInt("AdType") == 4) {
                    SharedPreferences mainCatPrefs = context.getSharedPreferences("BusinessMainCategoriesPref", Context.MODE_PRIVATE);
                    String catCSV = mainCatPrefs.getString("BusinessMainCategories", "");
                    if (catCSV.length() == 0) {
                        continue;
                    }

                    JSONArray catsArray = new JSONArray(catCSV);
                    // Only the first matching category that has vendors is used, and only its
                    // first vendor; the break below ends the category search.
                    for (int j = 0; j < catsArray.length(); j++) {
                        JSONObject cat = catsArray.getJSONObject(j);
                        if (msg.getString("ID").equals(cat.getString("ID"))) {
                            JSONArray bus = cat.getJSONArray("Vendors");
                            if (bus.length() > 0) {
                                try {
                                    Messages tempMsg = new Messages();
                                    tempMsg.MessageID = bus.getJSONObject(0).getString("ID");
                                    tempMsg.AnalyticsID = bus.getJSONObject(0).getString("AnalyticsID");
                                    tempMsg.Title = cat.getString("Name");
                                    tempMsg.messageType = 4;

                                    // OpenMarket categories link to an in-app market command
                                    // carrying the main category, category and vendor IDs; other
                                    // categories link to the vendor's own URL.
                                    if (cat.optBoolean("OpenMarket")) {
                                        tempMsg.ContentFile = "https://www.community-app.example?Command=Market&MainCategoryID=" +
                                                cat.getString("ID") + "&CategoryID=" + bus.getJSONObject(0).getString("CategoryID") +
                                                "&VendorID=" +
                                                tempMsg.MessageID;
                                    } else {
                                        tempMsg.ContentFile = bus.getJSONObject(0).getString("LinkURL");
                                    }
                                    tempMsg.ShowScroll = cat.optBoolean("ShowScroll");
                                    tempMsg.CategoryID = bus.getJSONObject(0).getString("CategoryID");
                                    tempMsg.MainCategoryID = cat.getString("ID");
                                    tempMessages.add(tempMsg);
                                    // The vendor array is replaced by its rotated copy from
                                    // AppUtils.rotateJsonArray and the categories are saved back,
                                    // so the next load reads the vendors in the rotated order.
                                    cat.put("Vendors", AppUtils.rotateJsonArray(context, bus, 0));

                                    SharedPreferences.Editor editor = mainCatPrefs.edit();
                                    editor.putString("BusinessMainCategories", catsArray.toString());
                                    editor.apply();
                                } catch (OutOfMemoryError e) {
                                    AppUtils.logError(context, "inbox getMessageAds OutOfMemoryError error :", e);
                                }
                                break;
                            }
                        }
                    }

                } else if (msg.getInt("AdType") == 2) {
                    // inJustDecodeBounds reads only the image size, so a stored thumbnail is
                    // detected without decoding it; outHeight is not positive when no image could
                    // be read.
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;

                    AppUtils.loadBitmapFromInternalStorage(context, msg.getString("ID"), "DDSplashThumbs", o);
                    if (o.outHeight > 0) {
                        Messages tempMsg = new Messages();
                        tempMsg.MessageID = msg.getString("ID");
                        tempMsg.AnalyticsID = msg.optString("AnalyticsID");
                        tempMsg.Title = msg.getString("MessageTitle");
                        tempMsg.NativeTitle = msg.getString("MessageNativeTitle");
                        tempMsg.ContentFile = msg.getString("LinkURL");
                        // IsFull makes the row type 2, otherwise it is type 1; openMessage treats
                        // both as ads.
                        tempMsg.messageType = msg.optBoolean("IsFull") ? 2 : 1;
                        tempMsg.IsRead = msg.getInt("IsRead");
                        tempMessages.add(tempMsg);
                    }
                }

            }
            // The cached ad order is rotated after each build, so the next build starts from a
            // different order.
            AdMessageCache.getInstance().rotateAds(0);
        } catch (Exception e) {
            AppUtils.logError(context, "inbox getMessageAds JSON error :", e);
        }

        return tempMessages;
    }

    /**
     * Runs off the main thread from UpdateMessagesTask and fills loadedMessages with inbox rows, ad
     * rows and the native ad slot; onPostExecute then shows it as messages.
     */
    private void updatePushMessages() {
        try {
            List<Messages> messages = DbManager.getInstance().getAllMessages(false, 0L);
            // The local list and loadedMessages are the same object from here on, so every insert
            // below also changes loadedMessages.
            loadedMessages = messages;
            SharedPreferences splashPrefs = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE);

            // MessageAdPosition is 1-based: the default 3 puts the first ad at index 2.
            Integer startPos = splashPrefs.getInt("MessageAdPosition", 3);

            // Ad rows are merged only when the inbox holds more than one message.
            if (DbManager.getInstance().getInboxMessagesCount() > 1) {
                Integer gap = splashPrefs.getInt("MessageAdGap", 2);

                // onPreExecute fills adMessages only when the adapter already has rows; otherwise
                // the ads are built here on the worker thread.
                if (adMessages.isEmpty()) {
                    adMessages = getMessageAds();
                }

                int lastAdPos = -1;
                int insertPos = startPos - 1;
                // Ads go at startPos - 1 and then every gap + 1 rows, and are appended when the
                // list is too short. With 10 messages, start 3 and gap 2, three ads land at
                // indexes 2, 5 and 8, and lastAdPos ends at 8.
                for (int i = 0; i < adMessages.size(); i++) {
                    if (messages.size() >= insertPos) {
                        messages.add(insertPos, adMessages.get(i));
                        lastAdPos = insertPos;
                    } else {
                        messages.add(adMessages.get(i));
                        lastAdPos = messages.size() - 1;
                    }
                    insertPos = insertPos + gap + 1;
                }
                // Cleared so the next load builds fresh ads instead of inserting the same rows
                // again.
                adMessages.clear();
                // The native slot is chosen once, between the first ad position and the last
                // inserted ad; with startPos 3 and lastAdPos 8 the call is pickRandomPosition(2,
                // 8).
                if (adPosition == -1 && lastAdPos != -1) {
                    adPosition = pickRandomPosition(startPos - 1, lastAdPos);
                }
            }

            // Without ad rows, a slot is chosen only if the list reaches startPos; start and end
            // are both startPos - 1, so the result is 0 or startPos - 1.
            if (adPosition == -1 && startPos != 0 && startPos <= messages.size()) {
                adPosition = pickRandomPosition(startPos - 1, startPos - 1);
            }
            // Adds the type 3 placeholder row only when a native ad view has already loaded.
            insertAdPlaceholder(adPosition);
        } catch (Exception e) {
            AppUtils.logError(context, "inbox updatePushMessagesTask doInBackground  error :", e);
        }
    }

    // Position of the native ad slot: the first slot by chance, else a random one between startPos and endPos.
    private int pickRandomPosition(int startPos, int endPos) {
        int position = 0;
        Integer zeroProbability = context.getSharedPreferences("SplashPref",
                Context.MODE_PRIVATE).getInt("ZeroIndexProbability", 0);

        // With ZeroIndexProbability z, a random integer from 1 to z - 1 is compared with z / 2,
        // and a match keeps slot 0. For z = 10 the draw is 1 to 9 and only 5 matches, about one
        // time in nine. A z of 0 never picks slot 0.
        if (zeroProbability != 0) {
            if ((int) (Math.random() * (zeroProbability - 1)) + 1 != zeroProbability / 2) {
                position = -1;
            }
        } else {
            position = -1;
        }
        if (position == -1) {
            // Otherwise the slot is drawn from startPos up to, but not including, the smaller of
            // endPos and computeNextAdPosition(startPos). With startPos 2, endPos 8 and gap 1, the
            // limit is 6 and the slot is 2 to 5; when the limit equals startPos, the result is
            // startPos.
            int lastPos = endPos >= computeNextAdPosition(startPos) ? computeNextAdPosition(startPos) : endPos;
            position = (int) (Math.random() * (lastPos - startPos)) + startPos;
        }
        return position;
    }

    private void insertAdPlaceholder(int adPosition) {
        if (adPosition >= 0 && nativeAdView != null) {
            Messages tempMsg = new Messages();
            tempMsg.messageType = 3;
            loadedMessages.add(adPosition, tempMsg);
        }
    }

    /**
     * Runs in onPostExecute after messages has been swapped in: it hands the native ad view to the
     * adapter and gives the placeholder row at adPosition an empty custom view. A position outside
     * the list or a missing ad view does nothing.
     */
    private void bindAdView(int adPosition) {
        if (adPosition >= 0 && adPosition < messages.size() && nativeAdView != null) {
            messageAdapter.addPendingAd(nativeAdView);
            Messages message = messages.get(adPosition);
            if (message.messageType == 3) {
                message.customView = new View(context);
            }
        }
    }

    /**
     * Returns adPosition + 2 + 2 × MessageAdGap, reading the gap with a default of 1 here, while
     * updatePushMessages reads the same key with a default of 2. With position 2 and gap 1 the
     * result is 6.
     */
    private int computeNextAdPosition(int adPosition) {
        Integer gap = context.getSharedPreferences("SplashPref",
                Context.MODE_PRIVATE).getInt("MessageAdGap", 1);

        return adPosition + 2 + gap * 2;
    }

    // endregion
    // region [=== Message Event Handlers ===]
    /************* Region Message Event Handlers *************/
    private void openMessage(final String adType, int delay) {
        // After delay ms, a NativeAdvt call creates a NativeAdManager and requests a native ad,
        // whose view arrives in onNativeAdLoaded; for any other type the task does nothing when it
        // runs.
        Handler mHandler = new Handler();
        Runnable myTask = new Runnable() {

            @Override
            public void run() {
                if (!"Interstitial".equals(adType) && "NativeAdvt".equals(adType)) {
                    nativeAdManager = new NativeAdManager(context);
                    nativeAdManager.requestNativeAd();
                }
            }
        };
        mHandler.removeCallbacks(myTask);
        mHandler.postDelayed(myTask, delay);
    }

    /**
     * Opens a tapped row. Ad rows (types 1, 2 and 4) are marked read in the ad cache, reported and
     * opened by their link: external URLs leave the app, and app command URLs go to
     * UrlCommandHandler. Only an unhandled command or an empty link falls through to
     * MessageActivity, which other rows open directly.
     */
    private void openMessage(String messageId, Messages currentMessage, int messagePosition) {
        int pos = messagePosition;
        if (currentMessage != null && (currentMessage.messageType == 1 ||
                currentMessage.messageType == 2 ||
                currentMessage.messageType == 4)) {

            markMessageRead(messageId);
            // For ad rows, the position passed on counts only the regular (type 0) rows above it:
            // in a list of message, message, ad, message, ad, tapping index 4 gives 3.
            pos = 0;
            for (int i = messagePosition - 1; i >= 0; i--) {
                if (messages.get(i).messageType == 0) {
                    ++pos;
                }
            }
        }

        if (currentMessage.messageType == 1 ||
                currentMessage.messageType == 2 ||
                currentMessage.messageType == 4) {
            AppUtils.sendAdReport(context, currentMessage.AnalyticsID, "Inbox");
            if (currentMessage.ContentFile.length() != 0) {
                if (!AppUtils.isMirarenUrl(currentMessage.ContentFile)) {
                    AppUtils.openUrlExternal(context, currentMessage.ContentFile);
                    return;
                } else {
                    UrlCommandHandler urlCommandHandler = new UrlCommandHandler(context, currentMessage.ContentFile);
                    if (urlCommandHandler.handleUrl()) {
                        return;
                    }
                }
            }
        }
        Intent msg = new Intent(this, MessageActivity.class);

        if (currentMessage.messageType == 4) {
            // Business rows pass their own data as JSON, with only @Expose fields serialized.
            msg.putExtra("com.miraren.EXTRA_MESSAGE", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(currentMessage));
        }
        msg.putExtra("com.miraren.EXTRA_MESSAGE_ID_KEY", messageId);
        msg.putExtra("com.miraren.EXTRA_MESSAGE_TYPE", currentMessage.messageType);
        msg.putExtra("com.miraren.EXTRA_MESSAGE_POSITION", pos);
        msg.putExtra("com.miraren.MESSAGE_UNREAD_MODE", unreadMode);
        startActivity(msg);
        AppUtils.overrideTransition(context, 1);
    }

    /**
     * Opens a splash ad's message as type 5 at position 0, clearing activities above an existing
     * MessageActivity; a JSON object without an ID opens nothing.
     */
    private void openMessageFromJson(JSONObject currentMessage) {
        try {
            Intent msg = new Intent(this, MessageActivity.class);
            msg.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            msg.putExtra("com.miraren.EXTRA_MESSAGE_ID_KEY", currentMessage.getString("ID"));
            msg.putExtra("com.miraren.EXTRA_MESSAGE_TYPE", 5);
            msg.putExtra("com.miraren.EXTRA_MESSAGE_POSITION", 0);
            msg.putExtra("com.miraren.MESSAGE_UNREAD_MODE", unreadMode);
            msg.putExtra("RedirectedActivity", context.getClass().getSimpleName());
            startActivity(msg);
            AppUtils.overrideTransition(context, 1);
        } catch (JSONException e) {
        }
    }

    /**
     * Only regular rows can be selected. The title shows the count, for example 3 selected, and
     * unselecting the last row ends the mode.
     */
    private void selectMessage(Messages currentMessage, int messagePosition) {
        if (currentMessage.messageType == 0) {
            messageAdapter.toggleSelection(messagePosition);

            if (messageAdapter.getSelectedCount() > 0) {
                fab.setVisibility(View.GONE);
                actionMode.setTitle(String.valueOf(messageAdapter.getSelectedCount()) + " selected");
            } else {
                fab.setVisibility(View.VISIBLE);
                actionMode.finish();
            }
        } else {
            Toast.makeText(context, "You cannot delete featured message",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Soft-deletes a row: the stored message stays, flagged deleted and read, with its summary,
     * thumbnail and content cleared. The cached thumbnail file under Thumbnails125 is removed only
     * when DbManager does not list that file name among the thumbnails for this message ID. A
     * message already deleted is left as it is.
     */
    private void markMessageDeleted(int position) {
        Messages msg = (Messages) messageAdapter.getItem(position);
        if (!msg.IsDeleted()) {
            if (!DbManager.getInstance().getMessageThumbnails(msg.MessageID).contains(msg.ThumbnailFile)) {
                RemoveCacheTask removeCacheTask = new RemoveCacheTask(ConfigManager.shared().getIndexPath()
                        + "Thumbnails125/" + msg.ThumbnailFile, o -> discard(o));
                // RemoveCacheTask runs asynchronously, and discard ignores its result.
                removeCacheTask.execute(new Void[0]);
            }
            msg.markDelete();
            msg.markRead();
            msg.Summary = "";
            msg.ThumbnailFile = "";
            msg.ContentFile = "";
            DbManager.getInstance().updateMessage(msg);
        }
    }

    private static void discard(Object result) {
    }

    /**
     * Sets IsRead on the matching entry of the cached ad list and writes the list back, and onStop
     * saves it; an ID that is not found changes nothing.
     */
    private void markMessageRead(String msgID) {
        try {
            JSONArray ads = AdMessageCache.getInstance().getCachedAds();

            for (int i = 0; i < ads.length(); i++) {
                JSONObject msg = ads.getJSONObject(i);
                if (msg.getString("ID").equals(msgID)) {
                    msg.putOpt("IsRead", 1);
                    break;
                }
            }

            AdMessageCache.getInstance().setCachedAds(ads);
        } catch (JSONException e) {
            AppUtils.logError(context, "inbox getMessageAnbox getMessageAds JSON error :", e);
        }
    }

    /**
     * true reloads the list, whose onPostExecute stops the spinner; false only stops the spinner.
     */
    public void onRefreshResult(boolean resultCode) {
        if (resultCode) {
            loadMessages();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    // endregion
    // region [=== RecyclerView ===]
    /************* Region RecyclerView *************/
    private void setupImageList() {
        inboxList = findViewById(R.id.inbox);
        layoutManager = new LinearLayoutManager(this);
        inboxList.setLayoutManager(layoutManager);

        InboxItemAnimator item = new InboxItemAnimator();
        inboxList.setItemAnimator(item);
        // Single mode lets only one row be swiped open at a time.
        messageAdapter = new PushMessageAdapter(context,
                R.layout.inbox_message);
        messageAdapter.setMode(Attributes.Mode.Single);
        inboxList.setHasFixedSize(false);
        inboxList.setAdapter(messageAdapter);

        swipeRefresh = findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // The spinner starts on, and the first list load stops it.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh creates the welcome message if it is missing, then refreshes the
                // config or the messages; offline it only stops the spinner.
                if (AppUtils.isNetworkConnected()) {
                    createWelcomeMessage();
                    loadProfileHeader();
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        inboxList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A drag cancels the pending wish status request; the status is requested again
                // for the rows that are visible when scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (wishRunnable != null) {
                        mHandler.removeCallbacks(wishRunnable);
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkWishStatus(recyclerView);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateSwipeEnabled();
            }
        });
    }

    /**
     * Pull-to-refresh is enabled only while row 0 is fully visible, so a downward swipe further
     * down the list scrolls instead of refreshing.
     */
    private void updateSwipeEnabled() {
        boolean newEnable = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
        swipeRefresh.setEnabled(newEnable);
    }

    private void scrollToTop() {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    /**
     * Collects the nonzero wish IDs of the visible rows and schedules one status request for them
     * after CTWish's delay. The last position is clamped to the adapter's item count.
     */
    private void checkWishStatus(RecyclerView recyclerView) {
        try {
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstPos = manager.findFirstVisibleItemPosition();
            int lastPos = manager.findLastVisibleItemPosition();
            if (firstPos == -1) {
                // list not laid out yet, retry shortly
                if (messages.size() > 0) {
                    // The retry repeats every 100 ms until the layout reports a position or
                    // messages becomes empty.
                    Handler retryHandler = new Handler();
                    Runnable retryTask = new Runnable() {
                        @Override
                        public void run() {
                            checkWishStatus(inboxList);
                        }
                    };
                    retryHandler.removeCallbacks(retryTask);
                    retryHandler.postDelayed(retryTask, 100L);
                }
                return;
            }
            ArrayList<Long> wishIds = new ArrayList<>();
            if (lastPos >= recyclerView.getAdapter().getItemCount()) {
                lastPos = recyclerView.getAdapter().getItemCount() - 1;
            }
            for (; firstPos <= lastPos; firstPos++) {
                Messages message = (Messages) ((PushMessageAdapter) recyclerView.getAdapter()).getItem(firstPos);
                if (message != null && message.WishID != 0L) {
                    wishIds.add(Long.valueOf(message.WishID));
                }
            }
            scheduleWishStatus(wishIds, CTWish.shared().getWishDelayTime());
        } catch (Exception e) {
            AppUtils.logError(context, "inbox getWishStatus error :", e);
        }
    }

    /**
     * Does nothing when there are no IDs or wishes are disabled. The new runnable is kept in
     * wishRunnable, so the scroll listener can cancel it.
     */
    private void scheduleWishStatus(ArrayList<Long> wishIds, int delay) {
        if (wishIds.size() != 0 && CTWish.shared().IsWishEnabled()) {
            wishRunnable = new WishRunnable(wishIds);
            mHandler.removeCallbacks(wishRunnable);
            mHandler.postDelayed(wishRunnable, delay);
        }
    }

    // endregion
    // region [=== Create Messages ===]
    /************* Region Create Messages *************/
    private void loadAutoStartHelp() {
        // Needs a loaded config; parseConfig calls this again after it loads one.
        if (ConfigManager.shared().getIndexPath().length() == 0) {
            return;
        }

        AutoStartHelpLoader autoStartHelpLoader = new AutoStartHelpLoader(context);
        autoStartHelpLoader.loadAutoStartHelp(new AutoStartHelpLoader.AutoStartHelpListener() {
            @Override
            public void onAutoStartHelpReady(GetJSONResponseHelper.GetAutoStartHelpResponse autoStartHelpResponse) {
                // The help row is found by the MsgAutoStartHelp marker in Summary, so repeated
                // loads update one row instead of adding new ones.
                Messages message = DbManager.getInstance().getMessageByColumn("Summary", "MsgAutoStartHelp");
                if (message == null) {
                    message = new Messages();
                }

                Calendar c = Calendar.getInstance();
                message.DateTimeSent = c.getTimeInMillis();
                message.PostScheduleDateTime = c.getTimeInMillis();
                message.IsDisplayToUser = 1;
                message.IsProcessed = 1;

                message.Title = autoStartHelpResponse.Title;
                message.NativeTitle = autoStartHelpResponse.NativeTitle;
                message.ThumbnailFile = autoStartHelpResponse.ThumbnailUrl;
                message.ContentFile = autoStartHelpResponse.MessageUrl;
                message.IsForAll = 1;
                message.IsRead = 0;
                message.IsAlertProcessed = 1;
                message.IsDeleted = 0;
                message.Summary = "MsgAutoStartHelp";
                // A new help row is dated 10 days before the first message, or before the welcome
                // message when there is no first message date, and its ID is that day key plus 1,
                // while the welcome row uses plus 0. Without any reference date it is not saved on
                // this pass.
                if (message.getMessageId().isEmpty()) {
                    String refDate = DbManager.getInstance().getFirstMessageDate();
                    if (refDate.isEmpty()) {
                        Messages refMessage = DbManager.getInstance().getMessageByColumn("Title",
                                "Welcome to " + VVPollApp.getCommName());
                        if (refMessage != null) {
                            refDate = refMessage.MessageDate;
                        }
                    }
                    if (!refDate.isEmpty()) {
                        c.setTimeInMillis(AppUtils.parseDateToMillis(refDate, "yyyyMMdd", "GMT"));
                        c.add(Calendar.DAY_OF_YEAR, -10);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String clearDate = sdf.format(c.getTime());
                        message.MessageID = clearDate + String.valueOf(1);
                        message.MessageDate = clearDate;
                        DbManager.getInstance().saveMessageHeader(message);
                    }
                } else {
                    DbManager.getInstance().updateMessage(message);
                }
                loadMessages();
            }
        });
    }

    /**
     * Creates the welcome row once per community name, dated 10 days before today in GMT, with
     * that day key plus 0 as its ID. Returns the new row, or null when one already exists, which
     * refreshMessage ignores.
     */
    private Messages createWelcomeMessage() {
        Messages tempMsg = null;
        if (!DbManager.getInstance().doesMessageExist("Welcome to " + VVPollApp.getCommName())) {
            Calendar c = Calendar.getInstance();
            tempMsg = new Messages();
            tempMsg.DateTimeSent = c.getTimeInMillis();
            tempMsg.PostScheduleDateTime = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_YEAR, -10);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String clearDate = sdf.format(c.getTime());
            tempMsg.MessageID = clearDate + String.valueOf(0);
            tempMsg.MessageDate = clearDate;
            tempMsg.IsDisplayToUser = 1;
            tempMsg.IsProcessed = 1;
            tempMsg.Title = "Welcome to " + VVPollApp.getCommName();
            // In English, the native title uses the community name's GUJ translation when one
            // exists: with no translation the English title is repeated, and a name whose first
            // character has font type 2 gets the GUJ welcome phrase after it. Other languages
            // translate the name and the phrase directly.
            if (VVPollApp.getInstance().getLanguage().equals("ENG")) {
                String cName = DbManager.getInstance().getTransValue("GUJ",
                        VVPollApp.getCommName());
                if (cName.length() == 0) {
                    tempMsg.NativeTitle = "Welcome to " + VVPollApp.getCommName();
                } else if (AppUtils.getFontTypeForCharacter(cName.toCharArray()[0]) == 1) {
                    if ("HIN".equals(VVPollApp.getInstance().getLanguage())) {
                        tempMsg.NativeTitle = cName + " " +
                                DbManager.getInstance().getTransValue("HIN",
                                        "Welcome to");
                    } else if ("MAR".equals(VVPollApp.getInstance().getLanguage())) {
                        tempMsg.NativeTitle = cName + " " +
                                DbManager.getInstance().getTransValue("MAR",
                                        "Welcome to");
                    }
                } else if (AppUtils.getFontTypeForCharacter(cName.toCharArray()[0]) == 2) {
                    tempMsg.NativeTitle = cName + " " +
                            DbManager.getInstance().getTransValue("GUJ",
                                    "Welcome to");
                }
            } else {
                tempMsg.NativeTitle = VVPollApp.getInstance().translate(VVPollApp.getCommName())
                        + " " + VVPollApp.getInstance().translate("Welcome to");
            }
            HashMap<String, String> params = new HashMap<>();
            // The content URL points to Welcome1.html on the index path, with the current
            // time-slot key as RightNow.
            params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
            tempMsg.ContentFile = ConfigManager.shared().getIndexPath() + "Welcome1.html?" + AppUtils.buildQueryString(params);
            tempMsg.ThumbnailFile = "";
            tempMsg.IsForAll = 1;
            tempMsg.IsRead = 0;
            tempMsg.IsAlertProcessed = 1;

            DbManager.getInstance().saveMessageHeader(tempMsg);
        }

        return tempMsg;
    }

    // endregion
    // region [=== onClick Handlers ===]
    /************* Region onClick Handlers *************/
    @Override
    public void onClick(View v) {
        // Reveal menu buttons close the menu before acting.
        collapseReveal();
        onMenuClick(v.getId());
    }

    /**
     * Directory, Jobs or Invite, organizations and settings start their screen and return.
     * Business, when there is no market cache, and Age Wise, after login, break out of the switch
     * to open their URL in AllCommunitiesActivity at the end.
     */
    private void onMenuClick(int viewId) {
        String title;
        Context pageContext;
        String url;
        switch (viewId) {
            case R.id.ib_directory: {
                Bundle bundle = new Bundle();
                bundle.putString("RedirectedActivity", VPActivity.class.getSimpleName());
                // The bundle names VPActivity as the screen to open after login; the directory
                // opens here only when requireLogin returns true.
                if (requireLogin(bundle)) {
                    AppUtils.startVPActivity(context, 0);
                }
                return;
            }
            case R.id.ib_jobs: {
                String jobsUrl = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE).getString("JobsUrl", "");
                // With a configured JobsUrl the button opens the jobs page; without one it shares
                // an invite text, matching the Jobs or Invite label set in refreshLabels.
                if (jobsUrl.length() != 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                    params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
                    AppUtils.startAllCommunitiesActivity(context, jobsUrl + "?" + AppUtils.buildQueryString(params), "Jobs", 0);
                    return;
                }
                String subject = context.getResources().getString(R.string.app_name) + " App";
                String body = "Inviting you to connect with\n\n" + VVPollApp.getCommName() + " Family\n\non "
                        + context.getResources().getString(R.string.app_name)
                        + ".\n\n1. Family Tree\n2. News\n3. Matrimony\n\nand much more !\n\nDownload Android App\nhttps://www.community-app.example/android\n\nDownload iPhone App\nhttps://www.community-app.example/iphone";
                AppUtils.showAlertDialog(context, -1, subject, body, "Share with friend via", "");
                AppUtils.trackDailyOnce(context, "App Shared", false);
                return;
            }
            case R.id.ib_market: {
                // A non-empty market cache opens the native market screen; otherwise the business
                // web page opens with the user's IDs, token and language.
                if (AppUtils.getMarketCache(context).length() > 0) {
                    AppUtils.trackDailyOnce(context, "Market Open", true);
                    AppUtils.startMainActivity(context, 1);
                    return;
                }
                Profiles basicProfile = Profiles.shared().getProfile();
                Map<String, String> params = new HashMap<>();
                params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                params.put("ClientID", String.valueOf(basicProfile.ClientID));
                params.put("ProfileID", String.valueOf(basicProfile.ProfileID));
                params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(ConfigManager.shared().getScheduleInterval())));
                params.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
                params.put("Lang", VVPollApp.getInstance().getLanguage());
                pageContext = context;
                url = ServerUrls.businessUrl + "?" + AppUtils.buildQueryString(params);
                title = "Business";
                break;
            }
            case R.id.ib_matrimony: {
                Profiles basicProfile = Profiles.shared().getProfile();
                Map<String, String> params = new HashMap<>();
                params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                params.put("ClientID", String.valueOf(basicProfile.ClientID));
                params.put("ProfileID", String.valueOf(basicProfile.ProfileID));
                params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
                params.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
                params.put("Lang", VVPollApp.getInstance().getLanguage());
                params.put("ShortList", "1");
                // The bundle carries the same URL and title, so the page can still open after a
                // login.
                Bundle bundle = new Bundle();
                bundle.putString("RedirectedActivity", AllCommunitiesActivity.class.getSimpleName());
                bundle.putString("siteUrl", ServerUrls.matrimonyUrl + "?" + AppUtils.buildQueryString(params));
                title = "Age Wise List";
                bundle.putString("title", "Age Wise List");
                if (requireLogin(bundle)) {
                    pageContext = context;
                    url = ServerUrls.matrimonyUrl + "?" + AppUtils.buildQueryString(params);
                    break;
                }
                return;
            }
            case R.id.ib_org: {
                String orgUrl = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE).getString("OrganizationsUrl", "");
                if (orgUrl.length() > 0) {
                    new UrlCommandHandler(context, orgUrl).handleUrl();
                    return;
                }
                AppUtils.startCategoryActivity(context, 1, "Organizations1", "Organizations");
                return;
            }
            case R.id.ib_settings:
                AppUtils.startSettingsActivity(context);
                return;
            default:
                return;
        }
        AppUtils.startAllCommunitiesActivity(pageContext, url, title, 0);
    }

    /**
     * Explains the long-press delete gesture in a dialog with id 11.
     */
    public void onClickDelete(View view) {
        AppUtils.showActionDialog(context, "Delete Message",
                "Press and hold the message that you want to delete.",
                context.getResources().getString(R.string.ok),
                "", 11, false);
    }

    public void onClickSelectMsgPhoto(View view) {
        showSendOptions();
    }

    // endregion
    // region [=== Send FAB ===]
    /************* Region Send FAB *************/
    private void createAvatarImage() {
        // Only sets the translated hint and native font on the chat field; onResume and
        // parseConfig call it again after the language may have changed.
        chatText.setHint(VVPollApp.getInstance().translate("Send Message"));
        AppUtils.applyNativeFace(context, chatText);
    }

    // endregion
    // region [=== Post Reply wizard ===]
    /************* Region Post Reply wizard *************/
    private void showSendOptions() {
        // Primary opens the change request flow (openNewMessage 0), secondary the photo message
        // flow (1).
        DialogHelper dialog = new DialogHelper(context);
        dialog.setAnimationType(2);
        dialog.setListener(new DialogHelper.DialogCallback() {
            @Override
            public void onPrimaryAction() {
                openNewMessage(0);
            }

            @Override
            public void onSecondaryAction() {
                openNewMessage(1);
            }

            @Override
            public void onDismiss() {

            }
        });

        dialog.showSingleChoiceDialog("", "",
                "Ok", "", true);
    }

    // endregion
    // region [=== Circular Reveal Menu ===]
    /************* Region Circular Reveal Menu *************/
    private void toggleReveal() {
        // The reveal grows from the menu's left and top offsets out to the farthest edge distance
        // from that point: for a menu at 0,0 that is 300 wide and 400 high, the radius is
        // hypot(300, 400) = 500.
        if (!revealed) {
            revealed = true;
            int centerX = revealItems.getLeft();
            int centerY = revealItems.getTop();
            float endRadius = (float) Math.hypot(Math.max(centerX, revealItems.getWidth() - centerX),
                    Math.max(centerY, revealItems.getHeight() - centerY));

            revealAnimator = ViewAnimationUtils.createCircularReveal(
                    revealItems, centerX, centerY, 0.0F, endRadius);

            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(500L);

            // The reveal starts only while the menu is hidden.
            if (revealHidden) {
                revealItems.setVisibility(View.VISIBLE);
                revealAnimator.start();
                revealHidden = false;
            }
        } else {
            // Closing waits until the open animation has finished.
            if (revealAnimator != null && !revealAnimator.isRunning()) {
                collapseReveal();
            }
        }
    }

    private void collapseReveal() {
        if (revealAnimator == null) {
            return;
        }
        // reverse() returns a new animator, which replaces the field, so later isRunning checks
        // see the collapse.
        revealAnimator = revealAnimator.reverse();
        revealAnimator.addListener(new SupportAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart() {}

            // hides the menu once the reversed reveal is done
            @Override
            public void onAnimationEnd() {
                revealItems.setVisibility(View.INVISIBLE);
                revealHidden = true;
                revealed = false;
            }

            @Override
            public void onAnimationCancel() {}

            @Override
            public void onAnimationRepeat() {}
        });
        revealAnimator.setDuration(500L);
        revealAnimator.start();
    }

    /**
     * The menu starts invisible, and all six buttons route to this activity's onClick.
     */
    private void bindRevealMenu() {
        revealItems = findViewById(R.id.reveal_items);
        revealItems.setVisibility(View.INVISIBLE);
        directoryButton = findViewById(R.id.ib_directory);
        matrimonyButton = findViewById(R.id.ib_matrimony);
        marketButton = findViewById(R.id.ib_market);
        orgButton = findViewById(R.id.ib_org);
        settingsButton = findViewById(R.id.ib_settings);
        jobsButton = findViewById(R.id.ib_jobs);

        directoryButton.setOnClickListener(this);
        matrimonyButton.setOnClickListener(this);
        marketButton.setOnClickListener(this);
        orgButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        jobsButton.setOnClickListener(this);

        directoryLabel = findViewById(R.id.rt_directory);
        matrimonyLabel = findViewById(R.id.rt_matrimony);
        marketLabel = findViewById(R.id.rt_market);
        orgLabel = findViewById(R.id.rt_org);
        settingsLabel = findViewById(R.id.rt_settings);
        jobsLabel = findViewById(R.id.rt_jobs);

        refreshLabels();
    }

    /**
     * Returns when the menu was never bound. The jobs button's icon and label follow JobsUrl,
     * matching what onMenuClick does for it.
     */
    private void refreshLabels() {
        if (revealItems == null) {
            return;
        }

        directoryLabel.setText(VVPollApp.getInstance().translate("Directory"));
        matrimonyLabel.setText(VVPollApp.getInstance().translate("Age Wise"));
        marketLabel.setText(VVPollApp.getInstance().translate("Business"));
        orgLabel.setText(VVPollApp.getInstance().translate("Organizations"));
        settingsLabel.setText(VVPollApp.getInstance().translate("Settings"));

        SharedPreferences splashPrefs = context.getSharedPreferences("SplashPref",
                Context.MODE_PRIVATE);
        String jobUrl = splashPrefs.getString("JobsUrl", "");
        if (jobUrl.length() != 0) {
            jobsButton.setImageDrawable(getResources().getDrawable(R.drawable.ib_work));
            jobsLabel.setText(VVPollApp.getInstance().translate("Jobs"));
        } else {
            jobsButton.setImageDrawable(getResources().getDrawable(R.drawable.ib_share));
            jobsLabel.setText(VVPollApp.getInstance().translate("Invite"));
        }
        AppUtils.applyNativeFace(context, directoryLabel);
        AppUtils.applyNativeFace(context, matrimonyLabel);
        AppUtils.applyNativeFace(context, marketLabel);
        AppUtils.applyNativeFace(context, orgLabel);
        AppUtils.applyNativeFace(context, settingsLabel);
        AppUtils.applyNativeFace(context, jobsLabel);
    }

    // endregion
    // region [=== Custom Toolbar ===]
    /************* Region Custom Toolbar *************/
    private void setupToolbar() {
        croutonView = findViewById(R.id.crouton_view);
        croutonText = findViewById(R.id.txtCrouton);

        croutonBackView = findViewById(R.id.crouton_back_view);
        croutonCloseIcon = findViewById(R.id.crouton_view_back_btn);
        croutonBackView.setClickable(false);
        croutonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner enters unread mode when there are unread messages from the
                // last 24 hours and the user is logged in and approved; in every other case,
                // including no unread messages, it opens the profile screen.
                int count = DbManager.getInstance().getUnreadMessagesCount(System.currentTimeMillis() - 86400000L);
                if (count > 0) {
                    if (VVPollApp.getInstance().getSessionManager().isLoggedIn() &&
                            VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
                        if (!unreadMode) {
                            showUnreadBanner();
                        }
                    } else {
                        openProfile(InboxActivity.class.getSimpleName());
                    }
                } else {
                    openProfile(InboxActivity.class.getSimpleName());
                }
            }
        });
        croutonBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner's back control ends unread mode: it empties the list and starts
                // UpdateMessagesTask directly, so the skipNextLoad check in loadMessages does not
                // apply.
                croutonBackView.setClickable(false);
                unreadMode = false;
                croutonView.setClickable(true);
                messageAdapter.setMessages(new ArrayList<>());
                UpdateMessagesTask loadTask = new UpdateMessagesTask();
                loadTask.execute();
                scrollToTop();
            }
        });
    }

    /**
     * Enters or refreshes unread mode. With unread messages from the last 24 hours, the banner
     * turns into a non-clickable counter with a close control and the list is emptied behind a
     * progress view; the first entry loads after 2000 ms, a repeat loads at once. With none,
     * unread mode ends and the full list loads.
     */
    private void showUnreadBanner() {
        int count = DbManager.getInstance().getUnreadMessagesCount(System.currentTimeMillis() - 86400000L);
        if (count > 0) {
            croutonView.setClickable(false);
            showCroutonText(AppUtils.translateDigits(count) + " " + VVPollApp.getInstance().translate("New Messages"));
            croutonCloseIcon.setVisibility(View.VISIBLE);
            croutonBackView.setClickable(true);

            messageAdapter.setMessages(new ArrayList<>());
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            if (unreadMode) {
                loadUnreadMessages();
            } else {
                requestFamilyMembers(2000L);
            }
            // Set after the branch above, so the check there sees whether unread mode was already
            // on.
            unreadMode = true;
        } else {
            unreadMode = false;
            croutonView.setVisibility(View.GONE);
            loadMessages();
        }
    }

    /**
     * Loads the unread list on the main thread after delay ms and scrolls to the top.
     */
    private void requestFamilyMembers(long delay) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUnreadMessages();
                scrollToTop();
            }
        }, delay);
    }

    // endregion
    // region [=== Dialogs ===]
    /************* Region Dialogs *************/
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Drops the cached ConfigManager and marks first run, so the config is fetched again, then
     * shows the retry dialog with id 12.
     */
    private void showNoInternet() {
        ConfigManager.instance = null;
        VVPollApp.setFirstRun(true);
        AppUtils.showActionDialog(context,
                context.getResources().getString(R.string.no_internet),
                "Connect Internet to receive community Messages",
                VVPollApp.getInstance().translate("Try Again"),
                VVPollApp.getInstance().translate("Connect"),
                12, true);
    }

    /**
     * Requests the community config behind a non-cancelable progress dialog, reusing one that is
     * already shown. The service record's update time is set to now first, which holds back the 20
     * minute check in startMessageDownload. The reply is tagged Request Load Config and goes to
     * parseConfig or onConfigError.
     */
    private void refreshProfileDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Loading.Please wait..."));
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }
        CacheRecord rec = VVPollApp.getServiceAvailability();
        rec.setUpdatedAt(System.currentTimeMillis());
        VVPollApp.setServiceAvailability(rec);

        Map<String, String> params = new HashMap<>();
        params.put("CID", String.valueOf(VVPollApp.getInstance().getMyCid()));

        ServerRequest obj = new ServerRequest(context,
                VVPollApp.getConfigUrl(), params);
        obj.sendRequest("Request Load Config", Request.Priority.IMMEDIATE, 0L, false);
    }

    // endregion
    // region [=== FCM ===]
    /************* Region FCM *************/
    private void startFcmRegistration() {
        try {
            // Needs a loaded config.
            if (ConfigManager.shared().getIndexPath().length() == 0) {
                return;
            }
            final SharedPrefs prefs = new SharedPrefs("CTFcmSettings");
            String fcmId = (String) prefs.get("fcm_new_registration_id", "");
            long lastFetchTime = ((Long) prefs.get("fcm_registration_id_fetch_time", Long.valueOf(0L))).longValue();

            // A token fetched today is reused without calling Firebase; otherwise a new one is
            // fetched, and the fetch day is saved even when the fetch fails.
            if (lastFetchTime == AppUtils.truncateToDayStart(Calendar.getInstance()) && !fcmId.isEmpty()) {
                registerFcmToken(prefs, fcmId);
                return;
            }
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            prefs.put("fcm_registration_id_fetch_time", AppUtils.truncateToDayStart(Calendar.getInstance()));

                            String token = !task.isSuccessful() ? "" : task.getResult().getToken();
                            registerFcmToken(prefs, token);
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Empty tokens are ignored. The token is saved as the new ID, and CTSyncDataService starts
     * only when it differs from the last registered ID stored under fcm_registration_id.
     */
    private void registerFcmToken(SharedPrefs prefs, String token) {
        if (token.isEmpty()) {
            return;
        }
        prefs.put("fcm_new_registration_id", token);
        if (!((String) prefs.get("fcm_registration_id", "")).equals(token)) {
            startService(new Intent(this, CTSyncDataService.class));
        }
    }

    // endregion
    // region [=== Request Methods ===]
    /************* Region Request Methods *************/
    private void requestPageResources(String messageId, String tab, String page) {
        // Parses the page HTML and queues cached requests for each stylesheet, script and CTFont
        // source, then for the images. Their listeners ignore the body, so only the cached copy
        // matters. Tags follow "<tab> Request <id> CSS <i>", and likewise for JS and TTF.
        Document doc = Jsoup.parse(page);
        MessageLoader loader = new MessageLoader();
        ArrayList<String> urls = loader.extractAttributes(doc, "link", "href");
        for (int i = 0; i < urls.size(); i++) {
            requestImage(tab + " Request " + messageId + " CSS " + String.valueOf(i),
                    urls.get(i),
                    true);
        }

        urls = loader.extractAttributes(doc, "script", "src");

        for (int i = 0; i < urls.size(); i++) {
            requestImage(tab + " Request " + messageId + " JS " + String.valueOf(i),
                    urls.get(i),
                    true);
        }

        urls = loader.extractAttributes(doc, "CTFont", "src");

        for (int i = 0; i < urls.size(); i++) {
            requestImage(tab + " Request " + messageId + " TTF " + String.valueOf(i),
                    urls.get(i),
                    true);
        }
        requestImages(messageId, tab, doc);
    }

    /**
     * Queues bitmap requests only for img sources that are not already in the cache, tagged "<tab>
     * Request <id> image <i>".
     */
    public void requestImages(String messageId, String tab, Document document) {
        ArrayList<String> urls = new MessageLoader().extractAttributes(document, "img", "src");
        for (int i = 0; i < urls.size(); i++) {
            boolean cached = RequestManager.getInstance().getRequestQueue().getCache().get(urls.get(i)) != null;
            if (!cached) {
                requestBitmap(urls.get(i),
                        tab + " Request " + messageId + " image " + String.valueOf(i),
                        true);
            }
        }
    }

    /**
     * Sent only when online. The tag ends with the community ID, and networkReqSuccessListener
     * rebuilds the tag from the current community, so a reply tagged for another community matches
     * no branch.
     */
    private void requestBasicProfile(long profileId) {
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetBasicProfile");
        params.put("ProfileID", String.valueOf(profileId));

        if (AppUtils.isNetworkConnected() && !VVPollApp.isStopNative()) {
            ServerRequest obj =
                    new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(),
                            params);
            obj.sendRequest("Request Basic Profile " + String.valueOf(ConfigManager.shared().getCommunityID()),
                    Request.Priority.IMMEDIATE, 1440L, true);
        }
    }

    /**
     * Queues a string request at immediate priority with a 20 s timeout and 2 retries; its
     * listeners do nothing with the result, so only the cached response matters.
     */
    public void requestImage(String gTag, String uri, boolean cache) {
        ApiStringRequest r = new ApiStringRequest(
                uri,
                createStringListener(),
                createSecondErrorListener(), false);

        r.setShouldCache(cache);
        r.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0F));
        r.setPriority(Request.Priority.IMMEDIATE);
        RequestManager.getInstance().addToRequestQueue(r, String.valueOf(gTag));
    }

    /**
     * Like requestImage, but fetches a bitmap at normal priority; its listeners also ignore the
     * result.
     */
    public void requestBitmap(String uri, String tag, boolean cache) {
        ResizableImageRequest r = new ResizableImageRequest(uri,
                createBitmapListener(), 0, 0, Bitmap.Config.ARGB_8888, createBitmapErrorListener());

        r.setShouldCache(cache);
        r.setPriority(Request.Priority.NORMAL);
        r.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0F));
        RequestManager.getInstance().addToRequestQueue(r, String.valueOf(tag));
    }

    /**
     * Only one retry; the reply goes to parseUtcDate, and errors go to onPageError.
     */
    private void requestServerDate(String path, Map<String, String> params) {
        ServerRequest pageLoad =
                new ServerRequest(context, path, params);
        pageLoad.setRetryCount(1);
        pageLoad.sendRequest("Request Server date", Request.Priority.HIGH, 0L, false);
    }

    /**
     * The reply goes to parseRegStatus; an error shows the register prompt.
     */
    private void requestRegStatus() {
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetRegStatus");
        ServerRequest obj =
                new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(),
                        params);
        obj.sendRequest("Request GetRegStatus" + String.valueOf(ConfigManager.shared().getCommunityID()),
                Request.Priority.IMMEDIATE, 0L, false);
    }

    // endregion
    // region [=== Parse Methods ===]
    /************* Region Parse Methods *************/
    private void parseUtcDate(String response) {
        // Status 0 shows the server's message. Status 1 compares the server's GMT day key with the
        // phone's and warns when they differ, with no cancel button; a phone set one day ahead
        // formats a different yyyyMMdd key than the server and gets the Invalid Date dialog.
        try {
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
            sdfDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            Gson gson2 = new Gson();

            GetJSONResponseHelper.GetUTCDateResponse dateResponse = gson2.fromJson(response,
                    GetJSONResponseHelper.GetUTCDateResponse.class);

            String title = "Error";
            String message = " occurred.Try again later.";
            String positiveText = context.getResources().getString(R.string.ok);
            String negativeText = context.getResources().getString(R.string.Cancel);
            boolean show = false;

            if (dateResponse.Status == 0) {
                message = dateResponse.Message;
                show = true;
                title = "Inbox";
            } else if (dateResponse.Status == 1) {
                if (!dateResponse.DateString.equals(sdfDate.format(System.currentTimeMillis()))) {
                    message = "Your Phone's date is invalid. You may not get new messages. Please check.";
                    show = true;
                    title = "Invalid Date";
                    negativeText = "";
                }
            }

            if (show) {
                AppUtils.showActionDialog(context, title, message,
                        positiveText, negativeText, 11, false);
            }
        } catch (Exception e) {
            // A reply that is not a date reply is tried as a generic error; the first error is
            // logged only when the reply has no generic message or cannot be parsed at all.
            try {
                GetJSONResponseHelper.GenericErrorResponse errorResp =
                        (new Gson()).fromJson(response, GetJSONResponseHelper.GenericErrorResponse.class);
                if (errorResp.GenericErrorMessage == null) {
                    AppUtils.logError(context, "InboxActivity GetUTCDateResponse Error:", e);
                }
            } catch (Exception e2) {
                AppUtils.logError(context, "InboxActivity GetUTCDateResponse Error:", e);
            }
        }
    }

    private void parseRegStatus(String response) {
        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.GetRegStatusResponse regStatus = gson.fromJson(response, GetJSONResponseHelper.GetRegStatusResponse.class);

            // Only status 1 with KeepSame is applied; refreshProfile runs for every such reply,
            // whatever the registration status.
            if (regStatus.Status == 1) {
                if (regStatus.Navigation.equalsIgnoreCase("KeepSame")) {
                    VVPollApp.setRegReqId(regStatus.RegRequestID);
                    VVPollApp.setRegReqStatus(regStatus.RegStatus);
                    if (VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
                        croutonView.setVisibility(View.GONE);
                        requestBasicProfile(regStatus.ProfileID);
                    } else {
                        showRegisterPrompt();
                        // A transfer ID other than 0 and the current community switches the app to
                        // that community.
                        if (regStatus.TransferToCommunityID != 0 &&
                                regStatus.TransferToCommunityID != ConfigManager.shared().getCommunityID()) {
                            AppUtils.changeCommunity(context, regStatus.TransferToCommunityID);
                        }
                    }
                    refreshProfile();
                }
            }
        } catch (Exception e) {
            showRegisterPrompt();
        }
    }
    // endregion
    // region [=== Helper Methods ===]
    /************* Region Helper Methods *************/
    private void openNewMessage(int registerReason) {
        // Logged-out users are sent to login with the target screen in the bundle; reason 0
        // targets a new change request with ID 0, any other reason the photo message screen.
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            Bundle bundle = new Bundle();
            if (registerReason == 0) {
                bundle.putString("RedirectedActivity", NewChangeRequestActivity.class.getSimpleName());
                bundle.putLong("RequestID", 0L);
            } else {
                bundle.putString("RedirectedActivity", ModifiedMessageActivity.class.getSimpleName());
            }
            AppUtils.startLoginActivity(context, 1, bundle);
        } else {
            if (registerReason == 0) {
                AppUtils.startNewChangeRequestActivity(context, 0L, 1);
            } else {
                final Intent intent = new Intent(context,
                        ModifiedMessageActivity.class
                );
                // From API 21, the send button, chat field and camera icon animate into the next
                // screen as shared elements; the names tnSendBtn, tnEdit and tnCamera must match
                // the transition names there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.putExtra("focusable", true);
                    ActivityCompat.startActivity(this,
                            intent,
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                                    Pair.create((View) sendButton, "tnSendBtn"),
                                    Pair.create((View) chatText, "tnEdit"),
                                    Pair.create((View) selectImage, "tnCamera"))
                                    .toBundle()
                    );
                } else {
                    context.startActivity(intent);
                    AppUtils.overrideTransition(context, 1);
                }
            }
        }
    }

    /**
     * Matches local group tags to the config's. The names in the first difference are deleted as
     * unused, and the remote groups named in the second difference are inserted;
     * AppUtils.getMissingItems decides the direction of each difference.
     */
    private void updateTags(Config config) {
        List<String> localTagNames = AppUtils.getGroupNames(DbManager
                .getInstance().getAllGroups(-1));
        List<Groups> remoteTags = config.Tags;
        List<String> remoteTagNames = AppUtils.getGroupNames(remoteTags);

        List<String> filterNames = AppUtils.getMissingItems(remoteTagNames, localTagNames);
        if (filterNames != null && filterNames.size() != 0) {
            DbManager.getInstance().deleteUnusedTags(filterNames);
        }

        filterNames = AppUtils.getMissingItems(localTagNames, remoteTagNames);
        if (filterNames != null && filterNames.size() != 0) {
            remoteTags = AppUtils.filterGroupsByName(remoteTags, filterNames);
            DbManager.getInstance().insertTags(remoteTags);
        }
    }

    /**
     * Applies a config reply. When a community is already stored, a reply for another community is
     * reported and rejected with an error dialog. Otherwise the order matters: ConfigManager is
     * replaced before anything reads it, the welcome row is created before loadAutoStartHelp
     * because the help row may date itself from it, and startFcmRegistration runs only once the
     * index path is set. A null config or any exception shows the retry dialog.
     */
    private void parseConfig(String response) {
        try {
            Config config = requestHelper.parseConfig(response);
            if (config != null) {
                if (VVPollApp.getInstance().getMyCid() != 0
                        && config.CommunityID != VVPollApp.getInstance().getMyCid()) {
                    AppUtils.reportResponseMismatch(VVPollApp.getInstance().getMyCid(),
                            config.CommunityID, InboxActivity.class.getSimpleName(), "Config");

                    dismissLoading();
                    AppUtils.showActionDialog(context, "Error", "Error occurred.Try again later.",
                            context.getResources().getString(R.string.ok),
                            VVPollApp.getInstance().translate("Try Again"),
                            19, true);
                    return;
                }
                ConfigManager.instance = new ConfigManager();
                if (ConfigManager.shared().IsGroupMenu()) {
                    updateTags(config);
                }
                ConfigManager.shared().buildCache(config);
                DbManager.getInstance().insertConfig(config);
                Profiles basicProfile = Profiles.shared().getProfile();
                if (basicProfile == null) {
                    basicProfile = new Profiles();
                }

                if (basicProfile.ClientID == 0) {
                    // A profile without a ClientID gets a random one derived from the community
                    // ID; the server date and business requests later send it as ClientID.
                    basicProfile.ClientID = AppUtils.generateRandomId(ConfigManager.shared().getCommunityID());
                    Profiles.shared().InsertProfile(basicProfile);
                }
                registerDevice();

                if (!VVPollApp.getInstance().getLanguage().equals("ENG")) {
                    AppUtils.setVpLanguage(ConfigManager.shared().getDefaultLanguage());
                }

                VVPollApp.setMsgLang(ConfigManager.shared().getDefaultLanguage());

                Calendar c = Calendar.getInstance();
                // Same alarm rule as in onResume.
                if (AppUtils.minutesBetween(VVPollApp.getAlarmLastSchedule(), c.getTimeInMillis()) >= ConfigManager.shared().getScheduleIntervalInMin() + 5
                        || VVPollApp.getAlarmLastSchedule() > c.getTimeInMillis()) {

                    ((VVPollApp) getApplication()).scheduleAlarm(ConfigManager.shared().getServiceIntervalTime());
                    VVPollApp.setAlarmLastSchedule(c.getTimeInMillis());
                }
                // refreshMessage fetches the new welcome page and its resources; when the row
                // already existed, the null passed here is ignored.
                refreshMessage(createWelcomeMessage());
                loadAutoStartHelp();

                VVPollApp.setFirstRun(false);
                refreshLayout();
                loadMessages();
                setSearchHint(VVPollApp.getInstance().translate(VVPollApp.getCommName()), true);
                refreshMenu(R.layout.activity_inbox);
                refreshLabels();
                createAvatarImage();
                startFcmRegistration();
                dismissLoading();
                // After a config load, a logged-out user goes straight to login.
                if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
                    AppUtils.startLoginActivity(context, 1, null);
                }
            } else {
                dismissLoading();
                showNoInternet();
            }
        } catch (Exception e) {
            dismissLoading();
            showNoInternet();

            AppUtils.logError(context, "load config error :", e);
        }
    }

    /**
     * Broadcasts the download action when the service record is more than 20 minutes old. From
     * onResume (true) it also needs more than 30 seconds since the last trigger and leaves the
     * trigger time as it is; from onCreate (false) it stamps the trigger time. With a record 25
     * minutes old and a trigger 10 seconds ago, onResume sends nothing, while onCreate sends and
     * stamps now.
     */
    private void startMessageDownload(boolean intervalChargeCheck) {
        try {
            if (ConfigManager.shared().getIndexPath().length() == 0) {
                return;
            }
            boolean startMsgDownload = false;

            CacheRecord rec = VVPollApp.getServiceAvailability();
            if (rec != null && AppUtils.minutesBetween(rec.getUpdatedAt(), System.currentTimeMillis()) > 20) {
                if (intervalChargeCheck) {
                    if (AppUtils.secondsBetween(rec.getLastTriggerTime(), System.currentTimeMillis()) > 30) {
                        startMsgDownload = true;
                    }
                } else {
                    rec.setLastTriggerTime(System.currentTimeMillis());
                    VVPollApp.setServiceAvailability(rec);
                    startMsgDownload = true;
                }
            }
            if (startMsgDownload) {
                Intent download = new Intent("com.miraren.android.action.broadcastmsgdownload");
                VVPollApp.getInstance().getApplicationContext().sendBroadcast(download);
            }
        } catch (Exception e) {
            AppUtils.logError(context, "inbox startUSBDetectReceiver error :", e);
        }
    }

    private void refreshLayout() {
        setHeaderImage(R.layout.activity_inbox, (Bitmap) null);
    }

    private void clearPending() {
    }

    /**
     * While a message service is running it only stops the spinner. With a record older than 20
     * minutes, the full download broadcast is sent; otherwise the quick update service runs, as a
     * queued job from API 26 and as a started service below that, and reports through
     * messagesResultReceiver to onResult.
     */
    private void updateMessages() {
        if (!VVPollApp.isServiceRunning(MsgJobIntentService.class.getName()) && !VVPollApp.isServiceRunning(MsgIntentService.class.getName())) {
            VVPollApp.getInstance().setPullToRefresh(false);

            CacheRecord rec = VVPollApp.getServiceAvailability();
            if (rec != null && AppUtils.minutesBetween(rec.getUpdatedAt(), System.currentTimeMillis()) > 20) {
                Intent download = new Intent("com.miraren.android.action.broadcastmsgdownload");
                VVPollApp.getInstance().getApplicationContext().sendBroadcast(download);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent veryQuickIntent = new Intent(this, MsgUpdateJobIntentService.class);
                    veryQuickIntent.putExtra("com.miraren.RESULT_RECEIVER",
                            messagesResultReceiver);

                    MsgUpdateJobIntentService.enqueueWork(context, veryQuickIntent);
                } else {
                    Intent veryQuickIntent = new Intent(this, MsgUpdateIntentService.class);
                    veryQuickIntent.putExtra("com.miraren.RESULT_RECEIVER",
                            messagesResultReceiver);

                    context.startService(veryQuickIntent);
                }
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Like updateMessages, but always runs the quick update service; onResume's posted
     * pull-to-refresh uses it.
     */
    private void startMessageService() {
        VVPollApp.getInstance().setPullToRefresh(false);

        if (!VVPollApp.isServiceRunning(MsgJobIntentService.class.getName()) && !VVPollApp.isServiceRunning(MsgIntentService.class.getName())) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent pushIntent = new Intent(this, MsgUpdateJobIntentService.class);
                    pushIntent.putExtra("com.miraren.RESULT_RECEIVER",
                            messagesResultReceiver);

                    MsgUpdateJobIntentService.enqueueWork(context, pushIntent);
                } else {
                    Intent pushIntent = new Intent(this, MsgUpdateIntentService.class);
                    pushIntent.putExtra("com.miraren.RESULT_RECEIVER",
                            messagesResultReceiver);

                    context.startService(pushIntent);
                }
            } catch (Exception e) {
                AppUtils.logError(context, "Inbox startServiceFromFCM error:", e);
            }

        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Uses the cached page when Volley has it, otherwise fetches it when online; either way,
     * requestPageResources then caches the page's stylesheets, scripts, fonts and images.
     */
    private void refreshMessage(Messages currentMessage) {
        if (currentMessage == null) {
            return;
        }

        String url = currentMessage.ContentFile;
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(url);

        if (entry == null) {
            if (AppUtils.isNetworkConnected()) {
                ApiStringRequest r = new ApiStringRequest(url, createPageListener(currentMessage.getMessageId()),
                        createErrorListener(), false);
                r.setShouldCache(true);
                r.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0F));
                r.setPriority(Request.Priority.IMMEDIATE);
                RequestManager.getInstance().addToRequestQueue(r, "Request Refresh Message " + currentMessage.getMessageId());
            }
        } else {
            requestPageResources(currentMessage.getMessageId(), InboxActivity.class.getSimpleName(), new String(entry.data));
        }
    }

    private Response.Listener<String> createPageListener(final String messageId) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestPageResources(messageId, InboxActivity.class.getSimpleName(), response);
            }
        };
    }

    private Response.Listener<String> createStringListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };
    }

    private Response.Listener<Bitmap> createBitmapListener() {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
            }
        };
    }

    private Response.ErrorListener createBitmapErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    private void dismissNotification() {
        if (_notificationId != 0) {
            NotificationBuilder.dismissNotification(context, _notificationId);
            _notificationId = 0;
        } else {
            NotificationBuilder.dismissAllNotifications(context);
        }
    }

    /**
     * Every handled intent scrolls to the top and sets skipNextLoad back to true. Only the first
     * matching extra acts: the splash ad, a notification ID for onResume to dismiss, or the
     * posted-message confirmation, shown when the upload bar is hidden.
     */
    private void processIntent(Intent data) {
        if (data == null) {
            return;
        }
        try {
            skipNextLoad = true;
            scrollToTop();

            if (data.getBooleanExtra("com.miraren.showSplash", false)) {
                showSplashAd();
            } else if (data.getBooleanExtra("com.miraren.runtimePermissionNotification", false)) {
                _notificationId = data.getIntExtra("com.miraren.NOTIFICATION_ID_RECEIVED_KEY", 0);
            } else if (data.getBooleanExtra("com.miraren.newmsgimageupload", false)) {
                clearPending();
                if (uploadLayout.getVisibility() == View.GONE) {
                    AppUtils.showActionDialog(context, "New Message", "Message Posted Successfully.",
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);

                }
            }
        } catch (Exception e) {
            AppUtils.logError(context, "inbox processIntentData error :", e);
        }
    }

    /**
     * Shows the first splash ad whose image is stored on disk, after
     * AppUtils.rotateAdsArrayInPrefs updates the stored SplashAds list at that index. Nothing is
     * shown when there are no ads or the stored ad-free reply turns them off.
     */
    private void showSplashAd() {
        String ads = "";
        SharedPreferences splashPrefs = context.getSharedPreferences("SplashPref",
                Context.MODE_PRIVATE);

        ads = splashPrefs.getString("SplashAds", "");

        SharedPreferences adPrefs = context.getSharedPreferences("AdPref",
                Context.MODE_PRIVATE);
        GetJSONResponseHelper.IsAdFreeResponse adResponse = (new Gson()).fromJson(adPrefs.getString("IsAdFreeResponse", ""),
                GetJSONResponseHelper.IsAdFreeResponse.class);

        try {
            if (ads.length() == 0 || (adResponse != null && !adResponse.ShowMiraRenAdvt)) {
                return;
            }

            JSONArray array = new JSONArray(ads);
            for (int i = 0; i < array.length(); i++) {
                JSONObject ad = array.getJSONObject(i);
                Bitmap _bitmap =
                        AppUtils.loadBitmapFromInternalStorage(context, ad.getString("ID"),
                                "DDSplashImgs", null);

                if (_bitmap != null) {
                    AppUtils.rotateAdsArrayInPrefs(context, array, i, splashPrefs, "SplashAds");
                    splashDialog =
                            new SplashDialog(
                                    InboxActivity.this, _bitmap, ad, splashPrefs.getBoolean(
                                    "DefaultClose", false));

                    splashDialog.show();
                    return;
                }
            }
        } catch (JSONException e) {
            AppUtils.logError(context, "InboxActivity show splash JSON error :", e);
        } catch (Exception e) {
            AppUtils.logError(context, "InboxActivity show splash error :", e);
        }
    }

    /**
     * Sends every locally stored change request ID, joined with semicolons, so IDs 12 and 15
     * become "12;15;". The reply comes back as Request Get Change Request Statuses and goes to
     * resolveMarketCategory.
     */
    private void updateChangeRequestStatus() {
        try {
            ArrayList<GetJSONResponseHelper.ChangeRequestStatuses> changeRequestIDs =
                    AppUtils.getChangeRequestList();

            if (changeRequestIDs.size() > 0) {
                String tempIds = "";
                for (GetJSONResponseHelper.ChangeRequestStatuses item : changeRequestIDs) {
                    tempIds += item.ChangeRequestID +
                            ";";
                }
                Map<String, String> params = new HashMap<>();
                params.put("f", "GetChangeRequestStatus");
                params.put("ChangeRequestIDs", tempIds);
                ServerRequest obj =
                        new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(),
                                params);
                obj.setRetryCount(1);
                obj.sendRequest("Request Get Change Request Statuses",
                        Request.Priority.NORMAL, 0L, false);
            }
        } catch (Exception e) {
            AppUtils.logError(context, "inbox updateChangeRequestStatus error :", e);

        }
    }

    /**
     * Matches server statuses to local requests by index, so it acts only when both lists have the
     * same length. For each request that is no longer Submitted, it records an edit time for every
     * profile ID in its semicolon list and drops the request. With local A ("3;4") and B and
     * statuses Approved and Submitted, profiles 3 and 4 get edits, A is removed and B is kept.
     */
    private void removeProcessedChangeRequests(List<String> statuses) {
        try {
            ArrayList<GetJSONResponseHelper.ChangeRequestStatuses> localRequests = AppUtils.getChangeRequestList();
            if (localRequests.size() == statuses.size()) {
                ArrayList<GetJSONResponseHelper.ChangeRequestStatuses> processed = new ArrayList<>();
                for (int i = 0; i < statuses.size(); i++) {
                    if (!statuses.get(i).equalsIgnoreCase("Submitted")) {
                        GetJSONResponseHelper.ChangeRequestStatuses item = localRequests.get(i);
                        List<String> profileIds = Arrays.asList(item.ProfileIDs.split("\\s*;\\s*"));
                        for (int j = 0; j < profileIds.size(); j++) {
                            UserEdit edit = new UserEdit();
                            edit.saveData(Long.parseLong(profileIds.get(j)), System.currentTimeMillis());
                            AppUtils.saveUserEdit(edit);
                        }
                        processed.add(item);
                    }
                }
                if (processed.size() > 0) {
                    localRequests.removeAll(processed);
                    AppUtils.saveChangeRequestList(localRequests);
                }
            }
        } catch (Exception e) {
            String localRequests = VVPollApp.getInstance().getApplicationContext().getSharedPreferences("ChangeReqPref", Context.MODE_PRIVATE)
                    .getString("ChangeRequests", "");
            AppUtils.logError(context, "inbox removeCRProfilesFromCache errorlocal CR" + localRequests + ":Remote CR =>"
                    + new Gson().toJson(statuses), e);
        }
    }

    /**
     * Runs only while ServerID is still 0 and the device is online. Success with status 1 syncs
     * the FCM ID and stores the server ID; a failure shows a toast.
     */
    private void registerDevice() {
        final Profiles basicProfile = Profiles.shared().getProfile();
        if ((basicProfile != null) && basicProfile.ServerID == 0 && AppUtils.isNetworkConnected() && !VVPollApp.isStopNative()) {
            requestHelper.setCallback(new ServerRequestCallback() {

                @Override
                public void ServerRequestFailureCallback(int errorCode) {
                    Toast.makeText(context,
                            "Register Failed !!!",
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void ServerRequestSuccessCallback(String response) {
                    Gson gson = new Gson();
                    GetJSONResponseHelper.RegisterResponse rrole = gson.fromJson(response,
                            GetJSONResponseHelper.RegisterResponse.class);
                    if (rrole.Status == 1) {
                        AppUtils.syncFcmRegistrationId();
                        basicProfile.ServerID = Long.valueOf(rrole.ServerID);
                        Profiles.shared().InsertProfile(basicProfile);
                    }
                }
            });
            requestHelper.registerDevice(ConfigManager.shared().getV1ApiUrlPath());
        }
    }

    /**
     * Rebinds the visible rows with payload true, so the adapter gets a partial update; visible
     * rows 3 to 7 give a count of 5.
     */
    private void parseWishStatusResponse() {
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) inboxList.getLayoutManager();
            int minPos = layoutManager.findFirstVisibleItemPosition();
            int maxPos = layoutManager.findLastVisibleItemPosition();
            int lenyth = maxPos - minPos + 1;

            messageAdapter.notifyItemRangeChanged(minPos, lenyth, Boolean.valueOf(true));
        } catch (Exception e) {
            AppUtils.logError(context, "inbox parseWishStatusResponse error :", e);
        }
    }

    /**
     * Loads wish types off the main thread after each list load.
     */
    private class WishTypesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            WishType.shared().loadWishTypes();
            return null;
        }

        @Override
        protected void onPostExecute(Void resp) {
        }
    }

    /**
     * Reads the banner record and the ad-free reply off the main thread. A banner shows only with
     * a non-empty ad unit ID, showAd 1, API above 8, and banner ads allowed or no stored reply.
     * onPostExecute then schedules the native ad request after 2000 ms and the Interstitial call
     * after 8000 ms.
     */
    private class AdLoadTask extends AsyncTask<Void, Void, Void> {
        boolean hasBannerAd = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            smartBannerAd = DbManager.getInstance().getAdvtByType("Smart Banner");
            SharedPreferences adPrefs = context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
            GetJSONResponseHelper.IsAdFreeResponse adResponse = (new Gson()).fromJson(adPrefs.getString("IsAdFreeResponse", ""),
                    GetJSONResponseHelper.IsAdFreeResponse.class);
            if (smartBannerAd != null && smartBannerAd.AdID.length() != 0 && smartBannerAd.showAd == 1 &&
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO &&
                    (adResponse == null || adResponse.ShowBannerAdvt)) {
                hasBannerAd = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void resp) {
            openMessage("NativeAdvt", 2000);
            openMessage("Interstitial", 8000);
            if (hasBannerAd) {
                initDrawer();
            }
        }
    }

    /**
     * Builds and shows the full list. onPreExecute shows progress for an empty list, or otherwise
     * prepares ad rows on the main thread; doInBackground merges the rows in updatePushMessages;
     * onPostExecute, unless the activity is finishing, swaps in the list, binds the native slot,
     * stops the spinner and refreshes wish status, banner and profile.
     */
    private class UpdateMessagesTask extends AsyncTask<Void, Void, Void> {
        ArrayList<String> pendingIds = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            if (messageAdapter.getItemCount() == 0) {
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
            } else {
                adMessages = getMessageAds();
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            updatePushMessages();
            return null;
        }

        @Override
        protected void onPostExecute(Void resp) {
            if (context != null && !((Activity) context).isFinishing()) {
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                // The swap happens here on the main thread, after the worker has finished with the
                // list.
                messages = loadedMessages;
                messageAdapter.setPendingPosition(adPosition);
                bindAdView(adPosition);

                messageAdapter.setMessages(messages);
                swipeRefresh.setRefreshing(false);
                startWishTypesLoad();
                checkWishStatus(inboxList);

                showLoginOrRegister();

                refreshProfile();
            }
        }
    }

    private void startWishTypesLoad() {
        WishTypesTask wishTypesTask = new WishTypesTask();
        wishTypesTask.execute();
    }
    // endregion
    // region [=== Interfaces ===]
    /************* Region Interface Impl *************/
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Result code 0 from the update service means success.
        onRefreshResult(resultCode == 0);
    }

    @Override
    public void onAdFailed(int code, String value) {
    }

    @Override
    public void onNativeAdLoaded(View adView) {
        // A null view keeps the previous ad; a loaded one is used from the next list load on.
        if (adView == null) {
            return;
        }
        nativeAdView = adView;
        messageAdapter.addPendingAd(adView);
    }

    @Override
    public void onMessageOpen(Messages message, int position, boolean isDelete) {
        // A tap first closes an open reveal menu and does nothing else. A delete action
        // soft-deletes the row and ends multi-select; otherwise a tap toggles selection in
        // multi-select or opens the row.
        if (revealAnimator != null && !revealAnimator.isRunning() && revealed) {
            collapseReveal();
        } else if (isDelete) {
            markMessageDeleted(position);
            fab.setVisibility(View.VISIBLE);
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            if (actionMode != null) {
                selectMessage(message, position);
            } else {
                openMessage(message.getMessageId(), message, position);
            }
        }
    }

    @Override
    public void onMessageClick(Messages message, int position) {
        // Only regular rows start multi-select and get toggled; featured rows show a toast
        // instead.
        if (message.messageType == 0) {
            if (actionMode == null) {
                // starts the delete action mode
                actionMode = startSupportActionMode(actionModeCallback);
            }
            selectMessage(message, position);
        } else {
            Toast.makeText(context, "You cannot delete featured message",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes every upload job as JSON to the progress screen; resend is true when no upload
     * request is queued.
     */
    void openUploadProgress(boolean resend) {
        ArrayList<MessageImageUpload> jobs = messageStore.getAllImagesToUpload(-1);
        Intent intent_upload_complete = new Intent(context, UploadImageInfoProgress.class);
        Gson gson = new Gson();
        intent_upload_complete.putExtra("listImageInfo", gson.toJson(jobs));
        intent_upload_complete.putExtra("AlbumTitle", "Test");
        intent_upload_complete.putExtra("retry", true);
        intent_upload_complete.putExtra("resend", resend);
        context.startActivity(intent_upload_complete);
    }

    @Override
    public void networkReqErrorListener(String tag, int errorCode) {
        // Routes errors by request tag, rebuilding the tags that carry a community ID from the
        // current community. Basic profile and server date errors lead to handlers that take no
        // action.
        if (("Request Basic Profile " + String.valueOf(ConfigManager.shared().getCommunityID()))
                .equals(tag)) {

            onBasicProfileError(errorCode);
        } else if (("Request GetRegStatus" + String.valueOf(ConfigManager.shared().getCommunityID()))
                .equals(tag)) {
            onRegError(errorCode);
        } else if ("Request Load Config".equals(tag)) {
            onConfigError(errorCode);
        } else if ("Request Server date".equals(tag)) {
            onPageError(errorCode);
        }
    }

    private void onRegError(int errorCode) {
        showRegisterPrompt();
    }

    private void onBasicProfileError(int errorCode) {

    }

    /**
     * A failed config load closes the progress dialog and shows the retry dialog.
     */
    private void onConfigError(int errorCode) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        showNoInternet();
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    private Response.ErrorListener createSecondErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    private void onPageError(int errorCode) {
    }

    @Override
    public void networkReqSuccessListener(String cachekey, String tag, String response) {
        // Replies are routed by the same tags as the errors; the change request status reply goes
        // to resolveMarketCategory.
        if (("Request Basic Profile " + String.valueOf(ConfigManager.shared().getCommunityID()))
                .equals(tag)) {
            onBasicProfileResponse(response, cachekey);
        } else if (("Request GetRegStatus" + String.valueOf(ConfigManager.shared().getCommunityID()))
                .equals(tag)) {
            parseRegStatus(response);
        } else if ("Request Load Config".equals(tag)) {
            parseConfig(response);
        } else if ("Request Server date".equals(tag)) {
            parseUtcDate(response);
        } else if ("Request Get Change Request Statuses".equals(tag)) {
            resolveMarketCategory(response);
        }
    }

    /**
     * Parses the change request status reply; on status 1 with KeepSame, the statuses go to
     * removeProcessedChangeRequests.
     */
    private void resolveMarketCategory(String response) {
        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.GetChangeRequestStatusResponse respStatus = gson.fromJson(response, GetJSONResponseHelper.GetChangeRequestStatusResponse.class);

            if (respStatus.Status == 1 && respStatus.Navigation.equalsIgnoreCase("KeepSame")) {
                removeProcessedChangeRequests(respStatus.ChangeRequestStatuses);
            }
        } catch (Exception e) {
            AppUtils.logError(context, "inbox parseGetChangeRequestStatus error", e);
        }
    }

    /**
     * Closes the splash if it is showing, cancels its timer and clears the field. The broadcast
     * with false is sent on every call, pairing with the true sent in SplashDialog.show.
     * onDestroy, the splash timer, cancel and the buttons all call it.
     */
    public void dismissSplash() {
        SplashDialog dialog = splashDialog;
        if (dialog != null) {
            if (dialog.isShowing()) {
                splashDialog.dismiss();
                scrollToTop();
            }
            splashHandler.removeCallbacks(splashDismissTask);
            splashDialog = null;
        }
        AppUtils.sendSplashBroadcast(false, "com.miraren.LoadInterstitialAction");
    }

    @Override
    public void wishReqSuccessListener(CTWish wish, String cacheKey, String relatedID, String response) {
        // Only the single-wish status reply for this wish ID refreshes the visible rows.
        if (relatedID.equals("Request GetWishStatusSingle " + String.valueOf(wish.getID()))) {
            parseWishStatusResponse();
        }
    }

    @Override
    public void wishReqErrorListener(CTWish wish, String relatedID, int errorCode) {
    }
    // endregion
    // region [=== SplashDialog Class ===]
    /************* Region SplashDialog Class *************/
    private class SplashDialog
            extends Dialog {
        private String linkUrl;

        /**
         * Shows the ad image centered at 90% of the screen width, keeping its aspect ratio: on a
         * 1080 px wide screen a 600 × 400 image gets 972 × 648.
         */
        public SplashDialog(Context context, Bitmap adImage, final JSONObject jsonObject, Boolean defaultClose) {
            super(context, R.style.TransparentProgressDialog);

            try {
                linkUrl = jsonObject.getString("LinkURL");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            WindowManager.LayoutParams wmlp = getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER;
            getWindow().setAttributes(wmlp);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay()
                    .getMetrics(displaymetrics);
            wmlp.width = Math.round(displaymetrics.widthPixels * 0.9f);
            wmlp.height = Math.round(wmlp.width * ((float) adImage.getHeight() / adImage.getWidth()));
            this.setCancelable(true);
            this.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    dismissSplash();
                }
            });

            final RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(wmlp.width, wmlp.height);

            final RelativeLayout adLayout = (RelativeLayout) View.inflate(InboxActivity.this.context, R.layout.layout_msg_ad, null);
            final ImageView adImageView = adLayout.findViewById(R.id.imgAd);

            adImageView.setImageBitmap(adImage);
            SplashDialog.this.addContentView(adLayout, lp);
            // The remove button uses the activity's removeAdButton field and only closes the
            // splash early.
            removeAdButton = adLayout.findViewById(R.id.btnRemoveAd);
            removeAdButton.setVisibility(View.VISIBLE);
            removeAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    splashHandler.removeCallbacks(splashDismissTask);
                    dismissSplash();
                }
            });

            // closes the splash after 30 s, or after the configured interval when it has no default close
            splashHandler.removeCallbacks(splashDismissTask);
            splashHandler.postDelayed(splashDismissTask, 30000L);
            // Each reschedule removes the pending task first, so only one timer is ever pending.
            if (!defaultClose) {
                splashHandler.removeCallbacks(splashDismissTask);
                splashHandler.postDelayed(splashDismissTask, ConfigManager.shared().getSplashInterval());
            }

            adImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing without a link. With one, the splash closes, the click is
                    // reported, and the link opens externally or through UrlCommandHandler; when
                    // the command is not handled, it opens as a message through
                    // openMessageFromJson.
                    if (linkUrl.length() != 0) {
                        splashHandler.removeCallbacks(splashDismissTask);
                        dismissSplash();
                        AppUtils.sendAdReport(InboxActivity.this.context, jsonObject.optString("AnalyticsID"), "Splash");
                        if (!AppUtils.isMirarenUrl(linkUrl)) {
                            AppUtils.openUrlExternal(InboxActivity.this.context, linkUrl);
                            return;
                        } else {
                            UrlCommandHandler urlCommandHandler = new UrlCommandHandler(InboxActivity.this.context, linkUrl);
                            if (urlCommandHandler.handleUrl()) {
                                return;
                            }
                        }

                        openMessageFromJson(jsonObject);
                    }
                }
            });
        }

        @Override
        public void show() {
            // Announces the splash before showing it; dismissSplash later sends the matching
            // false.
            AppUtils.sendSplashBroadcast(true, "com.miraren.LoadInterstitialAction");
            super.show();
        }
    }
    // endregion

    public class WishRunnable implements Runnable {
        private ArrayList<Long> wishIds;

        public WishRunnable(ArrayList<Long> WishID) {
            wishIds = WishID;
        }

        /**
         * For each wish ID, GetWishTask loads the wish; a null result becomes a new CTWish with
         * that ID, and its status request reports back to wishReqSuccessListener.
         */
        @Override
        public void run() {
            for (int i = 0; i < wishIds.size(); i++) {
                final long wishId = wishIds.get(i).longValue();
                OnDoneListener listener = new OnDoneListener() {
                    @Override
                    public void onDone(Object resp) {
                        try {
                            if (resp == null) {
                                resp = new CTWish();
                                ((CTWish) resp).setID(wishId);
                            }
                            if (resp instanceof CTWish) {
                                ((CTWish) resp).setWishListener(InboxActivity.this);
                                ((CTWish) resp).getWishStatus();
                            }
                        } catch (Exception e) {
                            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "Inbox WishRunnable onDone error :", e);
                        }
                    }
                };
                GetWishTask getWishTask = new GetWishTask(wishId, listener);
                getWishTask.execute(new Void[0]);
            }
        }
    }
}
