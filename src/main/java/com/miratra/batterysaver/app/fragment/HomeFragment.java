/*
 * Drives the home screen: the battery percent, remaining time and progress wheel come from Config,
 * and the app list comes from battery usage entries that the host activity sends through the
 * Sender/Listener event. Each EVENT_APP_LIST_UPDATED starts a Loader AsyncTask, which matches
 * entries against running processes and installed packages off the main thread and then hands the
 * resulting map to AppListAdapter. The selection buttons switch the adapter between modes and fill
 * selectedApps. Closing goes through the activity's AppsCloseDialogListener and ends in quitApps,
 * which quits the chosen packages, drops them from the list and returns to normal mode. The
 * options button opens a QuickAction menu for the config, about and help screens.
 */
package com.miratra.batterysaver.app.fragment;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.miratra.batterysaver.QuickActionView.ActionItem;
import com.miratra.batterysaver.QuickActionView.QuickAction;
import com.miratra.batterysaver.QuickActionView.QuickAction.OnActionItemClickListener;
import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.AboutActivity;
import com.miratra.batterysaver.app.ConfigActivity;
import com.miratra.batterysaver.app.HelpActivity;
import com.miratra.batterysaver.app.adapter.AppListAdapter;
import com.miratra.batterysaver.app.adapter.AppListAdapter.AppActionListener;
import com.miratra.batterysaver.app.adapter.AppListAdapter.ShortAppInfo;
import com.miratra.batterysaver.app.adapter.HistoryListAdapter;
import com.miratra.batterysaver.app.communicate.AppsCloseDialogListener;
import com.miratra.batterysaver.app.communicate.Listener;
import com.miratra.batterysaver.app.communicate.Sender;
import com.miratra.batterysaver.app.component.AppCloseAlertDialog;
import com.miratra.batterysaver.app.component.BatterySaverTextView;
import com.miratra.batterysaver.app.component.ProgressWheel;
import com.miratra.batterysaver.app.db.DatabaseManager;
import com.miratra.batterysaver.app.db.ShortBatterySipper;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Constants;
import com.miratra.batterysaver.util.Logger;
import com.miratra.batterysaver.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Home screen showing battery percent and remaining time, plus an app list built from battery
 * usage entries. The list mode is AppListAdapter's NORMAL_MODE, SELECT_MODE or SELECT_ALL_MODE.
 * selectedApps holds the entries chosen for closing.
 */
public class HomeFragment extends Fragment implements Listener, AppActionListener,
        View.OnClickListener, OnActionItemClickListener {

    private static final String TAG = HomeFragment.class.getSimpleName();

    QuickAction quickAction;

    /**
     * Keys are battery entries in the loader's insertion order; values hold the label, icon,
     * running flag and system flag that select-all reads. The whole map is replaced in
     * Loader.onPostExecute.
     */
    private LinkedHashMap<ShortBatterySipper, ShortAppInfo> batteryUsageMap;

    AppsCloseDialogListener appCloseDialogListener;
    AppListAdapter appListAdapter;

    AppCloseAlertDialog closeAppDialog;
    /**
     * Entries picked for closing, cleared whenever normal mode is restored; onAppSelected and
     * onCloseClicked add to it without checking for duplicates.
     */
    LinkedList<ShortBatterySipper> selectedApps;

    private ShortBatterySipper[] batterySippingApps;
    private ActivityManager activityManager;

    /**
     * Static, and reset and counted on the loader's background thread, then read in onPostExecute.
     * Only listed installed apps with a running process are counted.
     */
    static int noOfRunningApps;

    ImageButton optionsButton;
    BatterySaverTextView batteryPercentText, batteryTimeText;
    ProgressWheel batteryProgressWheel;
    ImageView batteryIndicatorImage, selectAllAppsImageView, selectAppsImageView;
    ListView appList;
    LinearLayout selectAllProcessLayout, selectProcessLayout, cancelAndCloseLayout;
    BatterySaverTextView cancelAppsView, closeSelectedView;
    AlertDialog historyDialog = null;

    Loader loader;
    /**
     * Set when a Loader starts and cleared in its onPostExecute; while it is true, new app list
     * events are dropped rather than queued.
     */
    boolean loaderRunning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fr_home, container, false);

        ActionItem config_item = new ActionItem(Constants.CONFIG_SCREEN_ID, getString(R.string.config));

        ActionItem about_us_item = new ActionItem(Constants.ABOUT_US_SCREEN_ID, getString(R.string.about));

        ActionItem help_item = new ActionItem(Constants.HELP_SCREEN_ID, getString(R.string.help));

        // The action ids are matched in onItemClick to open config, about and help.
        quickAction = new QuickAction(getActivity(), 1);

        quickAction.addActionItem(config_item);

        quickAction.addActionItem(about_us_item);

        quickAction.addActionItem(help_item);

        quickAction.setOnActionItemClickListener(this);

        selectedApps = new LinkedList<ShortBatterySipper>();
        // The host activity must implement both AppsCloseDialogListener and Sender, or this cast
        // and the Sender cast below throw ClassCastException.
        appCloseDialogListener = (AppsCloseDialogListener) getActivity();

        optionsButton = (ImageButton) fragmentView.findViewById(R.id.options_imageView);

        batteryPercentText = (BatterySaverTextView) fragmentView.findViewById(R.id.battery_percent_text);
        batteryIndicatorImage = (ImageView) fragmentView.findViewById(R.id.battery_indicator_image);
        batteryProgressWheel = (ProgressWheel) fragmentView.findViewById(R.id.batteryProgressWheel);
        batteryTimeText = (BatterySaverTextView) fragmentView.findViewById(R.id.battery_time_text);
        appList = (ListView) fragmentView.findViewById(R.id.app_list);
        selectAppsImageView = (ImageView) fragmentView.findViewById(R.id.select_app_imageView);
        selectAllAppsImageView = (ImageView) fragmentView.findViewById(R.id.select_all_apps_imageView);
        selectAllProcessLayout = (LinearLayout) fragmentView.findViewById(R.id.select_all_processes_layout);
        selectProcessLayout = (LinearLayout) fragmentView.findViewById(R.id.select_process_layout);
        cancelAndCloseLayout = (LinearLayout) fragmentView.findViewById(R.id.cancel_and_close_selected_layout);
        cancelAppsView = (BatterySaverTextView) fragmentView.findViewById(R.id.cancle_apps_view);
        closeSelectedView = (BatterySaverTextView) fragmentView.findViewById(R.id.close_selected_view);

        batteryProgressWheel.setImageDrawable(getResources().
                getDrawable(R.drawable.progress_inner_image));
        optionsButton.setOnClickListener(this);

        selectAllProcessLayout.setOnClickListener(this);
        selectProcessLayout.setOnClickListener(this);

        cancelAppsView.setOnClickListener(this);
        closeSelectedView.setOnClickListener(this);

        // The Loader's background thread reads the running process list from activityManager. The
        // Sender registration below subscribes this fragment to EVENT_APP_LIST_UPDATED, whose
        // payload starts the Loader in onEvent.
        activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ((Sender) getActivity()).set(Constants.EVENT_APP_LIST_UPDATED, this);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The battery text is drawn here and again on EVENT_BATTERY_LEVEL_CHANGED. The adapter
        // receives batteryUsageMap before it is assigned; the first Loader.onPostExecute fills it
        // and passes it in through setDataSet.
        setBatteryStat();
        appListAdapter = new AppListAdapter(getActivity(), batteryUsageMap, AppListAdapter.NORMAL_MODE);
        appListAdapter.setAppActionListener(this);
        appList.setAdapter(appListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void stopLoaderTask() {
        // Cancels only a task still flagged as running; the true argument lets AsyncTask interrupt
        // doInBackground.
        if (loader != null && loaderRunning) {
            loader.cancel(true);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onEvent(int id, Object... data) {
        switch (id) {
            case Constants.EVENT_APP_LIST_UPDATED:
                // Only the cast to List is checked here; the element type is trusted, so a wrong
                // element fails only when it is used as a ShortBatterySipper.
                List<ShortBatterySipper> batterySippingApps = (List<ShortBatterySipper>) data[0];
                // An update that arrives while a load is in progress is logged and discarded, so
                // the list shown comes from the load that started first.
                if (loaderRunning) {
                    Log.w(TAG, "Loader is in progress");
                    break;
                }
                // A fresh Loader is created each time because an AsyncTask instance can be
                // executed only once.
                loader = new Loader(batterySippingApps);
                loader.execute();
                loaderRunning = true;
                break;
            // A battery level change refreshes only the battery text and wheel.
            case Constants.EVENT_BATTERY_LEVEL_CHANGED:
                setBatteryStat();
                break;
        }
    }

    private void setBatteryStat() {
        Config config = Config.getInstance();
        batteryPercentText.setText(String.format(getString(R.string.percent), config.getBatteryPercent()));
        batteryTimeText.setText(config.getBatteryRemainingTime());
        // The wheel takes 0–360 for 0–100 percent, using integer division: 75% gives 75*360/100 =
        // 270, and 33% gives 11880/100 = 118.
        batteryProgressWheel.setProgress(config.getBatteryPercent() * 360 / 100);
    }

    @Override
    public void onHistoryClicked(Object app, int position) {

        // Fetches the stored history for the tapped app's package up to the current time; an empty
        // result makes the dialog show its not-found text instead of the list.
        ArrayList<ShortBatterySipper> historyListData = DatabaseManager.getInstance().
                getBatteryUsageHistory(((ShortBatterySipper) app).getAppPackage(),
                        Calendar.getInstance().getTime());
        Log.d(TAG, "number of items in history list:" + historyListData.size());

        for (ShortBatterySipper shortbatterysipper : historyListData) {
            Log.d(TAG, " time :" + shortbatterysipper.getDatetime() + " percent :" + shortbatterysipper.getBatteryPercent());
        }

        // Kept in historyDialog because the close button's listener is built inside
        // getHistoryDialog before the dialog exists, and reads this field when clicked.
        historyDialog = getHistoryDialog(historyListData);
        historyDialog.show();

    }

    @Override
    public void onCloseClicked(Object app, int position) {
        selectedApps.add((ShortBatterySipper) app);
        // The argument tells the listener whether exactly one app is pending, and selections
        // already in selectedApps count toward that.
        appCloseDialogListener.onShow(selectedApps.size() == 1);
    }

    @Override
    public void onShowSettingscalled(Object app, int position) {
        Log.e(TAG, "on show settings called " + ((ShortBatterySipper) app).getAppPackage());
        // The package: URI opens the system app details page for this package.
        Uri packageURI = Uri.parse("package:" + ((ShortBatterySipper) app).getAppPackage());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        getActivity().startActivity(intent);
    }

    @Override
    public void onAppSelected(Object app, int position) {
        selectedApps.add((ShortBatterySipper) app);
        appListAdapter.setAppSelected(position, true);
        appList.invalidateViews();
    }

    @Override
    public void onAppUnSelected(Object app, int position) {
        // remove uses the same equals test as contains, so the guard only skips a call that would
        // change nothing.
        if (selectedApps.contains(app)) {
            selectedApps.remove(app);
        }
        appListAdapter.setAppSelected(position, false);
        // Unticking one app means not every app is selected, so select-all mode drops to plain
        // select mode and the two buttons swap their active icons.
        if (appListAdapter.getMode() == AppListAdapter.SELECT_ALL_MODE) {
            appListAdapter.setMode(AppListAdapter.SELECT_MODE);
            selectAllAppsImageView.setImageDrawable(getResources().
                    getDrawable(R.drawable.select_all_normal_btn));
            selectAppsImageView.setImageDrawable(getResources().
                    getDrawable(R.drawable.select_active_btn));
        }
        appList.invalidateViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirming in the close dialog logs the selection, then quits and removes the apps
            // through quitApps.
            case R.id.close_app_imageView:
                closeAppDialog.dismiss();
                for (ShortBatterySipper app : selectedApps) {
                    Log.d(TAG, " selected app:" + app.getAppPackage());
                }
                quitApps();
                break;
            case R.id.cancel_closing_apps_imageView:
                setNormalMode();
                break;
            case R.id.options_imageView:
                quickAction.show(v);
                break;
            case R.id.select_process_layout:
                // Tapping select while already in select mode leaves it. From normal or select-all
                // mode, it starts a new empty selection in select mode and shows the cancel/close
                // bar.
                if (appListAdapter.getMode() == AppListAdapter.SELECT_MODE) {
                    selectAppsImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.select_normal_btn));
                    setNormalMode();
                } else {
                    selectAllAppsImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.select_all_normal_btn));
                    selectAppsImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.select_active_btn));
                    appListAdapter.clearSelectedAppsList();
                    selectedApps.clear();
                    cancelAndCloseLayout.setVisibility(View.VISIBLE);
                    appListAdapter.setMode(AppListAdapter.SELECT_MODE);
                    appList.invalidateViews();
                    cancelAndCloseLayout.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.select_all_processes_layout:
                // The same toggle for select-all: leaving it restores normal mode, and entering it
                // rebuilds selectedApps from the adapter's entries.
                if (appListAdapter.getMode() == AppListAdapter.SELECT_ALL_MODE) {
                    setNormalMode();
                    selectAllAppsImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.select_all_normal_btn));
                } else {
                    selectAppsImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.select_normal_btn));
                    selectAllAppsImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.select_all_active_btn));
                    cancelAndCloseLayout.setVisibility(View.VISIBLE);
                    appListAdapter.setMode(AppListAdapter.SELECT_ALL_MODE);
                    selectedApps.clear();
                    // Select-all takes only running entries not flagged as system apps, so osapp,
                    // mediaserver and unknown stay unselected. Every adapter entry must be a key
                    // in batteryUsageMap, or shortappInfo is null.
                    if (appListAdapter.getCount() > 0) {
                        for (ShortBatterySipper shortbatterysipper : appListAdapter.getListOfApps()) {
                            ShortAppInfo shortappInfo = batteryUsageMap.get(shortbatterysipper);
                            if (!shortappInfo.isSystemApp && shortappInfo.isRunning) {
                                selectedApps.add(shortbatterysipper);
                            }
                        }
                    }
                    appList.invalidateViews();
                    cancelAndCloseLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.cancle_apps_view:
                setNormalMode();
                break;
            case R.id.close_selected_view:
                // Pressing close with nothing chosen hides the bar, shows a toast and resets the
                // mode. Otherwise it asks the activity for the close dialog, passing whether
                // exactly one app is selected.
                if (selectedApps.isEmpty()) {
                    cancelAndCloseLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "No apps selected", Toast.LENGTH_SHORT).show();
                    setNormalMode();
                    break;
                } else {
                    appCloseDialogListener.onShow(selectedApps.size() == 1);
                }
                break;
        }
    }

    /**
     * Resets both selection buttons, empties selectedApps and the adapter's own selection list,
     * and hides the cancel/close bar. It runs after closing apps, after cancelling, and when
     * leaving either selection mode.
     */
    public void setNormalMode() {
        selectAllAppsImageView.setImageDrawable(getResources().getDrawable(R.drawable.select_all_normal_btn));
        selectAppsImageView.setImageDrawable(getResources().getDrawable(R.drawable.select_normal_btn));
        selectedApps.clear();
        appListAdapter.clearSelectedAppsList();
        appListAdapter.setMode(AppListAdapter.NORMAL_MODE);
        appList.invalidate();
        cancelAndCloseLayout.setVisibility(View.GONE);
    }

    private AlertDialog getHistoryDialog(ArrayList<ShortBatterySipper> historyListData) {
        final Context context = getActivity();
        LayoutInflater adbInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because AlertDialog.Builder.setView attaches it to the dialog.
        View historyLayout = adbInflater.inflate(R.layout.dialog_history_listview, null);
        ListView historyListView = (ListView) historyLayout.findViewById(R.id.history_listview);
        ImageView closeHistoryButton = (ImageView) historyLayout.findViewById(R.id.close_history_button);
        BatterySaverTextView historyNotFoundTextView = (BatterySaverTextView) historyLayout.findViewById(R.id.history_not_found_textView);
        closeHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (historyDialog != null) {
                    historyDialog.dismiss();
                }
            }
        });
        // An empty history hides the list and shows the not-found text in its place.
        if (historyListData.size() > 0) {
            HistoryListAdapter historyListAdapter = new HistoryListAdapter(getActivity(), historyListData);
            historyListView.setAdapter(historyListAdapter);
        } else {
            historyNotFoundTextView.setVisibility(View.VISIBLE);
            historyListView.setVisibility(View.GONE);
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setView(historyLayout);
        // Being cancelable lets the back key or an outside tap dismiss the dialog, as well as the
        // close button.
        adb.setCancelable(true);
        return adb.create();
    }

    public void quitApps() {
        // Works on a LinkedList copy of the adapter's current entries, so removals leave the array
        // that getListOfApps returned untouched.
        LinkedList<ShortBatterySipper> batterySippingApps = new LinkedList<ShortBatterySipper>(Arrays.asList(appListAdapter.getListOfApps()));
        Log.d(TAG, "selected apps size :" + selectedApps.size());
        if (selectedApps != null && selectedApps.size() > 0) {
            // Each selected app is matched to the first listed entry with the same package name. A
            // match is removed from the copy and quit through Utils.quitApp; a selected app with
            // no listed entry is skipped. For example, selecting A and B from [A, B, C] quits both
            // and leaves [C].
            for (ShortBatterySipper closingapp : selectedApps) {
                ShortBatterySipper app = null;
                for(ShortBatterySipper shortbatterysipper : batterySippingApps) {
                    if(closingapp.getAppPackage().equals(shortbatterysipper.getAppPackage())) {
                        app = shortbatterysipper;
                        break;
                    }
                }
                if(app != null) {
                    batterySippingApps.remove(app);
                    Utils.quitApp(getActivity(), app.getAppPackage());
                }
            }
            Log.d(TAG, "current apps size :" + batterySippingApps.size());
        }
        // The remaining entries become the adapter data even when nothing was selected, and normal
        // mode then clears the selection.
        appListAdapter.setDataSet(batterySippingApps);
        setNormalMode();
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        // The item is looked up by its position in the menu, then dispatched on the action id it
        // was created with in onCreateView.
        ActionItem actionItem = quickAction.getActionItem(pos);

        switch (actionItem.getActionId()) {
            case Constants.CONFIG_SCREEN_ID:
                Intent configIntent = new Intent(getActivity(), ConfigActivity.class);
                startActivity(configIntent);
                break;
            case Constants.ABOUT_US_SCREEN_ID:
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                startActivity(aboutIntent);
                break;
            case Constants.HELP_SCREEN_ID:
                Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
                startActivity(helpIntent);
                break;

        }
    }

    /**
     * The progress type is never published; only doInBackground and onPostExecute do work.
     * doInBackground runs off the main thread and touches only the passed list, activityManager
     * and the captured context; views change only in onPostExecute.
     */
    class Loader extends AsyncTask<Void, LinkedHashMap<ShortBatterySipper, ShortAppInfo>,
            LinkedHashMap<ShortBatterySipper, ShortAppInfo>> {

        List<ShortBatterySipper> batteryUsageList;

        /**
         * Taken on the main thread when the loader is made, because the fragment may be detached
         * by the time doInBackground runs.
         */
        Context context = getActivity();

        public Loader(List<ShortBatterySipper> batteryUsageList) {
            this.batteryUsageList = batteryUsageList;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; onEvent also sets the flag right
            // after execute.
            loaderRunning = true;
        }

        @Override
        protected LinkedHashMap<ShortBatterySipper, ShortAppInfo> doInBackground(Void... params) {
            // Read once per load. A process belongs to an entry when its process name equals the
            // package name ignoring case, so a process whose name carries a suffix after the
            // package, such as ":service", does not match.
            List<RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
            LinkedHashMap<ShortBatterySipper, ShortAppInfo> map = new LinkedHashMap<ShortBatterySipper, ShortAppInfo>();
            boolean isRunning;
            noOfRunningApps = 0;
            ShortAppInfo shortAppInfo;
            PackageManager pm = context.getPackageManager();
            for (ShortBatterySipper shortsipper : batteryUsageList) {
                isRunning = false;
                String app = shortsipper.getAppPackage();
                try {
                    for (RunningAppProcessInfo runningAppProcessInfo : runningApps) {
                        if (runningAppProcessInfo.processName.equalsIgnoreCase(shortsipper.getAppPackage())) {
                            isRunning = true;
                            break;
                        }
                    }
                    // Throws NameNotFoundException for names PackageManager doesn't know, which
                    // sends the entry to the fallback below instead of continuing.
                    ApplicationInfo appInfo = pm.getApplicationInfo(app, 0);
                    // skip our own app
                    if (appInfo.packageName.equalsIgnoreCase(Constants.APP_PACKAGE)) {
                        continue;
                    }
                    shortAppInfo = new ShortAppInfo();
                    shortAppInfo.name = (String) appInfo.loadLabel(pm);
                    shortAppInfo.icon = appInfo.loadIcon(pm);
                    shortAppInfo.isSystemApp = false;
                    shortAppInfo.isRunning = isRunning;
                    // Installed apps appear only while running, and only they increase
                    // noOfRunningApps. For example, entries for a running installed app, an idle
                    // installed app, this app itself and a name that isn't installed yield one map
                    // entry and a count of 1. The last name adds a second entry only if it is one
                    // of the three known names.
                    if (isRunning) {
                        map.put(shortsipper, shortAppInfo);
                        noOfRunningApps++;
                    }
                    continue;
                } catch (NameNotFoundException e) {
                    Logger.w(TAG, "Couldn't find app info for package [" + app + "]");
                }

                // Show known system entries, otherwise ignore them
                shortAppInfo = null;
                // The three known entries get a fixed label and icon, with isSystemApp and
                // isRunning true, but are not counted in noOfRunningApps; any other unknown name
                // is dropped.
                if (Constants.PACKAGE_OS_APP.equals(app)) {
                    shortAppInfo = getShortAppInfo(context.getString(R.string.os_app),
                            context.getResources().getDrawable(android.R.drawable.sym_def_app_icon), true);
                } else if (Constants.PACKAGE_MEDIA_SERVER.equals(app)) {
                    shortAppInfo = getShortAppInfo(context.getString(R.string.mediaserver_app),
                            context.getResources().getDrawable(R.drawable.ic_launcher), true);
                } else if (Constants.PACKAGE_UNKNOWN.equals(app)) {
                    shortAppInfo = getShortAppInfo(context.getString(R.string.unknown_app),
                            context.getResources().getDrawable(R.drawable.ic_launcher), true);
                }
                if (shortAppInfo != null) {
                    map.put(shortsipper, shortAppInfo);
                }
            }
            return map;
        }

        @Override
        protected void onPostExecute(LinkedHashMap<ShortBatterySipper, ShortAppInfo> result) {
            Log.d(TAG, "Loader.onPostExecute()");
            // Replaces the map wholesale; select-all later reads it to look up each adapter entry.
            batteryUsageMap = result;
            appListAdapter.setDataSet(batteryUsageMap);
            // Each list decides it: the selection controls are enabled only if a running process
            // matched.
            selectAllProcessLayout.setEnabled(noOfRunningApps != 0);
            selectProcessLayout.setEnabled(noOfRunningApps != 0);
            // Cleared last, so a new EVENT_APP_LIST_UPDATED can start another load only after the
            // adapter and buttons have been updated.
            loaderRunning = false;
        }

        /**
         * Builds the info for an entry that has no installed package; isRunning is always true
         * here.
         */
        ShortAppInfo getShortAppInfo(String name, Drawable icon, boolean isSystemApp) {
            ShortAppInfo shortAppInfo = new ShortAppInfo();
            shortAppInfo.name = name;
            shortAppInfo.icon = icon;
            shortAppInfo.isSystemApp = isSystemApp;
            shortAppInfo.isRunning = true;
            return shortAppInfo;
        }
    }
}
