/*
 * Drives HomeActivity's HomeFragment the way a user would. It covers battery status pushed through
 * BatteryStatsReceiver, the app list that the fragment's Loader builds from a sipper list in the
 * intent or a sticky broadcast, the history and close dialogs, select and select-all modes, and
 * the options popup. setUp installs three labelled packages and marks mail, music and the app's
 * own package as running, so rows can be checked against both the package manager and the activity
 * manager. Rows appear only after background work, so tests wait with idleUntil on the list's
 * child count instead of asserting at once.
 */
package com.miratra.batterysaver.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miratra.batterysaver.Fixtures;
import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.AboutActivity;
import com.miratra.batterysaver.app.ConfigActivity;
import com.miratra.batterysaver.app.HelpActivity;
import com.miratra.batterysaver.app.HomeActivity;
import com.miratra.batterysaver.app.adapter.AppListAdapter;
import com.miratra.batterysaver.app.db.DatabaseManager;
import com.miratra.batterysaver.app.db.ShortBatterySipper;
import com.miratra.batterysaver.powertrack.BatteryStatsReceiver;
import com.miratra.batterysaver.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

import static com.miratra.batterysaver.Fixtures.context;
import static com.miratra.batterysaver.Fixtures.idleUntil;
import static com.miratra.batterysaver.Fixtures.sippers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home runs on a tall screen so that every row of the list is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class HomeFragmentTest {

    /**
     * These two packages are installed and running, so their rows can be closed and selected.
     */
    private static final String MAIL = "com.example.mail";
    private static final String MUSIC = "com.example.music";

    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private HomeFragment fragment;

    @Before
    public void setUp() {
        Fixtures.resetStatics();
        Fixtures.installApp(MAIL, "Mail");
        Fixtures.installApp(MUSIC, "Music");
        // This package is installed but not running, so its entry in the standard list yields no
        // row.
        Fixtures.installApp("com.example.idle", "Idle");
        Fixtures.setRunning(MAIL, MUSIC, "com.miratra.batterysaver");
    }

    private void openHome(Intent intent) {
        // The controller is kept so tests can pause, stop or destroy Home later.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        activity = controller.get();
        fragment = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.home_fragment);
    }

    /** Opens Home with the usual list and waits for the Loader's rows. */
    private void openHomeWithList(int rows) {
        // The eight entries give five rows: Mail, Android OS, Music, Media server and Unknown. The
        // idle package, the app's own package and ghost are left out.
        openHome(new Intent(context(), HomeActivity.class).putExtra(Constants.EXTRA_BATTERY_SIPPERS,
                sippers(MAIL, 40.5f, "osapp", 20, MUSIC, 12, "com.example.idle", 9,
                        "com.miratra.batterysaver", 5, "mediaserver", 3, "ghost", 2, "unknown", 1)));
        // Counts the rows that have been laid out, which is why the class asks for a tall screen.
        idleUntil(() -> fragment.appList.getChildCount() == rows);
    }

    private View row(int position) {
        // A child's index equals its list position only while the list is unscrolled.
        return fragment.appList.getChildAt(position);
    }

    private String rowName(int position) {
        return ((TextView) row(position).findViewById(R.id.app_name_text)).getText().toString();
    }

    private void click(int position, int iconId) {
        row(position).findViewById(iconId).performClick();
        // Lets the work posted by the click run before the test looks.
        idleUntil(() -> true);
    }

    private Dialog closeDialog() {
        // Returns null once the close dialog has been dismissed and removed, which the tests wait
        // for.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_close_app");
        return dialog == null ? null : dialog.getDialog();
    }

    @Test
    public void homeShowsBatteryStatusAndRefreshesOnLevelChange() {
        // Calls the receiver directly with 40 of 100, charging, before Home opens. The expected
        // times are five minutes per percent: 40 gives 200 minutes, or 3h 20m, and 50 gives 250
        // minutes, or 4h 10m. The progress values are 3.6 per percent, giving 144 and 180.
        new BatteryStatsReceiver().onReceive(context(),
                Fixtures.battery(40, 100, BatteryManager.BATTERY_STATUS_CHARGING));
        openHome(new Intent(context(), HomeActivity.class));
        assertEquals("40%", fragment.batteryPercentText.getText().toString());
        assertEquals("3h 20m ", fragment.batteryTimeText.getText().toString());
        assertEquals(144, fragment.batteryProgressWheel.getProgress());

        new BatteryStatsReceiver().onReceive(context(),
                Fixtures.battery(50, 100, BatteryManager.BATTERY_STATUS_CHARGING));
        // This update arrives while Home is open, so the test waits for the shown percent to
        // change.
        idleUntil(() -> fragment.batteryPercentText.getText().toString().equals("50%"));
        assertEquals("4h 10m ", fragment.batteryTimeText.getText().toString());
        assertEquals(180, fragment.batteryProgressWheel.getProgress());
    }

    @Test
    public void stickyListBecomesRowsOfRunningAppsAndSystemEntries() {
        // This is sent before Home opens, so the list must come from the sticky broadcast alone.
        Intent sticky = new Intent(Constants.ACTION_UPDATE_BATTERY_SIPPER_LIST)
                .putExtra(Constants.EXTRA_BATTERY_SIPPERS, sippers(MAIL, 40.5f, "osapp", 20,
                        MUSIC, 12, "com.example.idle", 9, "com.miratra.batterysaver", 5,
                        "mediaserver", 3, "ghost", 2, "unknown", 1));
        context().sendStickyBroadcast(sticky);
        openHome(new Intent(context(), HomeActivity.class));
        idleUntil(() -> fragment.appList.getChildCount() == 5);

        // Rows keep the list's order, and osapp, mediaserver and unknown become system entries
        // with display names.
        String[] names = {"Mail", "Android OS", "Music", "Media server", "Unknown"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], rowName(i));
            assertTrue(((ImageView) row(i).findViewById(R.id.app_icon)).getDrawable() != null);
        }
        // The percent keeps one decimal. Normal mode shows the history icon and hides the select
        // icon.
        assertEquals("40.5%", ((TextView) row(0).findViewById(R.id.battery_percent_text)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.history_icon).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.select_icon).getVisibility());
        // running apps can be closed; system entries show the disabled icon, which settles settings
        assertEquals("0-2", row(0).findViewById(R.id.close_icon).getTag());
        assertEquals("1-3", row(1).findViewById(R.id.close_icon).getTag());
    }

    @Test
    public void intentListTakesPrecedenceOverSticky() {
        // Both sources carry a list, but only the intent's Music row appears.
        context().sendStickyBroadcast(new Intent(Constants.ACTION_UPDATE_BATTERY_SIPPER_LIST)
                .putExtra(Constants.EXTRA_BATTERY_SIPPERS, sippers("osapp", 50)));
        openHome(new Intent(context(), HomeActivity.class)
                .putExtra(Constants.EXTRA_BATTERY_SIPPERS, sippers(MUSIC, 30)));
        idleUntil(() -> fragment.appList.getChildCount() == 1);
        assertEquals("Music", rowName(0));
    }

    @Test
    public void historyIconShowsLastTwoHoursOfThatApp() {
        DatabaseManager db = DatabaseManager.getInstance();
        // Mail has one row 30 minutes old and one three hours old, and only the first falls inside
        // the two-hour window. Music's row never shows, since the dialog is for a single package.
        long now = System.currentTimeMillis();
        db.saveBatteryUsage(MAIL, 12.5f, new Date(now - 30 * 60 * 1000));
        db.saveBatteryUsage(MAIL, 30f, new Date(now - 3 * 60 * 60 * 1000));
        db.saveBatteryUsage(MUSIC, 7f, new Date(now - 10 * 60 * 1000));
        openHomeWithList(5);

        click(0, R.id.history_icon);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView history = dialog.findViewById(R.id.history_listview);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals(12.5f, ((ShortBatterySipper) history.getAdapter().getItem(0)).getBatteryPercent(), 0.01);
        assertEquals(View.GONE, dialog.findViewById(R.id.history_not_found_textView).getVisibility());
        dialog.findViewById(R.id.close_history_button).performClick();
        assertFalse(dialog.isShowing());

        // Row 1 is Android OS, which has no saved rows, so the dialog shows the not-found text in
        // place of the list.
        click(1, R.id.history_icon);
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.history_not_found_textView).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.history_listview).getVisibility());
    }

    @Test
    public void closeIconClosesOneAppAfterConfirm() {
        openHomeWithList(5);
        // Row 0 is Mail, so the dialog asks about one app.
        click(0, R.id.close_icon);
        Dialog dialog = closeDialog();
        assertEquals("Close this app?", ((TextView) dialog.findViewById(R.id.title_textView)).getText().toString());

        dialog.findViewById(R.id.close_app_imageView).performClick();
        // Confirming closes Mail's background processes at once and shows the progress.
        assertEquals(MAIL, shadowOf(Fixtures.activityManager()).getBackgroundPackage());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.closing_apps_progress_layout).getVisibility());
        TextView percent = dialog.findViewById(R.id.closing_apps_percent_textView);
        // The percent climbs in steps, passing 25%, and reaches 100% before the dialog closes;
        // Mail's row then leaves the list.
        idleUntil(() -> percent.getText().toString().equals("25%"));
        idleUntil(() -> !dialog.isShowing());
        assertEquals("100%", percent.getText().toString());
        assertEquals(4, fragment.appListAdapter.getCount());
        assertEquals("Android OS", rowName(0));
    }

    @Test
    public void closingProgressEndsAfterTheUserLeaves() {
        openHomeWithList(5);
        click(0, R.id.close_icon);
        closeDialog().findViewById(R.id.close_app_imageView).performClick();
        // The user leaves Home in the middle of the progress. The dialog must still go away after
        // the state has been saved.
        controller.pause().saveInstanceState(new Bundle()).stop();
        idleUntil(() -> closeDialog() == null);
    }

    /** The user leaves Home while the Loader still works on a list. */
    @Test
    public void loaderFinishesAfterTheScreenIsGone() throws Exception {
        openHome(new Intent(context(), HomeActivity.class));
        // This Loader is built on the fragment before Home is destroyed, and running it afterwards
        // still yields rows for both mail and osapp.
        HomeFragment.Loader loader = fragment.new Loader(sippers(MAIL, 30, "osapp", 20));
        controller.pause().stop().destroy();
        assertEquals(2, loader.execute().get().size());
    }

    @Test
    public void cancelInCloseDialogReturnsToNormalMode() {
        openHomeWithList(5);
        click(0, R.id.close_icon);
        // Cancel closes nothing, leaves all five rows and leaves no selection.
        closeDialog().findViewById(R.id.cancel_closing_apps_imageView).performClick();
        idleUntil(() -> closeDialog() == null);
        assertNull(shadowOf(Fixtures.activityManager()).getBackgroundPackage());
        assertEquals(5, fragment.appListAdapter.getCount());
        assertTrue(fragment.selectedApps.isEmpty());
        assertEquals(AppListAdapter.NORMAL_MODE, fragment.appListAdapter.getMode());
    }

    @Test
    public void backOnCloseDialogLeavesOnlyTheNextAppToClose() {
        openHomeWithList(5);
        click(0, R.id.close_icon);
        // Back dismisses the dialog without closing Mail. The next close, on row 2 (Music),
        // removes Music alone, so Mail stays first.
        closeDialog().onBackPressed();
        idleUntil(() -> closeDialog() == null);

        click(2, R.id.close_icon);
        Dialog dialog = closeDialog();
        assertEquals("Close this app?", ((TextView) dialog.findViewById(R.id.title_textView)).getText().toString());
        dialog.findViewById(R.id.close_app_imageView).performClick();
        idleUntil(() -> !dialog.isShowing());
        assertEquals(4, fragment.appListAdapter.getCount());
        assertEquals("Mail", rowName(0));
    }

    @Test
    public void selectModeSelectsAndUnselectsRows() {
        openHomeWithList(5);
        // Select mode shows the cancel-and-close bar and swaps the history icon for the select
        // icon, whose tag changes on each tap.
        fragment.selectProcessLayout.performClick();
        idleUntil(() -> true);
        assertEquals(AppListAdapter.SELECT_MODE, fragment.appListAdapter.getMode());
        assertEquals(View.VISIBLE, fragment.cancelAndCloseLayout.getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.history_icon).getVisibility());
        assertEquals("0-4", row(0).findViewById(R.id.select_icon).getTag());

        click(0, R.id.select_icon);
        assertEquals("0-5", row(0).findViewById(R.id.select_icon).getTag());
        // selectedApps grows and shrinks with the taps.
        assertEquals(1, fragment.selectedApps.size());
        click(0, R.id.select_icon);
        assertEquals("0-4", row(0).findViewById(R.id.select_icon).getTag());
        assertTrue(fragment.selectedApps.isEmpty());

        // a second tap on Select leaves select mode
        fragment.selectProcessLayout.performClick();
        assertEquals(AppListAdapter.NORMAL_MODE, fragment.appListAdapter.getMode());
        assertEquals(View.GONE, fragment.cancelAndCloseLayout.getVisibility());
    }

    @Test
    public void selectAllAfterASelectionUnselectsWithOneTap() {
        openHomeWithList(5);
        fragment.selectProcessLayout.performClick();
        idleUntil(() -> true);
        click(0, R.id.select_icon);
        // After one selection, select-all followed by a tap on row 0 leaves Music as the only
        // selected app.
        fragment.selectAllProcessLayout.performClick();
        idleUntil(() -> true);
        click(0, R.id.select_icon);
        assertEquals("0-4", row(0).findViewById(R.id.select_icon).getTag());
        assertEquals(1, fragment.selectedApps.size());
    }

    @Test
    public void selectAllThenCloseSelectedClosesEveryRunningApp() {
        openHomeWithList(5);
        fragment.selectAllProcessLayout.performClick();
        idleUntil(() -> true);
        assertEquals(AppListAdapter.SELECT_ALL_MODE, fragment.appListAdapter.getMode());
        // Only the two running apps, Mail and Music, are selected, and Android OS at row 1 has no
        // select tag.
        assertEquals(2, fragment.selectedApps.size());
        assertEquals("0-5", row(0).findViewById(R.id.select_icon).getTag());
        assertNull(row(1).findViewById(R.id.select_icon).getTag());

        // unselecting one row drops select-all back to select mode
        click(2, R.id.select_icon);
        assertEquals(AppListAdapter.SELECT_MODE, fragment.appListAdapter.getMode());
        assertEquals(1, fragment.selectedApps.size());
        // Selects Music again before closing.
        click(2, R.id.select_icon);

        // The dialog appears only after posted work runs, so the test waits for it. The plural
        // title marks a close of several apps.
        fragment.closeSelectedView.performClick();
        idleUntil(() -> closeDialog() != null);
        Dialog dialog = closeDialog();
        assertEquals("Close the selected apps?",
                ((TextView) dialog.findViewById(R.id.title_textView)).getText().toString());
        dialog.findViewById(R.id.close_app_imageView).performClick();
        idleUntil(() -> !dialog.isShowing());
        // Mail and Music are closed, which leaves the three system rows, and the mode returns to
        // normal.
        assertEquals(3, fragment.appListAdapter.getCount());
        for (ShortBatterySipper left : fragment.appListAdapter.getListOfApps()) {
            assertFalse(left.getAppPackage().startsWith("com.example"));
        }
        assertEquals(AppListAdapter.NORMAL_MODE, fragment.appListAdapter.getMode());
    }

    @Test
    public void selectionSurvivesListUpdateAndClosesByPackage() {
        openHomeWithList(5);
        fragment.selectProcessLayout.performClick();
        idleUntil(() -> true);
        // Row 2 is Music.
        click(2, R.id.select_icon);
        // a fresh list from the service brings new entries for the same packages
        context().sendStickyBroadcast(new Intent(Constants.ACTION_UPDATE_BATTERY_SIPPER_LIST)
                .putExtra(Constants.EXTRA_BATTERY_SIPPERS, sippers(MUSIC, 50, MAIL, 30, "osapp", 20)));
        idleUntil(() -> fragment.appListAdapter.getCount() == 3);
        assertEquals("Music", rowName(0));
        // Music moves to row 0 in the new list yet stays selected, so the selection follows the
        // package, not the row.
        assertEquals("0-5", row(0).findViewById(R.id.select_icon).getTag());

        fragment.closeSelectedView.performClick();
        idleUntil(() -> closeDialog() != null);
        Dialog dialog = closeDialog();
        dialog.findViewById(R.id.close_app_imageView).performClick();
        idleUntil(() -> !dialog.isShowing());
        // Only Music is closed, so two rows remain with Mail first.
        assertEquals(MUSIC, shadowOf(Fixtures.activityManager()).getBackgroundPackage());
        assertEquals(2, fragment.appListAdapter.getCount());
        assertEquals("Mail", rowName(0));
    }

    @Test
    public void selectWorksOnceALaterListHasRunningApps() {
        // None of these apps is running, so only two rows show and both select buttons are
        // disabled.
        openHome(new Intent(context(), HomeActivity.class).putExtra(Constants.EXTRA_BATTERY_SIPPERS,
                sippers("osapp", 20, "com.example.idle", 9, "unknown", 1)));
        idleUntil(() -> fragment.appList.getChildCount() == 2);
        assertFalse(fragment.selectProcessLayout.isEnabled());
        assertFalse(fragment.selectAllProcessLayout.isEnabled());

        // A later list that holds running apps enables both buttons, and selecting then works.
        context().sendStickyBroadcast(new Intent(Constants.ACTION_UPDATE_BATTERY_SIPPER_LIST)
                .putExtra(Constants.EXTRA_BATTERY_SIPPERS, sippers(MAIL, 30, MUSIC, 25, "osapp", 20)));
        idleUntil(() -> fragment.appList.getChildCount() == 3);
        assertTrue(fragment.selectAllProcessLayout.isEnabled());
        assertTrue(fragment.selectProcessLayout.isEnabled());
        fragment.selectProcessLayout.performClick();
        idleUntil(() -> true);
        click(0, R.id.select_icon);
        assertEquals(1, fragment.selectedApps.size());
    }

    @Test
    public void closeSelectedWithNothingSelectedShowsToast() {
        openHomeWithList(5);
        fragment.selectProcessLayout.performClick();
        // Close with nothing selected shows a toast, opens no dialog and ends select mode.
        fragment.closeSelectedView.performClick();
        idleUntil(() -> true);
        assertEquals("No apps selected", ShadowToast.getTextOfLatestToast());
        assertNull(closeDialog());
        assertEquals(AppListAdapter.NORMAL_MODE, fragment.appListAdapter.getMode());

        fragment.selectProcessLayout.performClick();
        // Cancel also ends select mode and hides the bar.
        fragment.cancelAppsView.performClick();
        assertEquals(AppListAdapter.NORMAL_MODE, fragment.appListAdapter.getMode());
        assertEquals(View.GONE, fragment.cancelAndCloseLayout.getVisibility());
    }

    @Test
    public void optionsPopupItemsOpenTheirScreens() {
        openHome(new Intent(context(), HomeActivity.class));
        Class<?>[] screens = {ConfigActivity.class, AboutActivity.class, HelpActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Each round opens the popup and taps item i. The tap closes the popup and starts
            // screens[i], so the item order is Config, About, Help.
            fragment.optionsButton.performClick();
            assertTrue(fragment.quickAction.isShowing());
            android.view.ViewGroup tracks = fragment.quickAction.getContentView().findViewById(R.id.tracks);
            tracks.getChildAt(i).performClick();
            assertFalse(fragment.quickAction.isShowing());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
