/*
 * Robolectric tests that drive the battery tracking code from outside. They feed battery
 * broadcasts to the receiver, then check what lands in the shared Config singleton and whether a
 * full-charge alert activity is started, and how its dialog, sound and button behave. Other tests
 * start the tracker service to watch its list broadcasts, history pruning and timer rescheduling,
 * work through the remaining-time arithmetic and sipper ordering, and follow a drain alert into
 * the home screen list. setUp records each MediaPlayer a test creates, so players.get(0) is the
 * first player that test made.
 */
package com.miratra.batterysaver.powertrack;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.miratra.batterysaver.Fixtures;
import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.DialogActivity;
import com.miratra.batterysaver.app.HomeActivity;
import com.miratra.batterysaver.app.db.DatabaseManager;
import com.miratra.batterysaver.app.db.ShortBatterySipper;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.miratra.batterysaver.Fixtures.battery;
import static com.miratra.batterysaver.Fixtures.context;
import static com.miratra.batterysaver.Fixtures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int FULL = BatteryManager.BATTERY_STATUS_FULL;

    /**
     * Filled in creation order by the create listener set in setUp; a test whose alert has audio
     * id 0 expects it to stay empty.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * JUnit builds a new TrackingTest for each test method, so each test gets its own receiver
     * object.
     */
    private final BatteryStatsReceiver receiver = new BatteryStatsReceiver();

    @Before
    public void setUp() {
        // Runs first so that a test cannot see values an earlier test left in static state.
        Fixtures.resetStatics();
        Fixtures.provideAlertTone();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Pops the next activity intent started on the application context, or null if none is
     * pending; each call consumes one, so a null after an earlier call means nothing more was
     * started.
     */
    private Intent nextStarted() {
        return shadowOf(context()).getNextStartedActivity();
    }

    @Test
    public void batteryBroadcastIsStoredInConfig() {
        // Level 45 of scale 50 gives percent 90 (45 * 100 / 50), and the estimate 3h 45m equals 45
        // points at 5 minutes a point, the rate the estimate test shows for a rising level.
        receiver.onReceive(context(), battery(45, 50, CHARGING));
        Config config = Config.getInstance();
        assertEquals(45, config.getBatteryLevel());
        assertEquals(90, config.getBatteryPercent());
        assertEquals(CHARGING, config.getBatteryStatus());
        assertEquals("3h 45m ", config.getBatteryRemainingTime());

        // A broadcast lacking either level or scale overwrites neither the stored level nor the
        // percent.
        receiver.onReceive(context(), new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("scale", 100));
        receiver.onReceive(context(), new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10));
        assertEquals(45, config.getBatteryLevel());
        assertEquals(90, config.getBatteryPercent());
    }

    @Test
    public void chargingToFullOpensAlertWithSoundAndOk() {
        // A report that is still charging starts nothing; the alert comes on the change to FULL.
        receiver.onReceive(context(), battery(99, 100, CHARGING));
        assertNull(nextStarted());
        receiver.onReceive(context(), battery(100, 100, FULL));
        Intent alert = nextStarted();
        assertEquals(DialogActivity.class.getName(), alert.getComponent().getClassName());
        // With the default notification setting the alert carries the tone resource id; 0 is only
        // the fallback if the extra were missing.
        assertEquals(R.raw.panasonic_alert, alert.getIntExtra(Constants.EXTRA_DIALOG_AUDIO_RES_ID, 0));

        // setup() takes the activity through create, start and resume, so the dialog and the sound
        // exist once it returns.
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, alert).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Charging complete", shadowOf(dialog).getTitle().toString());
        assertTrue(DialogActivity.isDialogShowing());
        assertTrue(players.get(0).isPlaying());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Pressing OK must release the player, which reaches the END state, and finish the
        // activity; idleUntil waits for the dialog to close before either is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullAlertFiresOncePerChangeAndSilentWithoutSoundMode() {
        // With notifications on but sound off, the alert still opens but carries audio id 0.
        Config.getInstance().setNotification(Config.NOTIFICATION_ENABLED_WITHOUT_SOUND);
        receiver.onReceive(context(), battery(90, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Going from discharging straight to FULL starts nothing; only CHARGING followed by FULL
        // raises the alert.
        receiver.onReceive(context(), battery(100, 100, FULL));
        assertNull(nextStarted());
        receiver.onReceive(context(), battery(99, 100, CHARGING));
        receiver.onReceive(context(), battery(100, 100, FULL));
        assertEquals(0, nextStarted().getIntExtra(Constants.EXTRA_DIALOG_AUDIO_RES_ID, -1));
        // A repeated FULL report with no charging in between starts no second alert.
        receiver.onReceive(context(), battery(100, 100, FULL));
        assertNull(nextStarted());
    }

    @Test
    public void remainingTimeEstimate() {
        Config config = Config.getInstance();
        long now = System.currentTimeMillis();
        config.setBatteryLevel(80);
        // Backdates the last level change by ten minutes so the next drop is measured over that
        // span.
        config.setBatteryChangeDateTime(now - 10 * 60 * 1000);
        // a repeated report of the same level does not restart the measured time
        config.setBatteryLevel(80);
        // Two points in ten minutes is 5 minutes a point, inside the clamp range, so 78 points
        // give 390 minutes, shown as 6h 30m.
        config.setBatteryLevel(78);
        // The actual string is passed as the failure message so a wrong estimate shows up in the
        // report.
        assertTrue(config.getBatteryRemainingTime(), config.getBatteryRemainingTime().startsWith("6h 30m"));
        // unchanged level keeps the estimate
        config.setBatteryLevel(78);
        assertTrue(config.getBatteryRemainingTime().startsWith("6h 30m"));
        // a fast drop is clamped to 2.5 minutes a point
        config.setBatteryChangeDateTime(System.currentTimeMillis() - 60 * 1000);
        config.setBatteryLevel(76);
        assertEquals("3h 10m ", config.getBatteryRemainingTime());
        // a slow drop is clamped to 15 minutes a point
        config.setBatteryChangeDateTime(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        config.setBatteryLevel(75);
        assertEquals("18h 45m ", config.getBatteryRemainingTime());
        // a rising level counts 5 minutes a point
        config.setBatteryLevel(76);
        assertEquals("6h 20m ", config.getBatteryRemainingTime());
    }

    @Test
    public void serviceMonitorsPrunesReschedulesAndUnregisters() {
        // Sent as sticky before the service exists, so the service can read level 70 when it
        // starts, as checked further down.
        context().sendStickyBroadcast(battery(70, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
        long now = System.currentTimeMillis();
        // Rows three hours and half an hour old; only the newer one is expected to survive once
        // the service runs.
        DatabaseManager.getInstance().saveBatteryUsage("com.example.old", 5f, new Date(now - 3 * 60 * 60 * 1000));
        DatabaseManager.getInstance().saveBatteryUsage("com.example.new", 5f, new Date(now - 30 * 60 * 1000));

        List<Intent> listUpdates = new ArrayList<>();
        // Collects every list broadcast so the test can count monitoring runs.
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listUpdates.add(intent);
            }
        }, new IntentFilter(Constants.ACTION_UPDATE_BATTERY_SIPPER_LIST));
        // Only create() is called, and the first list broadcast and pruning are expected to follow
        // from that alone.
        ServiceController<PowerUsageTrackerService> controller =
                Robolectric.buildService(PowerUsageTrackerService.class).create();
        PowerUsageTrackerService service = controller.get();
        idleUntil(() -> listUpdates.size() == 1);
        assertTrue(listUpdates.get(0).hasExtra(Constants.EXTRA_BATTERY_SIPPERS));
        idleUntil(() -> DatabaseManager.getInstance().getAllBatteryUsageHistory().size() == 1);
        assertEquals("com.example.new",
                DatabaseManager.getInstance().getAllBatteryUsageHistory().get(0).getAppPackage());
        assertEquals(70, Config.getInstance().getBatteryLevel());

        // Changing the monitoring period in Config is expected to replace this task, which the
        // test detects by object identity.
        TimerTask first = monitoringTask(service);
        Config.getInstance().setAppMonitoringPeriod(15);
        idleUntil(() -> monitoringTask(service) != first);
        idleUntil(() -> listUpdates.size() == 2);
        // cancel() returning false shows the replaced task has no runs left scheduled.
        assertFalse(first.cancel());

        // With a period of 0 the current task is likewise expected to have no runs left to cancel.
        Config.getInstance().setAppMonitoringPeriod(0);
        idleUntil(() -> true);
        assertFalse(monitoringTask(service).cancel());

        // Once destroyed, the service's Timer is cancelled, so scheduling a new task on it throws
        // IllegalStateException.
        controller.destroy();
        Timer timer = ReflectionHelpers.getField(service, "batteryUsageTimer");
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        // Neither receiver type may still be registered once the service is destroyed.
        for (ShadowApplication.Wrapper wrapper : shadowOf(context()).getRegisteredReceivers()) {
            BroadcastReceiver registered = wrapper.broadcastReceiver;
            assertFalse(registered instanceof BatteryStatsReceiver || registered instanceof ScreenStateReceiver);
        }
    }

    /**
     * The field name must match the service's field, or getField fails.
     */
    private static TimerTask monitoringTask(PowerUsageTrackerService service) {
        return ReflectionHelpers.getField(service, "batteryUsageTimerTask");
    }

    @Test
    public void sippersSortBiggestDrainFirst() {
        List<BatterySipper> list = new ArrayList<>();
        // Given out of order and with a zero, so the result must come from sorting by drain rather
        // than from insertion order.
        double[] powers = {2.5, 40, 0, 12};
        for (double power : powers) {
            // Names come from the double, so 40 becomes "p40.0" and 0 becomes "p0.0"; each
            // sipper's power is its only array value.
            list.add(new BatterySipper(context(), "p" + power, BatterySipper.DrainType.APP, 0, null,
                    new double[]{power}));
        }
        java.util.Collections.sort(list);
        assertEquals("p40.0", list.get(0).name);
        // Second place holds 12, the next largest power, so the sort value follows the given
        // power.
        assertEquals(12, list.get(1).getSortValue(), 0);
        assertEquals("p0.0", list.get(3).name);
    }

    @Test
    public void screenOffWithNoFiguresOpensNothing() {
        // With no usage figures recorded, screen off starts no activity.
        new ScreenStateReceiver().onReceive(context(), new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(nextStarted());
    }

    @Test
    public void drainAlertViewAppsOpensHomeWithTheList() {
        Fixtures.installApp("com.example.mail", "Mail");
        Fixtures.setRunning("com.example.mail");
        ArrayList<ShortBatterySipper> sippers = Fixtures.sippers("osapp", 50, "com.example.mail", 35);
        // Built by hand with audio id 0, so no player should be created, and with the drain action
        // and sipper list, which give the positive button its View apps label.
        Intent alert = new Intent(context(), DialogActivity.class)
                .putExtra(Constants.EXTRA_DIALOG_TITLE, "Battery drain")
                .putExtra(Constants.EXTRA_DIALOG_MESSAGE, "An app is still running")
                .putExtra(Constants.EXTRA_DIALOG_AUDIO_RES_ID, 0)
                .putExtra(Constants.EXTRA_DIALOG_ACTION, Constants.ACTION_BATTERY_DRAIN)
                .putExtra(Constants.EXTRA_BATTERY_SIPPERS, sippers)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, alert).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(players.isEmpty());
        assertEquals("View apps", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The home intent is started from the dialog activity, so it is read from that activity's
        // shadow, not the application's.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Fragment fragment = homeActivity.getSupportFragmentManager().findFragmentById(R.id.home_fragment);
        ListView list = fragment.getView().findViewById(R.id.app_list);
        // The adapter may fill after setup returns, so the test waits until both sippers are
        // listed.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("osapp", ((ShortBatterySipper) list.getAdapter().getItem(0)).getAppPackage());
        assertNotNull(((ShortBatterySipper) list.getAdapter().getItem(1)).getDatetime());
    }
}
