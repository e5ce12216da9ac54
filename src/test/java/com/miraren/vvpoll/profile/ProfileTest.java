package com.miraren.vvpoll.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.miraren.kdovp.imgpicker.EditImageActivity;
import com.miraren.kdovp.view.TouchImageView;
import com.miraren.vvpoll.AllCommunitiesActivity;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.Profiles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** E2-E5: a member's profile with its tabs, the relation path, the photo screens and the edit form. */
public class ProfileTest extends AppTestBase {

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return DirectoryTest.open(cls, intent);
    }

    /** The profile screen as the member list opens it (AppUtils.startViewProfileActivity). */
    static ViewProfileActivity openProfile(long id) {
        ViewProfileActivity vp = Robolectric.buildActivity(ViewProfileActivity.class,
                new Intent().putExtra("ProfileID", id)).setup().get();
        waitFor("the profile's tabs", 20, () -> tabList(vp, 0) != null && tabList(vp, 0).getAdapter() != null);
        return vp;
    }

    static RecyclerView tabList(ViewProfileActivity vp, int tab) {
        for (Fragment f : vp.getSupportFragmentManager().getFragments())
            if (f.getView() != null && (tab == 0 ? f instanceof FamilyTreeFragment : tab == 1 ? f instanceof ProfileFragment : f instanceof ContactNumbersFragment))
                return f.getView().findViewById(R.id.recyclerView);
        return null;
    }

    @Test
    public void profileShowsHeaderFamilyWithRelationFieldsAndContacts() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        ViewProfileActivity vp = openProfile(1003);
        assertEquals("Amit Ramesh Patel", ((TextView) vp.findViewById(R.id.person_name)).getText().toString());
        // relation card + father, mother, sister + "See Family Tree"
        waitFor("the family", 20, () -> tabList(vp, 0).getAdapter().getItemCount() == 5);
        waitFor("the fields", 20, () -> tabList(vp, 1) != null && tabList(vp, 1).getAdapter() != null && tabList(vp, 1).getAdapter().getItemCount() > 2);
        ((ViewPager) vp.findViewById(R.id.view_pager)).setCurrentItem(2);
        waitFor("the contacts", 20, () -> tabList(vp, 2) != null && tabList(vp, 2).getAdapter() != null
                && tabList(vp, 2).getAdapter().getItemCount() == 1);
        shadowOf(vp).clearNextStartedActivities();
        shadowOf(vp).clickMenuItem(R.id.menu_share);
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(vp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith("ProfileID=1003"));
        // the language item switches between English and the community's language and keeps the choice
        String other = "ENG".equals(VVPollApp.getInstance().getLanguage()) ? "GUJ" : "ENG";
        shadowOf(vp).clickMenuItem(R.id.lang);
        assertEquals(other, VVPollApp.getInstance().getLanguage());
        assertEquals(other, Profiles.shared().getProfile().VPLanguage);
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the profile in the new language", 20, () -> !loading.isShowing());
    }

    @Test
    public void unknownProfileIdSaysSoAndTheScreenClosesCleanly() throws Exception {
        joinStandIn();
        Robolectric.buildActivity(ViewProfileActivity.class, new Intent().putExtra("ProfileID", 0L)).setup().pause().stop().destroy();
        assertEquals("Profile Doesn't exist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortlistAddsTheMemberThenLeadsToTheFullList() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        ViewProfileActivity vp = openProfile(1004);
        View check = vp.findViewById(R.id.imgShortList);
        assertEquals(View.GONE, check.getVisibility());
        vp.findViewById(R.id.layoutShortList).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnActionError).performClick();
        waitFor("the shortlisted mark", 20, () -> check.getVisibility() == View.VISIBLE);
        shadowOf(vp).clearNextStartedActivities();
        vp.findViewById(R.id.layoutShortList).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnActionError).performClick();
        Intent list = shadowOf(vp).getNextStartedActivity();
        assertEquals(AllCommunitiesActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("Age Wise List", list.getStringExtra("title"));
    }

    @Test
    public void relationCardOpensThePathBetweenTheTwoMembers() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        ViewProfileActivity vp = openProfile(1004);
        RecyclerView family = tabList(vp, 0);
        waitFor("the relation card", 20, () -> family.getAdapter().getItemCount() == 5 && family.getChildCount() > 0);
        family.getChildAt(0).performClick();
        ViewRelationActivity relation = open(ViewRelationActivity.class, shadowOf(vp).getNextStartedActivity());
        TableLayout path = relation.findViewById(R.id.pathLayout);
        waitFor("the relation path", 20, () -> path.getChildCount() > 0);
    }

    @Test
    public void photoIsShownLargeAndANewOneIsRotatedCroppedAndUploaded() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        ViewProfileActivity vp = openProfile(1001);
        vp.findViewById(R.id.imgPerson).performClick();
        ViewImageActivity large = open(ViewImageActivity.class, shadowOf(vp).getNextStartedActivity());
        TouchImageView image = large.findViewById(R.id.imgPerson);
        waitFor("the large photo", 20, () -> image.getDrawable() != null);

        File picked = new File(large.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageOperationActivity operation = Robolectric.buildActivity(ImageOperationActivity.class, new Intent()
                .putExtra("ProfileID", 1001L).putExtra("imgPath", picked.getPath()).putExtra("imgType", "Profile Photo")
                .putExtra("backScreen", "ViewProfileActivity")).setup().get();
        shadowOf(operation).clickMenuItem(R.id.action_rotate);
        shadowOf(operation).clickMenuItem(R.id.action_crop);
        Intent toCrop = shadowOf(operation).getNextStartedActivityForResult().intent;
        EditImageActivity crop = open(EditImageActivity.class, toCrop);
        crop.onClickOk(null);
        shadowOf(operation).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(operation).clearNextStartedActivities();
        operation.findViewById(R.id.btnUpload).performClick();
        waitFor("the upload", 30, () -> shadowOf(operation).peekNextStartedActivity() != null);
        assertEquals(ViewProfileActivity.class.getName(), shadowOf(operation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editFormLoadsTheProfileAndSavesAChange() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        // The drawer's "Age Wise List" page: its add item asks to update the profile, "Add" opens the form.
        AllCommunitiesActivity ageList = Robolectric.buildActivity(AllCommunitiesActivity.class, new Intent()
                .putExtra("siteUrl", ServerUrls.matrimonyUrl).putExtra("title", "Age Wise List")).setup().get();
        shadowOf(ageList).clickMenuItem(R.id.add);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnActionError).performClick();
        EditProfileActivity edit = open(EditProfileActivity.class, shadowOf(ageList).getNextStartedActivity());
        EditText area = edit.findViewById(R.id.txtArea);
        waitFor("the form", 30, () -> "Andheri".contentEquals(area.getText()));
        assertEquals("Ramesh", ((EditText) edit.findViewById(R.id.txtFirstName)).getText().toString());
        area.setText("Borivali");
        // a cell number with a slash is refused before anything is sent
        EditText cell = edit.findViewById(R.id.txtCellPhone);
        cell.setText("98200/11111");
        edit.onClickSave(null);
        assertEquals("Invalid Cell Number", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMsg)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        cell.setText("+919820011111");
        Dialog before = ShadowDialog.getLatestDialog();
        edit.onClickSave(null);
        waitFor("the save's reply", 20, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Profile updated successfully.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMsg)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnActionError).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ViewProfileActivity.class.getName(), next.getComponent().getClassName());
        ViewProfileActivity vp = open(ViewProfileActivity.class, next);
        waitFor("the new area", 20, () -> ((TextView) vp.findViewById(R.id.person_ms)).getText().toString().contains("Borivali"));
    }
}
