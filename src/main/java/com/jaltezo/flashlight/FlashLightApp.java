/*
 * Application start hook: reports an app-open event to analytics, then starts Fabric with
 * Crashlytics for crash reporting.
 */
package com.jaltezo.flashlight;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class FlashLightApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Analytics.getInstance(getApplicationContext()).sendEvent("InApp", "Openapp");
		Fabric.with(this, new Crashlytics());
	}
}
