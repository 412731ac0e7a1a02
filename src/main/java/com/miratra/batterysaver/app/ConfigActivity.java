/*
 * Inflates act_config and passes the launching intent's show-next flag to the ConfigFragment that
 * the layout declares.
 */
package com.miratra.batterysaver.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.fragment.ConfigFragment;
import com.miratra.batterysaver.util.Constants;

/**
 * Hosts the configuration fragment; the menu key is swallowed here.
 */
public class ConfigActivity extends FragmentActivity{
		
	ConfigFragment configFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_config);
		
		// The fragment can only be looked up after setContentView, because it is declared in the
		// inflated layout.
		configFragment = (ConfigFragment)getSupportFragmentManager().findFragmentById(R.id.config_fragment);	
		
		// A missing extra reads as false.
		configFragment.setShowNext(getIntent().getBooleanExtra(Constants.EXTRA_SHOW_NEXT, false));
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode== KeyEvent.KEYCODE_MENU){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
