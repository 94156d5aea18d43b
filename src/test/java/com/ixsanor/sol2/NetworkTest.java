/*
 * Runs the app's two network calls against an in-process StandInServer on a loopback port: the
 * email dialog's address check and post, and GummiNetwork.sendSolvedGame. Each test points a
 * static link field at the server's port, drives the dialog or calls the method directly, then
 * compares the form the server recorded for that path. A new server is started before each test
 * and stopped after it.
 */
package com.ixsanor.sol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private StandInServer standIn;

	@Before
	public void startStandIn() throws Exception {
		// Port 0 lets the system choose a free port, so the link URLs must read it back through
		// getPort().
		standIn = new StandInServer(0);
		standIn.start();
		MenusTest.forgetDialogs();
	}

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, because the email post can reach the
	 * server after performClick returns; it returns null if no form arrived in time.
	 */
	private Map<String, String> awaitForm(String path) throws InterruptedException {
		for (int i = 0; i < 100 && standIn.lastForm(path) == null; i++) {
			Thread.sleep(50);
		}
		return standIn.lastForm(path);
	}

	@Test
	public void emailDialogChecksTheAddressAndPostsIt() throws Exception {
		GameDialog.emailerLink = "http://127.0.0.1:" + standIn.getPort() + StandInServer.EMAILER_PATH;
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.email).performClick();
		GameDialog dialog = MainMenu.popup;
		EditText address = (EditText)dialog.findViewById(R.id.email_address);
		// Clears earlier sounds so the badmove check below sees only sounds played by these
		// clicks.
		Sounds.pool().clearPlayed();

		// An empty address and one whose domain has no dot must both be refused: the field stays
		// visible and the OK button set stays hidden.
		for (String invalid : new String[] {"", "player@example"}) {
			address.setText(invalid);
			dialog.findViewById(R.id.yes_button).performClick();
		}
		assertTrue(Sounds.played(R.raw.badmove));
		assertEquals(View.VISIBLE, address.getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.button_set_ok).getVisibility());

		address.setText("jo@example.museum");
		dialog.findViewById(R.id.yes_button).performClick();
		assertEquals(menu.getString(R.string.main_email_success), ((TextView)dialog.findViewById(R.id.prompt)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_set_ok).getVisibility());
		// The email post carries exactly one field, to_email.
		assertEquals(Map.of("to_email", "jo@example.museum"), awaitForm(StandInServer.EMAILER_PATH));

		dialog.findViewById(R.id.ok_button).performClick();
		// Idling the main looper lets the dismissal run before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		menu.findViewById(R.id.email).performClick();
		// After OK, pressing the email button again must build a fresh dialog rather than reuse
		// the dismissed one.
		assertNotSame(dialog, MainMenu.popup);
		assertTrue(MainMenu.popup.isShowing());
		((EditText)MainMenu.popup.findViewById(R.id.email_address)).setText("jo-ann+x@example.com");
		MainMenu.popup.findViewById(R.id.yes_button).performClick();
		assertEquals(View.VISIBLE, MainMenu.popup.findViewById(R.id.button_set_ok).getVisibility());
	}

	@Test
	public void solvedGameIsPostedOrFails() throws Exception {
		String cards = "A0XK3-";
		GummiNetwork.solvedGameLink = "http://127.0.0.1:" + standIn.getPort() + StandInServer.BACKEND_PATH;
		assertEquals("OK", GummiNetwork.sendSolvedGame(3, cards));
		// sendSolvedGame returns the server's answer body, so the form is already recorded and
		// needs no polling; the draw count is posted as a string.
		assertEquals(Map.of("current_draw", "3", "cards", cards), standIn.lastForm(StandInServer.BACKEND_PATH));

		// Binding port 0 and closing it at once yields a port with no listener, so the post fails
		// to connect and sendSolvedGame returns "REQUEST FAILED".
		ServerSocket free = new ServerSocket(0);
		free.close();
		GummiNetwork.solvedGameLink = "http://127.0.0.1:" + free.getLocalPort() + StandInServer.BACKEND_PATH;
		assertEquals("REQUEST FAILED", GummiNetwork.sendSolvedGame(3, cards));
	}
}
