/*
 * Checks how ConfigManager reads the Config row that DbManager stores: when its shared instance is
 * cached, how the schedule interval is defaulted and converted, which flag values count as true,
 * and how surnames are split. Each test stores a row through storeConfig before building a
 * manager, so the row is in the database when the manager reads it.
 */
package com.miraren.kdovp.models;

import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.DbManager;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules ConfigManager applies to the Config row stored through DbManager.
 */
public class ConfigManagerTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // The DbManager statics instance and dbHelper, and ConfigManager.instance, are cleared
        // before each test. This way no cached manager or database handle from an earlier test can
        // serve an older row.
        for (String name : new String[]{"instance", "dbHelper"}) {
            Field field = DbManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ConfigManager.instance = null;
    }

    private static Config storeConfig(String index, String scheduleInterval) {
        Config config = new Config();
        config.Index = index;
        config.ScheduleInterval = scheduleInterval;
        // Spaces around some commas let the split test check trimming. IsForceUpdate is 2 so the
        // flag test can show that only 1 reads as true.
        config.Surname = "Shah , Mehta,Gala";
        config.IsForceUpdate = 2;
        config.IsGroupMenu = 1;
        DbManager.getInstance().insertConfig(config);
        return config;
    }

    @Test
    public void sharedReloadsWhileIndexIsEmpty() {
        storeConfig("", "600");
        ConfigManager first = ConfigManager.shared();
        // While Index is empty, shared() builds a new instance on each call instead of caching it.
        assertNotSame(first, ConfigManager.shared());

        storeConfig("https://res.example/CTM/", "600");
        ConfigManager loaded = ConfigManager.shared();
        assertEquals("https://res.example/CTM/", loaded.getIndexPath());
        // Once Index is set, the same instance comes back on each call.
        assertSame(loaded, ConfigManager.shared());
    }

    @Test
    public void scheduleIntervalIsSecondsWithDefault300() {
        // An empty ScheduleInterval falls back to 300 seconds, which is 300000 ms for the service.
        storeConfig("https://res.example/CTM/", "");
        ConfigManager defaults = new ConfigManager();
        assertEquals(300, defaults.getScheduleInterval());
        assertEquals(300000L, defaults.getServiceIntervalTime());

        storeConfig("https://res.example/CTM/", "90");
        ConfigManager configured = new ConfigManager();
        assertEquals(90, configured.getScheduleInterval());
        // 90 seconds gives 1 whole minute, with the remainder dropped, and 90000 ms.
        assertEquals(1, configured.getScheduleIntervalInMin());
        assertEquals(90000L, configured.getServiceIntervalTime());
    }

    @Test
    public void onlyOneCountsAsTrueForFlags() {
        storeConfig("https://res.example/CTM/", "300");
        ConfigManager manager = new ConfigManager();
        assertFalse(manager.IsForceUpdate());
        assertTrue(manager.IsGroupMenu());
        // storeConfig never sets IsProfileMenu, so its default value must read as false.
        assertFalse(manager.IsProfileMenu());
    }

    @Test
    public void lastNamesAreSplitOnCommasAndTrimmed() {
        storeConfig("https://res.example/CTM/", "300");
        assertEquals(Arrays.asList("Shah", "Mehta", "Gala"), new ConfigManager().getLastNames());
    }
}
