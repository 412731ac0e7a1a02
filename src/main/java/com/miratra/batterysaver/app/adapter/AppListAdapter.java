/*
 * Lists battery-sipping apps with their icon, name and battery share, in the order of the map's
 * keys. Rows are disabled, so clicks come only from icons. Each icon is tagged
 * "<position>-<action>", and onClick decodes the tag and calls the matching AppActionListener
 * method. In normal mode a row shows history and close icons; in both select modes a select icon
 * replaces them. Selection is kept as package names, updated through setAppSelected or filled by
 * select-all mode with every running non-system app.
 */
package com.miratra.batterysaver.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.component.BatterySaverTextView;
import com.miratra.batterysaver.app.db.ShortBatterySipper;
import com.miratra.batterysaver.util.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class AppListAdapter extends BaseAdapter implements View.OnClickListener {

	private static final String TAG = AppListAdapter.class.getSimpleName();
	
	/**
	 * Action codes are appended to icon tags and parsed back in onClick, so each value must stay
	 * distinct.
	 */
	private static final int ACTION_HISTORY = 1;
	
	private static final int ACTION_CLOSE = 2;
	
	private static final int ACTION_SETTINGS = 3;
	
	private static final int ACTION_SELECT = 4;
		
	private static final int ACTION_UNSELECT = 5;
	
	/**
	 * Display modes, set through the constructor or setMode.
	 */
	public static final int SELECT_MODE = 11;
	
	public static final int SELECT_ALL_MODE = 12;
	
	public static final int NORMAL_MODE = 13;
	
	/**
	 * Positions index this array, built from the map's keys or from the list given to the
	 * LinkedList setDataSet. While it is null, getCount returns 0.
	 */
	private ShortBatterySipper[] batterySippingApps;
	
	/**
	 * Looked up by sipper to find each row's icon, name and flags.
	 */
	private LinkedHashMap<ShortBatterySipper, ShortAppInfo> batteryUsageMap;
	
	private Context context;
	
	private int mode = NORMAL_MODE;
	
	/**
	 * setAppSelected adds without checking for duplicates, while setAllRunningAppsSelected skips
	 * packages already present. remove drops one occurrence.
	 */
	private LinkedList<String> selectedAppsList = new LinkedList<String>();
	
	public AppListAdapter(Context context, LinkedHashMap<ShortBatterySipper, ShortAppInfo> batteryUsageMap, int mMode) {
		this.context = context;
		this.mode = mMode;
		// Assigned before setDataSet, so the map is kept even when setDataSet returns early on a
		// null or empty map.
		this.batteryUsageMap = batteryUsageMap;
		setDataSet(batteryUsageMap);
	}
	
	@Override
	public int getCount() {
		return batterySippingApps != null ? batterySippingApps.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return batterySippingApps[position];
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is ever enabled, so list item clicks never fire and all interaction goes through
		// the icon listeners.
		return false;
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the data set changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShortBatterySipper batterySipper = (ShortBatterySipper) getItem(position);
		Log.d(TAG, "app package:"+batterySipper.getAppPackage());
		ViewHolder holder;
		// Listeners are attached once per inflated row. The tags set below are renewed for each
		// position, so a recycled row dispatches for its current item.
		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.litem_battery_sipper, null);

			holder = new ViewHolder();
			holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.appNameText = (BatterySaverTextView) convertView
					.findViewById(R.id.app_name_text);
			holder.batteryPercentText = (BatterySaverTextView) convertView
					.findViewById(R.id.battery_percent_text);
			holder.historyIcon = (ImageView) convertView.findViewById(R.id.history_icon);
			holder.closeIcon = (ImageView) convertView.findViewById(R.id.close_icon);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
			convertView.setTag(holder);
			holder.historyIcon.setOnClickListener(this);
			holder.closeIcon.setOnClickListener(this);
			holder.selectIcon.setOnClickListener(this);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A sipper missing from the map keeps the icon and name of the recycled row.
		ShortAppInfo shortAppInfo = batteryUsageMap.get(batterySipper);
		
		if(null != shortAppInfo)
		{
			holder.appIcon.setImageDrawable(shortAppInfo.icon);
			holder.appNameText.setText(shortAppInfo.name);
		}
		
		if(mode == NORMAL_MODE) {
			
			// A system app or an app not running gets the disabled close image, loses its listener
			// and is tagged with ACTION_SETTINGS instead of ACTION_CLOSE.
			if(shortAppInfo.isSystemApp || !shortAppInfo.isRunning) {
				holder.closeIcon.setTag(position+"-"+ACTION_SETTINGS);
				holder.closeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.close_btn_disabled));
				holder.closeIcon.setOnClickListener(null);
			} else {
				holder.closeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.close_btn));
				// For example, position 3 gives the tag "3-2", which onClick splits into position
				// 3 and ACTION_CLOSE.
				holder.closeIcon.setTag(position+"-"+ACTION_CLOSE);
				holder.closeIcon.setOnClickListener(this);
			}
			
			holder.historyIcon.setTag(position+"-"+ACTION_HISTORY);
			holder.selectIcon.setVisibility(View.GONE);
			holder.historyIcon.setVisibility(View.VISIBLE);
			holder.closeIcon.setVisibility(View.VISIBLE);
		} else if(mode == SELECT_ALL_MODE || mode == SELECT_MODE)
		{
			holder.historyIcon.setVisibility(View.GONE);
			holder.closeIcon.setVisibility(View.GONE);
			holder.selectIcon.setVisibility(View.VISIBLE);
			// Apps that cannot be closed show the disabled image and have no listener, so they
			// cannot be selected.
			if(shortAppInfo.isSystemApp || !shortAppInfo.isRunning) {
				holder.selectIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.close_btn_disabled));
				holder.selectIcon.setOnClickListener(null);
				
			} else
			{
				holder.selectIcon.setOnClickListener(this);
				// In select-all mode the selected image is shown whether or not the package is
				// already in the list.
				if(mode == SELECT_ALL_MODE)
				{
					holder.selectIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.select_app));
				}else if(selectedAppsList.contains(batterySipper.getAppPackage()))
				{
					holder.selectIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.select_app));
				}
				else
				{
					holder.selectIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.un_select_app));
				}
				
				// The tag follows the list, not the image. A listed package's click asks to
				// unselect, and any other package's click asks to select.
				if(selectedAppsList.contains(batterySipper.getAppPackage()))
					holder.selectIcon.setTag(position+"-"+ACTION_UNSELECT);
				else
					holder.selectIcon.setTag(position+"-"+ACTION_SELECT);
			}
		}

		// Uses the default locale's notation with at most two fraction digits, so 12.3456 is shown
		// as 12.35.
		NumberFormat df = DecimalFormat.getInstance();
		df.setMaximumFractionDigits(2);

		holder.batteryPercentText.setText(String.format(
				context.getString(R.string.battery_percent),
				df.format(batterySipper.getBatteryPercent())));

		return convertView;
	}
	
	/**
	 * Switching to select-all adds the running non-system apps to the selection. Other modes leave
	 * the selection unchanged.
	 */
	public void setMode(int mMode) {
		this.mode = mMode;
		if(mode == SELECT_ALL_MODE)
			setAllRunningAppsSelected();
	}
	
	public int getMode()
	{
		return this.mode;
	}
	
	public void clearSelectedAppsList() {
		this.selectedAppsList.clear();
	}
	
	/**
	 * Returns the backing array itself, which is null before any data set.
	 */
	public ShortBatterySipper[] getListOfApps() {
		return this.batterySippingApps;
	}
	
	/**
	 * The package name is stored rather than the position, so a selection follows the app rather
	 * than the row.
	 */
	public void setAppSelected(int position, boolean isSelected)
	{
		if(isSelected)
			selectedAppsList.add(batterySippingApps[position].getAppPackage());
		else
			selectedAppsList.remove(batterySippingApps[position].getAppPackage());
	}

	@Override
	public void onClick(View v) {
		
		// Handles only ImageView clicks when a listener is set. The tag must have been set in
		// getView.
		if (appActionListener != null && v instanceof ImageView) {
			Log.d(TAG, "onClick");
			// tags are "<position>-<action>"
			String[] actions = ((String) v.getTag()).split("-");
			// For example, the tag "5-4" gives position 5 and ACTION_SELECT, which calls
			// onAppSelected with the sipper at position 5.
			int position = Integer.parseInt(actions[0]);
			int action = Integer.parseInt(actions[1]);
			switch (action) {
			case ACTION_CLOSE:
				appActionListener.onCloseClicked(getItem(position), position);
				break;
			case ACTION_HISTORY:
				appActionListener.onHistoryClicked(getItem(position), position);
				break;
			case ACTION_SETTINGS:
			{
				Log.d(TAG, "on show settings called in adapter");
				appActionListener.onShowSettingscalled(getItem(position), position);
				break;
			}
			case ACTION_SELECT:
			{
				Log.d(TAG, " ****** on item selected for position :" + position);
				appActionListener.onAppSelected(getItem(position), position);
				break;
			}
			case ACTION_UNSELECT:
			{
				Log.d(TAG, " ****** on item unselected for position :" + position);
				appActionListener.onAppUnSelected(getItem(position), position);
				break;
			}
			}
		}		
	}

	/**
	 * Holds a row's child views in the row's tag, so findViewById runs only when a row is
	 * inflated.
	 */
	static class ViewHolder {
		ImageView appIcon;
		BatterySaverTextView appNameText;
		BatterySaverTextView batteryPercentText;
		ImageView historyIcon;
		ImageView closeIcon;
		ImageView selectIcon;
	}
	
	private AppActionListener appActionListener;
	
	public void setAppActionListener(AppActionListener appActionListener) {
		this.appActionListener = appActionListener;
	}
	
	/**
	 * Each callback receives the sipper from getItem as an Object, along with its list position.
	 */
	public interface AppActionListener {
		void onAppSelected(Object item, int position);
		void onAppUnSelected(Object item, int position);
		void onHistoryClicked(Object item, int position);
		void onCloseClicked(Object item, int position);
		void onShowSettingscalled(Object item, int position);
	}
	
	/**
	 * A null or empty map is ignored and the previous rows are kept. Otherwise rows follow the
	 * map's iteration order and the list is invalidated.
	 */
	public void setDataSet(LinkedHashMap<ShortBatterySipper, ShortAppInfo> batteryUsageMap) {
		if(batteryUsageMap == null || batteryUsageMap.size() == 0) {
			Logger.w(TAG, "batteryUsageList is empty");
			return;
		}
		this.batteryUsageMap = batteryUsageMap;
		this.batterySippingApps = batteryUsageMap.keySet().toArray(new ShortBatterySipper[0]);
		notifyDataSetInvalidated();
	}
	
	/**
	 * Replaces only the rows and keeps batteryUsageMap, so getView finds names and flags only for
	 * sippers that are keys in it.
	 */
	public void setDataSet(LinkedList<ShortBatterySipper> list) {
		this.batterySippingApps = list.toArray(new ShortBatterySipper[0]);
		notifyDataSetInvalidated();
	}
	
	/**
	 * Reads each row's flags from batteryUsageMap.
	 */
	private void setAllRunningAppsSelected() {
		for (ShortBatterySipper currentApp : batterySippingApps) {
			ShortAppInfo shortAppInfo = batteryUsageMap.get(currentApp);
			// System apps, apps that are not running and apps already selected are skipped.
			if(shortAppInfo.isSystemApp || !shortAppInfo.isRunning
					|| selectedAppsList.contains(currentApp.getAppPackage()))
				continue;
			else
				selectedAppsList.add(currentApp.getAppPackage());
		}
	}
	
	/**
	 * Per-app display data, plus the two flags that decide whether an app can be closed or
	 * selected.
	 */
	public static class ShortAppInfo {
		public Drawable icon;
		public String name;
		public boolean isSystemApp;
		public boolean isRunning;
	}
}
