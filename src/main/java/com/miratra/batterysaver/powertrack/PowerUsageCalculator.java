/*
 * Estimates how much battery each app UID has drawn, using hidden platform battery statistics
 * reached through reflection. processAppPowerUsage binds the battery info service and a power
 * profile, then loads a statistics snapshot through load only if none is held yet. For each UID it
 * adds up CPU, wakelock, network, Wi-Fi and sensor power, with getAverageDataCost supplying the
 * per-byte network cost. The per-UID totals become percentages of the summed power, are mapped to
 * a package name and can be saved through DatabaseManager, while any exception during the per-UID
 * pass returns an empty list.
 */
package com.miratra.batterysaver.powertrack;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.miratra.batterysaver.app.db.DatabaseManager;
import com.miratra.batterysaver.app.db.ShortBatterySipper;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PowerUsageCalculator {

    private static final String TAG = PowerUsageCalculator.class.getSimpleName();

    /**
     * Binder interface of the battery info service; set on each processAppPowerUsage call and read
     * by load.
     */
    private Object batteryInfo;
    private Object powerProfile;
    Context context;

    /**
     * Largest per-UID power from the latest pass; reset to 0 at the start of each pass, so its
     * initial 1 only holds before the first one.
     */
    private double maxPower = 1;
    /**
     * Parsed statistics snapshot; loaded only while null, so one calculator keeps reusing the
     * first snapshot on later calls.
     */
    private Object stats;
    /**
     * Sum of power over every UID in the latest pass; the divisor for each entry's percent.
     */
    private double totalPower;
    private int statsType = Constants.STATS_TOTAL;

    public PowerUsageCalculator(Context cont) {
        context = cont;
    }

    /**
     * Returns one ShortBatterySipper per UID whose share is at least 0.05 percent, and when
     * updateDatabase is true also saves each one with its timestamp.
     */
    public ArrayList<ShortBatterySipper> processAppPowerUsage(boolean updateDatabase) {
        ArrayList<ShortBatterySipper> appList = new ArrayList<>();

        List<BatterySipper> list = new ArrayList<>();
        Class<?> uid_class;
        try {
            Log.i(TAG,"updating the running apps info--- updating history:" + updateDatabase);

            Class<?> iBatteryStats_class = Class.forName(Constants.IBATTERYSTATS_STUB_CLASS);
            Class<?> serviceManager_class = Class.forName(Constants.SERVICEMANAGER_CLASS);
            Class<?> powerProfile_class = Class.forName(Constants.POWERPROFILE_CLASS);
            Class<?> batteryStatsImpl_class = Class.forName(Constants.BATTERYSTATSIMPL_CLASS);
            uid_class = Class.forName(Constants.UID_CLASS);
            Class<?> proc_class = Class.forName(Constants.PROC_CLASS);
            Class<?> wakelock_class = Class.forName(Constants.UID_WAKELOCK_CLASS);
            Class<?> timer_class = Class.forName(Constants.BATTERYSTATS_TIMER_CLASS);
            Class<?> sensor_class = Class.forName(Constants.UID_SENSOR_CLASS);
            Class.forName(Constants.PROCESS_CLASS);

            Method getAveragePower = powerProfile_class
                    .getMethod("getAveragePower", String.class);
            Method getAveragePowerForOrdinal = powerProfile_class
                    .getMethod("getAveragePower", String.class, int.class);

            Method asInterface = iBatteryStats_class.getDeclaredMethod(
                    "asInterface", IBinder.class);
            Method getService = serviceManager_class.getMethod("getService",
                    String.class);

            // Must run before load, which reads the statistics through this service.
            batteryInfo = asInterface.invoke(null,
                    getService.invoke(null, "batteryinfo"));
            powerProfile = powerProfile_class.getConstructor(Context.class)
                    .newInstance(context);

            if (stats == null) {
                load();
            }

            maxPower = 0;
            totalPower = 0;
            appList.clear();
            SensorManager sensorManager = (SensorManager) context
                    .getSystemService(Context.SENSOR_SERVICE);

            int which = statsType;

            // Reads the average active CPU power at each speed step once, so the per-process loop
            // only has to weight them by time.
            int speedSteps = (Integer) powerProfile_class.getMethod(
                    "getNumSpeedSteps").invoke(powerProfile);
            double[] powerCpuNormal = new double[speedSteps];
            long[] cpuSpeedStepTimes = new long[speedSteps];
            for (int p = 0; p < speedSteps; p++) {
                powerCpuNormal[p] = (Double) getAveragePowerForOrdinal.invoke(
                        powerProfile, Constants.POWER_CPU_ACTIVE, p);
            }

            // Needs both powerProfile and stats, so it must come after the load above.
            double averageCostPerByte = getAverageDataCost();
            // Multiplying by 1000 converts elapsed realtime from milliseconds to microseconds
            // before it is passed on; the result is reused as the timer argument below.
            long uSecTime = (Long) batteryStatsImpl_class.getMethod(
                    "computeBatteryRealtime", long.class, int.class).invoke(
                    stats, SystemClock.elapsedRealtime() * 1000, which);
            long appWakelockTime = 0;
            SparseArray<?> uidStats = (SparseArray<?>) batteryStatsImpl_class
                    .getMethod("getUidStats").invoke(stats);
            // Each UID is handled independently; its power is accumulated from CPU, wakelocks,
            // network bytes, Wi-Fi time and sensors in that order.
            int NU = uidStats.size();
            for (int iu = 0; iu < NU; iu++) {
                Object u = uidStats.valueAt(iu);
                double power = 0;
                double highestDrain = 0;
                String packageWithHighestDrain = "";
                Map<String, ?> processStats = (Map<String, ?>) uid_class
                        .getMethod("getProcessStats").invoke(u);
                long cpuTime = 0;
                long cpuFgTime = 0;
                long wakelockTime = 0;
                long gpsTime = 0;

                if (processStats.size() > 0) {

                    for (Map.Entry<String, ?> ent : processStats.entrySet()) {

                        Object ps = ent.getValue();
                        long userTime = (Long) proc_class.getMethod(
                                "getUserTime", int.class).invoke(ps, which);
                        long systemTime = (Long) proc_class.getMethod(
                                "getSystemTime", int.class).invoke(ps, which);
                        long foregroundTime = (Long) proc_class.getMethod(
                                "getForegroundTime", int.class).invoke(ps,
                                which);
                        // Scaled like the user and system times, so cpuFgTime and cpuTime can be
                        // compared after this loop.
                        cpuFgTime += foregroundTime * 10;
                        long tmpCpuTime = (userTime + systemTime) * 10;
                        int totalTimeAtSpeeds = 0;

                        for (int step = 0; step < speedSteps; step++) {
                            cpuSpeedStepTimes[step] = (Long) proc_class
                                    .getMethod("getTimeAtCpuSpeedStep",
                                            int.class, int.class).invoke(ps,
                                            step, which);
                            totalTimeAtSpeeds += cpuSpeedStepTimes[step];
                        }

                        // With no recorded speed-step time every ratio becomes 0, so the process
                        // adds no CPU power instead of dividing by zero.
                        if (totalTimeAtSpeeds == 0) totalTimeAtSpeeds = 1;
                        // Then compute the ratio of time spent at each speed
                        double processPower = 0;
                        for (int step = 0; step < speedSteps; step++) {
                            // With step times 30 and 10, tmpCpuTime 400 and step powers 100 and
                            // 200, the sum is 0.75*400*100 + 0.25*400*200 = 50000. Dividing
                            // power by 1000 below turns that into 50.
                            double ratio = (double) cpuSpeedStepTimes[step]
                                    / totalTimeAtSpeeds;
                            processPower += ratio * tmpCpuTime
                                    * powerCpuNormal[step];
                        }

                        cpuTime += tmpCpuTime;
                        power += processPower;
                        // The name kept for the UID starts as the empty string; a kept name
                        // beginning with * is replaced by the next process whatever its name, and
                        // otherwise a process replaces it only when it draws more power and its
                        // own name does not begin with *.
                        if (packageWithHighestDrain == null
                                || packageWithHighestDrain.startsWith("*")) {
                            highestDrain = processPower;
                            packageWithHighestDrain = ent.getKey();
                        }

                        else if (highestDrain < processPower
                                && !ent.getKey().startsWith("*")) {
                            highestDrain = processPower;
                            packageWithHighestDrain = ent.getKey();
                        }

                    }
                }

                if (cpuFgTime > cpuTime) {
                    cpuTime = cpuFgTime; // Statistics may not have been
                    // collected yet.
                }

                power /= 1000;

                Map<String, ?> wakelockStats = (Map<String, ?>) uid_class
                        .getMethod("getWakelockStats").invoke(u);

                for (Map.Entry<String, ?> wakelockEntry : wakelockStats
                        .entrySet()) {
                    Object wakelock = wakelockEntry.getValue();
                    Object timer = wakelock_class.getMethod("getWakeTime",
                            int.class).invoke(wakelock, Constants.WAKE_TYPE_PARTIAL);

                    if (timer != null) {
                        // Each timer is read up to uSecTime, and the totals of all the UID's
                        // partial wakelocks are summed before the conversion below.
                        wakelockTime += (Long) timer_class.getMethod(
                                "getTotalTimeLocked", long.class, int.class)
                                .invoke(timer, uSecTime, which);
                    }
                }

                wakelockTime /= 1000; // convert to millis
                appWakelockTime += wakelockTime;
                // Awake CPU power is charged for the whole wakelock time. For example, 5000 ms at
                // 50 gives 250000, which adds 250 to power.
                double wakelockPower = wakelockTime
                        * (Double) getAveragePower.invoke(powerProfile,
                        Constants.POWER_CPU_AWAKE);
                power += (wakelockPower / 1000);
                // Network cost is the UID's sent plus received TCP bytes times the average
                // per-byte cost; for example 10000 bytes at 0.002 adds 20.
                long tcpBytesReceived = (Long) uid_class.getMethod(
                        "getTcpBytesReceived", int.class).invoke(u, statsType);
                long tcpBytesSent = (Long) uid_class.getMethod(
                        "getTcpBytesSent", int.class).invoke(u, statsType);
                power += (tcpBytesReceived + tcpBytesSent) * averageCostPerByte;

                // The timer total is divided by 1000 before multiplying by the Wi-Fi-on power,
                // then the product is divided by 1000 like the other terms.
                long wifiRunningTimeMs = (Long) uid_class.getMethod(
                        "getWifiRunningTime", long.class, int.class).invoke(u,
                        uSecTime, which) / 1000;
                power += wifiRunningTimeMs
                        * (Double) getAveragePower.invoke(powerProfile,
                        Constants.POWER_WIFI_ON) / 1000;

                Map<Integer, ?> sensorStats = (Map<Integer, ?>) uid_class
                        .getMethod("getSensorStats").invoke(u);
                for (Map.Entry<Integer, ?> sensorEntry : sensorStats.entrySet()) {
                    Object sensor = sensorEntry.getValue();
                    int sensorType = (Integer) sensor_class.getMethod(
                            "getHandle").invoke(sensor);
                    Object timer = sensor_class.getMethod("getSensorTime")
                            .invoke(sensor);
                    long sensorTime = (Long) timer_class.getMethod(
                            "getTotalTimeLocked", long.class, int.class)
                            .invoke(timer, uSecTime, which) / 1000;
                    double multiplier = 0;

                    // GPS is matched by its handle constant; any other handle is passed as the
                    // type to getDefaultSensor, and when no sensor is found the multiplier stays 0
                    // and no power is added.
                    switch (sensorType) {
                        case Constants.GPS:
                            multiplier = (Double) getAveragePower.invoke(
                                    powerProfile, Constants.POWER_GPS_ON);
                            gpsTime = sensorTime;
                            break;
                        default:
                            Sensor sensorData = sensorManager
                                    .getDefaultSensor(sensorType);
                            if (sensorData != null) {
                                multiplier = sensorData.getPower();

                            }
                    }

                    // For example, 20000 at a multiplier of 5 adds 100.
                    power += (multiplier * sensorTime) / 1000;
                }

                // UIDs with zero power get no entry; every UID's power, listed or not, still goes
                // into maxPower and totalPower.
                if (power != 0) {

                    BatterySipper app = new BatterySipper(context,
                            packageWithHighestDrain, BatterySipper.DrainType.APP,
                            0, u, new double[]{power});

                    app.cpuTime = cpuTime;
                    app.gpsTime = gpsTime;
                    app.wifiRunningTime = wifiRunningTimeMs;
                    app.cpuFgTime = cpuFgTime;
                    app.wakeLockTime = wakelockTime;
                    app.tcpBytesReceived = tcpBytesReceived;
                    app.tcpBytesSent = tcpBytesSent;
                    list.add(app);

                }
                if (power > maxPower)
                    maxPower = power;
                totalPower += power;
            }

        } catch (Exception e) {
            return appList;
        }
        // Orders entries by BatterySipper's own comparison before percentages are computed.
        Collections.sort(list);

        for (BatterySipper bi : list) {
            // Entries below the threshold, which is 0, are skipped before any percent is computed.
            if (bi.getSortValue() < Constants.MIN_POWER_THRESHOLD)
                continue;
            double percentOfTotal;
            // With a total of 0 the raw sort value is scaled by 100 as if the total were 1;
            // otherwise sort value 2 with total 400 gives 0.5 percent.
            if (totalPower == 0) {
                percentOfTotal = ((bi.getSortValue()) * 100);
            } else
                percentOfTotal = (((bi.getSortValue()) / totalPower) * 100);
            bi.percent = percentOfTotal;
            // Shares under 0.05 percent are left out of both the returned list and the database.
            if (bi.percent < 0.05)
                continue;

            Integer userId;
            try {
                // An entry whose uid cannot be read is skipped rather than ending the whole pass.
                userId = (Integer) uid_class.getMethod("getUid").invoke(
                        bi.uidObj);
            } catch (Exception e) {
                continue;
            }

            ShortBatterySipper appObj = new ShortBatterySipper();

            PackageManager pm = context.getPackageManager();
            String[] packages = pm
                    .getPackagesForUid(userId);

            // Without packages, UID 0 is recorded as osapp, an entry named mediaserver as
            // mediaserver, and anything else as unknown.
            if (packages == null) {

                // To filter out the OS based UIDS
                if (userId == 0)
                    appObj.setAppPackage("osapp");

                else {
                    if ("mediaserver".equalsIgnoreCase(bi.name))
                        appObj.setAppPackage("mediaserver");

                    else
                        appObj.setAppPackage("unknown");
                }
            } else {
                // Takes the first package that has an icon; packages the manager cannot find are
                // skipped, and if none qualifies no package is set on the entry.
                for (int i = 0; i < packages.length; i++) {
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(packages[i], 0);

                        if (ai.icon != 0) {
                            appObj.setAppPackage(packages[i]);
                            break;
                        }
                    } catch (NameNotFoundException e) {
                        continue;
                    }
                }
            }

            // Formatting and parsing back with a minute pattern drops seconds and milliseconds, so
            // entries made in the same minute share a timestamp; if parsing fails the unrounded
            // current time is used.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date currentTime;
            try {
                currentTime = df.parse(df.format(new Date(System
                        .currentTimeMillis())));
            } catch (ParseException e) {
                currentTime = new Date(System.currentTimeMillis());
                e.printStackTrace();
            }

            appObj.setBatteryPercent((float) (bi.percent));
            appObj.setDatetime(currentTime);

            // Each entry is saved with the same rounded time that is stored in the returned
            // object.
            if (updateDatabase) {
                DatabaseManager dm = DatabaseManager.getInstance();
                dm.saveBatteryUsage(appObj.getAppPackage(),
                        appObj.getBatteryPercent(), currentTime);
            }
            appList.add(appObj);
        }
        return appList;
    }

    /**
     * Fetches the serialized statistics from batteryInfo, so batteryInfo must already be bound.
     */
    private void load() throws Exception {
        byte[] data = (byte[]) Class.forName(Constants.IBATTERYSTATS_INTERFACE)
                .getMethod("getStatistics").invoke(batteryInfo);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // Rewinds to the start so createFromParcel reads from the first byte.
            parcel.setDataPosition(0);
            // Reads the static CREATOR field of BatteryStatsImpl and calls its createFromParcel to
            // rebuild the statistics object.
            stats = Class.forName(Constants.BATTERYSTATSIMPL_CLASS).getField("CREATOR")
                    .getType().getMethod("createFromParcel", Parcel.class)
                    .invoke(Class.forName(Constants.BATTERYSTATSIMPL_CLASS).getField("CREATOR")
                                    .get(null),
                            parcel);
        } finally {
            // Returns the parcel to the pool whether or not parsing succeeded.
            parcel.recycle();
        }
    }

    /**
     * Returns the average battery cost of one TCP byte, weighting the mobile and Wi-Fi per-byte
     * costs by how many bytes each carried across the whole device.
     */
    private double getAverageDataCost() throws Exception {
        final long WIFI_BPS = 1000000; // TODO: Extract average bit rates from
        // system
        final long MOBILE_BPS = 200000; // TODO: Extract average bit rates from
        // system

        Method getAveragePower = Class.forName(Constants.POWERPROFILE_CLASS).getMethod(
                "getAveragePower", String.class);

        // Both profile powers are divided by 3600, the number of seconds in an hour, before being
        // shared out per byte.
        double WIFI_POWER = (Double) getAveragePower.invoke(powerProfile,
                Constants.POWER_WIFI_ACTIVE) / 3600;
        double MOBILE_POWER = (Double) getAveragePower.invoke(powerProfile,
                Constants.POWER_RADIO_ACTIVE) / 3600;

        long mobileData = (Long) Class.forName(Constants.BATTERYSTATSIMPL_CLASS)
                .getMethod("getMobileTcpBytesReceived", int.class)
                .invoke(stats, statsType)
                + (Long) Class.forName(Constants.BATTERYSTATSIMPL_CLASS)
                .getMethod("getMobileTcpBytesSent", int.class)
                .invoke(stats, statsType);
        // Wi-Fi bytes are taken as all TCP bytes minus the mobile ones.
        long wifiData = (Long) Class.forName(Constants.BATTERYSTATSIMPL_CLASS)
                .getMethod("getTotalTcpBytesReceived", int.class).invoke(stats, statsType)
                + (Long) Class.forName(Constants.BATTERYSTATSIMPL_CLASS)
                .getMethod("getTotalTcpBytesSent", int.class).invoke(stats,
                        statsType) - mobileData;

        long radioDataUptimeMs = (Long) Class.forName(Constants.BATTERYSTATSIMPL_CLASS)
                .getMethod("getRadioDataUptime").invoke(stats) / 1000;
        // Bytes times 8 times 1000 over milliseconds gives bits per second, so 1000 bytes over
        // 2000 ms gives 4000; with no radio uptime the fixed MOBILE_BPS is used.
        long mobileBps = radioDataUptimeMs != 0 ? mobileData * 8 * 1000
                / radioDataUptimeMs : MOBILE_BPS;

        // Below one byte per second the rate counts as one byte per second, so the cost stays
        // finite.
        double mobileCostPerByte = MOBILE_POWER / (Math.max(mobileBps, 8) / 8);
        double wifiCostPerByte = WIFI_POWER / (WIFI_BPS / 8);
        // Weighted average: with mobile cost 0.004 on 1000 bytes and Wi-Fi cost 0.001 on 3000
        // bytes, (4 + 3) / 4000 = 0.00175; with no bytes at all it returns 0.
        return wifiData + mobileData != 0 ? (mobileCostPerByte * mobileData + wifiCostPerByte
                * wifiData)
                / (mobileData + wifiData) : 0;
    }
}
