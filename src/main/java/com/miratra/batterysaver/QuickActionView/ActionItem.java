package com.miratra.batterysaver.QuickActionView;

/**
 * One entry of a QuickAction popup: the id the listener gets back and the title it shows.
 */
public class ActionItem {

	private final int actionId;
	private final String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}
}
