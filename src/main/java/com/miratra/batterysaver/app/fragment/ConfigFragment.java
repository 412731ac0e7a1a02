/*
 * Settings screen for two preferences held in the shared Config: whether alerts play with sound,
 * and how often apps are monitored. onCreateView finds the views, registers this fragment as click
 * listener and draws both sections from Config. onClick then writes each choice to Config and
 * redraws the matching views. The period picker is a row of generated CustomButtonView items whose
 * view ids equal the period values, which is how their clicks reach the period cases in onClick. A
 * MediaPlayer plays a sample alert when sound is switched on and is released in onStop.
 */
package com.miratra.batterysaver.app.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.HomeActivity;
import com.miratra.batterysaver.app.component.BatterySaverTextView;
import com.miratra.batterysaver.app.component.CustomButtonView;
import com.miratra.batterysaver.util.Config;
import com.miratra.batterysaver.util.Utils;

import java.io.IOException;

public class ConfigFragment extends Fragment implements View.OnClickListener {

	private final static String TAG = ConfigFragment.class.getSimpleName();

	private ImageView notificationEnableView;
	private ImageView notificationDisableView;

	private ImageView rightArrowView;

	private ImageView leftArrowView;

	/**
	 * Created only when sound is switched on; null before that and after onStop releases it.
	 */
	private MediaPlayer alertPlayer;
	private ImageView backBtn;
	private ImageView homeBtn;

	private Button monitorOnBtn;
	private Button monitorOffBtn;

	/**
	 * True while monitoring is off; read by scrollviewListener.
	 */
	private boolean isScrollDisabled = false;

	private BatterySaverTextView notificationStateTextView;

	private BatterySaverTextView monitorStateTextView;

	private Config config;

	private LinearLayout monitorTimeLayout;

	HorizontalScrollView monitoringTimeScrollView;

	/**
	 * This order sets the order of the picker buttons, and configureMonitoringTimeView maps a
	 * period to its index by dividing by 15.
	 */
	private Integer[] appMonitoringPeriodValues = new Integer[] {
			Config.APP_MONITORING_PERIOD_15, Config.APP_MONITORING_PERIOD_30,
			Config.APP_MONITORING_PERIOD_45, Config.APP_MONITORING_PERIOD_60 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		config = Config.getInstance();
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/din_light_new.ttf");

		View view = inflater.inflate(R.layout.fr_config_new, container, false);

		notificationEnableView = (ImageView) view
				.findViewById(R.id.enable_ImageView);
		notificationDisableView = (ImageView) view
				.findViewById(R.id.diasble_imageView);

		backBtn = (ImageView) view.findViewById(R.id.config_back_btn);
		homeBtn = (ImageView) view.findViewById(R.id.home_button);

		monitorOnBtn = (Button) view.findViewById(R.id.onBtn);
		monitorOffBtn = (Button) view.findViewById(R.id.offBtn);
		monitorOnBtn.setTypeface(font);
		monitorOffBtn.setTypeface(font);

		notificationStateTextView = (BatterySaverTextView) view
				.findViewById(R.id.notification_state_textView);

		monitorStateTextView = (BatterySaverTextView) view
				.findViewById(R.id.monitor_time_textView);

		monitorTimeLayout = (LinearLayout) view
				.findViewById(R.id.monitoringTimelayout);

		monitoringTimeScrollView = (HorizontalScrollView) view
				.findViewById(R.id.monitoringTimeScrollLayout);

		rightArrowView = (ImageView) view.findViewById(R.id.rightArrow);
		leftArrowView = (ImageView) view.findViewById(R.id.leftArrow);

		
		notificationEnableView.setOnClickListener(this);
		notificationDisableView.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		monitorOffBtn.setOnClickListener(this);
		monitorOnBtn.setOnClickListener(this);
		rightArrowView.setOnClickListener(this);
		leftArrowView.setOnClickListener(this);

		// Needed for onCreateOptionsMenu to be called, which adds the stop-playback item.
		setHasOptionsMenu(true);
		monitoringTimeScrollView.setOnTouchListener(scrollviewListener);

		// initialize UI values as per configuration
		if (config.getNotification() == Config.NOTIFICATION_ENABLED_WITHOUT_SOUND) {
			// Without sound shows the muted icons, as in setNotificationEnabled.
			setNotificationEnabled(Config.NOTIFICATION_ENABLED_WITHOUT_SOUND);
		} else {
			setNotificationEnabled(Config.NOTIFICATION_ENABLED_WITH_SOUND);
		}

		int appMonitoringPeriod = config.getAppMonitoringPeriod();

		Log.e(TAG, " app monitoring period :" + appMonitoringPeriod);
		configureMonitoringTimeView(appMonitoringPeriod);
		// Receives the stored period, not an on or off flag: any value other than the disabled
		// constant takes the enabled branch.
		enableMonitorButtons(appMonitoringPeriod);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.config, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Lets the user stop the sample alert; the enable click opens this menu right after
		// playback starts.
		case R.id.stop_palyback:
			if (alertPlayer != null && alertPlayer.isPlaying()) {
				alertPlayer.stop();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.enable_ImageView:

			// Nothing happens if sound is already on, so repeated taps neither replay the sample
			// nor reopen the menu.
			if (config.getNotification() != Config.NOTIFICATION_ENABLED_WITH_SOUND) {

				config.setNotification(Config.NOTIFICATION_ENABLED_WITH_SOUND);

				setNotificationEnabled(Config.NOTIFICATION_ENABLED_WITH_SOUND);
				// A sample played before is released before the new one is made.
				if (alertPlayer != null) {
					alertPlayer.release();
				}
				alertPlayer = Utils.getAlertPlayer(getActivity(),
						R.raw.panasonic_alert, false);
				try {
					alertPlayer.prepare();

				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				alertPlayer.start();
				getActivity().openOptionsMenu();
			}
			break;

		case R.id.diasble_imageView:

			// Playback is stopped but the player is kept; it is released on the next enable tap or
			// in onStop.
			if (alertPlayer != null && alertPlayer.isPlaying()) {
				alertPlayer.stop();

			}
			config.setNotification(Config.NOTIFICATION_ENABLED_WITHOUT_SOUND);
			setNotificationEnabled(Config.NOTIFICATION_ENABLED_WITHOUT_SOUND);
			break;

		case R.id.onBtn:

			// Set to default of on, even if was zero
			config.setAppMonitoringPeriod(Config.APP_MONITORING_PERIOD_30);
			configureMonitoringTimeView(Config.APP_MONITORING_PERIOD_30);
			// enableMonitorButtons builds its label from the period in Config, so 30 must be
			// saved first for it to read "Every 30 mins".
			enableMonitorButtons(Config.APP_MONITORING_ENABLED);
			break;

		case R.id.offBtn:

			// The off path of enableMonitorButtons writes the disabled period to Config itself, so
			// this one call both saves and redraws.
			enableMonitorButtons(Config.APP_MONITORING_PERIOD_DISABLED);
			break;

		case R.id.leftArrow:

			// arrowScroll is not a touch event, so both arrows run even while isScrollDisabled is
			// set.
			monitoringTimeScrollView.arrowScroll(View.FOCUS_LEFT);
			break;

		case R.id.rightArrow:

			monitoringTimeScrollView.arrowScroll(View.FOCUS_RIGHT);
			break;

		case R.id.home_button:

			// Starts the home screen and finishes the hosting activity so it is not left
			// underneath.
			Intent homeIntent = new Intent(getActivity(), HomeActivity.class);
			startActivity(homeIntent);
			getActivity().finish();
			break;

		case R.id.config_back_btn:
			getActivity().finish();
			break;

		// Each generated picker view has one of these period values as its id, set in
		// configureMonitoringTimeView, so a tap on it lands here; each case redraws the picker
		// with the tapped period enlarged, updates the label and saves the period.
		case Config.APP_MONITORING_PERIOD_15:
			configureMonitoringTimeView(Config.APP_MONITORING_PERIOD_15);
			monitorStateTextView.setText("Every "
					+ getString(R.string.app_monitor_period_1));
			config.setAppMonitoringPeriod(Config.APP_MONITORING_PERIOD_15);
			break;

		case Config.APP_MONITORING_PERIOD_30:
			configureMonitoringTimeView(Config.APP_MONITORING_PERIOD_30);
			monitorStateTextView.setText("Every "
					+ getString(R.string.app_monitor_period_2));
			config.setAppMonitoringPeriod(Config.APP_MONITORING_PERIOD_30);
			break;

		case Config.APP_MONITORING_PERIOD_45:
			configureMonitoringTimeView(Config.APP_MONITORING_PERIOD_45);
			monitorStateTextView.setText("Every "
					+ getString(R.string.app_monitor_period_3));
			config.setAppMonitoringPeriod(Config.APP_MONITORING_PERIOD_45);
			break;

		case Config.APP_MONITORING_PERIOD_60:
			configureMonitoringTimeView(Config.APP_MONITORING_PERIOD_60);
			monitorStateTextView.setText("Every "
					+ getString(R.string.app_monitor_period_4));
			config.setAppMonitoringPeriod(Config.APP_MONITORING_PERIOD_60);
			break;

		}
	}

	/*
	 * Enables monitoring buttons
	 */
	private void enableMonitorButtons(int value) {
		// The off path also saves the disabled period and rebuilds the picker before disabling its
		// children, so the new buttons end up disabled; the on path keeps the picker as built and
		// only re-enables its children.
		if (value == Config.APP_MONITORING_PERIOD_DISABLED) {
			isScrollDisabled = true;
			monitorOnBtn.setTextColor(getResources().getColor(
					R.color.normal_text_color));
			monitorOnBtn.setBackgroundResource(R.drawable.circle_normal);

			monitorOffBtn.setTextColor(getResources().getColor(
					R.color.active_text_color));
			monitorOffBtn.setBackgroundResource(R.drawable.circle_highlighted);
			monitorStateTextView.setText(getString(R.string.disabled));
			config.setAppMonitoringPeriod(Config.APP_MONITORING_PERIOD_DISABLED);
			configureMonitoringTimeView(Config.APP_MONITORING_PERIOD_DISABLED);
			changeMonitorTimeLayoutState(false);// disable the showTimeLayout

		} else {
			isScrollDisabled = false;
			monitorOffBtn.setTextColor(getResources().getColor(
					R.color.normal_text_color));
			monitorOffBtn.setBackgroundResource(R.drawable.circle_normal);

			monitorOnBtn.setTextColor(getResources().getColor(
					R.color.active_text_color));
			monitorOnBtn.setBackgroundResource(R.drawable.circle_highlighted);
			// With a stored period of 45 this shows Every 45 mins.
			monitorStateTextView.setText("Every "
					+ config.getAppMonitoringPeriod() + " mins");
			changeMonitorTimeLayoutState(true);

		}

	}

	/*
	 * Enables or disables the showtime layout
	 */
	private void changeMonitorTimeLayoutState(boolean isEnable) {

		// Disabled children ignore clicks, so no period case in onClick can run while monitoring
		// is off.
		for (int index = 0; index < monitorTimeLayout.getChildCount(); index++) {

			View view = monitorTimeLayout.getChildAt(index);
			view.setEnabled(isEnable);

		}

	}

	/*
	 * Inflate monitoringtime layout
	 */
	private void configureMonitoringTimeView(int value) {

		// Index of the enlarged button: a value of 45 gives 45 / 15 - 1 = 2, the third button; a
		// value whose index falls outside the array leaves every button small.
		int position = (value / 15) - 1;
		// Old buttons are removed first, so each call rebuilds the whole row instead of adding to
		// it.
		monitorTimeLayout.removeAllViews();

		for (int index = 0; index < appMonitoringPeriodValues.length; index++) {

			int type = CustomButtonView.SMALL_VIEW;

			if (index == position) {
				type = CustomButtonView.BIG_VIEW;

			}

			// Only the final button gets the last-view flag passed to CustomButtonView.
			boolean isLastView = false;

			if (index == appMonitoringPeriodValues.length - 1) {

				isLastView = true;
			}

			CustomButtonView buttonView = new CustomButtonView(getActivity(),
					type, isLastView);

			buttonView.setValueText(appMonitoringPeriodValues[index] + "");

			buttonView.setUnitsText("mins");

			View view = buttonView.getView();

			view.setId(appMonitoringPeriodValues[index]);

			view.setOnClickListener(this);

			monitorTimeLayout.addView(view);

		}

	}

	/**
	 * Hides one of the two navigation buttons: true hides back, false hides home. It uses fields
	 * set in onCreateView, so it must be called after the view exists.
	 */
	public void setShowNext(boolean showNext) {

		if (showNext) {

			backBtn.setVisibility(View.GONE);
		} else {

			homeBtn.setVisibility(View.GONE);
		}

	}

	/*
	 * Updates UI according to notification value
	 */
	private void setNotificationEnabled(int value) {

		// With sound the alert is on and shows the enabled icons. Any other value shows the muted
		// state.
		if (value == Config.NOTIFICATION_ENABLED_WITH_SOUND) {

			notificationEnableView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_ring_alert_enabled));

			notificationDisableView.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_ring_mute_disabled));

			notificationStateTextView.setText(R.string.enabled);

		} else {

			notificationEnableView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_ring_alert_disabled));

			notificationDisableView.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_ring_mute_active));

			notificationStateTextView.setText(R.string.disabled);
		}
	}

	@Override
	public void onStop() {

		// The player is stopped, released and the field nulled, so a later enable tap builds a new
		// one and the menu item finds no player.
		if (alertPlayer != null) {
			if (alertPlayer.isPlaying()) {
				alertPlayer.stop();
			}
			alertPlayer.release();
			alertPlayer = null;
		}
		super.onStop();
	}

	View.OnTouchListener scrollviewListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Returning true consumes the touch, so the scroll view cannot be dragged while
			// monitoring is off.
			return isScrollDisabled;
		}

	};

}
