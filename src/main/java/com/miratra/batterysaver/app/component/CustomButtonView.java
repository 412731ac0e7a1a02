/*
 * Builds a round badge with a value text over a unit text, in a small or big style. It does not
 * draw itself: it inflates a separate layout that callers get from getView or createView and add
 * to their own parent. Texts are kept in fields, so a view made again by createView shows the same
 * value and units.
 */
package com.miratra.batterysaver.app.component;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.util.Utils;

public class CustomButtonView extends LinearLayout {

	private static final String TAG = CustomButtonView.class.getSimpleName();

	public static int SMALL_VIEW = 1;
	public static int BIG_VIEW = 2;

	private Context context;
	private LayoutInflater inflater;
	private View view;
	private BatterySaverTextView valueTextView, unitTextView;
	private CharSequence valueText, unitsText;
	private int typeOfView;
	private boolean isLast;


	public CustomButtonView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Inflates at once; the one-argument constructor inflates nothing, so the text setters need a
	 * prior createView or getView call to have text views to write to.
	 */
	public CustomButtonView(Context context, int typeOfView, boolean isLast) {
		this(context);
		this.typeOfView = typeOfView;
		this.isLast = isLast;
		createView();
	}

	/**
	 * Replaces the held view with a newly inflated one in the new style; the caller has to add the
	 * returned view, since the old one stays wherever it was.
	 */
	public View createView(int typeOfView){
		this.typeOfView = typeOfView;
		return createView();
	}

	public View getView(){
		if(view == null)
			return createView();
		return view;
	}


	public View createView() {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate( R.layout.custom_button_view, null);
		valueTextView = (BatterySaverTextView) view.findViewById(R.id.valueTextView);
		unitTextView = (BatterySaverTextView) view.findViewById(R.id.unitsTextView);

		configureProperties();

		return view;
	}

	private void configureProperties(){
		Log.d(TAG, "initializing view"+typeOfView);
		LayoutParams lp = null;

		// typeOfView must be SMALL_VIEW or BIG_VIEW, since lp is only set in these two branches.
		if(typeOfView == SMALL_VIEW){
			valueTextView.setTextSize(22);
			valueTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			unitTextView.setTextSize(16);
			unitTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			view.setBackgroundResource(R.drawable.circle_highlighted_tiny);
			// Small badges are 70 dp squares, big ones 120 dp.
			int size = Utils.getPixelFromDp(context, 70);
			lp = new LayoutParams(size, size);
		}else if(typeOfView == BIG_VIEW){
			valueTextView.setTextSize(32);
			valueTextView.setTextColor(getResources().getColor(R.color.active_text_color));
			unitTextView.setTextSize(20);
			unitTextView.setTextColor(getResources().getColor(R.color.active_text_color));
			view.setBackgroundResource(R.drawable.circle_highlighted);
			int size = Utils.getPixelFromDp(context, 120);
			lp = new LayoutParams(size, size);
		}

		lp.gravity = Gravity.CENTER;
		// Every badge but the last gets an 8 dp gap on its right, so a row of them ends flush.
		if(!isLast) lp.rightMargin = Utils.getPixelFromDp(context, 8);
		view.setLayoutParams(lp);
		
		// A fresh view gets the texts that were set on the previous one.
		if(valueText!=null) setValueText(valueText);
		if(unitsText!=null) setUnitsText(unitsText);
	}

	public void setValueText(CharSequence value){
		valueText = value;
		valueTextView.setText(value);
	}

	public void setUnitsText(CharSequence units){
		unitsText = units;
		unitTextView.setText(units);
	}


}
