/*
 * On screen-off, computes current per-app usage without writing history and checks the first entry
 * that isn't the OS or media-server pseudo-package. If that app has a running process and a share
 * of at least 30, it opens DialogActivity with a battery-drain warning, an optional sound and the
 * whole list. Nothing happens while the dialog is already showing, and screen-on events are only
 * logged.
 */
package com.miratra.batterysaver.powertrack;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.DialogActivity;
import com.miratra.batterysaver.app.db.ShortBatterySipper;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Constants;
import com.miratra.batterysaver.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static final String TAG = ScreenStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // No warning is launched while one is already visible.
        if (DialogActivity.isDialogShowing()) {
            return;
        }

        String action = intent.getAction();

        Logger.v(TAG, "Received action: "+action);

        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            PowerUsageCalculator powerUsageCalculator = new PowerUsageCalculator(context);
            // false keeps this check from writing usage history.
            ArrayList<ShortBatterySipper> batterySippers = powerUsageCalculator.processAppPowerUsage(false);
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
            boolean needNotification = false;

            // With an empty list the loop never runs and no warning is shown.
            Iterator<ShortBatterySipper> iterator = batterySippers.iterator();

            // Only the top non-system battery sipper is checked
            while (iterator.hasNext()) {
                ShortBatterySipper batterySipper = iterator.next();
                String batteryAppPackage = batterySipper.getAppPackage();
                if (Constants.PACKAGE_OS_APP.equals(batteryAppPackage)
                        || Constants.PACKAGE_MEDIA_SERVER.equals(batteryAppPackage)) {
                    continue;
                }
                Iterator<ActivityManager.RunningAppProcessInfo> runningAppsIterator = runningApps.iterator();
                while(runningAppsIterator.hasNext()) {
                    ActivityManager.RunningAppProcessInfo runningAppProcessInfo = runningAppsIterator.next();
                    // Process names are compared with the package ignoring case; a sipper with no
                    // running process never triggers the warning.
                    if (runningAppProcessInfo.processName.equalsIgnoreCase(batterySipper.getAppPackage())) {
                        // Example: a running app at 35 triggers the warning and one at 25 does
                        // not; later entries are not examined either way.
                        if (batterySipper.getBatteryPercent() >= 30) {
                            needNotification = true;
                        }
                        break;
                    }
                }
                break;
            }

            if (!needNotification) {
                return;
            }

            // Stays 0 unless notifications are set to play sound.
            int audioResId = 0;

            if (Config.getInstance().getNotification() == Config.NOTIFICATION_ENABLED_WITH_SOUND) {
                audioResId = R.raw.panasonic_alert;
            }

            Resources res = context.getResources();
            Intent dialogIntent = new Intent(context, DialogActivity.class);
            dialogIntent.putExtra(Constants.EXTRA_DIALOG_TITLE, res.getString(R.string.battery_drain_title));
            dialogIntent.putExtra(Constants.EXTRA_DIALOG_MESSAGE, res.getString(R.string.battery_drain_message));
            dialogIntent.putExtra(Constants.EXTRA_DIALOG_AUDIO_RES_ID, audioResId);
            dialogIntent.putExtra(Constants.EXTRA_DIALOG_ACTION, Constants.ACTION_BATTERY_DRAIN);
            // The full list is passed, including the excluded pseudo-packages.
            dialogIntent.putExtra(Constants.EXTRA_BATTERY_SIPPERS, batterySippers);
            // Required to start an activity from a receiver's non-activity context.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);
        }
    }
}
