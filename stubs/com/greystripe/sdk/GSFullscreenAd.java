// Stand-in for the Greystripe fullscreen ad: ready once fetched, display() logs the showing
// (tag "GSFullscreenAd"). It shows no ad and reaches no network.
package com.greystripe.sdk;

import android.content.Context;
import android.util.Log;

public class GSFullscreenAd {
	private static final String TAG = "GSFullscreenAd";

	private final String appId;
	private boolean ready;

	public GSFullscreenAd(Context context, String appId) {
		this.appId = appId;
	}

	public void fetch() {
		Log.i(TAG, "fetch " + appId);
		ready = true;
	}

	public boolean isAdReady() {
		return ready;
	}

	public void display() {
		Log.i(TAG, "display " + appId);
	}
}
