// Stand-in for the older Greystripe SDK entry point: displayAd logs the showing (tag "GSSDK").
// It shows no ad and reaches no network.
package com.greystripe.android.sdk;

import android.content.Context;
import android.util.Log;

public class GSSDK {
	public void displayAd(Context context) {
		Log.i("GSSDK", "displayAd");
	}
}
