package com.ixsanor.sol2;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Hashtable;

// The purpose of this class is to extract common code from the different menu classes.
public class GenericMenu extends Activity {
	// Zoom level for help and stats menus.
	// When enlarged, they get displayed at 1.4 times the normal font size.
	public static final float MAGNIFICATION_FACTOR = 1.4f;

	// Screen dimensions.
	public float screenWidth;
	/**
	 * Set in onCreate and passed to every Game.toPx call, so the style methods below are only
	 * valid after onCreate has run.
	 */
	public float screenHeight;

	// Game data common to all menus.
	public static SettingsInfo settings;
	/**
	 * These statics are shared by every menu. Each menu's onCreate reloads them, and the newest
	 * menu's onDestroy sets them to null.
	 */
	public static SoundManager soundManager;
	public static Hashtable<String, Integer> statistics;

	public static final int TITLE_TEXT_COLOR = 0xFFF7F7B5;
	public static final int TITLE_SHADOW_COLOR = 0xFF390C00;
	public static final float TITLE_SHADOW_OFFSET = 2.5f;
	public static final float TITLE_TEXT_SIZE = 38.0f;
	public static Typeface gameFont;
	public static final int RADIO_BUTTON_TITLE_COLOR = 0xFFFFFCB4;
	public static final float RADIO_BUTTON_TITLE = 24.0f;
	public static final float RADIO_BUTTON_TITLE_PADDING = 5.0f;
	public static final int RADIO_BUTTON_OPTION_COLOR = 0xFFFFFFFF;
	public static final float RADIO_BUTTON_OPTION_SIZE = 22.0f;
	public static final float RADIO_GROUP_PADDING = 20.0f;
	public static final float STAT_SECTION_TITLE = 24.0f;
	public static final int STAT_SECTION_TITLE_COLOR = 0xFFFFFCB4;
	public static final float STAT_SECTION_TITLE_PADDING = 10.0f;
	public static final float STAT_GROUP_PADDING = 20.0f;
	public static final int HELP_SECTION_TITLE_COLOR = 0xFFFFFCB4;
	public static final float HELP_SECTION_TITLE = 24.0f;
	public static final float HELP_SECTION_TITLE_PADDING = 10.0f;
	public static final int HELP_SECTION_TEXT_COLOR = 0xFFFFFFFF;
	public static final float HELP_SECTION_TEXT = 20.0f;
	public static final float HELP_SECTION_TEXT_PADDING = 30.0f;
	
	public static final int BUTTON_SHADOW_COLOR = 0xFF390C00;
	public static final float BUTTON_SHADOW_OFFSET = 2.5f;
	public static final int BUTTON_TEXT_COLOR = 0xFFF7F7B5;
	public static final float BUTTON_TEXT_SIZE = 24.0f;
	public static final float BUTTON_HEIGHT = 73.0f;
	public static final float BUTTON_WIDTH = 123.0f;
	public static final float BUTTON_PADDING_RIGHT = 8.0f;
	public static final float BUTTON_PADDING_BOTTOM = 14.0f;

	public static final float SPACER_HEIGHT = 120.0f;
	public static final float SCROLLER_PADDING_HORIZONTAL = 15.0f;
	
	/**
	 * Shared across menus. The newest menu's onDestroy cancels it if it is still showing, then
	 * clears it.
	 */
	public static GameDialog popup = null;
	public static boolean isShowingDialog = false;
	private static GenericMenu currentMenu;
	
	// This method should get called for all menus.
	// It retrieves all instances of frequently used objects.
	@Override
	public void onCreate(Bundle savedBundleData)
	{
		super.onCreate(savedBundleData);
		
		// Make the app's window take up the entire screen and not have a title bar.
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before content is added, so this must
		// run before the setContentView calls that subclasses make after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The newest menu owns the shared references below.
		currentMenu = this;
		
		// Retrieve a SettingsInfo object.
		settings = MainMenu.loadSettings(getApplicationContext());
		
		// Instance the SoundManager.
		soundManager = SoundManager.getInstance(getApplicationContext());
		
		// Retrieve a Hashtable of game statistics.
		statistics = MainMenu.loadStatistics(getApplicationContext());
		
		// Retrieve the fancy font used for this game.
		gameFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "tpb.ttf");
		
		// Retrieve screen dimensions.
		DisplayMetrics metrics = new DisplayMetrics();
		win.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		// Set the reference screen dimensions used for scaling.
		Game.referenceScreenWidth = Game.REFERENCE_SCREEN_WIDTH_PORTRAIT;
		Game.referenceScreenHeight = Game.REFERENCE_SCREEN_HEIGHT_PORTRAIT;
		
		// Make the volume buttons affect the media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * The button must sit in a LinearLayout, because its layout params are cast to
	 * LinearLayout.LayoutParams; any other parent makes the cast throw.
	 */
	public void styleButton(TextView button) {
		// Put together the shadow style for the button.
		int shadowOffset = Game.toPx(BUTTON_SHADOW_OFFSET, Game.X, screenWidth, screenHeight);
		int buttonPaddingRight = Game.toPx(BUTTON_PADDING_RIGHT, Game.X, screenWidth, screenHeight);
		int buttonPaddingBottom = Game.toPx(BUTTON_PADDING_BOTTOM, Game.Y, screenWidth, screenHeight);

		// Apply styling to the button.
		button.setTypeface(gameFont);
		button.setTextColor(BUTTON_TEXT_COLOR);
		// toPx already yields pixels, so the size is given as COMPLEX_UNIT_PX to keep Android from
		// scaling it a second time.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(BUTTON_TEXT_SIZE, Game.Y, screenWidth, screenHeight));
		button.setShadowLayer(1.0f, shadowOffset, shadowOffset, BUTTON_SHADOW_COLOR);
		button.setPadding(0, 0, buttonPaddingRight, buttonPaddingBottom);
		
		// Adjust the dimensions of the button.
		LinearLayout.LayoutParams buttonLayout = (LinearLayout.LayoutParams)button.getLayoutParams();
		buttonLayout.width = Game.toPx(BUTTON_WIDTH, Game.X, screenWidth, screenHeight);
		buttonLayout.height = Game.toPx(BUTTON_HEIGHT, Game.Y, screenWidth, screenHeight);
		button.setLayoutParams(buttonLayout);
	}
	
	/**
	 * Same LinearLayout precondition as styleButton.
	 */
	public void styleSpacer(View spacer) {
		LinearLayout.LayoutParams spacerLayout = (LinearLayout.LayoutParams)spacer.getLayoutParams();
		spacerLayout.height = Game.toPx(SPACER_HEIGHT, Game.Y, screenWidth, screenHeight);
		spacer.setLayoutParams(spacerLayout);
	}
	
	// Static so that it can be used without a menu instance.
	public static void styleTitle(TextView title, Typeface font, float screenWidth, float screenHeight) {
		// Put together the shadow style for the title.
		int shadowOffset = Game.toPx(TITLE_SHADOW_OFFSET, Game.X, screenWidth, screenHeight);

		// Apply styling to the title.
		title.setTypeface(font);
		title.setTextColor(TITLE_TEXT_COLOR);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(TITLE_TEXT_SIZE, Game.Y, screenWidth, screenHeight));
		title.setShadowLayer(1.0f, shadowOffset, shadowOffset, TITLE_SHADOW_COLOR);
	}
	
	/**
	 * Uses this menu's font and screen size, so onCreate must have run first.
	 */
	public void styleTitle(TextView title) {
		styleTitle(title, gameFont, screenWidth, screenHeight); 
	}
	
	public void styleScroller(LinearLayout scroller) {
		int scrollerPadding = Game.toPx(SCROLLER_PADDING_HORIZONTAL, Game.X, screenWidth, screenHeight);
		scroller.setPadding(scrollerPadding, 0, scrollerPadding, 0);
	}
	
	/**
	 * With enlarge set, both padding and text size are multiplied by 1.4. Padding is truncated to
	 * an int after scaling, so 11 px becomes 15.4 and is set as 15; the text size keeps its
	 * fraction.
	 */
	public void styleTextView(TextView TV, Typeface font, float size, int color, float paddingBottom, boolean enlarge) {
		float enlargement = 1.0f;
		if (enlarge)
			enlargement = MAGNIFICATION_FACTOR;
		
		// Apply styling to the TextView.
		TV.setTypeface(font);
		TV.setTextColor(color);
		
		// Adjust TextView padding.
		int padding = (int)(Game.toPx(paddingBottom, Game.Y, screenWidth, screenHeight) * enlargement);
		// setPadding replaces all four sides, so any left, top or right padding from the layout is
		// lost.
		TV.setPadding(0, 0, 0, padding);
		
		// Autoscale text.
		float textSize = Game.toPx(size, Game.X, screenWidth, screenHeight) * enlargement;
		TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
	/**
	 * Unlike styleTextView, enlarge scales only the text size here and leaves padding alone.
	 */
	public void styleRadioButton(RadioButton radioButton, boolean enlarge) {
		float enlargement = 1.0f;
		if (enlarge)
			enlargement = MAGNIFICATION_FACTOR;
		
		float textSize = Game.toPx(RADIO_BUTTON_OPTION_SIZE, Game.X, screenWidth, screenHeight) * enlargement;
		radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		radioButton.setTypeface(gameFont);
		radioButton.setTextColor(RADIO_BUTTON_OPTION_COLOR);
	}
	
	// This method adds bottom padding to a specified View.
	// It is mainly used in cases in which other methods (such as styleTextView()) are not applicable.
	public void stylePadding(View view, float paddingBottom, boolean enlarge) {
		// Autoscale padding.
		float enlargement = 1.0f;
		if (enlarge)
			enlargement = MAGNIFICATION_FACTOR;
		
		int padding = (int)(Game.toPx(paddingBottom, Game.Y, screenWidth, screenHeight) * enlargement);
		view.setPadding(0, 0, 0, padding);
	}
	
	@Override
	public void onDestroy() {
		// Clean up background resources.
		RelativeLayout RL = (RelativeLayout)findViewById(R.id.root_layout);
		// Every subclass layout must contain root_layout, menu_title_bg and menu_title; otherwise
		// findViewById returns null and these calls throw.
		if (RL.getBackground() != null) {
			// Detaching the callback keeps the drawable from holding a reference back to this
			// activity's view.
			RL.getBackground().setCallback(null);
		}
		RL.setBackgroundResource(0);
		
		ImageView IV = (ImageView)findViewById(R.id.menu_title_bg);
		if (IV.getDrawable() != null) {
			IV.getDrawable().setCallback(null);
		}
		IV.setImageResource(0);
		
		// Clean up TextView resources.
		TextView TV = (TextView)findViewById(R.id.menu_title);
		TV.setText(null);
		TV.setTypeface(null);
		
		// Clean up the shared references and dialog, unless a menu started since then uses them.
		if(currentMenu == this)
		{
			currentMenu = null;
			settings = null;
			soundManager = null;
			statistics = null;
			gameFont = null;
			
			// A dialog still showing when its activity goes away leaks the window, so it is cancelled
			// before the reference is dropped.
			if(popup != null)
			{
				if(popup.isShowing())
					popup.cancel();
			}
			popup = null;
		}
		
		// Clean up memory.
		System.gc();
		
		// Continue with the default cleanup.
		super.onDestroy();
	}
}
