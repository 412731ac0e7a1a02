/*
 * Static helpers that stand in for the device around the app in Robolectric tests. Tests call
 * resetStatics first in @Before, then shape the shadowed host: installApp and setRunning feed the
 * package and activity managers that the app queries, battery and sippers build the inputs the app
 * receives, and provideAlertTone registers the tone's media so a MediaPlayer can play it.
 * idleUntil is how tests wait for work that the app hands to background threads.
 */
package com.miratra.batterysaver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.miratra.batterysaver.app.DialogActivity;
import com.miratra.batterysaver.app.db.DatabaseManager;
import com.miratra.batterysaver.app.db.ShortBatterySipper;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the tests: the host's part (apps, processes, battery, media) and statics. */
public final class Fixtures {

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private Fixtures() {
    }

    /** Robolectric keeps statics between tests, so the app's singletons are dropped before each. */
    public static void resetStatics() {
        // The fields are named by string, so renaming one of these statics in the app breaks this
        // only at run time, when the reflective lookup fails.
        ReflectionHelpers.setStaticField(Config.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Utils.class, "activityManager", null);
        ReflectionHelpers.setStaticField(DialogActivity.class, "musicalAlertDialog", null);
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Setting nonLocalizedLabel lets the package's label be read without a string resource.
     */
    public static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    public static void setRunning(String... processNames) {
        ArrayList<RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : processNames) {
            // Each process is its own package, and its pid is its position plus 100, so three
            // names get pids 100, 101 and 102.
            processes.add(new RunningAppProcessInfo(name, processes.size() + 100, new String[]{name}));
        }
        // Replaces the whole process list, so a later call does not add to it.
        shadowOf(activityManager()).setProcesses(processes);
    }

    public static ActivityManager activityManager() {
        return (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** Pairs of package name and percent. */
    public static ArrayList<ShortBatterySipper> sippers(Object... packageAndPercent) {
        ArrayList<ShortBatterySipper> list = new ArrayList<>();
        // Reads two entries per step, so an odd count throws on the last pair. Any Number works as
        // the percent, such as 40.5f or 20, and every entry is stamped with the current time.
        for (int i = 0; i < packageAndPercent.length; i += 2) {
            list.add(new ShortBatterySipper((String) packageAndPercent[i],
                    ((Number) packageAndPercent[i + 1]).floatValue(), new Date()));
        }
        return list;
    }

    public static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /** The device's media: lets the alert tone resource play for a second. */
    public static void provideAlertTone() {
        // MediaInfo(1000, 0) gives a duration of 1000 ms and no preparation delay, so the shadow
        // player can start at once.
        Uri uri = Uri.parse("android.resource://" + context().getPackageName() + "/" + R.raw.panasonic_alert);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), uri),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the main looper until the condition holds, giving background threads time between. */
    public static void idleUntil(BooleanSupplier condition) {
        // Allows at most 500 rounds with a 20 ms sleep each, about ten seconds, before failing.
        // Because it idles before the check, a condition of true idles the looper exactly once.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }
}
