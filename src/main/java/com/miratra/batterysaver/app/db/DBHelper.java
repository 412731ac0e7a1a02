package com.miratra.batterysaver.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miratra.batterysaver.util.Logger;

import java.util.ArrayList;

/**
 * <p>
 * {@link SQLiteOpenHelper} based class to manage database operations like
 * create, open, close operations
 * </p>
 */
public class DBHelper extends SQLiteOpenHelper {

	/** The name of the database */
	public static final String DATABASE_NAME = "batterysaver.db";

	/** Tag for logger */
	public static final String TAG = DBHelper.class.getSimpleName();

	/**
	 * This is passed as the schema version. Raising it makes SQLiteOpenHelper call onUpgrade with
	 * the old and new numbers.
	 */
	public static final int DATABASE_VERSION_1 = 1;

	/** {@link SQLiteDatabase} */
	private SQLiteDatabase db = null;

	/**
	 * <p>
	 * Package-private constructor; opens the database
	 * </p>
	 * 
	 * @param ctx
	 */
	DBHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION_1);

		// Opening here runs onCreate or onUpgrade when needed, so the schema is ready by the time
		// the constructor returns.
		open();
		Logger.v(TAG, "ctor() for DB " + DATABASE_NAME + " version "
				+ db.getVersion());
	}

	/**
	 * <p>
	 * Returns the db instance to be used to execute the queries.
	 * </p>
	 * 
	 * @return
	 */
	public final SQLiteDatabase getDB() {
		return db;
	}

	/**
	 * <p>
	 * Gets the DB reference using getWritableDatabase
	 * </p>
	 */
	private void open() {
		Logger.v(TAG, "open()");
		// Opens only once; later calls keep the existing handle. If opening fails, the error is
		// only logged and db stays null.
		if (db == null) {
			Logger.v(TAG, "open() getWriteableDatabase()");
			try {
				db = getWritableDatabase();
			} catch (SQLException sqlE) {
				Logger.e(TAG, "open() getWriteableDatabase() "
						+ sqlE.getMessage());
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		Logger.v(TAG, "onCreate()");
		ArrayList<ManagedTable> managedTables = getManagedTables();
		// onCreate runs only for a new database file. Each table creates itself and then inserts
		// its seed rows.
		for (ManagedTable mt : managedTables) {
			Logger.v(TAG, "create " + mt.getTableName());
			mt.createTable(db);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Logger.v(TAG, "onUpgrade() " + oldVersion + " " + newVersion);
		ArrayList<ManagedTable> managedTables = getManagedTables();
		// Steps through every version after the old one, in order. For example, going from 1 to 3
		// runs version 2 and then version 3 for every table.
		for (int version = oldVersion + 1; version <= newVersion; version++) {
			for (ManagedTable mt : managedTables) {
				Logger.v(TAG,
						"onUpgrade() version " + version + " table "
								+ mt.getTableName());
				mt.doVersionUpgrade(db, version);
			}
		}
	}

	/**
	 * This list drives both create and upgrade. A table not added here is never created.
	 */
	private ArrayList<ManagedTable> getManagedTables() {

		ArrayList<ManagedTable> managedTables = new ArrayList<ManagedTable>();
		managedTables.add(new BatteryUsageHistoryTable());
		return managedTables;
	}

	/**
	 * <p>
	 * Executes the given query on database {@link DBHelper#db}
	 * </p>
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public Cursor select(String sql) throws SQLException {
		// The caller must close the returned cursor.
		return db.rawQuery(sql, null);
	}

	/**
	 * <p>
	 * Selects all the records from given table
	 * </p>
	 * 
	 * @param tableName
	 * @return
	 * @throws SQLException
	 */
	public Cursor selectAll(String tableName) throws SQLException {
		return db.rawQuery("SELECT * FROM " + tableName, null);
	}

	/**
	 * <p>
	 * Executes insert query in given table
	 * </p>
	 * 
	 * @param tableName
	 * @param values
	 * @return
	 * @throws SQLException
	 */
	public long insert(String tableName, ContentValues values)
			throws SQLException {
		// SQLiteDatabase.insert returns the new row id, or -1 on failure.
		return db.insert(tableName, null, values);
	}

	/**
	 * <p>
	 * Deletes records from given table using query
	 * </p>
	 * 
	 * @param tableName
	 * @param query
	 * @return
	 * @throws SQLException
	 */
	public int delete(String tableName, String query) throws SQLException {
		// query is the WHERE clause without "WHERE". Passing null deletes every row. Returns the
		// number of rows removed.
		return db.delete(tableName, query, null);
	}

	/**
	 * <p>
	 * Updates the table for given values
	 * </p>
	 * 
	 * @param tableName
	 * @param values
	 * @param whereClause
	 * @return
	 */
	public int update(String tableName, ContentValues values, String whereClause) {
		return db.update(tableName, values, whereClause, null);
	}

	/**
	 * <p>
	 * Executes the given SQL command
	 * </p>
	 * 
	 * @param command
	 */
	public void sqlCommand(String command) {
		db.execSQL(command);
	}

	/**
	 * <p>
	 * Closes the database
	 * </p>
	 */
	@Override
	public synchronized void close() {
		// Closes the handle this class holds, then lets SQLiteOpenHelper close its own.
		if (db != null)
			db.close();
		super.close();
	}

}
