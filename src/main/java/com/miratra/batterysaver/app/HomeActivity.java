/*
 * Hosts the home fragment and forwards sipper list updates and battery level changes to one
 * listener, which a fragment registers through set. A sipper list can come from the launching
 * intent, from the sticky broadcast returned at registration, or from later broadcasts, which are
 * reposted through the handler. Config edits are delivered through the same handler. The activity
 * also serves as the close-apps dialog callback: it shows AppCloseAlertDialog and routes close or
 * cancel back to the home fragment.
 */
package com.miratra.batterysaver.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.communicate.AppsCloseDialogListener;
import com.miratra.batterysaver.app.communicate.Listener;
import com.miratra.batterysaver.app.communicate.Sender;
import com.miratra.batterysaver.app.component.AppCloseAlertDialog;
import com.miratra.batterysaver.app.db.ShortBatterySipper;
import com.miratra.batterysaver.app.fragment.HomeFragment;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Constants;

import java.util.ArrayList;

public class HomeActivity extends FragmentActivity implements Sender, Config.ConfigEditListener,
					AppsCloseDialogListener{

	private static final String TAG = HomeActivity.class.getSimpleName();
	
	/**
	 * Each broadcast goes to notifyAppListUpdated in a Runnable posted on the activity's handler.
	 * It runs after onReceive returns, on the thread that created the handler.
	 */
	private class AppListUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyAppListUpdated(intent);
				}
			});
		}
	}
	
	/**
	 * Stays null until set is called. Only the last listener set is kept.
	 */
	Listener appListUpdateListener;
	AppListUpdateReceiver appListUpdateReceiver;
	Handler handler;

	HomeFragment homeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_home);

		// Created before the receiver and config listener are registered, since both post their
		// work through it.
		handler = new Handler();

		Intent thisIntent = getIntent();
		
		homeFragment = (HomeFragment) getSupportFragmentManager()
				.findFragmentById(R.id.home_fragment);

		appListUpdateReceiver = new AppListUpdateReceiver();
		// registerReceiver returns the last sticky broadcast for this action, or null. This gives
		// the current list if one was already broadcast.
		Intent stickyIntent = registerReceiver(appListUpdateReceiver,
				new IntentFilter(Constants.ACTION_UPDATE_BATTERY_SIPPER_LIST));

		// A list carried by the launching intent takes precedence over the sticky one.
		if (thisIntent.hasExtra(Constants.EXTRA_BATTERY_SIPPERS)) {
			notifyAppListUpdated(thisIntent);
			Log.e(TAG, "notify app list updated with same intent");
		} else if ((stickyIntent != null)
				&& stickyIntent.hasExtra(Constants.EXTRA_BATTERY_SIPPERS)) {
			notifyAppListUpdated(stickyIntent);
		}
		
		// Removed again in onDestroy so that no edits are delivered after the activity is gone.
		Config.getInstance().addConfigEditListener(this, handler);

	}

	/**
	 * The id argument is ignored, and each call replaces the previous listener.
	 */
	@Override
	public void set(int id, Listener listener) {
		this.appListUpdateListener = listener;
	}

	/**
	 * Reads the serialized sipper list from the intent and passes it with EVENT_APP_LIST_UPDATED.
	 */
	private void notifyAppListUpdated(Intent intent) {
		ArrayList<ShortBatterySipper> batterySippers = (ArrayList<ShortBatterySipper>) intent
				.getSerializableExtra(Constants.EXTRA_BATTERY_SIPPERS);

		// The event carries the new sipper list. Nothing is sent if the extra is missing or no
		// listener is set yet.
		if (batterySippers != null) {
			if (appListUpdateListener != null) {
				appListUpdateListener.onEvent(Constants.EVENT_APP_LIST_UPDATED,
						batterySippers);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(appListUpdateReceiver);
		Config.getInstance().removeConfigEditListener(this);
		
	}

	@Override
	public void onConfigEdited(String key, Object value) {
		
		
		// A battery level change sends its event with no payload.
		if(Config.KEY_BATTERY_LEVEL.equals(key)){
			appListUpdateListener.onEvent(Constants.EVENT_BATTERY_LEVEL_CHANGED, null);
		}
	}

	@Override
	public void onclose() {
		if(homeFragment != null){
			
			Log.e(TAG, "on close dialog called");
			homeFragment.quitApps();
		}
	}

	@Override
	public void onCancel() {
		if(homeFragment != null){
			Log.e(TAG, "on cancel dialog called");
			homeFragment.setNormalMode();
		}
	}

	@Override
	public void onShow(boolean isOneApp) {
		FragmentManager fm = getSupportFragmentManager();
		AppCloseAlertDialog closeDialog = new AppCloseAlertDialog();
		Bundle data = new Bundle();
		data.putBoolean("is_oneApp", isOneApp);
		closeDialog.setArguments(data);
	    closeDialog.show(fm, "fragment_close_app");
		
	}

}
