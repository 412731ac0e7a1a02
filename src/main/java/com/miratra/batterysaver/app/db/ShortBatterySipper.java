/*
 * Serializable holder for one battery-usage record, an app package, a battery percentage and a
 * timestamp, as written to and read back from the history table.
 */
package com.miratra.batterysaver.app.db;

import java.io.Serializable;
import java.util.Date;

public class ShortBatterySipper implements Serializable {

	private static final long serialVersionUID = 781294822249689514L;

	private String appPackage;

	private float batteryPercent;

	private Date datetime;

	/**
	 * Leaves every field unset; the cursor reader fills them through setters, and datetime stays
	 * null if its text fails to parse.
	 */
	public ShortBatterySipper() {
	}

	public ShortBatterySipper(String packageName, float percent, Date datetime) {
		this.appPackage = packageName;
		this.batteryPercent = percent;
		this.datetime = datetime;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public float getBatteryPercent() {
		return batteryPercent;
	}

	public void setBatteryPercent(float batteryPercent) {
		this.batteryPercent = batteryPercent;
	}

	public Date getDatetime() {
		return datetime;
	}

	public void setDatetime(Date datetime) {
		this.datetime = datetime;
	}

}
