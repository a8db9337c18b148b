package com.jaltezo.flashlight;

import android.content.Context;
import android.util.Log;

/**
 * Records the app's events. The app names no analytics service, so each event goes to the
 * Android log with its category and action.
 */
public class Analytics {

	private static final String TAG = "Analytics";

	private static Analytics sInstance;

	private Analytics() {
	}

	// The one instance of the process.
	public static synchronized Analytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Analytics();
		}
		return sInstance;
	}

	public void sendEvent(String category, String action) {
		Log.i(TAG, category + " / " + action);
	}
}
