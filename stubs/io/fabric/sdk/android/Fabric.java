package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric crash-reporting service, which no registry here serves: it logs the kits
 * it is started with.
 */
public class Fabric {

	private static final String TAG = "Fabric";

	public static void with(Context context, Object... kits) {
		for (Object kit : kits) {
			Log.i(TAG, "with " + kit.getClass().getName());
		}
	}
}
