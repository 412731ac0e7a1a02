/*
 * Tests the splash, about and help screens. setUp clears the app's singletons and posts a sticky
 * battery intent at 60 of 100, discharging, so any screen that reads battery state on start finds
 * one. The splash tests advance the main clock by two seconds to reach the moment it hands over,
 * then read what it started from the shadow application.
 */
package com.miratra.batterysaver.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;

import com.miratra.batterysaver.Fixtures;
import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.component.BatterySaverTextView;
import com.miratra.batterysaver.powertrack.PowerUsageTrackerService;
import com.mobileapptracker.MobileAppTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static com.miratra.batterysaver.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        Fixtures.resetStatics();
        context().sendStickyBroadcast(Fixtures.battery(60, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    @Test
    public void splashStartsServiceOpensHomeAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Creating the splash sets up the tracker singleton, and BatterySaverTextView gets a font
        // other than the default.
        assertNotNull(MobileAppTracker.getInstance());
        assertNotSame(Typeface.DEFAULT, new BatterySaverTextView(splash).getTypeface());
        // Nothing starts before the clock moves. After two seconds the power tracker service and
        // Home have both been started, and the splash finishes.
        assertNull(shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(PowerUsageTrackerService.class.getName(),
                shadowOf(context()).getNextStartedService().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringSplashOpensNoHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back is pressed before the delay runs out, so after the same two seconds no Home has
        // been started.
        splash.onBackPressed();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void splashLeavesRunningServiceAlone() {
        // Lists the tracker service as already running in the shadow activity manager. The splash
        // then starts no service but still opens the next screen.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context(), PowerUsageTrackerService.class);
        shadowOf(Fixtures.activityManager()).setServices(Collections.singletonList(running));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(context()).getNextStartedService());
        assertNotNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Both searches append to one list and match text contained in a view, regardless of case.
        // A total other than 2 means a text is missing or was found twice.
        about.getWindow().getDecorView().findViewsWithText(found, "Battery Saver", View.FIND_VIEWS_WITH_TEXT);
        about.getWindow().getDecorView().findViewsWithText(found, "Version 1.0", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, found.size());
    }

    @Test
    public void helpSectionsOpenOneAtATimeAndBackFinishes() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        int[] icons = {R.id.how_to_use_imageView, R.id.faq_imageView, R.id.battery_saving_tips_imageView};
        int[] details = {R.id.how_to_use_details_layout, R.id.faq_details_layout,
                R.id.battery_saving_tips_details_layout};
        // Opening a section must show only that section's details and give only its icon the close
        // image; the other two icons show the add image.
        for (int section = 0; section < 3; section++) {
            help.findViewById(icons[section]).performClick();
            for (int other = 0; other < 3; other++) {
                boolean open = other == section;
                assertEquals(open ? View.VISIBLE : View.GONE, help.findViewById(details[other]).getVisibility());
                assertEquals(open ? R.drawable.ic_close : R.drawable.ic_add, shadowOf(
                        ((ImageView) help.findViewById(icons[other])).getDrawable()).getCreatedFromResId());
            }
        }
        // The loop leaves the last section open, and a second tap on its icon closes it.
        help.findViewById(R.id.battery_saving_tips_imageView).performClick();
        assertEquals(View.GONE, help.findViewById(R.id.battery_saving_tips_details_layout).getVisibility());

        help.findViewById(R.id.help_back_btn).performClick();
        assertTrue(help.isFinishing());
    }
}
