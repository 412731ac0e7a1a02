/*
 * Keeps the running Application instance in a static field so code without a Context can reach it.
 */
package com.miratra.batterysaver;

import android.app.Application;

public class BatterySaverApp extends Application {
	
	private static BatterySaverApp app;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// getApplication returns null until this assignment runs.
		app = this;
	}
	
	public static BatterySaverApp getApplication(){
		return app;
	}
}
