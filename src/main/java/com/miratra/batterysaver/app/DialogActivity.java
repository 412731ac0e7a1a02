package com.miratra.batterysaver.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.component.MusicalAlertDialog;
import com.miratra.batterysaver.app.db.ShortBatterySipper;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Constants;

import java.util.ArrayList;

/**
 * Shows a musical alert dialog built from the intent extras and
 * finishes once the dialog is dismissed.
 */
public class DialogActivity extends FragmentActivity implements DialogInterface.OnDismissListener {

	int audioResId;
	int action;
	
	/**
	 * Static so isDialogShowing can be asked without an instance; each onCreate replaces the
	 * previous dialog.
	 */
	static MusicalAlertDialog musicalAlertDialog;

	/** This activity's own dialog; the static one may belong to a later instance. */
	MusicalAlertDialog ownDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent  = getIntent();
		
		String title = intent.getStringExtra(Constants.EXTRA_DIALOG_TITLE);
		String message = intent.getStringExtra(Constants.EXTRA_DIALOG_MESSAGE);
		
		audioResId = intent.getIntExtra(Constants.EXTRA_DIALOG_AUDIO_RES_ID, 0);
		action = intent.getIntExtra(Constants.EXTRA_DIALOG_ACTION, 0);
		
		musicalAlertDialog = ownDialog = new MusicalAlertDialog(this, title, message, audioResId);
		Config config = Config.getInstance();
		// The stored volume is a percent, so dividing by 100f gives a fraction, e.g. 75 becomes
		// 0.75. The same value is passed for both channels.
		musicalAlertDialog.setMusicVolume(config.getRingtoneVolumePercent()/100f, 
				config.getRingtoneVolumePercent()/100f);
				
		// Dismissing the dialog finishes this activity through onDismiss.
		musicalAlertDialog.setSecondaryOnDismissListener(this);
		
		defineActions(action, musicalAlertDialog, intent);
		
		musicalAlertDialog.show();
	}
	
	private void defineActions(int action, MusicalAlertDialog musicalAlertDialog, Intent intent)
	{
		// A full battery adds a plain OK button. A battery drain adds a button that opens the app
		// list with the sippers from the intent. Any other value, including the default 0, adds no
		// button.
		switch (action){
		case Constants.ACTION_BATTERY_FULL :
			musicalAlertDialog.setPositiveButton(getString(R.string.ok_caps), null);
			break;
		case Constants.ACTION_BATTERY_DRAIN :
			
			final ArrayList<ShortBatterySipper> batterySippers = (ArrayList<ShortBatterySipper>)
				intent.getSerializableExtra(Constants.EXTRA_BATTERY_SIPPERS);
			
			
			musicalAlertDialog.setPositiveButton(getString(R.string.view_apps), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Intent intent = new Intent(DialogActivity.this, HomeActivity.class);
						intent.putExtra(Constants.EXTRA_BATTERY_SIPPERS, batterySippers);
						// SINGLE_TOP reuses a HomeActivity already at the top of the stack instead
						// of stacking a new one.
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});
			break;
		default :
			break;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// The dialog and its sound go with the activity, which is not finished again through it.
		ownDialog.setSecondaryOnDismissListener(null);
		ownDialog.dismiss();
		super.onDestroy();
	}
	
	public static boolean isDialogShowing(){
		return musicalAlertDialog != null ? musicalAlertDialog.isShowing() : false;
	}

}
