/*
 * Text view that applies one typeface shared by every instance, set through the static setter; it
 * is applied only in the constructors, so views made before the setter runs keep their default
 * face.
 */
package com.miratra.batterysaver.app.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BatterySaverTextView extends TextView{

	private static Typeface batterySaverTypeFace = null;

	public BatterySaverTextView(Context context) {
		super(context);
		initTypeface();
	}

	public BatterySaverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public BatterySaverTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface();
	}

	public static void setBatterySaverTypeFace(Typeface mTypeface){
		batterySaverTypeFace = mTypeface;
	}

	private void initTypeface(){
		if(batterySaverTypeFace!=null){
			setTypeface(batterySaverTypeFace);
		}
	}
}
