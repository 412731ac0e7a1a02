/*
 * Checks ConfigActivity through clicks on its own views, reading the results back from Config,
 * from view state and from the shadow MediaPlayers. setUp clears the singletons and registers the
 * alert tone so a sample can actually play. It also records each MediaPlayer the activity creates,
 * which is how a test counts sample plays.
 */
package com.miratra.batterysaver.app;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miratra.batterysaver.Fixtures;
import com.miratra.batterysaver.R;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Constants;
import com.miratra.batterysaver.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static com.miratra.batterysaver.Fixtures.context;
import static com.miratra.batterysaver.Fixtures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * The listener set in setUp fills this in creation order, so index 0 is the first sample
     * player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ConfigActivity activity;

    @Before
    public void setUp() {
        Fixtures.resetStatics();
        Fixtures.provideAlertTone();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * EXTRA_SHOW_NEXT picks the navigation: false shows the back button, and true shows the home
     * button instead, as the last test checks.
     */
    private void open(boolean showNext) {
        activity = Robolectric.buildActivity(ConfigActivity.class,
                new Intent(context(), ConfigActivity.class).putExtra(Constants.EXTRA_SHOW_NEXT, showNext))
                .setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The period buttons use their minute value as their view id, which is why findViewById(30)
     * finds the 30-minute button.
     */
    private LinearLayout periods() {
        return activity.findViewById(R.id.monitoringTimelayout);
    }

    @Test
    public void alertSoundTogglePlaysSampleAndSavesMode() {
        // Starts with sound off, which the screen labels Disabled. The enable click then stores 0
        // and the mute click stores 1.
        Config.getInstance().setNotification(Config.NOTIFICATION_ENABLED_WITHOUT_SOUND);
        open(false);
        assertEquals("Disabled", text(R.id.notification_state_textView));

        activity.findViewById(R.id.enable_ImageView).performClick();
        assertEquals(0, Config.getInstance().getNotification());
        assertEquals("Enabled", text(R.id.notification_state_textView));
        assertEquals(R.drawable.ic_ring_alert_enabled,
                shadowOf(((ImageView) activity.findViewById(R.id.enable_ImageView)).getDrawable()).getCreatedFromResId());
        // One player means one sample was played. While it plays, the options menu holds the stop
        // item, and clicking that item stops the player.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.stop_palyback));
        shadowOf(activity).clickMenuItem(R.id.stop_palyback);
        assertFalse(players.get(0).isPlaying());

        // enabling again while enabled plays nothing
        activity.findViewById(R.id.enable_ImageView).performClick();
        assertEquals(1, players.size());

        activity.findViewById(R.id.diasble_imageView).performClick();
        assertEquals(1, Config.getInstance().getNotification());
        assertEquals(R.drawable.ic_ring_mute_active,
                shadowOf(((ImageView) activity.findViewById(R.id.diasble_imageView)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void monitoringOffOnAndPeriodButtons() {
        open(false);
        // This is the width in pixels of 120 dp, the width the selected period button gets; the
        // other buttons stay narrower.
        int big = Utils.getPixelFromDp(activity, 120);
        assertEquals("Every 30 mins", text(R.id.monitor_time_textView));
        assertEquals(big, periods().findViewById(30).getLayoutParams().width);

        activity.findViewById(R.id.offBtn).performClick();
        assertEquals(0, Config.getInstance().getAppMonitoringPeriod());
        assertEquals("Disabled", text(R.id.monitor_time_textView));
        // Turning monitoring off disables every period button, and none of them keeps the selected
        // width.
        for (int i = 0; i < periods().getChildCount(); i++) {
            assertFalse(periods().getChildAt(i).isEnabled());
            assertTrue(periods().getChildAt(i).getLayoutParams().width < big);
        }

        activity.findViewById(R.id.onBtn).performClick();
        // Turning monitoring on again yields 30 minutes here.
        assertEquals(30, Config.getInstance().getAppMonitoringPeriod());
        assertEquals("Every 30 mins", text(R.id.monitor_time_textView));
        assertTrue(periods().findViewById(45).isEnabled());

        int[] values = {15, 45, 60};
        // Each tap stores the period, updates the label and widens the tapped button, and the row
        // keeps four buttons.
        for (int value : values) {
            periods().findViewById(value).performClick();
            assertEquals(value, Config.getInstance().getAppMonitoringPeriod());
            assertEquals("Every " + value + " mins", text(R.id.monitor_time_textView));
            assertEquals(big, periods().findViewById(value).getLayoutParams().width);
            assertEquals(4, periods().getChildCount());
        }
    }

    @Test
    public void arrowsScrollThePeriodRow() {
        open(false);
        // A condition that is already true just idles the main looper once, so layout and posted
        // scrolls can settle.
        idleUntil(() -> true);
        HorizontalScrollView scroller = activity.findViewById(R.id.monitoringTimeScrollLayout);
        // outside touch mode an arrow first moves focus along the buttons, then scrolls
        for (int i = 0; i < 4 && scroller.getScrollX() == 0; i++) {
            activity.findViewById(R.id.rightArrow).performClick();
            idleUntil(() -> true);
        }
        assertTrue(scroller.getScrollX() > 0);
        // Four clicks each way bound the loop, so a row that never scrolls fails the asserts
        // instead of looping forever.
        for (int i = 0; i < 4 && scroller.getScrollX() > 0; i++) {
            activity.findViewById(R.id.leftArrow).performClick();
            idleUntil(() -> true);
        }
        assertEquals(0, scroller.getScrollX());
    }

    @Test
    public void backFinishesOrHomeOpensHomeWithShowNext() {
        open(false);
        // Without show-next, only back is offered, and it finishes the screen. With show-next,
        // only home is offered, and it starts HomeActivity and finishes the screen too.
        assertEquals(View.GONE, activity.findViewById(R.id.home_button).getVisibility());
        activity.findViewById(R.id.config_back_btn).performClick();
        assertTrue(activity.isFinishing());

        open(true);
        assertEquals(View.GONE, activity.findViewById(R.id.config_back_btn).getVisibility());
        activity.findViewById(R.id.home_button).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
