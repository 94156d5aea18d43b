// Stand-in for the Flurry analytics SDK, which can't be had here: it keeps the calls the app
// makes and logs each one (tag "FlurryAgent"). It reaches no network.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent " + eventId);
	}
}
