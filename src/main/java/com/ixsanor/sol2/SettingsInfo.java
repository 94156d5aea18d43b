/*
 * Holds the user's settings as one serializable object, which MainMenu reads from and writes to a
 * private file through object streams.
 */
package com.ixsanor.sol2;

import java.io.Serializable;

public class SettingsInfo implements Serializable {
	/**
	 * If this value changes, stored settings fail to deserialize, and loadSettings replaces them
	 * with defaults.
	 */
	private static final long serialVersionUID = 8644669345271572915L;
	
	//game settings
	public int type;
	/**
	 * When true, toggleAds adds a banner ad at the bottom of the layout; otherwise it hides the ad
	 * layout.
	 */
	public boolean showAds;
	public boolean isTapMode;
	public boolean hideTimer;
	public boolean isVegas;
	public boolean hideButtons;
	public boolean playSfx;
	/**
	 * When true, MainMenu neither starts the Flurry session nor logs events.
	 */
	public boolean errorReportingOff;
	public int deckColor;
	public boolean useLargeFont;
	
	//extra options
	public boolean solvable;
}
