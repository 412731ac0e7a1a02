/*
 * Static helpers for activities and services. They convert between dp and pixels by the display
 * density, read the screen size, and check whether a process or PowerUsageTrackerService is
 * running. They also kill a package's background processes and set up a MediaPlayer for a bundled
 * sound. The methods work independently; the only shared state is the ActivityManager cached by
 * quitApp.
 */
package com.miratra.batterysaver.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.miratra.batterysaver.powertrack.PowerUsageTrackerService;

import java.util.List;

public class Utils {

	private final static String SCHEME = "package";
	
	private static ActivityManager activityManager;
	private static final String TAG = Utils.class.getSimpleName();
	
	/**
	 * Example: at density 2.0, 16 dp gives 32 px. getDpFromPixel turns 33 px into 16.5, which
	 * Math.round makes 17.
	 */
	public static final int getPixelFromDp(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return Math.round((dp) * scale);
	}

	public static final int getDpFromPixel(Context context, float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return Math.round(px / scale);
	}

	public static final int getDisplayWidth(Activity activity) {
		return getDisplayMetrics(activity).widthPixels;
	}

	public static final int getDisplayHeight(Activity activity) {
		return getDisplayMetrics(activity).heightPixels;
	}

	/**
	 * Fills a fresh DisplayMetrics from the activity's default display.
	 */
	private static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		return displaymetrics;
	}

	/**
	 * Compares exact process names and returns on the first match.
	 */
	public static final boolean isRunning(Context ctx, String processName) {
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
				.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++) {
			if (procInfos.get(i).processName.equals(processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The ActivityManager is fetched once and kept for later calls. The result is always 1.
	 */
	public static final int quitApp(Context context, String processName) {
		if (activityManager == null) {
			
			activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		}
		activityManager.killBackgroundProcesses(processName);
		return 1;
	}
	

	/**
	 * Points the player at the raw resource through an android.resource URI built from the package
	 * name and resource id. Setup errors are logged, and the player is returned anyway. It is not
	 * prepared here, so the caller must prepare it before starting.
	 */
	public static MediaPlayer getAlertPlayer(Context context, int audioResId, boolean isLooping) {
		
		MediaPlayer alertPlayer = new MediaPlayer();
			try {
				alertPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + audioResId));
				alertPlayer.setLooping(isLooping);
				alertPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			} catch (Exception e) {
				Logger.w(TAG, "Error in playing [resid = " + audioResId + "]", e);
			}
		return alertPlayer;
	}
	
	/**
	 * Asks for every running service and matches on the fully qualified class name of
	 * PowerUsageTrackerService.
	 */
	public static boolean isMyServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (PowerUsageTrackerService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
