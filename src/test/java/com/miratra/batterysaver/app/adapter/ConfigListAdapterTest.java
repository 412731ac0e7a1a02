/*
 * Tests ConfigListAdapter, which builds two groups from Config: alert sound with two options and
 * monitoring period with five. A group's header shows its name and the chosen option. The chosen
 * child's box is checked and not clickable, and checking another box reports its group and child
 * to the listener.
 */
package com.miratra.batterysaver.app.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miratra.batterysaver.Fixtures;
import com.miratra.batterysaver.R;
import com.miratra.batterysaver.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.miratra.batterysaver.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigListAdapterTest {

    @Before
    public void setUp() {
        Fixtures.resetStatics();
    }

    /**
     * Joins the two header texts with a space, so an empty choice leaves a trailing space, as in
     * "Monitor apps ".
     */
    private static String groupText(ConfigListAdapter adapter, int group) {
        View view = adapter.getGroupView(group, false, null, null);
        return ((TextView) view.findViewById(R.id.group_name_text)).getText() + " "
                + ((TextView) view.findViewById(R.id.selected_child_text)).getText();
    }

    private static CheckBox childBox(ConfigListAdapter adapter, int group, int child) {
        return adapter.getChildView(group, child, false, null, null).findViewById(R.id.child_name_chbx);
    }

    @Test
    public void groupsOptionsSelectionAndCheckedListener() {
        Config.getInstance().setNotification(Config.NOTIFICATION_ENABLED_WITHOUT_SOUND);
        // A period of 45 minutes makes child 2 of the period group the chosen one.
        Config.getInstance().setAppMonitoringPeriod(45);
        ConfigListAdapter adapter = new ConfigListAdapter(context());
        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(ConfigListAdapter.NOTIFICATION_GROUP));
        assertEquals(5, adapter.getChildrenCount(ConfigListAdapter.APPMONITOR_GROUP));
        assertEquals("Alert sound (Sound off)", groupText(adapter, 0));
        assertEquals("Monitor apps (45 mins)", groupText(adapter, 1));
        assertEquals(60, adapter.getChildValue(1, 3));

        CheckBox selected = childBox(adapter, 1, 2);
        assertTrue(selected.isChecked());
        assertFalse(selected.isClickable());

        List<int[]> checked = new ArrayList<>();
        adapter.setChildCheckedListener((group, child) -> checked.add(new int[]{group, child}));
        // Child 4 is not the chosen one, so its box is clickable and one click reaches the
        // listener once.
        CheckBox other = childBox(adapter, 1, 4);
        assertFalse(other.isChecked());
        other.performClick();
        assertTrue(other.isChecked());
        assertEquals(1, checked.size());
        assertEquals(1, checked.get(0)[0]);
        assertEquals(4, checked.get(0)[1]);
    }

    @Test
    public void disabledPeriodShowsFormattedTextAndUnknownPeriodSelectsNothing() {
        // A period of 0 shows Disabled and selects child 4.
        Config.getInstance().setAppMonitoringPeriod(0);
        ConfigListAdapter adapter = new ConfigListAdapter(context());
        assertEquals("Monitor apps (Disabled)", groupText(adapter, 1));
        assertTrue(childBox(adapter, 1, 4).isChecked());

        // A period of 20 matches no option. setSelectedChildPositions reads Config again, which
        // leaves the header's choice empty and no box checked.
        Config.getInstance().setAppMonitoringPeriod(20);
        adapter.setSelectedChildPositions();
        assertEquals("Monitor apps ", groupText(adapter, 1));
        for (int child = 0; child < 5; child++) {
            assertFalse(childBox(adapter, 1, child).isChecked());
        }
    }
}
