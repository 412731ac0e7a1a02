/*
 * Checks the battery usage history in DatabaseManager using times aligned to whole minutes. The
 * tests cover which rows a two-hour window returns and how a delete cutoff is rounded.
 */
package com.miratra.batterysaver.app.db;

import com.miratra.batterysaver.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private static final long MINUTE = 60 * 1000;
    /**
     * Truncates to the minute, so 12:34:56.789 becomes 12:34:00.000 and each offset below lands on
     * a minute boundary.
     */
    private final long now = System.currentTimeMillis() / MINUTE * MINUTE;

    @Before
    public void setUp() {
        Fixtures.resetStatics();
    }

    @Test
    public void historyHoldsOnlyThatPackageStrictlyWithinTwoHoursNewestFirst() {
        DatabaseManager db = DatabaseManager.getInstance();
        db.saveBatteryUsage("com.example.mail", 1f, new Date(now - 120 * MINUTE));
        db.saveBatteryUsage("com.example.mail", 2f, new Date(now - 119 * MINUTE));
        db.saveBatteryUsage("com.example.mail", 3f, new Date(now - 5 * MINUTE));
        db.saveBatteryUsage("com.example.music", 4f, new Date(now - 5 * MINUTE));
        // the same package in the same minute replaces the earlier row
        db.saveBatteryUsage("com.example.mail", 5f, new Date(now - 5 * MINUTE + 1000));

        // Among the mail rows, the one 120 minutes back sits on the window's edge and is left out,
        // and the 119-minute row stays. The row at 5 minutes holds 5 after the replace, so the
        // list reads 5 then 2.
        ArrayList<ShortBatterySipper> history = db.getBatteryUsageHistory("com.example.mail", new Date(now));
        assertEquals(2, history.size());
        assertEquals(5f, history.get(0).getBatteryPercent(), 0.001);
        assertEquals(2f, history.get(1).getBatteryPercent(), 0.001);
        assertEquals(new Date(now - 119 * MINUTE), history.get(1).getDatetime());
    }

    @Test
    public void deleteRemovesRowsUpToAndIncludingThatMinute() {
        DatabaseManager db = DatabaseManager.getInstance();
        db.saveBatteryUsage("com.example.mail", 1f, new Date(now - 121 * MINUTE));
        db.saveBatteryUsage("com.example.mail", 2f, new Date(now - 120 * MINUTE));
        db.saveBatteryUsage("com.example.mail", 3f, new Date(now - 119 * MINUTE));
        // The cutoff is 30 seconds into the minute of the 120-minute row, so that row is deleted
        // along with the older one, and only the 119-minute row is left.
        db.deleteBatteryUsageHistory(new Date(now - 120 * MINUTE + 30 * 1000));
        ArrayList<ShortBatterySipper> left = db.getAllBatteryUsageHistory();
        assertEquals(1, left.size());
        assertEquals(3f, left.get(0).getBatteryPercent(), 0.001);
    }
}
