/*
 * Lazily created singleton over the app's default SharedPreferences. It stores user settings and
 * the last battery reading, and derives a remaining-time string from how fast the level changes.
 * Every setter reads the stored value first and writes only on change. Only the monitoring period
 * and the battery level also notify listeners, each on the Handler registered with it. All writes
 * go through one editor created in load, so the defaults staged on first run are written out by
 * the first save.
 */
package com.miratra.batterysaver.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.miratra.batterysaver.BatterySaverApp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class Config {

    private static final String TAG = Config.class.getSimpleName();
    /**
     * Set on the first getInstance call, which also runs load; BatterySaverApp.getApplication must
     * already return the application by then.
     */
    private static Config instance;

    /**
     * Stored under KEY_PREF_VERSION; a missing value (-1) marks a first run, and a different
     * stored version goes to preferenceUpgraded.
     */
    private static final int PREF_VERSION = 1;

    public static final int RINGTONE_VOLUME_PERCENT = 100;

    public static final int APP_MONITORING_PERIOD_DISABLED = 0;
    public static final int APP_MONITORING_ENABLED = 1;

    public static final int APP_MONITORING_PERIOD_15 = 15;
    public static final int APP_MONITORING_PERIOD_30 = 30;
    public static final int APP_MONITORING_PERIOD_45 = 45;
    public static final int APP_MONITORING_PERIOD_60 = 60;

    public static final int NOTIFICATION_ENABLED_WITH_SOUND = 0;
    public static final int NOTIFICATION_ENABLED_WITHOUT_SOUND = 1;

    public static final String KEY_PREF_VERSION = "prefVersion";
    public static final String KEY_RINGTONE_VOLUME_PERCENT = "ringtoneVolumePercent";
    public static final String KEY_NOTIFICATION = "notification";
    public static final String KEY_APP_MONITORING_PERIOD = "appMonitorPeriod";

    public static final String KEY_BATTERY_LEVEL = "batteryLevel";
    public static final String KEY_BATTERY_REMAINING_TIME = "batteryRemainingTime";
    public static final String KEY_BATTERY_CHANGE_DATETIME = "batteryChangeDateTime";
    public static final String KEY_BATTERY_STATUS = "batteryStatus";
    public static final String KEY_BATTERY_PERCENT = "batteryPercent";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor preferenceEditor;
    /**
     * Maps each listener to the Handler its callbacks are posted to; insertion order sets
     * notification order, and adding the same listener again replaces its handler.
     */
    private LinkedHashMap<ConfigEditListener, Handler> configEditListenerMap = new LinkedHashMap<>();

    public interface ConfigEditListener {
        public void onConfigEdited(String key, Object value);
    }

    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
            instance.load();
        }

        return instance;
    }

    private Config() {}


    private void load(){
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BatterySaverApp.getApplication());
        // Every save reuses this editor, so anything put on it here is written along with the next
        // saved value.
        preferenceEditor = sharedPreferences.edit();

        int savedPrefVersion = sharedPreferences.getInt(KEY_PREF_VERSION, -1);

        if (savedPrefVersion == -1) {
            preferenceEditor.putInt(KEY_PREF_VERSION, PREF_VERSION);
            createPreferences();
        } else if (savedPrefVersion != PREF_VERSION) {
            preferenceUpgraded(savedPrefVersion);
        }
    }

    private void preferenceUpgraded(int oldPrefVersion) {
        // Handle upgraded old preference here
    }


    /**
     * These values are only staged; until the first save writes them out, the getters fall back to
     * the same defaults.
     */
    private void createPreferences() {
        preferenceEditor.putInt(KEY_RINGTONE_VOLUME_PERCENT, RINGTONE_VOLUME_PERCENT);
        preferenceEditor.putInt(KEY_NOTIFICATION, NOTIFICATION_ENABLED_WITH_SOUND);
        preferenceEditor.putInt(KEY_APP_MONITORING_PERIOD, APP_MONITORING_PERIOD_30);
    }

    public int getRingtoneVolumePercent() {
        return sharedPreferences.getInt(KEY_RINGTONE_VOLUME_PERCENT, RINGTONE_VOLUME_PERCENT);
    }

    public void setRingtoneVolumePercent(int ringtoneVolumePercent) {
        int savedRingtoneVolumePercent = getRingtoneVolumePercent();

        if (savedRingtoneVolumePercent != ringtoneVolumePercent) {
            save(KEY_RINGTONE_VOLUME_PERCENT, ringtoneVolumePercent);
        }
    }

    public int getNotification() {
        return sharedPreferences.getInt(KEY_NOTIFICATION, NOTIFICATION_ENABLED_WITH_SOUND);
    }

    public void setNotification(int notification) {
        int savedNotification = getNotification();

        if (savedNotification != notification) {
            save(KEY_NOTIFICATION, notification);
        }
    }

    public int getAppMonitoringPeriod() {
        // In minutes; 0 disables periodic tracking in the service.
        return sharedPreferences.getInt(KEY_APP_MONITORING_PERIOD, APP_MONITORING_PERIOD_30);
    }

    public void setAppMonitoringPeriod(int appMonitoringPeriod) {
        int savedAppMonitoringPeriod = getAppMonitoringPeriod();

        if (savedAppMonitoringPeriod != appMonitoringPeriod) {
            save(KEY_APP_MONITORING_PERIOD, appMonitoringPeriod);
            // Listeners receive the int boxed as an Integer; PowerUsageTrackerService reschedules
            // its task when it gets it.
            notifyEditListeners(KEY_APP_MONITORING_PERIOD, appMonitoringPeriod);
        }
    }

    public String getBatteryRemainingTime() {
        // Empty until the first level change produces an estimate.
        return sharedPreferences.getString(KEY_BATTERY_REMAINING_TIME, "");
    }

    public void setBatteryRemainingTime(String batteryRemainingTime) {
        Logger.d(TAG, "batteryRemainingTime = "+batteryRemainingTime);
        if (!getBatteryRemainingTime().equals(batteryRemainingTime)) {
            save(KEY_BATTERY_REMAINING_TIME, batteryRemainingTime);
        }
    }

    public int getBatteryLevel() {
        // Defaults to 0, so the first nonzero reading counts as a change and, being an increase,
        // takes the charging branch.
        return sharedPreferences.getInt(KEY_BATTERY_LEVEL, 0);
    }

    /**
     * When the level is unchanged, only listeners are notified. The timestamp of the last level
     * change and the remaining-time estimate are kept as they were.
     */
    public void setBatteryLevel(int batteryLevel) {
        int savedBatteryLevel = getBatteryLevel();
        long currentBatteryChangeTime = System.currentTimeMillis();

        if (savedBatteryLevel == batteryLevel) {
            notifyEditListeners(KEY_BATTERY_LEVEL, batteryLevel);
            return;
        }

        // Positive when the level dropped; for example, a saved 80 and a new 78 give 2.
        int diff = savedBatteryLevel - batteryLevel;
        long batteryChangeDateTime = getBatteryChangeDateTime();

        if (diff > 0) { // Discharging Battery
            // Milliseconds since the last change, spread over the percents lost: 600,000 ms over 2
            // gives 300,000 ms per percent. With no stored timestamp (0), the gap is the whole
            // epoch time and clamps to the 15-minute ceiling.
            long timeDiff = currentBatteryChangeTime - batteryChangeDateTime;
            long duration = timeDiff / diff;

            // Drain time per 1% of battery is kept between 2.5 and 15 minutes
            if (duration < 150 * 1000) {
                duration = 150 * 1000;
            } else if (duration > 15 * 60 * 1000) {
                duration = 15 * 60 * 1000;
            }

            // Continuing the example, 300,000 ms × 78 = 23,400,000 ms, formatted as "6h 30m ".
            long remainingTime = duration * batteryLevel;
            setBatteryRemainingTime(findDuration(remainingTime));
        } else { // Charging Battery
            // A fixed 300,000 ms per percent times the new level: level 80 gives 24,000,000 ms, or
            // "6h 40m ".
            long remainingTime = Constants.BATTERY_DURATION * batteryLevel;
            setBatteryRemainingTime(findDuration(remainingTime));
        }

        // The timestamp and level are stored only after the estimate, because the estimate reads
        // the previous timestamp.
        setBatteryChangeDateTime(currentBatteryChangeTime);
        save(KEY_BATTERY_LEVEL, batteryLevel);
        notifyEditListeners(KEY_BATTERY_LEVEL, batteryLevel);
    }

    public long getBatteryChangeDateTime() {
        return sharedPreferences.getLong(KEY_BATTERY_CHANGE_DATETIME, 0L);
    }

    public void setBatteryChangeDateTime(long batteryChangeDateTime) {
        long savedBatteryChangeDateTime = getBatteryChangeDateTime();

        if (savedBatteryChangeDateTime != batteryChangeDateTime) {
            save(KEY_BATTERY_CHANGE_DATETIME, batteryChangeDateTime);
        }
    }

    public int getBatteryStatus() {
        return sharedPreferences.getInt(KEY_BATTERY_STATUS, -1);
    }

    public void setBatteryStatus(int batteryStatus) {
        int savedBatteryStatus = getBatteryStatus();

        if (savedBatteryStatus != batteryStatus) {
            save(KEY_BATTERY_STATUS, batteryStatus);
        }
    }

    public int getBatteryPercent() {
        return sharedPreferences.getInt(KEY_BATTERY_PERCENT, 0);
    }

    public void setBatteryPercent(int batteryPercent) {
        int savedBatteryLevel = getBatteryPercent();

        if (savedBatteryLevel != batteryPercent) {
            save(KEY_BATTERY_PERCENT, batteryPercent);
        }
    }

    /**
     * Recursively peels off the largest whole unit and formats the rest, so each part ends with a
     * space and zero units are skipped. Anything under one second, including 0 or negative input,
     * yields an empty string; sub-second remainders are dropped. Example: 90,061,000 ms gives "1d
     * 1h 1m 1s ".
     */
    private String findDuration(long millis) {
        String timeString = "";

        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hrs = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        if (days > 0) {
            timeString = days + "d " + findDuration(millis - days * 24 * 60 * 60 * 1000);
        } else if (hrs > 0) {
            timeString = hrs + "h " + findDuration(millis - hrs * 60 * 60 * 1000);
        } else if (minutes > 0) {
            timeString = minutes + "m " + findDuration(millis - minutes * 60 * 1000);
        } else if (seconds > 0) {
            timeString = seconds + "s ";
        }

        return timeString;
    }

    /**
     * Each save overload puts the value on the shared editor and flushes it, together with
     * anything staged on that editor earlier.
     */
    private void save(String key, int value) {
        preferenceEditor.putInt(key, value);
        preferenceEditor.apply();
        preferenceEditor.commit();
    }

    private void save(String key, long value) {
        preferenceEditor.putLong(key, value);
        preferenceEditor.apply();
        preferenceEditor.commit();
    }


    private void save(String key, float value) {
        preferenceEditor.putFloat(key, value);
        preferenceEditor.apply();
        preferenceEditor.commit();
    }


    private void save(String key, boolean value) {
        preferenceEditor.putBoolean(key, value);
        preferenceEditor.apply();
        preferenceEditor.commit();
    }

    private void save(String key, String value) {
        preferenceEditor.putString(key, value);
        preferenceEditor.apply();
        preferenceEditor.commit();
    }

    /**
     * putStringSet needs API 11.
     */
    @TargetApi(11)
    private void save(String key, Set<String> value) {
        preferenceEditor.putStringSet(key, value);
        preferenceEditor.apply();
        preferenceEditor.commit();
    }

    /**
     * Each callback is posted, not called, so it runs later on the listener's handler thread after
     * the setter returns; a null handler would fail here.
     */
    private void notifyEditListeners(final String key, final Object value) {
        Set<ConfigEditListener> configEditListeners = configEditListenerMap.keySet();
        Iterator<ConfigEditListener> iterator = configEditListeners.iterator();

        while (iterator.hasNext()) {
            final ConfigEditListener configEditListener = iterator.next();
            Handler handler = configEditListenerMap.get(configEditListener);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    configEditListener.onConfigEdited(key, value);
                }
            });
        }
    }

    public void addConfigEditListener(ConfigEditListener configEditListener, Handler handler) {
        configEditListenerMap.put(configEditListener, handler);
    }

    /**
     * Callbacks already posted to the listener's handler still run after removal.
     */
    public void removeConfigEditListener(ConfigEditListener configEditListener) {
        configEditListenerMap.remove(configEditListener);
    }
}
