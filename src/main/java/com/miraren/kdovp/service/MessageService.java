/*
 * Processes the current profile's unprocessed messages from the local database. It decides which
 * ones to show, writes the result back, loads their content, prefetches thumbnails and posts
 * notifications. process() runs the steps in order: it resets the thumbnail list from the last two
 * days, calls the loader's header downloads, filters messages, then optionally loads content and
 * fetches images. pendingThumbnails is shared state: refreshRecentThumbnails replaces it,
 * collectDisplayMessages appends to it, and downloadThumbnails reads it, so that order matters.
 * notifyNewMessages runs on its own, only when this tag's request queue is empty, and removes
 * duplicates by title using a stored preference string.
 */
package com.miraren.kdovp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.miraren.vvpoll.VVPollApp;
import com.miraren.vvpoll.RequestManager;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.vvpoll.AppUtils;
import com.miraren.kdovp.models.CTWish;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.NotificationBuilder;
import com.miraren.kdovp.preference.NotificationContent;
import com.miraren.kdovp.preference.NotificationHelper;
import com.miraren.kdovp.preference.SharedPrefs;
import com.miraren.kdovp.widget.MessageWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class MessageService {
    private Context context;
    private String tag;
    /**
     * Read once in the constructor; if it is null, process() does nothing at all.
     */
    private Profiles profile;

    /**
     * Handles header downloads, message evaluation, content loading and bitmap fetches, each
     * tagged with this service's tag.
     */
    MessageLoader messageStore;
    /**
     * Thumbnail file names or full URLs waiting to be prefetched; duplicates are kept out when
     * entries are added.
     */
    private List<String> pendingThumbnails = new ArrayList<String>();

    public MessageService(Context context, String tag) {
        this.context = context;
        this.tag = tag;

        profile = Profiles.shared().getProfile();
        messageStore = new MessageLoader();
    }

    // wish service methods
    private CTWish buildWish(String wishIoPath, long wishId, int triesCount) {
        return null;
    }

    private void showSingleNotification(Context context, Messages messages) {
        Intent intent = new Intent(context, InboxActivity.class);
        // A random request code gives each PendingIntent its own identity. The same value is the
        // notification id, so a new single notification does not replace an earlier one.
        int notificationCode = new Random().nextInt();
        intent.putExtra("com.miraren.showSplash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT means this PendingIntent can be used only once.
        PendingIntent pIntent = PendingIntent.getActivity(context, notificationCode, intent, PendingIntent.FLAG_ONE_SHOT);

        // building notifications
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationContent content = new NotificationContent(context);
        content.setTitleAndText(messages.Title, messages.NativeTitle);
        // The thumbnail URL is the configured index path plus "Thumbnails125/" plus the message's
        // thumbnail file.
        content.setImageUrl(ConfigManager.shared().getIndexPath() + "Thumbnails125/" + messages.getThumbnailFile());
        Notification notification = new NotificationBuilder(context).buildNotification(content, pIntent);

        NotificationHelper mNotificationHelper = new NotificationHelper(VVPollApp.getInstance().getApplicationContext());
        mNotificationHelper.showNotification(notificationCode, notification);
    }

    private void showGroupNotification(Context context, ArrayList<Messages> messageList) {
        Intent intent = new Intent(context, InboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.miraren.showSplash", true);
        // A fixed request code of 0 and flags of 0 mean repeated group notifications share one
        // PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // building notifications
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationContent content = new NotificationContent(context);
        // The title shows the count in plain digits; the text uses localized digits and the
        // translated label.
        content.setTitleAndText(
                String.valueOf(messageList.size()) + " New Messages",
                content.toLocalDigits(messageList.size()) + " " + VVPollApp.getInstance().translate("New Messages"));
        content.setBigText("Read Messages");
        content.setTitles(messageList);

        Notification notification = new NotificationBuilder(context).buildExpandedNotification(content, pIntent);

        NotificationHelper mNotificationHelper = new NotificationHelper(VVPollApp.getInstance().getApplicationContext());
        // The fixed id 2536 makes each new group notification replace the previous one.
        mNotificationHelper.showNotification(2536, notification);
    }

    /**
     * Appends the title and a ";" terminator to the stored "Titles" string. For example, "A;" plus
     * "B" becomes "A;B;", which is the format notifyNewMessages searches.
     */
    private void addTitle(SharedPrefs fcm, String title) {
        String existing = (String) fcm.get("Titles", "");
        String separater = ";";

        fcm.put("Titles", existing + title + separater);
    }

    private void displayMessages(ArrayList<Messages> messageList) {
        // An empty list does nothing. On API 11 and above the loader loads the content; older
        // devices schedule it in a MessageWebView, and any exception there is logged and dropped.
        if (messageList.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // 3.0 version
                messageStore.loadMessageContent(tag, messageList);
            } else {
                try {
                    MessageWebView wv = new MessageWebView(VVPollApp.getInstance().getApplicationContext());
                    wv.scheduleMessages(messageList);
                } catch (Exception ex) {
                    AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), tag + " webView load error:", ex);
                }
            }
        }
    }

    /**
     * Despite the name, this only calls the loader's previous-day and then current-day header
     * downloads. The flag is true when the tag equals MessageService2's simple class name.
     */
    private void saveDisplayState(boolean isMessageService2) {
        messageStore.downloadPreviousDayHeaders(tag, isMessageService2);
        messageStore.downloadCurrentDayHeaders(tag, isMessageService2);
    }

    private void refreshRecentThumbnails() {
        // replace the pending thumbnails list
        pendingThumbnails = loadRecentThumbnails();
    }

    // get from local db
    private List<String> loadRecentThumbnails() {
        List<String> thumbnailList = new ArrayList<String>();
        Calendar superStartTime = Calendar.getInstance();

        // going back 2 days
        superStartTime.add(Calendar.DAY_OF_YEAR, -2);
        long startTime = superStartTime.getTimeInMillis();

        thumbnailList.addAll(DbManager.getInstance().getMessageThumbnailNamesFromDateTimeSent(startTime));
        return thumbnailList;
    }

    /**
     * Skips empty entries and anything already cached. An entry whose URI has a host is used
     * as-is; otherwise it is treated as a file name under the Thumbnails125 path. The method
     * returns once the image it requested before is still missing from the cache. For example,
     * with a and b both uncached, a is requested, then b finds a not yet cached and the loop
     * stops.
     */
    private void downloadThumbnails() {
        String previousUrl = "";
        for (int j = 0; j < pendingThumbnails.size(); j++) {
            if (pendingThumbnails.get(j).length() == 0) {
                continue;
            }
            String imageUrl = Uri.parse(pendingThumbnails.get(j)).getHost() != null ? pendingThumbnails.get(j) : ConfigManager.shared().getIndexPath() + "Thumbnails125/" + pendingThumbnails.get(j);

            if (RequestManager.getInstance().getRequestQueue().getCache().get(imageUrl) == null) {
                // if cache for the other image does not exist yet, then come out of the loop
                if (previousUrl.length() != 0 && RequestManager.getInstance().getRequestQueue().getCache().get(previousUrl) == null) {
                    return;
                }
                messageStore.fetchBitmap(imageUrl, tag + " Request Message Image " + pendingThumbnails.get(j), true);
                previousUrl = imageUrl;
            }
        }
    }

    /**
     * Each message ends in one of three states. It is marked processed and shown, marked processed
     * and hidden, or skipped with "continue" or with updateMessage false, which leaves it
     * unprocessed so a later run tries it again.
     */
    private ArrayList<Messages> collectDisplayMessages() {
        String status;
        boolean includeMessage = false;
        boolean updateMessage = false;
        boolean skipped = false;

        List<Messages> newMessageList = DbManager.getInstance().getUnProcessedMessages();

        ArrayList<Messages> displayMessages = new ArrayList<Messages>();

        for (Messages existingMessage : newMessageList) {
            includeMessage = false;
            updateMessage = false;
            skipped = false;

            // Summaries are upper-cased before matching, so these control markers match in any
            // letter case.
            if (existingMessage.Summary.toUpperCase().contains("##RELOADCONFIG##") || existingMessage.Summary.toUpperCase().contains("##RECALL##")) {
                if (existingMessage.Summary.toUpperCase().contains("##RELOADCONFIG##")) {
                    // set update check time to 0
                    profile.ConfigUpdateCheck = 0;
                } else if (existingMessage.Summary.toUpperCase().contains("##RECALL##")) {
                    // The recalled message id is the text after the last ":". For example,
                    // "##RECALL##:123" gives "123"; with no ":" the index is -1 and the whole
                    // summary is used.
                    int messageIdPosition = existingMessage.Summary.lastIndexOf(":");
                    Messages recallMessage = DbManager.getInstance().getMessageByColumn(
                            "MessageID",
                            existingMessage.Summary.substring(messageIdPosition + 1));

                    if (recallMessage != null) {
                        // Clearing both flags hides the recalled message and makes it eligible for
                        // notification again.
                        recallMessage.IsDisplayToUser = 0;
                        recallMessage.IsAlertProcessed = 0;
                        DbManager.getInstance().updateMessage(recallMessage);
                    }
                }

                // Do not include these messages by default, only mark them processed
                skipped = true;
                updateMessage = true;
            } else if (existingMessage.IsForAll()) {
                includeMessage = true;
                updateMessage = true;
            } else {
                if (existingMessage.Groups != null && existingMessage.Groups.length() != 0) {
                    // A non-empty Groups value is always marked processed; whether it is shown
                    // depends on the loader's tag expression result.
                    includeMessage = messageStore.evaluateTagExpression(existingMessage.Groups);
                    updateMessage = true;
                } else {
                    if (existingMessage.IsPersonal()) {
                        status = messageStore.evaluatePersonalMessage(tag, profile.ProfileID, existingMessage.ContentFile);

                        // With no connection the message stays unprocessed and is evaluated again
                        // next run.
                        if ("InternetDown".equals(status)) {
                            continue;
                        }

                        // FileNotFound marks the message processed but hidden. Any status other
                        // than YES or YesForAll leaves updateMessage false, so the message stays
                        // unprocessed.
                        if (!"FileNotFound".equals(status)) {
                            if ("YES".equals(status) || "YesForAll".equals(status)) {
                                includeMessage = true;
                                updateMessage = true;
                                // ContentFile is rewritten as a full path. For ProfileID 42 and
                                // "m.html", "YES" gives index + "PersonalMessages/42/m.html", and
                                // "YesForAll" gives index + "Messages/m.html".
                                existingMessage.ContentFile = ConfigManager.shared().getIndexPath() + ("YES".equals(status) ? "PersonalMessages/" + profile.ProfileID + "/" : "Messages/") + existingMessage.ContentFile;
                            }
                        } else {
                            updateMessage = true;
                        }
                    } else {
                        // Without a profile id (0) the message is marked processed and never
                        // shown.
                        if (!(profile.ProfileID != 0L)) {
                            updateMessage = true;
                        } else {
                            // Messages with relative levels are always marked processed. They are
                            // shown only when the profile has relative IDs and the loader reports
                            // a match.
                            if (existingMessage.RelativeIDLevels.length() != 0) {
                                updateMessage = true;
                                if (profile.RelativeProfileIDs.length() != 0) {
                                    if (messageStore.matchesRelativeIDLevel(tag, existingMessage.RelativeIDLevels, profile.RelativeProfileIDs)) {
                                        includeMessage = true;
                                    }
                                }
                            } else {
                                // A message with no relative levels that is not for a profile list
                                // keeps both flags false and stays unprocessed.
                                if (existingMessage.IsForProfileList()) {
                                    status = messageStore.evaluateForProfileList(tag, profile.ProfileID, existingMessage.MessageID);

                                    if ("InternetDown".equals(status)) {
                                        continue;
                                    }

                                    if (("FileNotFound".equals(status) || "NO".equals(status))) {
                                        updateMessage = true;
                                        includeMessage = false;
                                    } else if ("YES".equals(status)) {
                                        includeMessage = true;
                                        updateMessage = true;
                                    } else {
                                        // Any unexpected status leaves the message unprocessed for
                                        // a later run.
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (updateMessage) {
                if (skipped) {
                    existingMessage.IsDisplayToUser = 0;
                } else {
                    // The content URL is checked even for messages that will not be shown.
                    // InternetDown aborts the update, so the message stays unprocessed.
                    status = messageStore.checkUrlStatus(existingMessage.ContentFile);

                    if ("InternetDown".equals(status)) {
                        continue;
                    }

                    // Messages not included keep their stored IsDisplayToUser value; only included
                    // ones are set to 1.
                    if (includeMessage && !"FileNotFound".equals(status)) {
                        // The thumbnail is queued once, and only when non-empty, for
                        // downloadThumbnails later in process().
                        if (!pendingThumbnails.contains(existingMessage.ThumbnailFile) && existingMessage.ThumbnailFile != null && existingMessage.ThumbnailFile.length() != 0) {
                            pendingThumbnails.add(existingMessage.ThumbnailFile);
                        }

                        existingMessage.IsDisplayToUser = 1;
                        displayMessages.add(existingMessage);
                    }

                }
                // Written for every updated message, shown or not, so getUnProcessedMessages will
                // not return it again.
                existingMessage.IsProcessed = 1;

                // Update the message
                DbManager.getInstance().updateMessage(existingMessage);
            }
        }
        return displayMessages;
    }

    public void loadWishHeaders() {
        try {
            String wishIoPath = CTWish.shared().getWishAPIUrl();

            // An empty wish URL skips all wish processing.
            if (wishIoPath.isEmpty()) {
                return;
            }

            List<Messages> existingMessages = DbManager.getInstance().getUnProcessedWishMessages();

            // Any exception ends the loop. Messages after the failing one keep their flag and are
            // tried again on the next call.
            for(Messages existingMessage: existingMessages) {
                buildWish(wishIoPath, existingMessage.WishID, 0);
                existingMessage.IsWishProcessed = 1;
                DbManager.getInstance().updateMessage(existingMessage);
            }

        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "Message Service loadWishHeaderForMessages error:", e);
        }
    }

    public void process(boolean displayMessages, boolean downloadThumbnails) {
        if (profile != null) {
            // The list must be reset before collectDisplayMessages appends to it, and both must
            // run before downloadThumbnails reads it.
            refreshRecentThumbnails();

            saveDisplayState(tag.equals(MessageService2.class.getSimpleName()));

            ArrayList<Messages> displayMessageList = collectDisplayMessages();

            if (displayMessages) {
                displayMessages(displayMessageList);
            }

            if (downloadThumbnails) {
                downloadThumbnails();
            }
        }
    }

    public boolean notifyNewMessages(Boolean showVisible) {
        // Notifications are built only when no requests for this tag are pending; otherwise the
        // method returns false and marks nothing.
        if (RequestManager.getInstance().getRequestQueue().isQueueEmpty(this.tag)) {
            ArrayList<Messages> unnotifiedMessages = DbManager.getInstance().getMessagesToNotify(showVisible);
            ArrayList<Messages> notifyList = new ArrayList<Messages>();

            SharedPrefs cts = new SharedPrefs("CTFcmSettings");
            // The leading ";" lets the first stored title match too. For example, "A;B;" becomes
            // ";A;B;", which contains ";A;".
            String titles = ";" + (String) cts.get("Titles", "");

            for (Messages existingMessage : unnotifiedMessages) {
                // skip silent messages and titles that were already notified
                if (!existingMessage.IsSilent() && !titles.contains(";" + existingMessage.Title + ";")) {
                    addTitle(cts, existingMessage.Title);
                    // The local copy is extended as well, so a title repeated within this batch is
                    // notified only once.
                    titles += existingMessage.Title + ";";
                    notifyList.add(existingMessage);
                }

                existingMessage.IsAlertProcessed = 1;
                DbManager.getInstance().updateMessage(existingMessage);
            }

            // One new message gets its own notification; two or more share one group notification.
            // True is returned only when something was shown.
            if (notifyList.size() > 0) {
                if (notifyList.size() == 1) {
                    // single message
                    showSingleNotification(context, notifyList.get(0));
                } else {
                    // multiple messages
                    showGroupNotification(context, notifyList);
                }
                return true;
            }
        }
        return false;
    }
}
