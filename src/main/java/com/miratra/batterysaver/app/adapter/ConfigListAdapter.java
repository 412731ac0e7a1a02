/*
 * Backs an expandable settings list with two groups, notification mode and app monitoring period,
 * whose children are option labels from string arrays, each mapped to a Config value. The
 * constructor builds ordered label-to-value maps and label-to-header-text maps, then reads Config
 * to record each group's selected child in selectedChildPositions. getChildView checks the
 * selected child's box and makes it unclickable. getGroupView shows that child's header text. A
 * click on another box is decoded from its "group-child" tag and passed to the
 * OnChildCheckedListener. onClick never changes selectedChildPositions; the shown selection
 * changes only through setSelectedChildPosition or setSelectedChildPositions.
 */
package com.miratra.batterysaver.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.component.BatterySaverTextView;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Logger;
import com.miratra.batterysaver.util.Utils;

import java.util.LinkedHashMap;

public class ConfigListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
    private static final String TAG = ConfigListAdapter.class.getSimpleName();

    /**
     * Group position of the notification options; every switch over group positions in this class
     * keys on it.
     */
    public static final int NOTIFICATION_GROUP = 0;

    public static final int APPMONITOR_GROUP = 1;

    Context context;

    /**
     * Maps group position to selected child position, or -1 when the stored setting matches no
     * option.
     */
    LinkedHashMap<Integer, Integer> selectedChildPositions;


    String[] configGroups;

    /**
     * Maps option label to its Config value; insertion order becomes child order because
     * getChildren reads keySet order.
     */
    LinkedHashMap<String, Integer> notificationMap;

    /**
     * Keyed by the same labels as notificationMap, so getFormattedChild can swap a label for its
     * header text.
     */
    LinkedHashMap<String, String> formattedNotificationMap;

    LinkedHashMap<String, Integer> appMonitoringPeriodMap;

    /**
     * Holds a single entry, for the fifth period label; other periods fall back to their own label
     * in getFormattedChild.
     */
    LinkedHashMap<String, String> formattedAppMonitoringPeriodMap;

    public ConfigListAdapter(Context context) {

        this.context = context;

        Resources resources = context.getResources();

        configGroups = resources.getStringArray(R.array.config_groups);

        notificationMap = new LinkedHashMap<String, Integer>();

        String[] notificationOptions = resources.getStringArray(R.array.notification_options);
        // setMap pairs these with notification_options by index, so that array can have at most
        // two entries.
        Integer[] notificationValues = {Config.NOTIFICATION_ENABLED_WITH_SOUND,
                Config.NOTIFICATION_ENABLED_WITHOUT_SOUND};
        setMap(notificationMap, notificationOptions, notificationValues);

        formattedNotificationMap = new LinkedHashMap<String, String>();
        String[] formattedNotificationOptions = resources.getStringArray(R.array.formatted_notification_options);

        // formatted_notification_options is read by the same index as notification_options, so it
        // needs at least as many entries.
        setMap(formattedNotificationMap, notificationOptions, formattedNotificationOptions);

        appMonitoringPeriodMap = new LinkedHashMap<String, Integer>();

        String[] appMonitorPeriods = resources.getStringArray(R.array.app_monitor_periods);
        // app_monitor_periods needs at least five entries, since setMap reads each of these by
        // index and the formatted map below reads index 4.
        Integer[] appMonitoringPeriodValues = {Config.APP_MONITORING_PERIOD_15,
                Config.APP_MONITORING_PERIOD_30, Config.APP_MONITORING_PERIOD_45,
                Config.APP_MONITORING_PERIOD_60, Config.APP_MONITORING_PERIOD_DISABLED};
        setMap(appMonitoringPeriodMap, appMonitorPeriods, appMonitoringPeriodValues);

        // The last period (value 0) is shown as "disabled" in the group header
        formattedAppMonitoringPeriodMap = new LinkedHashMap<String, String>();
        setMap(formattedAppMonitoringPeriodMap, new String[]{appMonitorPeriods[4]}, new String[]{resources.getString(R.string.disabled)});

        selectedChildPositions = new LinkedHashMap<Integer, Integer>();
        // Must run after the maps are filled, because the monitoring-period lookup reads child
        // values from appMonitoringPeriodMap.
        setSelectedChildPositions();

    }

    /**
     * Re-reads Config for every group and overwrites the stored positions, bringing the checks
     * back in line with saved settings.
     */
    public void setSelectedChildPositions() {
        int count = getGroupCount();

        for (int i = 0; i < count; i++) {
            setSelectedChildPosition(i, getSelectedChildPosition(i));
        }
    }

    public void setSelectedChildPosition(int groupPosition, int selectedChildPosition) {
        Logger.d(TAG, "groupPosition = " + groupPosition + ", selectedChildPosition = " + selectedChildPosition);
        selectedChildPositions.put(groupPosition, selectedChildPosition);
    }

    /**
     * Walks keys and reads values at the same index, so values needs at least keys.length entries;
     * a repeated key overwrites its value but keeps its first position.
     */
    private void setMap(LinkedHashMap<String, Integer> map, String[] keys, Integer[] values) {
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
    }

    private void setMap(LinkedHashMap<String, String> map, String[] keys, String[] values) {
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The children array is rebuilt from the map on every call, so childPosition indexes into
        // insertion order.
        String[] children = getChildren(groupPosition);
        return children[childPosition];
    }

    private String[] getChildren(int groupPosition) {
        String[] children = null;

        // Only positions 0 and 1 have children; any other position returns null.
        switch (groupPosition) {
            case NOTIFICATION_GROUP: {
                children = notificationMap.keySet().toArray(new String[]{});
                break;
            }
            case APPMONITOR_GROUP: {
                children = appMonitoringPeriodMap.keySet().toArray(new String[]{});
                break;
            }

        }
        return children;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder childHolder;

        // A recycled row keeps its ChildHolder in its tag, so the layout is inflated and searched
        // only once per row.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.litem_config_child, null);
            childHolder = new ChildHolder();
            childHolder.childNameText = (BatterySaverTextView) convertView.findViewById(R.id.child_name_text);

            childHolder.childNameChbx = (CheckBox) convertView.findViewById(R.id.child_name_chbx);

            convertView.setTag(childHolder);
            convertView.setLayoutParams(
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Utils.getPixelFromDp(context, 35.0F))
            );

            // The click listener is attached only when a row is inflated; recycled rows keep it.
            childHolder.childNameChbx.setOnClickListener(this);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }

        childHolder.childNameText.setText((String) getChild(groupPosition, childPosition));

        // Tag encodes "group-child" so onClick can recover the positions
        childHolder.childNameChbx.setTag(groupPosition + "-" + childPosition);

        // Every group position was put by the constructor, so the unboxed lookup finds a value.
        // Both branches reset checked and clickable state, since a recycled row carries its last
        // state. Example: with selection 2 in group 1, child 2 is checked and inert, while
        // children 0, 1, 3 and 4 are unchecked and clickable.
        if (selectedChildPositions.get(groupPosition) == childPosition) {
            childHolder.childNameChbx.setChecked(true);
            childHolder.childNameChbx.setClickable(false);
        } else {
            childHolder.childNameChbx.setChecked(false);
            childHolder.childNameChbx.setClickable(true);
        }

        return convertView;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildren(groupPosition).length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return configGroups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return configGroups.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.litem_config_group, null);
            groupHolder = new GroupHolder();
            groupHolder.groupNameText = (BatterySaverTextView) convertView.findViewById(R.id.group_name_text);
            groupHolder.selectedChildText = (BatterySaverTextView) convertView.findViewById(R.id.selected_child_text);

            convertView.setTag(groupHolder);
            convertView.setLayoutParams(
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Utils.getPixelFromDp(context, 40.0F))
            );
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }

        groupHolder.groupNameText.setText((String) getGroup(groupPosition));
        // With no option selected (-1) the group row shows no selection.
        int selectedChildPosition = selectedChildPositions.get(groupPosition);
        // Example: for the monitoring group at index 4 the header gets the disabled string, while
        // index 0 has no formatted entry and shows its own label.
        groupHolder.selectedChildText.setText(selectedChildPosition < 0 ? "" : String.format(
                context.getString(R.string.closed_text),
                getFormattedChild(groupPosition, selectedChildPosition))
        );

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Looks the child's label up in its group's value map; the result is the Integer from Config.
     */
    public Object getChildValue(int groupPosition, int childPosition) {
        String child = (String) getChild(groupPosition, childPosition);
        return getChildMap(groupPosition).get(child);
    }

    /**
     * Falls back to the plain label when the group's formatted map has no entry for it.
     */
    public Object getFormattedChild(int groupPosition, int childPosition) {
        String child = (String) getChild(groupPosition, childPosition);
        String formattedChild = getFormattedChildMap(groupPosition).get(child);
        if (null != formattedChild) {
            child = formattedChild;
        }
        return child;
    }

    private LinkedHashMap<String, Integer> getChildMap(int groupPosition) {
        LinkedHashMap<String, Integer> map = null;

        switch (groupPosition) {
            case NOTIFICATION_GROUP: {
                map = notificationMap;
                break;
            }
            case APPMONITOR_GROUP: {
                map = appMonitoringPeriodMap;
                break;
            }
        }

        return map;
    }


    /**
     * For notifications the stored setting is used as the child position itself, with no lookup in
     * notificationMap, unlike the monitoring period below.
     */
    private int getSelectedChildPosition(int groupPosition) {
        Config config = Config.getInstance();

        int selectedChildPosition = -1;

        switch (groupPosition) {
            case NOTIFICATION_GROUP: {
                selectedChildPosition = config.getNotification();
                break;
            }
            case APPMONITOR_GROUP: {

                int count = getChildrenCount(groupPosition);

                int appMonitoringPeriod = config.getAppMonitoringPeriod();

                // Scans children in order for the first whose value equals the stored period.
                // Example: a stored APP_MONITORING_PERIOD_30 matches at i = 1. No match leaves -1.
                for (int i = 0; i < count; i++) {
                    Integer appGroupValue = (Integer) getChildValue(groupPosition, i);
                    // Comparing int with Integer unboxes, so this compares values, not references.
                    if (appMonitoringPeriod == appGroupValue) {
                        selectedChildPosition = i;
                        break;
                    }
                }
                break;
            }

        }
        return selectedChildPosition;
    }

    private LinkedHashMap<String, String> getFormattedChildMap(int groupPosition) {
        LinkedHashMap<String, String> map = null;

        switch (groupPosition) {
            case NOTIFICATION_GROUP: {
                map = formattedNotificationMap;
                break;
            }
            case APPMONITOR_GROUP: {
                map = formattedAppMonitoringPeriodMap;
                break;
            }
        }

        return map;
    }

    /**
     * Caches the child row's views so recycled rows skip findViewById.
     */
    static class ChildHolder {
        CheckBox childNameChbx;
        BatterySaverTextView childNameText;
    }

    static class GroupHolder {
        BatterySaverTextView groupNameText;
        BatterySaverTextView selectedChildText;
    }


    @Override
    public void onClick(View view) {

        // The tag set in getChildView splits into group and child positions.
        String[] tags = ((String) view.getTag()).split("-");

        int groupPosition = Integer.parseInt(tags[0]);
        int childPosition = Integer.parseInt(tags[1]);

        // Only unchecked boxes are clickable; the box is forced checked before the listener is
        // told, and without a listener the click is not forwarded.
        if (childCheckedListener != null) {

            ((CheckBox) view).setChecked(true);

            childCheckedListener.onChildChecked(groupPosition, childPosition);
        }

    }

    /**
     * Null until setChildCheckedListener is called.
     */
    private OnChildCheckedListener childCheckedListener;

    public void setChildCheckedListener(OnChildCheckedListener childCheckedListener) {
        this.childCheckedListener = childCheckedListener;
    }

    /**
     * Receives the group and child positions of a newly checked option.
     */
    public interface OnChildCheckedListener {
        public void onChildChecked(int group, int child);
    }
}
