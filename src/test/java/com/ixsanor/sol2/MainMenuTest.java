package com.ixsanor.sol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void startShowsTheFourButtonsAndTheBanner() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

		assertEquals("Play", ((TextView)menu.findViewById(R.id.button_play)).getText().toString());
		assertEquals("Statistics", ((TextView)menu.findViewById(R.id.button_statistics)).getText().toString());
		assertEquals("Settings", ((TextView)menu.findViewById(R.id.button_settings)).getText().toString());
		assertEquals("Help", ((TextView)menu.findViewById(R.id.button_help)).getText().toString());
		assertTrue(((RelativeLayout)menu.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);
	}
}
