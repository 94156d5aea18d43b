// Stand-in for the Google Mobile Ads banner: a plain grey View of the banner's size that can be
// added to a layout and logs what it is asked (tag "AdView"). It fetches and shows no ad and
// reaches no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private static final String TAG = "AdView";

	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xFF777777);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int height = adSize == null ? 0 : (int)(adSize.getHeight() * density);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd " + adUnitId + " " + adSize);
	}

	public void destroy() {
		Log.i(TAG, "destroy " + adUnitId);
	}
}
