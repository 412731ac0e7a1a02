/*
 * Handles battery-change broadcasts by reading level, scale and status from the intent extras and
 * storing the level, whole percent and status in the shared Config singleton. When the status
 * moves from charging to full, it opens a charging-complete dialog. The previous status is read
 * from Config before the new one is written, so the dialog fires once per transition rather than
 * on every broadcast that reports full.
 */
package com.miratra.batterysaver.powertrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.util.Log;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.DialogActivity;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Constants;
import com.miratra.batterysaver.util.Logger;

public class BatteryStatsReceiver extends BroadcastReceiver {

    private static final String TAG = BatteryStatsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        int rawlevel = intent.getIntExtra("level", -1);
        int scale = intent.getIntExtra("scale", -1);
        Logger.d(TAG, "battery level = " + rawlevel);
        Logger.d(TAG, "battery scale = " + scale);

        // A missing extra defaults to -1; in that case nothing is written to Config and the status
        // check is skipped.
        if (rawlevel == -1 || scale == -1) {
            return;
        }

        // For level 45 and scale 50 this is 45 / 50 * 100 = 90.0; the cast to float keeps the
        // integer division from truncating to 0.
        float percentage = (float) rawlevel / scale * 100;
        Logger.d(TAG, "battery percent = " + percentage);

        Config config = Config.getInstance();
        config.setBatteryLevel(rawlevel);

        // Floor keeps a partial percent from rounding up, so 99.6 is stored as 99.
        int currentPercentage = (int) Math.floor(percentage);
        config.setBatteryPercent(currentPercentage);

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        Logger.d(TAG, "battery status: " + status);

        // Read before the write below so the comparison sees the status from the previous
        // broadcast.
        int prevStatus = config.getBatteryStatus();
        config.setBatteryStatus(status);

        if (prevStatus == BatteryManager.BATTERY_STATUS_CHARGING
                && status == BatteryManager.BATTERY_STATUS_FULL) {
            Log.i(TAG, "Battery full");

            // Play the alert sound only when notifications are enabled with sound
            int audioResId = 0;
            if (Config.getInstance().getNotification() == Config.NOTIFICATION_ENABLED_WITH_SOUND) {
                audioResId = R.raw.panasonic_alert;
            }

            Resources res = context.getResources();

            Intent dialogIntent = new Intent(context, DialogActivity.class);
            dialogIntent.putExtra(
                    Constants.EXTRA_DIALOG_TITLE,
                    res.getString(R.string.charging_complete_title)
            );
            dialogIntent.putExtra(
                    Constants.EXTRA_DIALOG_MESSAGE,
                    res.getString(R.string.charging_complete_message)
            );
            dialogIntent.putExtra(Constants.EXTRA_DIALOG_AUDIO_RES_ID, audioResId);
            dialogIntent.putExtra(
                    Constants.EXTRA_DIALOG_ACTION,
                    Constants.ACTION_BATTERY_FULL
            );
            // Needed because the receiver's context is not an activity, and starting an activity
            // from outside one requires a new task.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);
        }
    }
}
