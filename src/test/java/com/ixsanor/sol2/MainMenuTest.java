/*
 * Builds MainMenu through its lifecycle and checks its four button labels, the banner ad and the
 * analytics session, reading the session back from log lines under the FlurryAgent tag. Each test
 * starts with no static dialog left over.
 */
package com.ixsanor.sol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void noDialogShowing() {
		MenusTest.forgetDialogs();
	}

	/**
	 * Collects each analytics log message in logged order, to compare with the expected session
	 * calls.
	 */
	static List<String> analytics() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void startShowsTheButtonsAndBannerAndRunsTheAnalyticsSession() {
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		MainMenu menu = controller.get();

		assertEquals("Play", ((TextView)menu.findViewById(R.id.button_play)).getText().toString());
		assertEquals("Statistics", ((TextView)menu.findViewById(R.id.button_statistics)).getText().toString());
		assertEquals("Settings", ((TextView)menu.findViewById(R.id.button_settings)).getText().toString());
		assertEquals("Help", ((TextView)menu.findViewById(R.id.button_help)).getText().toString());
		assertTrue(((RelativeLayout)menu.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);
		assertEquals(List.of("onStartSession YOUR_FLURRY_API_KEY"), analytics());
		// Pausing and resuming leaves exactly one ad view in the container; destroying the menu
		// then logs the end of the session.
		controller.pause().resume();
		assertEquals(1, ((RelativeLayout)menu.findViewById(R.id.ad)).getChildCount());

		controller.pause().stop().destroy();
		assertEquals(List.of("onStartSession YOUR_FLURRY_API_KEY", "onEndSession"), analytics());
	}

	@Test
	public void noAnalyticsSessionWhenErrorReportingIsOff() {
		// With error reporting off, a full lifecycle logs no analytics at all.
		SettingsInfo settings = MainMenu.loadSettings(RuntimeEnvironment.getApplication());
		settings.errorReportingOff = true;
		MainMenu.saveSettings(RuntimeEnvironment.getApplication(), settings);

		Robolectric.buildActivity(MainMenu.class).setup().pause().stop().destroy();
		assertEquals(List.of(), analytics());
	}
}
