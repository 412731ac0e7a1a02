package com.miratra.batterysaver.powertrack;

import android.content.Context;

/**
 * Power drawn by one UID, as PowerUsageCalculator gathers it. The sort value is the total power,
 * and the natural order puts the biggest drain first.
 */
public class BatterySipper implements Comparable<BatterySipper> {

    public enum DrainType {
        APP
    }

    String name;
    Object uidObj;
    double percent;
    long cpuTime;
    long cpuFgTime;
    long gpsTime;
    long wifiRunningTime;
    long wakeLockTime;
    long tcpBytesReceived;
    long tcpBytesSent;

    private final double value;

    /**
     * values[0] is the power this UID drew; the drain type and icon id are not kept, since
     * nothing reads them.
     */
    public BatterySipper(Context context, String name, DrainType drainType, int iconId,
                         Object uidObj, double[] values) {
        this.name = name;
        this.uidObj = uidObj;
        this.value = values[0];
    }

    public double getSortValue() {
        return value;
    }

    @Override
    public int compareTo(BatterySipper other) {
        return Double.compare(other.getSortValue(), getSortValue());
    }
}
