/*
 * Keeps a capped in-memory history of formatted log lines while passing each call on to Android's
 * logcat. It can also append that history to a timestamped text file on external storage. Every
 * public level method goes through one private log method, which both prints and records.
 * recordLogs writes only the entries past the shared count marker, so repeated calls do not write
 * a line twice. closeLogFile releases the writer and lets the next recordLogs open a fresh file.
 */
package com.miratra.batterysaver.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class Logger {

	private static final String TAG = Logger.class.getName();
	/**
	 * Entries below this level still reach logcat but are not kept in the vector. Levels compare
	 * by Android's Log constants, with VERBOSE lowest and ERROR highest.
	 */
	private static int minLogLevel = Log.VERBOSE;
	/**
	 * When false, log does nothing at all: nothing goes to logcat and nothing is stored.
	 */
	private static boolean logEnabled = true;
	/**
	 * Holds the formatted entries, oldest first, at most MAX_LOG_ENTRIES of them.
	 */
	private static final int MAX_LOG_ENTRIES = 5000;
	private static Vector<String> logVec = new Vector<String>(MAX_LOG_ENTRIES);

	/**
	 * Set only after the writer opens. While it is false, each recordLogs call retries
	 * createLogFile.
	 */
	private static boolean logFileCreated = false;
	private static FileWriter fileWriter = null;
	/**
	 * Number of leading vector entries already written to the file. getLogToWrite advances it, and
	 * clearLog and trimming lower it.
	 */
	private static int count;

	/**
	 * Builds the directory name from the application's name, then its version name when the
	 * package lookup succeeds, then the suffix _Logs. The file inside is named by the current
	 * milliseconds plus .txt. If storage is missing or read-only it only warns, leaving
	 * logFileCreated false. logTrace gathers the steps taken, so an IOException warning shows how
	 * far creation got.
	 */
	public static void
	createLogFile(Context context) {
		boolean accessible = true;
		String logTrace = "";
		try {
			File root = Environment.getExternalStorageDirectory();
			accessible = (root.exists() && root.canWrite());
			if (! accessible) {
				w(TAG, "External storage not accessible [exists = " + root.exists() + ", canWrite = " + root.canWrite() + "]");
			} else {
				PackageInfo packageInfo = null;
				try {
					packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					w(TAG, "Getting package info", e);
				}
				String logDirectoryName = context.getApplicationInfo().name;
				if (packageInfo != null) {
					logDirectoryName += "_" + packageInfo.versionName;
				}
				logDirectoryName += "_Logs";
				File logDirectory = new File(root, logDirectoryName);
				if (! logDirectory.exists()) {
					logTrace += "\n" + "Creating app directory [" + logDirectoryName + "]";
					logDirectory.mkdir();
				}
				String logFileName = String.valueOf(System.currentTimeMillis()) + ".txt";
				File logFile = new File(logDirectory, logFileName);
				logTrace += "\n" + "Creating log file [" + logFileName + "]";
				logFile.createNewFile();
				fileWriter = new FileWriter(logFile);
				logFileCreated = true;
			}
		} catch (IOException e) {
			w(TAG, "Creating log file" + logTrace, e);
		}
	}

	/**
	 * Example: with 10 entries and count at 7, entries 7 to 9 are appended and flushed, and count
	 * becomes 10. With count already at 10, nothing is written.
	 */
	public static void recordLogs(Context context) {
		if (! logFileCreated) {
			createLogFile(context.getApplicationContext());
		}
		if (fileWriter == null) {
			w(TAG, "Couldn't record logs. fileWriter is null");
		} else if (logVec.size() > count) {
			try {
				fileWriter.append(getLogToWrite());
				fileWriter.flush();
			} catch (Exception e) {
				w(TAG, "Couldn't record logs", e);
			}
		}
	}

	public static void v(String tag, String msg) {
		log(Log.VERBOSE, tag, msg);
	}

	public static void v(String tag, String msg, Throwable th) {
		log(Log.VERBOSE, tag, msg, th);
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg);
	}

	public static void d(String tag, String msg, Throwable th) {
		log(Log.DEBUG, tag, msg, th);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}

	public static void i(String tag, String msg, Throwable th) {
		log(Log.INFO, tag, msg, th);
	}

	public static void w(String tag, String msg) {
		log(Log.WARN, tag, msg);
	}

	public static void w(String tag, Throwable th) {
		log(Log.WARN, tag, null, th);
	}

	public static void w(String tag, String msg, Throwable th) {
		log(Log.WARN, tag, msg, th);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg);
	}

	public static void e(String tag, String msg, Throwable th) {
		log(Log.ERROR, tag, msg, th);
	}

	/**
	 * Joins entries newest first, the reverse of storage order, and leaves count untouched.
	 */
	public static String getLog() {
		String logStr = "";
		if (logVec.size() != 0) {
			for (int i = logVec.size() - 1; i >= 0; i--) {
				logStr += logVec.elementAt(i);
			}
		}
		return logStr;
	}

	/**
	 * Advances count while building the text, so these entries count as written even before the
	 * append runs.
	 */
	private static String getLogToWrite() {
		String logStr = "";
		while (count < logVec.size()) {
			logStr += logVec.elementAt(count);
			count++;
		}
		return logStr;
	}

	/**
	 * Resets count too, since no entries remain to be marked as written.
	 */
	public static void clearLog() {
		logVec.removeAllElements();
		count = 0;
	}

	private static void log(int type, String tag, String msg) {
		log(type, tag, msg, null);
	}

	private static void log(int type, String tag, String msg, Throwable th) {
		if (logEnabled) {
			String logStr = getDateTime() 
					+ ": "
					+ getLogTypeText(type) + " "
					+ tag
					+ ": "
					+ msg + "\n";
			// Only the throwable's class and message go into the stored line. The full stack trace
			// goes only to logcat.
			if (th != null) {
				logStr += "\t" + th.getClass().getName() + " - " + th.getMessage() + "\n";
			}

			// Every call reaches logcat whatever minLogLevel is. Levels outside these cases are
			// not printed, but are still stored if they pass minLogLevel.
			switch (type) {
			case Log.VERBOSE:
				if (th == null) { Log.v(tag, msg); } else { Log.v(tag, msg, th); }
				break;
			case Log.DEBUG:
				if (th == null) { Log.d(tag, msg); } else { Log.d(tag, msg, th); }
				break;
			case Log.INFO:
				if (th == null) { Log.i(tag, msg); } else { Log.i(tag, msg, th); }
				break;
			case Log.WARN:
				if (th == null) {
					Log.w(tag, msg);	
				} else if (msg == null) {
					Log.w(tag, th);	
				} else {
					Log.w(tag, msg, th);
				}
				break;
			case Log.ERROR:
				if (th == null) {
					Log.e(tag, msg);	
				} else {
					Log.e(tag, msg, th);	
				}
				break;
			default:
				break;
			}

			// Example: at 5000 entries with count 5000, adding one gives 5001. The oldest is
			// dropped and count becomes 4999, so only the new entry is unwritten.
			if (type >= minLogLevel) {
				logVec.addElement(logStr);
				while (logVec.size() > MAX_LOG_ENTRIES) {
					logVec.removeElement(logVec.firstElement());
					// The entries shift down by one, and so does the count of those written.
					if (count > 0) {
						count--;
					}
				}
			}
		}
	}

	public static Vector<String> getLogVector() {
		return logVec;
	}

	public static void setLogEnabled(boolean enable) {
		logEnabled = enable;
	}

	public static boolean isLogEnabled() {
		return logEnabled;
	}

	public static void setMinLogLevel(int logLvl) {
		minLogLevel = logLvl;
	}

	public static int getMinLogLevel() {
		return minLogLevel;
	}

	private static String getLogTypeText(int logType) {
		String logStr = null;
		switch (logType) {
		case Log.VERBOSE:
			logStr = "[VERBOSE]";
			break;
		case Log.DEBUG:
			logStr = "[DEBUG]";
			break;
		case Log.INFO:
			logStr = "[INFO]";
			break;
		case Log.WARN:
			logStr = "[WARN]";
			break;
		case Log.ERROR:
			logStr = "[ERROR]";
			break;
		default:
			break;
		}
		return logStr;
	}

	private static String getDateTime() {

		// Makes a new formatter on each call, using the device's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd-MM-yyyy HH:mm:ss.SSS");
		return dateFormat.format(new Date());
	}

	public static void closeLogFile() {
		if (fileWriter != null) {
			try {
				fileWriter.close();
			} catch (IOException e) {
				e(TAG, "Closing fileWriter", e);
			}
			// The next recordLogs opens a new file.
			fileWriter = null;
			logFileCreated = false;
		}
	}
}
