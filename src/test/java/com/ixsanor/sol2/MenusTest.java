/*
 * Opens each menu screen from the main menu's buttons and checks what it shows and stores:
 * statistics, settings, help, outside links, the rating dialog, the banner and sounds. open()
 * clicks a button, takes the intent that click started and builds that activity from it, so every
 * screen starts the way the menu starts it. Settings and statistics go through MainMenu's load and
 * save methods.
 */
package com.ixsanor.sol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	private final Context app = RuntimeEnvironment.getApplication();

	//dialogs are static: none is left over from an earlier test's application
	@Before
	public void noDialogShowing() {
		forgetDialogs();
	}

	/**
	 * Clears the static popups and showing flags of MainMenu, GenericMenu and Game, so that a
	 * dialog from an earlier test cannot be mistaken for a new one.
	 */
	static void forgetDialogs() {
		MainMenu.popup = null;
		MainMenu.isShowingDialog = false;
		GenericMenu.popup = null;
		GenericMenu.isShowingDialog = false;
		Game.popup = null;
	}

	private MainMenu mainMenu() {
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	//clicks a main menu button and starts the screen it asks for
	static <T extends Activity> ActivityController<T> open(Activity from, int buttonId, Class<T> type) {
		from.findViewById(buttonId).performClick();
		// The click only records an intent; its component must name the expected screen before
		// that screen is built and set up.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads each row of a statistics container as label=value from the row's first two text views.
	 */
	private static List<String> lines(Activity activity, int containerId) {
		List<String> lines = new ArrayList<String>();
		LinearLayout container = (LinearLayout)activity.findViewById(containerId);
		for (int i = 0; i < container.getChildCount(); i++) {
			LinearLayout line = (LinearLayout)container.getChildAt(i);
			lines.add(((TextView)line.getChildAt(0)).getText() + "=" + ((TextView)line.getChildAt(1)).getText());
		}
		return lines;
	}

	private void saveSettings(boolean showAds, boolean playSfx, boolean errorReportingOff) {
		SettingsInfo settings = MainMenu.loadSettings(app);
		settings.showAds = showAds;
		settings.playSfx = playSfx;
		settings.errorReportingOff = errorReportingOff;
		MainMenu.saveSettings(app, settings);
	}

	@Test
	public void statisticsShowsTheSavedGamesAndResetAsksFirst() {
		Hashtable<String, Integer> saved = new Hashtable<String, Integer>();
		// Starts from the table initializeStatistics fills, then writes the eighteen values below
		// over it.
		MainMenu.initializeStatistics(saved);
		String[] keys = {"numStandardGames", "numStandardWins", "streakStandard", "streakType", "totalStandardScore",
				"totalWinStandardScore", "highestStandardScore", "lowestStandardScore", "numVegasGames", "totalVegasScore",
				"totalMoves", "totalWinMoves", "fewestMoves", "mostMoves", "totalTime", "totalWinTime", "shortestTime", "longestTime"};
		int[] values = {3, 2, 2, 1, 900, 800, 500, 300, 1, -52, 300, 200, 90, 110, 1000, 605, 300, 305};
		for (int i = 0; i < keys.length; i++) {
			saved.put(keys[i], values[i]);
		}
		MainMenu.saveStatistics(app, saved);

		//a menu left earlier may be destroyed only after the next one has started
		ActivityController<HelpMenu> earlier = open(mainMenu(), R.id.button_help, HelpMenu.class).pause().stop();
		StatisticsMenu menu = open(mainMenu(), R.id.button_statistics, StatisticsMenu.class).get();
		// Derived lines: 2 of 3 games won is 66.7%; 800 over 2 wins averages 400; 300 moves over 3
		// standard and 1 Vegas game is 75, and 200 over 2 wins is 100; 1000 seconds is 16:40; 605
		// over 2 wins is 302 seconds, 5:02.
		assertEquals(List.of("Games played=3", "Games won=2 (66.7%)", "Current streak=2 wins", "Cumulative score=900",
				"Highest winning score=500", "Lowest winning score=300", "Average winning score=400"), lines(menu, R.id.standard_container));
		assertEquals(List.of("Games played=1", "Games won=0 (0%)", "Cumulative score=-$52", "Average winning score=N/A"),
				lines(menu, R.id.vegas_container));
		assertEquals(List.of("Average moves per game=75", "Average moves per win=100", "Fewest winning moves=90",
				"Most winning moves=110", "Total playing time=16:40", "Shortest winning time=5:00",
				"Longest winning time=5:05", "Average winning time=5:02"), lines(menu, R.id.general_container));

		List<String> before = lines(menu, R.id.standard_container);
		// Reset asks first, its prompt read from the dialog window's decor view; No closes the
		// dialog and leaves the numbers as they were.
		menu.findViewById(R.id.reset_button).performClick();
		assertEquals(app.getString(R.string.statistics_reset_prompt), text(GenericMenu.popup.getWindow().getDecorView().findViewById(R.id.prompt)));
		earlier.destroy();
		GenericMenu.popup.findViewById(R.id.no_button).performClick();
		idle();
		assertFalse(GenericMenu.isShowingDialog);
		assertEquals(before, lines(menu, R.id.standard_container));

		// Yes zeroes the statistics on screen and in storage, with N/A wherever nothing has been
		// won.
		menu.findViewById(R.id.reset_button).performClick();
		GenericMenu.popup.findViewById(R.id.yes_button).performClick();
		assertEquals(List.of("Games played=0", "Games won=0 (0%)", "Current streak=N/A", "Cumulative score=0",
				"Highest winning score=N/A", "Lowest winning score=N/A", "Average winning score=N/A"), lines(menu, R.id.standard_container));
		assertEquals("Total playing time=0:00", lines(menu, R.id.general_container).get(4));
		assertEquals(0, (int)MainMenu.loadStatistics(app).get("numStandardGames"));
	}

	private static String text(View view) {
		return ((TextView)view).getText().toString();
	}

	private static String describe(SettingsInfo s) {
		return "type=" + s.type + " solvable=" + s.solvable + " tap=" + s.isTapMode + " hideTimer=" + s.hideTimer
				+ " vegas=" + s.isVegas + " hideButtons=" + s.hideButtons + " sfx=" + s.playSfx
				+ " reportingOff=" + s.errorReportingOff + " deck=" + s.deckColor + " largeFont=" + s.useLargeFont;
	}

	@Test
	public void settingsSaveEveryChoiceAndShowTheirDialogs() {
		// Each pair holds a setting's default option first and its other option second.
		int[][] pairs = {
				{R.id.settings_draw_1, R.id.settings_draw_3}, {R.id.settings_solve_off, R.id.settings_solve_on},
				{R.id.settings_input_tap, R.id.settings_input_touch}, {R.id.settings_timer_on, R.id.settings_timer_off},
				{R.id.settings_scoring_windows, R.id.settings_scoring_vegas}, {R.id.settings_buttons_show, R.id.settings_buttons_hide},
				{R.id.settings_sfx_on, R.id.settings_sfx_off}, {R.id.settings_analytics_on, R.id.settings_analytics_off},
				{R.id.settings_deck_color_red, R.id.settings_deck_color_blue}, {R.id.settings_font_normal, R.id.settings_font_large}};
		float normalHelpText = ((TextView)open(mainMenu(), R.id.button_help, HelpMenu.class).get().findViewById(R.id.help_game_text)).getTextSize();

		ActivityController<SettingsMenu> controller = open(mainMenu(), R.id.button_settings, SettingsMenu.class);
		SettingsMenu menu = controller.get();
		GameDialog shown = null;
		for (int i = 0; i < pairs.length; i++) {
			menu.findViewById(pairs[i][1]).performClick();
			if (i == 0) {
				//draw and solvable changes share one "next game" dialog
				assertEquals(app.getString(R.string.settings_next_game_effect), text(GenericMenu.popup.findViewById(R.id.prompt)));
			}
			if (i == 0) {
				shown = GenericMenu.popup;
			}
			// After the second click, OK on the shared dialog closes it before the remaining
			// choices are made.
			if (i == 1) {
				assertSame(shown, GenericMenu.popup);
				GenericMenu.popup.findViewById(R.id.ok_button).performClick();
				idle();
				assertFalse(GenericMenu.popup.isShowing());
			}
		}
		// The last choice, the large font, leaves its own prompt showing.
		assertEquals(app.getString(R.string.settings_font_change), text(GenericMenu.popup.findViewById(R.id.prompt)));
		// Pausing the settings screen stores the choices, and loading them back gives each second
		// option, blue being deck 2.
		controller.pause();
		assertEquals("type=3 solvable=true tap=false hideTimer=true vegas=true hideButtons=true sfx=false reportingOff=true deck=2 largeFont=true",
				describe(MainMenu.loadSettings(app)));

		float largeHelpText = ((TextView)open(mainMenu(), R.id.button_help, HelpMenu.class).get().findViewById(R.id.help_game_text)).getTextSize();
		// Help text opened after the change is larger by exactly MAGNIFICATION_FACTOR.
		assertEquals(normalHelpText * GenericMenu.MAGNIFICATION_FACTOR, largeHelpText, 0.01f);

		// The showing flag is cleared by hand, since the font prompt was never answered.
		GenericMenu.isShowingDialog = false;
		controller = open(mainMenu(), R.id.button_settings, SettingsMenu.class);
		menu = controller.get();
		// Every second option reopens checked; clicking each first option and then pausing stores
		// the defaults again.
		for (int[] pair : pairs) {
			assertTrue(((RadioButton)menu.findViewById(pair[1])).isChecked());
			menu.findViewById(pair[0]).performClick();
		}
		controller.pause();
		assertEquals("type=1 solvable=false tap=true hideTimer=false vegas=false hideButtons=false sfx=true reportingOff=false deck=0 largeFont=false",
				describe(MainMenu.loadSettings(app)));
	}

	@Test
	public void helpShowsFiveTitledSections() {
		HelpMenu menu = open(mainMenu(), R.id.button_help, HelpMenu.class).get();
		String[] sections = {"game", "rules", "selection", "features", "other"};
		for (String section : sections) {
			// Each section's views and title string are looked up by resource name; the title must
			// match its string and the text must be over 40 characters.
			int title = app.getResources().getIdentifier("help_" + section + "_title", "id", app.getPackageName());
			int body = app.getResources().getIdentifier("help_" + section + "_text", "id", app.getPackageName());
			assertEquals(app.getString(app.getResources().getIdentifier("help_" + section + "_title", "string", app.getPackageName())), text(menu, title));
			assertTrue(text(menu, body).length() > 40);
		}
	}

	@Test
	public void linksOpenAndTheLogoLogsItsEventUnlessReportingIsOff() {
		MainMenu menu = mainMenu();
		// The social button starts a view intent for facebookLink.
		menu.findViewById(R.id.facebook).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(MainMenu.facebookLink, intent.getDataString());

		// The logo opens moreGamesLink and logs the viewedWebsite event.
		menu.findViewById(R.id.logo).performClick();
		assertEquals(MainMenu.moreGamesLink, shadowOf(menu).getNextStartedActivity().getDataString());
		assertTrue(MainMenuTest.analytics().contains("logEvent viewedWebsite"));

		// With error reporting off and onResume run, the logo still opens its link but adds
		// nothing to the analytics log.
		saveSettings(true, true, true);
		MainMenu quiet = mainMenu();
		quiet.onResume();
		int logged = MainMenuTest.analytics().size();
		quiet.findViewById(R.id.logo).performClick();
		assertEquals(MainMenu.moreGamesLink, shadowOf(quiet).getNextStartedActivity().getDataString());
		assertEquals(logged, MainMenuTest.analytics().size());
	}

	@Test
	public void ratingDialogOpensTheMarketOrCloses() {
		MainMenu menu = mainMenu();
		menu.findViewById(R.id.rating).performClick();
		GameDialog first = MainMenu.popup;
		assertEquals(app.getString(R.string.main_rating), text(first.findViewById(R.id.prompt)));
		// Yes starts the market intent at GameDialog.ratingLink through the application rather
		// than the menu.
		first.findViewById(R.id.yes_button).performClick();
		idle();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(GameDialog.ratingLink, market.getDataString());

		// Each rating click builds a new dialog; No closes it, and the next click shows one again.
		menu.findViewById(R.id.rating).performClick();
		GameDialog second = MainMenu.popup;
		assertNotSame(first, second);
		second.findViewById(R.id.no_button).performClick();
		idle();
		assertFalse(second.isShowing());
		menu.findViewById(R.id.rating).performClick();
		assertTrue(MainMenu.popup.isShowing());
	}

	@Test
	public void bannerAndSoundsFollowTheirSettings() throws Exception {
		MainMenu menu = mainMenu();
		HelpMenu help = open(menu, R.id.button_help, HelpMenu.class).get();
		assertTrue(((RelativeLayout)help.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);
		// The help screen has its banner, and opening help and the social link plays the navigate
		// and popup sounds.
		Sounds.pool().clearPlayed();
		menu.findViewById(R.id.button_help).performClick();
		menu.findViewById(R.id.facebook).performClick();
		assertTrue(Sounds.played(R.raw.navigate));
		assertTrue(Sounds.played(R.raw.popup));

		// With ads and sound effects off, the banner container is empty and gone, and the same
		// clicks play nothing.
		saveSettings(false, false, false);
		MainMenu quiet = mainMenu();
		RelativeLayout ad = (RelativeLayout)quiet.findViewById(R.id.ad);
		assertEquals(0, ad.getChildCount());
		assertEquals(View.GONE, ad.getVisibility());
		Sounds.pool().clearPlayed();
		quiet.findViewById(R.id.button_help).performClick();
		quiet.findViewById(R.id.facebook).performClick();
		assertFalse(Sounds.played(R.raw.navigate));
		assertFalse(Sounds.played(R.raw.popup));
	}
}
