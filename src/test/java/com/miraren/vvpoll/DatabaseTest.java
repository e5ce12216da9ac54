/*
 * Exercises the app's SQLite database through DbManager and AppDatabaseHelper under Robolectric:
 * the tables created, round trips of a message, a config and a profile, and the MenuLookup text
 * that VVPollApp.translate returns, also after a schema upgrade. Each test writes through
 * DbManager's singleton and reads back through it or through a new helper. setUp clears the
 * statics of DbManager and of the cached Profiles and ConfigManager, so getInstance opens the
 * database of the current test's application.
 */
package com.miraren.vvpoll;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miraren.kdovp.models.Config;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The local database through the app's own DbManager: schema, a message, the config, the profile
 * and the MenuLookup translations VVPollApp.translate reads.
 */
public class DatabaseTest extends AppTestBase {

    private VVPollApp app;

    @Before
    public void setUp() throws Exception {
        // The cast holds because Robolectric creates the manifest's application class, VVPollApp.
        app = (VVPollApp) RuntimeEnvironment.getApplication();
        // DbManager keeps its helper in statics; each test gets a fresh application and database.
        resetStatic(DbManager.class, "instance");
        resetStatic(DbManager.class, "dbHelper");
        // The cached model instances would otherwise still hold rows read in an earlier test.
        Profiles.instance = null;
        ConfigManager.instance = null;
    }

    /**
     * Writes null into a private static by reflection; a renamed field throws NoSuchFieldException
     * and fails setUp.
     */
    private static void resetStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void createsAllTables() {
        // A helper opened directly on an empty database runs its onCreate, which creates the
        // schema checked below.
        SQLiteDatabase db = new AppDatabaseHelper(app).getReadableDatabase();
        Set<String> tables = new HashSet<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        // Only presence is checked; other tables in the database do not fail the test.
        for (String table : new String[]{"Messages", "Config", "Profiles", "Groups", "Thumbnails",
                "MessageImageUpload", "MenuLookup", "CTAds"}) {
            assertTrue(table, tables.contains(table));
        }
    }

    @Test
    public void storesAndReadsMessage() {
        Messages message = new Messages();
        message.MessageID = "202401051";
        message.MessageDate = "20240105";
        message.Title = "Annual meeting";
        message.Groups = "YOUTH";
        // Read back by the MessageID column, so the header must have been stored under that id.
        DbManager.getInstance().saveMessageHeader(message);

        Messages stored = DbManager.getInstance().getMessageByColumn("MessageID", "202401051");
        assertNotNull(stored);
        assertEquals("Annual meeting", stored.Title);
        assertEquals("YOUTH", stored.Groups);
    }

    @Test
    public void storesAndReadsConfig() {
        Config config = new Config();
        config.Index = "https://res.example/CTM/";
        config.V1ApiUrl = "https://api.example/api/NewAPI.aspx";
        config.CommunityID = 12;
        DbManager.getInstance().insertConfig(config);

        // The int CommunityID must come back as 12, not only the two string columns.
        Config stored = DbManager.getInstance().getConfig();
        assertEquals("https://res.example/CTM/", stored.Index);
        assertEquals("https://api.example/api/NewAPI.aspx", stored.V1ApiUrl);
        assertEquals(12, stored.CommunityID);
    }

    @Test
    public void storesAndReadsProfile() {
        Profiles profile = new Profiles();
        profile.ClientID = 4711;
        profile.ProfileID = 42;
        profile.Name = "Asha";
        profile.VPLanguage = "GUJ";
        DbManager.getInstance().insertProfile(profile);

        // ClientID and ProfileID must survive as ints and VPLanguage as its code.
        Profiles stored = DbManager.getInstance().getProfile();
        assertNotNull(stored);
        assertEquals(4711, stored.ClientID);
        assertEquals(42, stored.ProfileID);
        assertEquals("Asha", stored.Name);
        assertEquals("GUJ", stored.VPLanguage);
    }

    @Test
    public void translateUsesMenuLookupOfCurrentLanguage() {
        // The first argument is the key; with the language set to GUJ, translate returns the
        // second.
        DbManager.getInstance().insertTransValue("Sample Community", "સેમ્પલ સમાજ", "सैंपल समाज", "सैंपल समाज");
        app.setLanguage("GUJ");
        app.setConfigMap(null);

        // "Select" is not inserted here, so its translation must already be in MenuLookup as the
        // database was created.
        assertEquals("પસંદ કરો", app.translate("Select"));
        assertEquals("સેમ્પલ સમાજ", app.translate("Sample Community"));
        // A key with no row comes back unchanged.
        assertEquals("No such text", app.translate("No such text"));
    }

    @Test
    public void upgradeKeepsTheCommunityNameTranslation() {
        // The community's name equals the translation key, and the upgrade from version 9 to 10
        // must still leave that key translating to the inserted text.
        VVPollApp.setCommName("Sample Community");
        DbManager.getInstance().insertTransValue("Sample Community", "સેમ્પલ સમાજ", "सैंपल समाज", "सैंपल समाज");
        AppDatabaseHelper helper = new AppDatabaseHelper(app);
        helper.onUpgrade(helper.getWritableDatabase(), 9, 10);
        app.setLanguage("GUJ");
        app.setConfigMap(null);

        assertEquals("સેમ્પલ સમાજ", app.translate("Sample Community"));
    }
}
