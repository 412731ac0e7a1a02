/*
 * Shows a confirm dialog for closing apps and, once confirmed, animates a fake progress of 25, 50,
 * 75 and 100 percent before dismissing itself. The close button tells the host activity to close
 * apps, then starts a timer whose task runs on the timer thread and posts each percent to a
 * handler that updates the text and the wheel. The cancel button, back key or outside touch report
 * onCancel to the same activity listener. onDetach stops the timer so no tick touches the views
 * after the fragment has gone.
 */
package com.miratra.batterysaver.app.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.communicate.AppsCloseDialogListener;
import com.miratra.batterysaver.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class AppCloseAlertDialog extends DialogFragment implements View.OnClickListener {

	protected static final String TAG = AppCloseAlertDialog.class.getSimpleName();
	private Context context;
	private ImageView closeApp, cancelApp;
	private BatterySaverTextView titleView, percentTextView;
	private LinearLayout closingAppsProgressLayout;
	private ProgressWheel closingAppsProgressWheel;
	private Timer timer;
	private boolean isOneApp;
	/**
	 * Starts at 25 and grows by 25 per tick on the timer thread, which hands each value on in its
	 * message, so the ticks show 25, 50, 75 and 100.
	 */
	private int progress = 25;
	/**
	 * Multiplier for the tick interval in 200 ms units; onClick turns a value of zero or less into
	 * 1 so the interval stays positive.
	 */
	private int period = 1;

	private AppsCloseDialogListener appsCloseListener;

	/**
	 * Built along with the fragment, so it handles messages on the thread that created it rather
	 * than the timer thread; arg1 is a percent and becomes degrees for the wheel, so 25 becomes
	 * 90.
	 */
	Handler updateHandler = new Handler(){
		public void handleMessage(Message msg) {
			percentTextView.setText(msg.arg1+"%");
			closingAppsProgressWheel.setProgress(msg.arg1*360/100);
		};
	};

	TimerTask closingTimerTask = new TimerTask() {
		@Override
		public void run() {
			// With period 1, ticks at 0, 200, 400 and 600 ms show 25 to 100; the tick at 800 ms
			// sees 125, stops the task and dismisses.
			if(progress <= 100){			
				updateHandler.obtainMessage(0, progress, 0).sendToTarget();
				Log.d(TAG, "closing timer task called :"+progress);
				progress = progress+25;
			}else{
				closingTimerTask.cancel();
				// The activity may have saved its state by now, when the user has left it.
				dismissAllowingStateLoss();
			}
		}
	};

	/**
	 * Needs arguments holding "is_oneApp", and the host activity must implement
	 * AppsCloseDialogListener, or the cast throws ClassCastException.
	 */
	public Dialog onCreateDialog(Bundle onSavedInstanceState) {
		this.context = getActivity();
		timer = new Timer();
		isOneApp = getArguments().getBoolean("is_oneApp");
		appsCloseListener = (AppsCloseDialogListener) getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_close_app, null);

		titleView = (BatterySaverTextView) dialogView.findViewById(R.id.title_textView);
		closeApp = (ImageView) dialogView.findViewById(R.id.close_app_imageView);
		cancelApp = (ImageView) dialogView.findViewById(R.id.cancel_closing_apps_imageView);
		closingAppsProgressLayout = (LinearLayout) dialogView.findViewById(R.id.closing_apps_progress_layout);
		percentTextView = (BatterySaverTextView) dialogView.findViewById(R.id.closing_apps_percent_textView);
		closingAppsProgressWheel = (ProgressWheel) dialogView.findViewById(R.id.closing_apps_ProgressWheel);
		closingAppsProgressWheel.setCircleWidth(Utils.getPixelFromDp(context, 2));
		closingAppsProgressWheel.setHighlightWidth(Utils.getPixelFromDp(context, 5));

		int titleStringId = isOneApp?R.string.close_app_title_text:R.string.close_apps_title_text;
		titleView.setText(context.getString(titleStringId));

		closeApp.setOnClickListener(this);
		cancelApp.setOnClickListener(this);

		builder.setView(dialogView);
		return builder.create();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.close_app_imageView:
			titleView.setText(context.getString(R.string.closing_all_apps));
			// Hiding the close button stops a second press, so the task, which a Timer accepts
			// only once, is scheduled just one time.
			closeApp.setVisibility(View.GONE);
			cancelApp.setVisibility(View.GONE);
			closingAppsProgressLayout.setVisibility(View.VISIBLE);
			// The listener is called before the animation starts; the percentages follow the timer
			// alone, not the listener's work.
			appsCloseListener.onclose();
			if(period<=0){
				period = 1;
			}
			timer.schedule(closingTimerTask, 0, period*200);
			break;
		case R.id.cancel_closing_apps_imageView:
			appsCloseListener.onCancel();
			this.dismiss();
			break;

		default:
			break;
		}
	}

	/** Back or a touch outside cancels as the cancel button does. */
	@Override
	public void onCancel(DialogInterface dialog) {
		appsCloseListener.onCancel();
		super.onCancel(dialog);
	}

	@Override
	public void onDetach() {
		// Stops ticks so the handler no longer writes to the views of a detached dialog;
		// cancelling the timer also ends its thread.
		closingTimerTask.cancel();
		timer.purge();
		timer.cancel();
		super.onDetach();
	}
}
