/*
 * Maps battery-usage records to rows of one SQLite table and back, through the ManagedTable
 * contract. The create statement builds the table, makeContentValuesFromModel turns a
 * ShortBatterySipper into an insertable row, and makeModelFromCursor turns query results into a
 * list of them. Both directions use the same date pattern, so stored timestamp text parses back to
 * the same Date.
 */
package com.miratra.batterysaver.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.miratra.batterysaver.util.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BatteryUsageHistoryTable extends ManagedTable {

	static final String TABLE_NAME = "BatteryUsageHistoryTable";
	static final String APP_PACKAGE = "app_package";
	static final String BATTERY_PERCENT = "battery_percent";
	static final String DATETIME = "datetime";
	private static final String TAG = BatteryUsageHistoryTable.class
			.getSimpleName();

	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * The UNIQUE pair with ON CONFLICT REPLACE means a second insert with the same package and the
	 * same timestamp text overwrites the earlier row instead of failing.
	 */
	public String getTableCreateQuery() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName()
				+ " (" + APP_PACKAGE + " TEXT, " + BATTERY_PERCENT
				+ " FLOAT, " + DATETIME + " DATETIME, UNIQUE(" + DATETIME
				+ "," + APP_PACKAGE + ") ON CONFLICT REPLACE);";
	}

	/**
	 * Returning null makes createTable insert no initial rows.
	 */
	public ArrayList<ContentValues> populateTable(SQLiteDatabase db) {
		return null;
	}

	/**
	 * Null for every version, so doVersionUpgrade runs no commands for this table.
	 */
	public String[] getTableUpgradeCommands(int nextVersion) {
		return null;
	}

	@Override
	public ContentValues makeContentValuesFromModel(Object object) {

		SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.BATTERY_USAGE_DATETIME_FORMAT,
				Locale.getDefault());

		// Any object other than a ShortBatterySipper throws ClassCastException here.
		ShortBatterySipper batterySipper = (ShortBatterySipper) object;
		ContentValues values = new ContentValues();
		values.put(APP_PACKAGE, batterySipper.getAppPackage());
		values.put(BATTERY_PERCENT, batterySipper.getBatteryPercent());
		values.put(DATETIME, dateFormat.format(batterySipper.getDatetime()));

		return values;
	}

	@Override
	public ArrayList<? extends Object> makeModelFromCursor(Cursor cursor) {

		ArrayList<ShortBatterySipper> sippers = new ArrayList<ShortBatterySipper>();
		ShortBatterySipper batterySipper;
		SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.BATTERY_USAGE_DATETIME_FORMAT,
				Locale.getDefault());

		// Reads from the cursor's current position to its end; a fresh cursor starts before the
		// first row, so every row is converted.
		while (cursor.moveToNext()) {
			batterySipper = new ShortBatterySipper();
			batterySipper.setAppPackage(cursor.getString(cursor
					.getColumnIndex(APP_PACKAGE)));
			batterySipper.setBatteryPercent(cursor.getFloat(cursor
					.getColumnIndex(BATTERY_PERCENT)));
			// A timestamp that fails to parse is logged and the record is still added, with its
			// datetime left null.
			try {
				batterySipper.setDatetime(dateFormat.parse(cursor.getString(cursor
						.getColumnIndex(DATETIME))));
			} catch (ParseException e) {
				Log.w(TAG, "Invalid date", e);
			}

			sippers.add(batterySipper);
		}
		return sippers;
	}
}
