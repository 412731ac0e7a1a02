package com.miratra.batterysaver.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.miratra.batterysaver.util.Logger;

import java.util.ArrayList;

/**
 * <p>
 * This class is specifies the interface to be implemented by all the classes
 * for table specific operations.
 * </p>
 */

public abstract class ManagedTable {

	private String tableName;

	/**
	 * This runs before the subclass constructor, so getTableName must return a constant that does
	 * not depend on subclass fields.
	 */
	public ManagedTable() {
		tableName = getTableName();
	}

	/**
	 * Each sub class that defines a managed table must return a CREATE TABLE
	 * statement.
	 * 
	 * @return String that specifies the CREATE TABLE statement.
	 * 
	 * @see #getTableName()
	 */
	public abstract String getTableCreateQuery();

	/**
	 * Each sub class must have a unique table name.
	 * 
	 * @return table name defined by this table.
	 * 
	 * @see #getTableCreateQuery()
	 */
	public abstract String getTableName();

	/**
	 * sub class should populate the table with the initial data
	 * 
	 * @param db
	 *            instance of {SQLiteDatabase}
	 * @return A ArrayList specifying the contentValues. Return null if no
	 *         contentvalues are required
	 */
	public abstract ArrayList<ContentValues> populateTable(SQLiteDatabase db);

	/**
	 * sub class should return a list of multiple sql commands to update the
	 * commands.
	 * 
	 * @param version version of the DB
	 * @return An array specifying the sql commands to be executed.
	 */
	public abstract String[] getTableUpgradeCommands(int version);
	
	/**
	 * sub class should return the contentValues from the given model
	 * 
	 * @param object instance of the model class  
	 * @return {@link ContentValues}  
	 */
	public abstract ContentValues makeContentValuesFromModel(Object object);
	
	/**
	 * For given {@link Cursor} this methods will return the list of instance of model class 
	 * 
	 * @param cursor
	 * @return list of instances of model class.
	 */
	public abstract ArrayList<? extends Object> makeModelFromCursor(Cursor cursor);

	/**
	 * Called by DBHelper during database creation.
	 * 
	 * @param db
	 *            The SQLLite database instance being peopulated.
	 */
	protected void createTable(SQLiteDatabase db) {
		Logger.v(tableName, "create table " + tableName);
		// A failed CREATE is only logged, and seeding is still attempted afterwards.
		try {
			db.execSQL(getTableCreateQuery());
		} catch (SQLException sqlE) {
			Logger.e(tableName, "error in create table " + tableName
					+ " message " + sqlE.getMessage());
		}

		// A null or empty list means there are no seed rows.
		ArrayList<ContentValues> contentValues = populateTable(db);
		if (contentValues != null && !contentValues.isEmpty()) {
			for (ContentValues cv : contentValues) {
				try {
					// Rows are inserted one at a time. A failed insert shows up as id -1 in the
					// log, and the remaining rows are still inserted.
					long id = db.insert(tableName, null, cv);
					Logger.d(tableName, tableName + " insert id [" + id + "] ");
				} catch (SQLException sqlE) {
					Logger.e(tableName, "error in initial insert " + tableName
							+ " message " + sqlE.getMessage());
				}
			}
		}

	}

	/**
	 * This is called during onUpgrade(). If a subclass wants to perform
	 * database upgrades during onUpgrade() it should implement this method.
	 * 
	 * @param db
	 *            The database.
	 * @param version
	 *            The current version being processed. We may have to perform
	 *            multiple upgrade steps to get from where oldVersion started to
	 *            what newVersion is.
	 */
	protected void doVersionUpgrade(SQLiteDatabase db, int version) {
		Logger.v(tableName, "doUpgradesOfVersion table " + tableName);
		// Every table is asked about every version step. Null or empty means there is nothing to
		// do for this table at this version.
		String[] cmds = getTableUpgradeCommands(version);
		if (cmds == null || cmds.length == 0) {
			// There are no upgrades to perform.
			return;
		}

		// Commands run in array order. A failing command is logged and skipped, and later commands
		// still run even if they depend on it.
		for (String cmd : cmds) {
			try {
				db.execSQL(cmd);
			} catch (SQLException sqlE) {
				// If there is an error, log it, but continue processing other
				// commands.
				Logger.w(tableName, "error in upgrade table " + tableName
						+ " version " + version + " command " + cmd
						+ " message " + sqlE.getMessage());
			}
		}

	}
}
