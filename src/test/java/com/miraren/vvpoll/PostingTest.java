/*
 * Tests the message-posting screens against the StandInServer after a login. The simple and
 * detailed forms are built directly, filled and saved, checking that the draft survives the
 * screen's destruction, that the confirmation page loads and that validation messages appear. The
 * photo tests feed picker results in with receiveResult and pass each screen's result back by
 * hand. They check DbManager's upload queue and that the server then serves each photo as
 * MessagePhotos/<requestId>_<n>.jpg. pressPrimary and latestDialogText answer and read the app's
 * dialogs.
 */
package com.miraren.vvpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.imgpicker.EditImageActivity;
import com.miraren.kdovp.imgpicker.MainActivity;
import com.miraren.kdovp.imgpicker.ModifiedMessageActivity;
import com.miraren.kdovp.imgpicker.UploadImageInfoProgress;
import com.miraren.kdovp.imgpicker.WebVIewActivity;
import com.miraren.kdovp.models.MessageImageUpload;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.service.MsgUploadService;

import java.io.File;
import java.util.ArrayList;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * F1 the simple (NewMessageActivity) and detailed (SendMessageActivity) message screens (no screen of the app opens
 * them, so they are started as the system would, after the member logged in), F2 the compose screen with
 * photos (ModifiedMessageActivity to UploadImageInfoProgress and WebVIewActivity), F3 the photo upload queue (MsgUploadService).
 */
public class PostingTest extends AppTestBase {

    /**
     * Clicks btnActionError on the latest dialog; this throws if no dialog was shown, so it is
     * only called right after a save that shows one.
     */
    private static void pressPrimary() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnActionError).performClick();
    }

    /**
     * Yields "" when no dialog has been shown or the latest has no txtMsg view, so a waitFor can
     * poll it without throwing.
     */
    private static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d == null ? null : d.findViewById(R.id.txtMsg);
        return msg == null ? "" : String.valueOf(msg.getText());
    }

    @Test
    public void simpleMessageIsPostedAndItsDraftKept() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMessageActivity.class);
        ActivityController<NewMessageActivity> c = Robolectric.buildActivity(NewMessageActivity.class, intent).setup();
        ((EditText) c.get().findViewById(R.id.txtMsgBody)).setText("Blood donation camp on Sunday");
        // The screen is destroyed and rebuilt with the same intent; the text can only come back if
        // the draft was stored outside the activity.
        c.pause().stop().destroy();
        NewMessageActivity screen = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
        assertEquals("Blood donation camp on Sunday", ((EditText) screen.findViewById(R.id.txtMsgBody)).getText().toString());
        screen.onClickSave(null);
        // Answers the dialog the save shows; the post goes out only after this.
        pressPrimary();
        WebView browser = screen.findViewById(R.id.browser);
        // The page loads once the server replies, so the URL is polled rather than read at once.
        waitFor("the confirmation page", 20, () -> shadowOf(browser).getLastLoadedUrl() != null);
        assertTrue(shadowOf(browser).getLastLoadedUrl().contains("NewMessageConfirmation"));
    }

    /**
     * Logs in and fills every field of the detailed form with message type 1; only the village
     * varies, so one test can blank it.
     */
    private static SendMessageActivity detailedForm(String village) throws Exception {
        loginAs("ramesh@example.com", "secret1");
        SendMessageActivity screen = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.spinnerMsgType)).setSelection(1);
        ((EditText) screen.findViewById(R.id.txtMsgBody)).setText("Shri Mohanbhai passed away");
        ((EditText) screen.findViewById(R.id.txtFullName)).setText("Ramesh Patel");
        ((EditText) screen.findViewById(R.id.txtVillage)).setText(village);
        ((EditText) screen.findViewById(R.id.txtArea)).setText("Andheri");
        ((EditText) screen.findViewById(R.id.txtMobileNo)).setText("+919820011111");
        return screen;
    }

    /** The detailed form is sent with the member's session (the server refuses a call without one). */
    @Test
    public void detailedMessageIsPostedWithTheSession() throws Exception {
        SendMessageActivity screen = detailedForm("Vadnagar");
        screen.onClickSave(null);
        waitFor("the server's reply", 20, () -> latestDialogText().startsWith("Message Posted"));
    }

    @Test
    public void detailedMessageWithoutVillageIsNotSent() throws Exception {
        // A village of one space must be refused as empty, just as a blank field would be.
        SendMessageActivity screen = detailedForm(" ");
        screen.onClickSave(null);
        // The message is checked at once, with no wait, and focus must move to the village field
        // so the member can correct it.
        assertEquals("Enter Your Native Place / Village", latestDialogText());
        assertTrue(screen.findViewById(R.id.txtVillage).isFocused());
    }

    /** The simple form's mobile number takes digits, '+' and '-' only (a ',' once slipped through as a range). */
    @Test
    public void simpleMessageRefusesAMalformedMobileNumber() throws Exception {
        joinStandIn();
        NewMessageActivity screen = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        // Shows the mobile number row before filling it, so its check applies to the save below.
        screen.mobileNoLayout.setVisibility(android.view.View.VISIBLE);
        ((EditText) screen.findViewById(R.id.txtMsgBody)).setText("Blood donation camp");
        ((EditText) screen.findViewById(R.id.txtMobileNo)).setText("98200,11111");
        screen.onClickSave(null);
        assertEquals("Invalid Mobile Number", latestDialogText());
    }

    /** F2: a picked photo is captioned in the review screen and cropped, and is queued with both. */
    @Test
    public void pickedPhotoIsCaptionedAndCroppedBeforeItIsQueued() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        NewMessageActivity screen = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        screen.onClickSelectPhoto(null);
        // The album picker is started for a result, and its reply carries the chosen paths under
        // fishbun's INTENT_PATH extra.
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(album, android.app.Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH, new ArrayList<>(List.of(photoFile().getPath()))));
        // With a photo chosen, the screen opens the review screen (MainActivity) for a result,
        // where the caption is typed.
        Intent review = shadowOf(screen).getNextStartedActivityForResult().intent;
        MainActivity picker = Robolectric.buildActivity(MainActivity.class, review).setup().get();
        ((EditText) picker.findViewById(R.id.txtCaption)).setText("At the camp");
        shadowOf(picker).clickMenuItem(R.id.action_edit);
        Intent toCrop = shadowOf(picker).getNextStartedActivityForResult().intent;
        EditImageActivity crop = Robolectric.buildActivity(EditImageActivity.class, toCrop).setup().get();
        crop.onClickOk(null);
        // Robolectric does not pass results between activities built separately, so the crop
        // screen's result code and intent are handed back by hand, as is the review screen's
        // below.
        shadowOf(picker).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        picker.onClickSelect(null);
        shadowOf(screen).receiveResult(review, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) screen.findViewById(R.id.txtMsgBody)).setText("Photos of the camp");
        screen.onClickSave(null);
        pressPrimary();
        // The queue is filled after the post is answered, so the count is polled until it reaches
        // 1.
        waitFor("the queued photo", 20, () -> DbManager.getInstance().getMessageImageUploadCount(0) == 1);
        CTImageInfo queued = DbManager.getInstance().getAllImagesToUpload(0).get(0).ctImageInfo;
        assertEquals("At the camp", queued.caption);
        // The queued entry keeps the caption and points to the cropped file, which must exist on
        // disk.
        assertTrue(new File(queued.editedPath).isFile());
    }

    /** F3: a photo of a posted message is queued, MsgUploadService uploads it, the queue empties. */
    @Test
    public void queuedPhotoIsUploadedByTheService() throws Exception {
        standin.StandInServer server = joinStandIn();
        loginAs("ramesh@example.com", "secret1");
        CTImageInfo info = new CTImageInfo();
        info.originalPath = photoFile().getPath();
        info.caption = "At the camp";
        // Stores one CTImageInfo as a JSON list in the screen's "newMsgPref" preferences, so the
        // screen opens with a photo without going through the picker.
        RuntimeEnvironment.getApplication().getSharedPreferences("newMsgPref", 0).edit()
                .putString("list", new Gson().toJson(List.of(info))).commit();
        NewMessageActivity screen = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtMsgBody)).setText("Photos of the camp");
        screen.onClickSave(null);
        pressPrimary();
        waitFor("the queued photo", 20, () -> DbManager.getInstance().getMessageImageUploadCount(0) == 1);
        long requestId = DbManager.getInstance().getAllImagesToUpload(0).get(0).MessageRequestID;
        Intent service;
        // Started services are taken from the queue one at a time until MsgUploadService appears;
        // the test fails if the queue runs out first.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("MsgUploadService was not started", service);
        } while (!MsgUploadService.class.getName().equals(service.getComponent().getClassName()));
        // handleIntent runs the service's work on the test thread, so the upload has finished by
        // the next line.
        Robolectric.buildIntentService(MsgUploadService.class, service).create().handleIntent();
        assertEquals(0, DbManager.getInstance().getMessageImageUploadCount(-1));
        // Photos of a request are served under its request id followed by the photo's number,
        // starting at _1.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "MessagePhotos/" + requestId + "_1.jpg").openConnection();
        assertEquals(200, c.getResponseCode());
    }

    private static File photoFile() throws Exception {
        return photoFile("camp.png");
    }

    private static File photoFile(String name) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Writes a 40x30 black PNG with the JVM's ImageIO, replacing any earlier file of the same
        // name, so each call yields a readable image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo;
    }

    /** F2: the inbox's chat box, compose with a photo from the picker, upload progress, confirmation page. */
    @Test
    public void composedMessageWithAPhotoIsUploadedAndConfirmed() throws Exception {
        standin.StandInServer server = joinStandIn();
        loginAs("ramesh@example.com", "secret1");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        inbox.findViewById(R.id.chat_text).performClick();
        // Tapping the chat box shows a dialog, and its new-message entry starts
        // ModifiedMessageActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.lblTypeNewMsg).performClick();
        ModifiedMessageActivity compose = Robolectric.buildActivity(ModifiedMessageActivity.class, nextScreen(inbox, ModifiedMessageActivity.class)).setup().get();
        compose.onClickSelectPhoto(null);
        Intent picker = shadowOf(compose).getNextStartedActivityForResult().intent;
        // Two distinct files, so the gallery and upload deal with more than one photo.
        ArrayList<String> paths = new ArrayList<>(List.of(photoFile().getPath(), photoFile("hall.png").getPath()));
        shadowOf(compose).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH, paths));
        // the gallery shows both photos and its "add" entry through Glide, which drops a photo that it cannot open
        android.widget.AdapterView<?> gallery = compose.findViewById(R.id.gridGallery);
        // A count of 3 is the two photos plus the add entry, and a drawable in each of the first
        // two rows shows Glide loaded both photos.
        waitFor("the photos shown", 20, () -> gallery.getAdapter().getCount() == 3 && gallery.getChildCount() == 3
                && ((ImageView) gallery.getChildAt(0).findViewById(R.id.img_item)).getDrawable() != null
                && ((ImageView) gallery.getChildAt(1).findViewById(R.id.img_item)).getDrawable() != null);
        ((EditText) compose.findViewById(R.id.txtMsgBody)).setText("Photos of the camp");
        compose.onClickSave(null);
        pressPrimary();
        Intent uploadIntent = nextScreen(compose, UploadImageInfoProgress.class);
        // The request id comes from the first element of the JSON array the compose screen passes
        // to the progress screen.
        long requestId = new Gson().fromJson(uploadIntent.getStringExtra("listImageInfo"), MessageImageUpload[].class)[0].MessageRequestID;
        UploadImageInfoProgress progress = Robolectric.buildActivity(UploadImageInfoProgress.class, uploadIntent).setup().get();
        // Uploading two photos and posting can take longer, so this wait allows 30 rather than 20.
        waitFor("the upload", 30, () -> latestDialogText().startsWith("Message Posted"));
        pressPrimary();
        // Answering the posted dialog moves the progress screen on to the confirmation page in
        // WebVIewActivity.
        nextScreen(progress, WebVIewActivity.class);
        for (String photo : List.of("_1.jpg", "_2.jpg")) {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "MessagePhotos/" + requestId + photo).openConnection();
            // The photo suffix is the assertion's message, so a failure names which photo the
            // server did not serve.
            assertEquals(photo, 200, c.getResponseCode());
        }
    }
}
