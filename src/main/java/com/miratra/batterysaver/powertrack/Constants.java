/*
 * Holds the fully qualified names of hidden platform battery-statistics classes that
 * PowerUsageCalculator loads by reflection, the power-profile keys it passes to getAveragePower,
 * and the numeric arguments and limits used in its computation.
 */
package com.miratra.batterysaver.powertrack;

class Constants {
    static final String BATTERYSTATS_TIMER_CLASS = "android.os.BatteryStats$Timer";
    static final String BATTERYSTATSIMPL_CLASS = "com.android.internal.os.BatteryStatsImpl";
    static final String BATTERY_STATS_CLASS = "android.os.BatteryStats";
    /**
     * Compared against each sensor's handle in PowerUsageCalculator to pick the GPS power figure
     * instead of a SensorManager lookup.
     */
    static final int GPS = -10000;
    static final String IBATTERYSTATS_INTERFACE = "com.android.internal.app.IBatteryStats";
    static final String IBATTERYSTATS_STUB_CLASS = "com.android.internal.app.IBatteryStats$Stub";
    static final int MAX_ITEMS_TO_LIST = 10;
    static final float MIN_POWER_THRESHOLD = 0.0f;
    static final String POWERPROFILE_CLASS = "com.android.internal.os.PowerProfile";
    static final String POWER_CPU_ACTIVE = "cpu.active";
    static final String POWER_CPU_AWAKE = "cpu.awake";
    static final String POWER_GPS_ON = "gps.on";
    static final String POWER_RADIO_ACTIVE = "radio.active";
    static final String POWER_WIFI_ACTIVE = "wifi.active";
    static final String POWER_WIFI_ON = "wifi.on";
    static final String POWER_WIFI_SCAN = "wifi.scan";
    static final String PROCESS_CLASS = "android.os.Process";
    static final String PROC_CLASS = "android.os.BatteryStats$Uid$Proc";
    static final String SERVICEMANAGER_CLASS = "android.os.ServiceManager";
    /**
     * Passed as the which argument to the statistics getters, selecting the total accumulated
     * figures.
     */
    static final int STATS_TOTAL = 0;

    static final String UID_CLASS = "android.os.BatteryStats$Uid";
    static final String UID_SENSOR_CLASS = "android.os.BatteryStats$Uid$Sensor";
    static final String UID_WAKELOCK_CLASS = "android.os.BatteryStats$Uid$Wakelock";
    static final String USERHANDLE_CLASS = "android.os.UserHandle";

    /**
     * Wake type passed to getWakeTime so only partial wakelock timers are summed.
     */
    static final int WAKE_TYPE_PARTIAL = 0;
}
