package com.miratra.batterysaver.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.miratra.batterysaver.R;
import com.miratra.batterysaver.app.component.BatterySaverTextView;
import com.miratra.batterysaver.app.db.DatabaseManager;
import com.miratra.batterysaver.powertrack.PowerUsageTrackerService;
import com.miratra.batterysaver.util.Utils;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;

public class SplashActivity extends FragmentActivity {

	protected static final String TAG = SplashActivity.class.getSimpleName();
	 public MobileAppTracker mobileAppTracker = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);
		initMobileAppTracker();
		BatterySaverTextView.setBatterySaverTypeFace(Typeface
				.createFromAsset(getAssets(), "fonts/din_light_new.ttf"));
		// After a 2000 ms delay, this starts the tracking service if it is not running, creates
		// the database manager and opens the home screen unless the splash was left.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				if (!Utils.isMyServiceRunning(SplashActivity.this)) {
					Log.i(TAG, " starting the  monitoring service");
					Intent service = new Intent(SplashActivity.this,
							PowerUsageTrackerService.class);
					startService(service);
				}

                  // Called only to create the shared instance early; the result is unused.
                  DatabaseManager.getInstance();
				// Home opens only if the user has not left the splash, for example with Back.
				if (!isFinishing()) {
					startNext();
				}
				// Finishing removes the splash from the back stack, so Back from home does not
				// return here.
				finish();
			}
		}, 2000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
       // Relies on initMobileAppTracker having run in onCreate, which always precedes onResume.
       mobileAppTracker.measureSession();
	}
	
	private void startNext() {
			Intent homeIntent = new Intent(this, HomeActivity.class);
			startActivity(homeIntent);
		}


	 private void initMobileAppTracker() {

		  // first param is the id, second is key
		  MobileAppTracker.init(getApplicationContext(),"YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");

		  // retrieve an object of the API and save it for later use
		  mobileAppTracker = MobileAppTracker.getInstance();

	     // pass in an Activity context as the referrer source
		  mobileAppTracker.setReferralSources(this);


		  // The advertising id lookup blocks, so it runs off the main thread. Any of the caught
		  // failures leaves the id unset.
		  new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
								mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(),
										adInfo.isLimitAdTrackingEnabled());
							} catch (IOException e) {
								// Unrecoverable error connecting to Google Play services.
							} catch (GooglePlayServicesNotAvailableException e) {
								// Google Play services is not available entirely.
							} catch (GooglePlayServicesRepairableException e) {
								// GooglePlayServices is not installed / enabled / has an old version.
							}
						}
					}).start();



	 }

}
