/*
 * Keeps battery tracking running in the background. On creation it builds a PowerUsageCalculator
 * and starts one Timer that purges old usage history every hour. When the monitoring period is
 * positive, the same Timer also recomputes per-app usage each period and broadcasts the result as
 * a sticky list. The service then registers its battery and screen receivers and subscribes to
 * Config edits, so a period change reschedules the recomputation. onDestroy undoes all of this.
 */
package com.miratra.batterysaver.powertrack;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.miratra.batterysaver.app.db.DatabaseManager;
import com.miratra.batterysaver.app.db.ShortBatterySipper;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Constants;
import com.miratra.batterysaver.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PowerUsageTrackerService extends Service implements Config.ConfigEditListener {
    private static final String TAG = PowerUsageTrackerService.class.getSimpleName();

    BatteryStatsReceiver batteryStatsReceiver;
    PowerUsageCalculator powerUsageCalculator;
    BatteryUsageTimeTask batteryUsageTimerTask;
    ScreenStateReceiver screenStateReceiver;

    /**
     * Bound to the looper of the thread that constructs the service; it defers the first battery
     * update and receives Config callbacks.
     */
    Handler handler = new Handler();
    ServiceBinder binder;

    /**
     * Deletes history older than two hours (2 * 3600 * 1000 = 7,200,000 ms before now); runs on
     * the Timer's thread.
     */
    TimerTask dbClearanceTask = new TimerTask() {
        @Override
        public void run() {
            DatabaseManager.getInstance().deleteBatteryUsageHistory(new Date(System.currentTimeMillis() - 2*3600* 1000));
        }
    };
    /**
     * One Timer thread runs every task in turn, so a slow usage recomputation delays the next
     * purge and vice versa.
     */
    Timer batteryUsageTimer = new Timer();


    /**
     * Returns the service instance itself, so bound callers can invoke updateRunningAppList
     * directly.
     */
    public class ServiceBinder extends Binder {
        public PowerUsageTrackerService getService() {
            return PowerUsageTrackerService.this;
        }
    }

    public PowerUsageTrackerService() {
        binder = new ServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate() service called");
        powerUsageCalculator = new PowerUsageCalculator(this);

        batteryStatsReceiver = new BatteryStatsReceiver();
        IntentFilter batteryStatsFilter = new IntentFilter();
        batteryStatsFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryStatsFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryStatsFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        startMonitoring();
        // For ACTION_BATTERY_CHANGED, registerReceiver returns the last sticky battery intent,
        // which is replayed below so the receiver sees the current state without waiting for the
        // next change.
        final Intent stickyIntent = registerReceiver(batteryStatsReceiver, batteryStatsFilter);
        // Let's trick onReceive of BatteryStatsReceiver
        // so that initial battery state may get updated
        handler.post(new Runnable() { public void run() {
            // Posted rather than called inline, so it runs after onCreate returns, on the
            // handler's thread.
            batteryStatsReceiver.onReceive(PowerUsageTrackerService.this, stickyIntent);
        } });


        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateReceiver = new ScreenStateReceiver();
        registerReceiver(screenStateReceiver, filter);

        // Passing the handler makes Config post period changes to this service's thread instead of
        // the caller's.
        Config.getInstance().addConfigEditListener(this, handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }

    private void startMonitoring() {
        // The first purge runs immediately, then every 3,600,000 ms.
        batteryUsageTimer.schedule(dbClearanceTask, 0, 60 * 60 * 1000);

        // A period of 0 (APP_MONITORING_PERIOD_DISABLED) schedules no periodic recomputation.
        if (Config.getInstance().getAppMonitoringPeriod() > 0) {
            batteryUsageTimerTask = new BatteryUsageTimeTask(true);
            // Minutes become milliseconds: the default 30 gives 1,800,000 ms, and the 1 ms delay
            // makes the first run almost immediate.
            batteryUsageTimer.schedule(batteryUsageTimerTask, 1,
                    Config.getInstance().getAppMonitoringPeriod() * 60 * 1000);
        }
    }

    @Override
    public void onConfigEdited(String key, Object value) {
        if (Config.KEY_APP_MONITORING_PERIOD.equals(key)) {
            Integer appMonitoringPeriod = (Integer) value;

            if (batteryUsageTimerTask != null) {
                // A cancelled TimerTask can't be scheduled again, so a fresh one is created below;
                // with a period of 0 the old task is just stopped.
                batteryUsageTimerTask.cancel();
            }

            if (appMonitoringPeriod > 0) {
                batteryUsageTimerTask = new BatteryUsageTimeTask(true);

                // Start right away and repeat every period
                batteryUsageTimer.schedule(batteryUsageTimerTask, 1, appMonitoringPeriod * 60 * 1000);
                Logger.i(TAG, "batteryUsageTrackTask re-scheduled for every " + appMonitoringPeriod + " mins");
            }
        }
    }

    /**
     * Called from the periodic task, this runs on the Timer thread. The sticky broadcast keeps the
     * latest list available to receivers that register later.
     */
    public void updateRunningAppList(boolean updateHistory) {
        ArrayList<ShortBatterySipper> batterySippingApps = powerUsageCalculator.processAppPowerUsage(updateHistory);
        Intent intent = new Intent(Constants.ACTION_UPDATE_BATTERY_SIPPER_LIST);
        intent.putExtra(Constants.EXTRA_BATTERY_SIPPERS, batterySippingApps);
        sendStickyBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both tasks and ends the Timer thread; no task can be scheduled on it afterwards.
        batteryUsageTimer.cancel();
        Config.getInstance().removeConfigEditListener(this);
        unregisterReceiver(batteryStatsReceiver);
        unregisterReceiver(screenStateReceiver);
    }

    private class BatteryUsageTimeTask extends TimerTask {

        /**
         * Passed through to processAppPowerUsage; the tasks created in this class always pass
         * true.
         */
        private boolean updateHistory;

        public BatteryUsageTimeTask(boolean updateHistory) {
            this.updateHistory = updateHistory;
        }

        @Override
        public void run() {
            updateRunningAppList(updateHistory);
        }
    }
}
