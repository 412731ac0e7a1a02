/*
 * Single entry point for reading and writing battery-usage history. The one instance is created on
 * the first getInstance call and opens the database through DBHelper as its field is initialised.
 * Each method builds SQL text or ContentValues and hands it to DBHelper. Returned cursors are
 * turned into ShortBatterySipper lists by the table object that getTable caches by name.
 * Timestamps are written and compared as text in the Constants.BATTERY_USAGE_DATETIME_FORMAT
 * pattern.
 */
package com.miratra.batterysaver.app.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.miratra.batterysaver.BatterySaverApp;
import com.miratra.batterysaver.util.Constants;
import com.miratra.batterysaver.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DatabaseManager {

	private static DatabaseManager instance = null;
	DBHelper dbHelper = new DBHelper(BatterySaverApp.getApplication());
	private HashMap<String, ManagedTable> tableMap = new HashMap<String, ManagedTable>();
	private static final String TAG = DatabaseManager.class.getSimpleName();

	/**
	 * <p>
	 * DatabaseManager instance provider.
	 * </p>
	 * 
	 * @return
	 */
	public static DatabaseManager getInstance() {

		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	private DatabaseManager() {
	}

	public ArrayList<ShortBatterySipper> getBatteryUsageHistory(
			String appPackage, Date currentUsageInfoDateTime) {
		String tableName = BatteryUsageHistoryTable.TABLE_NAME;
		// only entries from the last two hours
		long timeDiff = 2 * 60 * 60 * 1000;
		// The cutoff is 7,200,000 ms earlier: for a current time of 14:00 it is 12:00, and only
		// rows whose stored datetime text compares greater than the cutoff's text are returned,
		// newest first.
		Date cutoff = new Date(currentUsageInfoDateTime.getTime()
				- timeDiff);
		SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.BATTERY_USAGE_DATETIME_FORMAT,
				Locale.getDefault());
		// sqlEscapeString quotes the package as a SQL literal; a null package becomes the text
		// null.
		String query = "SELECT * FROM " + tableName + " WHERE "
				+ BatteryUsageHistoryTable.APP_PACKAGE + "= "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(appPackage))
				+ " AND " + BatteryUsageHistoryTable.DATETIME + " >'"
				+ dateFormat.format(cutoff) + "' ORDER BY"
				+ " datetime DESC;";

		Logger.d(TAG, "select query: " + query);
		Cursor c = dbHelper.select(query);
		return (ArrayList<ShortBatterySipper>) getTable(tableName)
				.makeModelFromCursor(c);
	}

	public void deleteBatteryUsageHistory(Date date) {
		Log.e(TAG, "deleting usage history");
		SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.BATTERY_USAGE_DATETIME_FORMAT);
		// Removes every row whose datetime text is at or before the given date's formatted text.
		int deletedCount = dbHelper.delete(
				BatteryUsageHistoryTable.TABLE_NAME,
				BatteryUsageHistoryTable.DATETIME + "<= '"
						+ dateFormat.format(date) + "'");
		Logger.v(TAG, "deleted rows count = " + deletedCount);
	}

	public ArrayList<ShortBatterySipper> getAllBatteryUsageHistory() {
		return (ArrayList<ShortBatterySipper>) getAll(BatteryUsageHistoryTable.TABLE_NAME);
	}

	public void saveBatteryUsage(String packageName, float usage, Date datetime) {

		ShortBatterySipper batterySipper = new ShortBatterySipper(packageName,
				usage, datetime);
		ManagedTable table = getTable(BatteryUsageHistoryTable.TABLE_NAME);
		// A row with the same package and timestamp text as an existing one replaces it, per the
		// table's conflict rule.
		dbHelper.insert(table.getTableName(),
				table.makeContentValuesFromModel(batterySipper));
	}

	/**
	 * <p>
	 * Returns all the records from the given table
	 * </p>
	 * 
	 * @param tableName
	 * @return
	 */
	private ArrayList<? extends Object> getAll(String tableName) {
		Cursor c = dbHelper.selectAll(tableName);
		return getTable(tableName).makeModelFromCursor(c);
	}

	/**
	 * <p>
	 * Returns the instance of table class for given table type
	 * </p>
	 * 
	 * @param tableName
	 * @return
	 */
	private ManagedTable getTable(String tableName) {

		// Only the battery-usage table name yields a table object; any other name returns null and
		// nothing is cached.
		ManagedTable mt = tableMap.get(tableName);
		if (mt == null) {
			if (BatteryUsageHistoryTable.TABLE_NAME.equals(tableName)) {
				mt = new BatteryUsageHistoryTable();
			}

			if (mt != null) {
				tableMap.put(tableName, mt);
			}
		}
		return mt;
	}

}
