package com.miratra.batterysaver.QuickActionView;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miratra.batterysaver.R;

import java.util.ArrayList;

/**
 * Popup menu that lists its action items one under another at an anchor view. Tapping an item
 * passes its position and action id to the listener and closes the popup.
 */
public class QuickAction extends PopupWindow {

	private final Context context;
	private final ViewGroup tracks;
	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * The orientation 1 the app passes is the vertical list, the only layout this popup has.
	 */
	public QuickAction(Context context, int orientation) {
		super(context);
		this.context = context;
		View root = LayoutInflater.from(context).inflate(R.layout.popup_vertical, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white)));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		final int position = actionItems.size();
		actionItems.add(action);
		View item = LayoutInflater.from(context).inflate(R.layout.action_item_vertical, tracks, false);
		((TextView) item.findViewById(R.id.tv_title)).setText(action.getTitle());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, position, action.getActionId());
				}
				dismiss();
			}
		});
		tracks.addView(item);
	}

	public ActionItem getActionItem(int position) {
		return actionItems.get(position);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}
}
