/*
 * Robolectric tests that walk the album and business screens by real clicks against the server
 * from joinStandIn. Each screen is built from the intent its predecessor started (nextScreen), and
 * the test then asserts on titles, rows or dialogs. Business categories and vendors are written
 * through MessageLoader before the screens open, so the directory reads stored data.
 */
package com.miraren.kdovp.Business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.miraren.kdovp.album.ViewAlbumActivity;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.view.TouchImageView;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.UrlCommandHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/** G1 the album pager opened from a message's gallery command; G2 the business directory from the inbox's shortcut. */
public class AlbumBusinessTest extends AppTestBase {

    /**
     * Reads the whole response body as UTF-8, which gives the raw JSON that MessageLoader parses.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static RecyclerView.ViewHolder row(Activity screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        // An unlaid-out RecyclerView has no bound rows, so without a measure and layout at screen
        // size the lookup below would find nothing.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder;
    }

    @Test
    public void albumOpensAtTheChosenPhotoAndSwipes() throws Exception {
        StandInServer server = joinStandIn();
        loginAs("kiran@example.com", "secret5");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // List points the gallery command at the album JSON, and Img names the photo to open. The
        // title check expects camp2.jpg to be the second of three photos.
        new UrlCommandHandler(inbox, server.httpsBaseUrl() + "?Command=Gallery&List=" + server.baseUrl()
                + "CTM/Albums/1.json&Img=camp2.jpg").handleUrl();
        ViewAlbumActivity album = Robolectric.buildActivity(ViewAlbumActivity.class, nextScreen(inbox, ViewAlbumActivity.class)).setup().get();
        TextView title = album.findViewById(R.id.text_view_toolbar_title);
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("(Photos : 2 of 3)"));
        ViewPager pager = album.findViewById(R.id.album_pager);
        // Pager index 1 is that second photo; instantiateItem returns its fragment, and the
        // fragment's view holds the zoomable image.
        TouchImageView photo = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().findViewById(R.id.image);
        // The image loads asynchronously, so the zoom is set only once a drawable is present.
        waitFor("the photo", 20, () -> photo.getDrawable() != null);
        photo.setZoom(2f);
        assertEquals(2f, photo.getCurrentZoom(), 0.01f);
        // Paging away and back checks two things: the title follows the page, and the zoom is back
        // to 1 on return.
        pager.setCurrentItem(2);
        assertTrue(title.getText().toString().endsWith("(Photos : 3 of 3)"));
        pager.setCurrentItem(1);
        assertEquals("the zoom is reset on coming back", 1f, photo.getCurrentZoom(), 0.01f);
    }

    /** The categories and vendors as the background sync stores them (MessageLoader, as MessageService2 calls it). */
    private static void storeBusiness(StandInServer server) throws Exception {
        MessageLoader loader = new MessageLoader();
        JSONArray mains = loader.parseBusinessMainCategories(fetch(server.baseUrl() + "CTM/NewAdConfig.json"));
        // Only the first main category is stored. Its FileURL gives the sub-category file, and the
        // result of storing the sub-categories is passed on when the main category is updated.
        String mainId = mains.getJSONObject(0).getString("ID");
        loader.updateBusinessMainCategory(mainId, loader.updateBusinessSubCategories(mainId, fetch(mains.getJSONObject(0).getString("FileURL"))));
    }

    /**
     * Builds the extras a VendorsActivity starts with, so a test can open one category directly.
     * The main category is fixed at "31"/"Shops", and the category title is made from id.
     */
    private static Intent category(String id) {
        return new Intent().putExtra("MainCategoryID", "31").putExtra("MainCategoryTitle", "Shops")
                .putExtra("CategoryID", id).putExtra("CategoryTitle", "Category " + id);
    }

    @Test
    public void businessShortcutLeadsToAVendorsPage() throws Exception {
        StandInServer server = joinStandIn();
        storeBusiness(server);
        loginAs("kiran@example.com", "secret5");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        inbox.findViewById(R.id.ib_market).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextScreen(inbox, MainActivity.class)).setup().get();
        // The path taken is the first main category, the second sub-category (row 1), then the
        // first vendor, whose page title must be "Kiran Sweets".
        row(main, R.id.categories, 0).itemView.performClick();
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, nextScreen(main, CategoryActivity.class)).setup().get();
        row(category, R.id.categories, 1).itemView.performClick();
        VendorsActivity sweets = Robolectric.buildActivity(VendorsActivity.class, nextScreen(category, VendorsActivity.class)).setup().get();
        row(sweets, R.id.vendors, 0).itemView.performClick();
        VendorDetailActivity page = Robolectric.buildActivity(VendorDetailActivity.class, nextScreen(sweets, VendorDetailActivity.class)).setup().get();
        assertEquals("Kiran Sweets", ((TextView) page.findViewById(R.id.text_view_toolbar_title)).getText().toString());
    }

    @Test
    public void emptyCategorySaysComingSoon() throws Exception {
        storeBusiness(joinStandIn());
        VendorsActivity jewellers = Robolectric.buildActivity(VendorsActivity.class, category("313")).setup().get();
        // Category 313 is expected to have no vendors, so row 0 is a placeholder row whose
        // progress text reads "Coming Soon".
        TextView text = row(jewellers, R.id.vendors, 0).itemView.findViewById(R.id.progressText);
        assertEquals("Coming Soon", text.getText().toString());
    }

    /** The refresh of a vendor page that links no CSS, JS or fonts ends (its progress dialog closes). */
    @Test
    public void refreshOfAPlainVendorPageEnds() throws Exception {
        storeBusiness(joinStandIn());
        VendorsActivity farsan = Robolectric.buildActivity(VendorsActivity.class, category("314")).setup().get();
        row(farsan, R.id.vendors, 0).itemView.performClick();
        VendorDetailActivity page = Robolectric.buildActivity(VendorDetailActivity.class, nextScreen(farsan, VendorDetailActivity.class)).setup().get();
        // The refresh shows a progress dialog at once. The wait passes only when that dialog
        // closes, that is, when the refresh has ended.
        shadowOf(page).clickMenuItem(R.id.menu_refresh);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the end of the refresh", 20, () -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
