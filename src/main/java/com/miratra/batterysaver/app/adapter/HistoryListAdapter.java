/*
 * Shows a list of battery history entries whose rows are disabled, each row giving the entry's
 * time as HH:mm followed by "m" and its battery percent with exactly two decimals followed by "%".
 * The adapter reads the list it was given directly for count and items. Rows are recycled through
 * a ViewHolder kept in the view's tag.
 */
package com.miratra.batterysaver.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.component.BatterySaverTextView;
import com.miratra.batterysaver.app.db.ShortBatterySipper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class HistoryListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ShortBatterySipper> historyListData;
    private SimpleDateFormat sdf;
    private NumberFormat format;
    private LayoutInflater layoutInflater;

    public HistoryListAdapter(Context mContext, ArrayList<ShortBatterySipper> mHistoryListData) {
        this.context = mContext;
        this.historyListData = mHistoryListData;
        // HH is the 24-hour clock, so a time of 14:05 shows as "14:05m".
        this.sdf = new SimpleDateFormat("HH:mm");
        // Fixed at two decimals, so 12.5 shows as "12.50%"; the separator follows the default
        // locale.
        format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return historyListData.size();
    }

    @Override
    public Object getItem(int index) {
        return historyListData.get(index);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not clickable or selectable.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ShortBatterySipper appData = (ShortBatterySipper) getItem(position);

        ViewHolder holder;
        if (view == null) {
            // Passing the parent with attach false gives the row its layout params without adding
            // it to the list.
            view = layoutInflater.inflate(R.layout.li_history, parent, false);

            holder = new ViewHolder();
            holder.timeTextView = (BatterySaverTextView) view.findViewById(R.id.history_time_textView);
            holder.percentTextView = (BatterySaverTextView) view.findViewById(R.id.history_percent_textView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String time = sdf.format(appData.getDatetime());
        holder.timeTextView.setText(time + "m");
        holder.percentTextView.setText(format.format(appData.getBatteryPercent()) + "%");

        return view;
    }

    private class ViewHolder {
        BatterySaverTextView percentTextView;
        BatterySaverTextView timeTextView;
    }
}
