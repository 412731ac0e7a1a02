/*
 * Shows a static help screen by inflating the act_help layout when the activity is created.
 */
package com.miratra.batterysaver.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.miratra.batterysaver.R;

public class HelpActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_help);
	}
}
