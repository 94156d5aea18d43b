/*
 * Builds a settings screen where each option is a pair or group of radio buttons bound to one
 * field of the shared settings object. onCreate checks the button that matches the current value
 * and gives each button a listener that writes its value back. Changing the draw count,
 * solvability or font size also plays a popup sound and opens a GameDialog, guarded by a flag so
 * only one dialog opens at a time. After wiring, the same layout IDs are styled in bulk. onPause
 * cancels any open dialog and saves the settings, and onDestroy strips text, typefaces and
 * listeners from the views.
 */
package com.ixsanor.sol2;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Uses settings, isShowingDialog, soundManager, popup, gameFont and the styling helpers and
 * constants from GenericMenu, since none of them are declared here.
 */
public class SettingsMenu extends GenericMenu {

	@Override 
    public void onCreate(Bundle savedInstanceState) {
        // Runs first because the lines below read settings straight away, so the parent setup must
        // have filled that field before this point.
        super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_menu);
           		
		// The number of cards to draw
		RadioButton draw_1 = (RadioButton) findViewById(R.id.settings_draw_1);
		// Only a value of exactly 1 checks this button, so if type is neither 1 nor 3, neither
		// draw button starts checked.
		draw_1.setChecked(settings.type == 1);
		draw_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// The new value is stored before the dialog guard, so it changes even when a
				// dialog is already open and no new one appears.
				settings.type = 1;
				// isShowingDialog is set here but never cleared in this class, so the code that
				// closes the dialog must reset it or later changes will show no dialog.
				if (!isShowingDialog){
					isShowingDialog = true;
					// Play UI sound
					soundManager.playSound(SoundManager.SFX_POPUP, getApplicationContext(), settings);
					
    				// Show game type change dialog
    				popup = new GameDialog(SettingsMenu.this, GameDialog.POPUP_GAME_TYPE_CHANGE, GameDialog.OWNER_SETTINGS, settings.useLargeFont);
    				popup.show();
				}
			}
		});
		
		RadioButton draw_3 = (RadioButton) findViewById(R.id.settings_draw_3);
		draw_3.setChecked(settings.type == 3);
		draw_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Same flow as the one-card button, storing 3 as the draw count.
				settings.type = 3;
				if (!isShowingDialog){
					isShowingDialog = true;
					// Play UI sound
					soundManager.playSound(SoundManager.SFX_POPUP, getApplicationContext(), settings);
					
    				// Show game type change dialog
    				popup = new GameDialog(SettingsMenu.this, GameDialog.POPUP_GAME_TYPE_CHANGE, GameDialog.OWNER_SETTINGS, settings.useLargeFont);
    				popup.show();
				}
			}
		});
		
		// Is the hand guaranteed to be solvable?
		RadioButton solvable_on = (RadioButton) findViewById(R.id.settings_solve_on);
		// solvable_on and solvable_off mirror one boolean, so exactly one of them starts checked.
		solvable_on.setChecked(settings.solvable);
		solvable_on.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Changing solvability opens the same game-type dialog as changing the draw count.
				settings.solvable = true;
				if (!isShowingDialog){
					isShowingDialog = true;
					// Play UI sound
					soundManager.playSound(SoundManager.SFX_POPUP, getApplicationContext(), settings);
					
    				// Show game type change dialog
    				popup = new GameDialog(SettingsMenu.this, GameDialog.POPUP_GAME_TYPE_CHANGE, GameDialog.OWNER_SETTINGS, settings.useLargeFont);
    				popup.show();
				}
			}
		});
		
		RadioButton solvable_off = (RadioButton) findViewById(R.id.settings_solve_off);
		solvable_off.setChecked(!settings.solvable);
		solvable_off.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.solvable = false;
				if (!isShowingDialog){
					isShowingDialog = true;
					// Play UI sound
					soundManager.playSound(SoundManager.SFX_POPUP, getApplicationContext(), settings);
					
    				// Show game type change dialog
    				popup = new GameDialog(SettingsMenu.this, GameDialog.POPUP_GAME_TYPE_CHANGE, GameDialog.OWNER_SETTINGS, settings.useLargeFont);
    				popup.show();
				}
			}
		});
		
		// Use tap mode or touch mode for input?
		RadioButton tap_on = (RadioButton) findViewById(R.id.settings_input_tap);
		// Input mode, timer, scoring, buttons, sound and error reporting only store the new value,
		// with no sound and no dialog.
		tap_on.setChecked(settings.isTapMode);
		tap_on.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.isTapMode = true;
			}
		});
		
		RadioButton tap_off = (RadioButton) findViewById(R.id.settings_input_touch);
		tap_off.setChecked(!settings.isTapMode);
		tap_off.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.isTapMode = false;
			}
		});
		
		// Should we display the playing timer?
		RadioButton timer_on = (RadioButton) findViewById(R.id.settings_timer_on);
		// This field stores the opposite sense, so the "on" button is checked when hideTimer is
		// false.
		timer_on.setChecked(!settings.hideTimer);
		timer_on.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.hideTimer = false;
			}
		});
		
		RadioButton timer_off = (RadioButton) findViewById(R.id.settings_timer_off);
		timer_off.setChecked(settings.hideTimer);
		timer_off.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.hideTimer = true;
			}
		});
		
		// Use standard or Vegas scoring?
		RadioButton standard_on = (RadioButton) findViewById(R.id.settings_scoring_windows);
		// Standard scoring has no field of its own and is simply isVegas being false.
		standard_on.setChecked(!settings.isVegas);
		standard_on.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.isVegas = false;
			}
		});
		
		RadioButton vegas_on = (RadioButton) findViewById(R.id.settings_scoring_vegas);
		vegas_on.setChecked(settings.isVegas);
		vegas_on.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.isVegas = true;
			}
		});
		
		// Should we display the game buttons?
		RadioButton show_deal = (RadioButton) findViewById(R.id.settings_buttons_show);
		// Checked when hideButtons is false, so "show" is the button for the false value.
		show_deal.setChecked(!settings.hideButtons);
		show_deal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.hideButtons = false;
			}
		});
		
		RadioButton hide_deal = (RadioButton) findViewById(R.id.settings_buttons_hide);
		hide_deal.setChecked(settings.hideButtons);
		hide_deal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.hideButtons = true;
			}
		});
		
		// Should we play or mute game sound effects?
		RadioButton sfx_on = (RadioButton) findViewById(R.id.settings_sfx_on);
		// Because playSfx is set here, the popup sounds played by the other listeners follow the
		// new value at once.
		sfx_on.setChecked(settings.playSfx);
		sfx_on.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.playSfx = true;
			}
		});
		
		RadioButton sfx_off = (RadioButton) findViewById(R.id.settings_sfx_off);
		sfx_off.setChecked(!settings.playSfx);
		sfx_off.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.playSfx = false;
			}
		});
		
		// Should we display the menu text in normal or large font?
		RadioButton font_normal = (RadioButton) findViewById(R.id.settings_font_normal);
		font_normal.setChecked(!settings.useLargeFont);
		font_normal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// The value is updated before the dialog is built, so the font dialog receives the
				// newly chosen size rather than the old one.
				settings.useLargeFont = false;
				
				if (!isShowingDialog){
					isShowingDialog = true;
					// Play UI sound
					soundManager.playSound(SoundManager.SFX_POPUP, getApplicationContext(), settings);

		    		// Show font change dialog
		    		popup = new GameDialog(SettingsMenu.this, GameDialog.POPUP_FONT_CHANGE, GameDialog.OWNER_SETTINGS, settings.useLargeFont);
		    		popup.show();
				}
			}
		});
		
		RadioButton font_large = (RadioButton) findViewById(R.id.settings_font_large);
		font_large.setChecked(settings.useLargeFont);
		font_large.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.useLargeFont = true;
				
				if (!isShowingDialog){
					isShowingDialog = true;
					// Play UI sound
					soundManager.playSound(SoundManager.SFX_POPUP, getApplicationContext(), settings);

		    		// Show font change dialog
		    		popup = new GameDialog(SettingsMenu.this, GameDialog.POPUP_FONT_CHANGE, GameDialog.OWNER_SETTINGS, settings.useLargeFont);
		    		popup.show();
				}
			}
		});
		
		// Should we report errors?
		RadioButton analytics_on = (RadioButton) findViewById(R.id.settings_analytics_on);
		// Reversed like the timer: the "on" button means errorReportingOff is false.
		analytics_on.setChecked(!settings.errorReportingOff);
		analytics_on.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.errorReportingOff = false;
			}
		});
		
		RadioButton analytics_off = (RadioButton) findViewById(R.id.settings_analytics_off);
		analytics_off.setChecked(settings.errorReportingOff);
		analytics_off.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				settings.errorReportingOff = true;
			}
		});

		// Which color deck should we display?
		final int deckColorRadioButtons[] = {R.id.settings_deck_color_red, R.id.settings_deck_color_green, 
											 R.id.settings_deck_color_blue, R.id.settings_deck_color_purple, 
											 R.id.settings_deck_color_pink};
		
		for (int i = 0; i < deckColorRadioButtons.length; i++){
			// Copies i into a final local because the anonymous listener can only capture a final
			// value, and i keeps changing. For example, the blue button at index 2 stores 2.
			final int colorIndex = i; 
			
			RadioButton colorButton = (RadioButton) findViewById(deckColorRadioButtons[i]);
			// The array position is the stored color number, so deckColor 0 checks red and 4
			// checks pink, while a value outside 0 to 4 leaves no color checked.
			colorButton.setChecked(colorIndex == settings.deckColor);
			colorButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					settings.deckColor = colorIndex;
				}
			});
		}
		
		// Style all option title TextViews
		final int optionTVIDs[] = {R.id.settings_draw, R.id.settings_solve, R.id.settings_input, 
						           R.id.settings_timer, R.id.settings_scoring, R.id.settings_buttons, R.id.settings_sfx, 
						           R.id.settings_font, R.id.settings_analytics, R.id.settings_deck_color}; 
		
		for (int i = 0; i < optionTVIDs.length; i++){
			TextView optionTV = (TextView)findViewById(optionTVIDs[i]);
			// Styling uses useLargeFont as it is when the screen is created, so choosing a new
			// font size does not restyle this screen.
			styleTextView(optionTV, gameFont, RADIO_BUTTON_TITLE, RADIO_BUTTON_TITLE_COLOR, RADIO_BUTTON_TITLE_PADDING, settings.useLargeFont);
		}

		// Style all RadioButtons
		final int RBIDs[] = {R.id.settings_draw_1, R.id.settings_draw_3, R.id.settings_solve_on, 
			     			 R.id.settings_solve_off, R.id.settings_input_tap, R.id.settings_input_touch, 
			     			 R.id.settings_timer_on, R.id.settings_timer_off, R.id.settings_scoring_windows, 
			     			 R.id.settings_scoring_vegas, R.id.settings_buttons_show, R.id.settings_buttons_hide, 
			     			 R.id.settings_sfx_on, R.id.settings_sfx_off, R.id.settings_font_normal, 
			     			 R.id.settings_font_large, R.id.settings_analytics_on, R.id.settings_analytics_off, 
			     			 R.id.settings_deck_color_red, R.id.settings_deck_color_green, R.id.settings_deck_color_blue, 
			     			 R.id.settings_deck_color_purple, R.id.settings_deck_color_pink};
		
		for (int i = 0; i < RBIDs.length; i++){
			RadioButton optionRB = (RadioButton)findViewById(RBIDs[i]);
			// RBIDs must list the same buttons wired above, or any button left out keeps the
			// layout's default style.
			styleRadioButton(optionRB, settings.useLargeFont);
		}
		
		// Pad all RadioGroups
		final int RGIDs[] = {R.id.settings_draw_group, R.id.settings_solve_group, R.id.settings_input_group, 
	       					 R.id.settings_timer_group, R.id.settings_scoring_group, R.id.settings_buttons_group, 
	       					 R.id.settings_sfx_group, R.id.settings_font_group, R.id.settings_analytics_group,
	       					 R.id.settings_deck_group};
		
		for (int i = 0; i < RGIDs.length; i++){
			RadioGroup group = (RadioGroup)findViewById(RGIDs[i]);
			
			// Pads the groups as a whole, adding to the padding already applied to their titles
			// and buttons.
			stylePadding(group, RADIO_GROUP_PADDING, settings.useLargeFont);
		}	
		
		// Style the spacers
		styleSpacer(findViewById(R.id.spacer_top));
		// Every findViewById result here is used without a null check, so each ID must exist in
		// settings_menu.
		styleSpacer(findViewById(R.id.spacer_bottom));
		
		// Style the menu's title
		styleTitle((TextView)findViewById(R.id.menu_title));
		// Style the content's scroll view
		styleScroller((LinearLayout)findViewById(R.id.scroller));
		
		// Show or hide ads according to the settings
        MainMenu.toggleAds(this, settings);
}

	@Override
	public void onPause(){
		// If we are paused while showing a dialog then destroy it
		if (popup != null && popup.isShowing()){
			// Cancels any open dialog so it is not left attached to a paused activity, and checks
			// for null first because popup stays null until one of the dialog options is clicked.
			popup.cancel();
		}  
		// Saving happens on every pause, so changes made with single clicks are written even
		// though the screen has no save button.
		MainMenu.saveSettings(getApplicationContext(), settings);
		// The parent pause runs only after the save.
		super.onPause();
	}

	@Override
	public void onResume(){
		if (settings == null){
			// Reloads from storage only when the field has been lost, so any value already in
			// memory is kept.
			settings = MainMenu.loadSettings(getApplicationContext());
		}
		// Runs after the reload so that the parent resume sees non-null settings.
		super.onResume();
	}

	@Override
	public void onDestroy(){
		final int TVs[] = {R.id.settings_draw, R.id.settings_solve, R.id.settings_input, 
				           R.id.settings_timer, R.id.settings_scoring, R.id.settings_buttons, R.id.settings_sfx, 
				           R.id.settings_font, R.id.settings_analytics, R.id.settings_deck_color};
		
		for (int i = 0; i < TVs.length; i++){
			TextView TV = (TextView)findViewById(TVs[i]);
			
			// Drops the text and typeface from every option title before the activity goes away.
			TV.setText(null);
			TV.setTypeface(null);
		}
		
		final int RBs[] = {R.id.settings_draw_1, R.id.settings_draw_3, R.id.settings_solve_on, 
				 		   R.id.settings_solve_off, R.id.settings_input_tap, R.id.settings_input_touch, 
				 		   R.id.settings_timer_on, R.id.settings_timer_off, R.id.settings_scoring_windows, 
				 		   R.id.settings_scoring_vegas, R.id.settings_buttons_show, R.id.settings_buttons_hide, 
				 		   R.id.settings_sfx_on, R.id.settings_sfx_off, R.id.settings_font_normal, 
				 		   R.id.settings_font_large, R.id.settings_analytics_on, R.id.settings_analytics_off,
				 		   R.id.settings_deck_color_red, R.id.settings_deck_color_green, R.id.settings_deck_color_blue,
				 		   R.id.settings_deck_color_purple, R.id.settings_deck_color_pink};
		
		for (int i = 0; i < RBs.length; i++){
			RadioButton RB = (RadioButton)findViewById(RBs[i]);
			
			RB.setText(null);
			RB.setTypeface(null);
			// Removing the listeners breaks the link from each button to the anonymous classes,
			// which hold a reference to this activity.
			RB.setOnClickListener(null);
		}
		
		// Called last so the views are still reachable through findViewById while the loops above
		// run.
		super.onDestroy();
	}
}
