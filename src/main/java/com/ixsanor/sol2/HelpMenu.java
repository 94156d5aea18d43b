package com.ixsanor.sol2;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpMenu extends GenericMenu {
	/**
	 * GenericMenu.onCreate must run first because it loads settings and gameFont, which the
	 * styling below reads.
	 */
	@Override
	public void onCreate(Bundle savedBundleData)
	{
		// Make sure to do GenericMenu's initialization first.
		super.onCreate(savedBundleData);
		
		// Set our UI layout.
		setContentView(R.layout.help_menu);
		
		// Section titles use the game font and section bodies use serif. Both grow by the
		// magnification factor when settings.useLargeFont is true.
		int TVs[] = { R.id.help_game_title, R.id.help_rules_title, R.id.help_selection_title, R.id.help_features_title, R.id.help_other_title };
		for(int i = 0; i < TVs.length; i++){
			TextView TV = (TextView)findViewById(TVs[i]);
			// Apply styling to the TextView as necessary.
			styleTextView(TV, GenericMenu.gameFont, HELP_SECTION_TITLE, HELP_SECTION_TITLE_COLOR, HELP_SECTION_TITLE_PADDING, settings.useLargeFont);
		}
		
		TVs = new int[] { R.id.help_game_text, R.id.help_rules_text, R.id.help_selection_text, R.id.help_features_text, R.id.help_other_text };
		for(int i = 0; i < TVs.length; i++){
			TextView TV = (TextView)findViewById(TVs[i]);
			// Apply styling to the TextView as necessary.
			styleTextView(TV, Typeface.SERIF, HELP_SECTION_TEXT, HELP_SECTION_TEXT_COLOR, HELP_SECTION_TEXT_PADDING, settings.useLargeFont);
		}
		
		// Adjust the title bar's and bottom spacer's spacing.
		styleSpacer(findViewById(R.id.spacer_top));
		styleSpacer(findViewById(R.id.spacer_bottom));
		
		// Apply font styling to the menu title.
		styleTitle((TextView)findViewById(R.id.menu_title));
		
		// Adjust padding of the scrolling content container.
		styleScroller((LinearLayout)findViewById(R.id.scroller));
		
		MainMenu.toggleAds(this, settings);
	}
	
	@Override
	public void onDestroy() {
		// Must name the same ten views styled in onCreate. Each must exist in help_menu, or
		// findViewById returns null and this loop throws.
		int TVs[] = { R.id.help_game_title, R.id.help_rules_title, R.id.help_selection_title, R.id.help_features_title, R.id.help_other_title, R.id.help_game_text, R.id.help_rules_text, R.id.help_selection_text, R.id.help_features_text, R.id.help_other_text };
		for (int i = 0; i < TVs.length; i++) {
			// Clean up TextView resources.
			TextView TV = (TextView)findViewById(TVs[i]);
			TV.setText(null);
			TV.setTypeface(null);
		}
		
		// Continue with the default cleanup too.
		super.onDestroy();
	}
}
