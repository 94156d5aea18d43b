// Stand-in for the Google Mobile Ads banner size (the ad SDK is not rebuilt here).
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
