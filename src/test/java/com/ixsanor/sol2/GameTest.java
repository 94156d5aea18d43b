/*
 * Plays each feature of the game screen end to end: a test saves a board or keeps the random deal,
 * opens Game from the menu's Play button, acts through touches on the surface, then reads the game
 * state, pixels of the drawn bitmap, static dialogs, statistics and the log. Touch points come
 * from the layout the game computed, so the checks hold at any screen size. Piles are strings of
 * three-character cards, bottom card first.
 */
package com.ixsanor.sol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** One test for each feature of the game screen, played from MainMenu's Play button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest extends GameHarness {
	/**
	 * The colour a drawn button shows 8 pixels in from its left edge; a different pixel there
	 * means the button is not drawn.
	 */
	static final int BUTTON_COLOUR = 0xFF78461E;

	@Test
	public void playDealsAndDrawsTheBoard() throws Exception {
		play();
		// A fresh deal: pile i holds i + 1 cards and only its last is face up, each card's third
		// character sitting at offset j * 3 + 2; 24 cards remain in the deck.
		for (int i = 0; i < 7; i++) {
			assertEquals(i + 1, cards(game.klondikeState.tabs[i]));
			for (int j = 0; j <= i; j++) {
				assertEquals(j == i ? 'X' : '-', pile(i).charAt(j * 3 + 2));
			}
		}
		assertEquals(24, cards(game.klondikeState.deck));
		assertEquals("0", game.getSurface().scoreString);
		assertEquals("0", game.getSurface().movesString);
		// The timer has only just started, so it reads 0:00 to 0:09.
		assertTrue(game.getSurface().timeString.matches("0:0\\d"));
		assertTrue(((RelativeLayout)game.findViewById(R.id.game_surface_container)).getChildAt(1) instanceof AdView);
		for (RectF bounds : new RectF[] {game.klondike.buttonNewBounds, game.klondike.buttonAutoBounds, game.klondike.buttonUndoBounds}) {
			assertEquals(BUTTON_COLOUR, pixel(new float[] {bounds.left + 8, bounds.centerY()}));
		}
		//the art is scaled from its own copy, so the resources' shared bitmap stays usable
		assertFalse(((BitmapDrawable)app.getResources().getDrawable(R.drawable.game_bg)).getBitmap().isRecycled());
	}

	@Test
	public void deckColourChosenInSettingsIsTheNextCardBack() throws Exception {
		ActivityController<SettingsMenu> settingsScreen = null;
		//the last choice shows whole on the screen in both font sizes
		for (boolean large : new boolean[] {true, false}) {
			settings(s -> s.useLargeFont = large);
			MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
			settingsScreen = MenusTest.open(menu, R.id.button_settings, SettingsMenu.class);
			MenusTest.idle();
			TextView pink = (TextView)settingsScreen.get().findViewById(R.id.settings_deck_color_pink);
			int[] onScreen = new int[2];
			pink.getLocationOnScreen(onScreen);
			assertTrue(pink.getWidth() > 0 && onScreen[0] >= 0);
			assertTrue(onScreen[0] + pink.getWidth() <= app.getResources().getDisplayMetrics().widthPixels);
			assertEquals(1, pink.getLineCount());
		}
		// settingsScreen is the one from the normal-font pass; choosing pink and pausing it stores
		// the choice, so the next game draws that back at the deck's centre.
		settingsScreen.get().findViewById(R.id.settings_deck_color_pink).performClick();
		settingsScreen.pause();
		play();
		float[] centre = {game.klondike.deckLocation[0] + game.klondike.cardWidth / 2, game.klondike.deckLocation[1] + game.klondike.cardHeight / 2};
		assertEquals(0xFFF078B4, pixel(centre));
	}

	@Test
	public void deckDrawsAndRedealsWithAPassPenalty() throws Exception {
		settings(s -> s.hideTimer = true);
		saveBoard(1, new String[] {"K1X"}, new String[0], "50X", "");
		play();
		tap(deck());
		assertEquals("50X", game.klondikeState.waste.toString());
		assertEquals(0, cards(game.klondikeState.deck));
		assertEquals(1, game.klondikeState.moves);

		// Tapping the empty deck turns the waste back into it and counts one pass at no cost.
		tap(deck());
		assertEquals("50X", game.klondikeState.deck.toString());
		assertEquals(0, cards(game.klondikeState.waste));
		assertEquals(1, game.klondikeState.passes);
		assertEquals(0, game.klondikeState.score);

		// Draw and redeal again: the second pass costs PASS_PENALTY_VALUE_1.
		tap(deck());
		tap(deck());
		assertEquals(2, game.klondikeState.passes);
		assertEquals(Game.PASS_PENALTY_VALUE_1, game.klondikeState.score);
	}

	@Test
	public void tapModeMovesToAFoundationOrTheFirstFittingPile() throws Exception {
		// Pile 1 hides the five of suit 1 under the six of suit 0; the nine in pile 3 has nowhere
		// to go.
		saveBoard(1, new String[] {"A0X", "51-60X", "71X", "93X", "A2X", "", "K3X"}, new String[0], "", "");
		play();
		tap(tableau(0, 0));
		assertEquals("A0X", game.klondikeState.foundations[0].toString());

		// Tapping the six moves it to pile 2, the first pile it fits, and turns the five beneath
		// face up.
		tap(tableau(1, 1));
		assertEquals("71X60X", pile(2));
		assertEquals("51X", pile(1));

		tap(tableau(3, 0));
		assertEquals("93X", pile(3));

		// The second ace goes to foundation 1; the tap on the nine moved nothing and is not
		// counted among the three moves.
		doubleTap(tableau(4, 0));
		assertEquals("A2X", game.klondikeState.foundations[1].toString());
		assertEquals("", pile(4));
		assertEquals(3, game.klondikeState.moves);
	}

	@Test
	public void touchModeDragsCardsAndRunsAndReturnsIllegalDrops() throws Exception {
		settings(s -> s.isTapMode = false);
		saveBoard(1, new String[] {"60X", "71X", "K3XQ1XJ0X", "K0X", "93X", "A1X", ""}, new String[0], "", "");
		play();
		drag(tableau(0, 0), below(1, 0));
		assertEquals("71X60X", pile(1));
		assertEquals("", pile(0));

		// A run is lifted from its second card, so the queen and jack move onto the other king
		// together.
		drag(tableau(2, 1), below(3, 0));
		assertEquals("K0XQ1XJ0X", pile(3));
		assertEquals("K3X", pile(2));

		// The nine dropped on empty pile 6 is refused and goes back to pile 4.
		drag(tableau(4, 0), tableau(6, 0));
		assertEquals("93X", pile(4));
		assertEquals("", pile(6));

		// In touch mode a single tap leaves the ace where it is, while a double tap still sends it
		// up.
		tap(tableau(5, 0));
		assertEquals("A1X", pile(5));
		doubleTap(tableau(5, 0));
		assertEquals("A1X", game.klondikeState.foundations[0].toString());
		assertEquals(3, game.klondikeState.moves);

		// A drag that first holds the king for 700 ms still moves it, here onto the emptied pile
		// 0.
		drag(tableau(2, 0), at(game.klondike.tableauLocation[0]), 700);
		assertEquals("K3X", pile(0));
		assertEquals("", pile(2));
	}

	@Test
	public void scoringCountsMovesFlipsAndTheTimer() throws Exception {
		// A hidden king lies under a face-up ace: sending the ace up also flips the king, and the
		// two together make 15 points.
		saveBoard(1, new String[] {"K1-A0X"}, new String[0], "", "");
		play();
		tap(tableau(0, 1));
		assertEquals(Game.TABLEAU_TO_FOUNDATION + Game.TABLEAU_FLIP_CARD, game.klondikeState.score);
		assertEquals(-52 + Game.TO_FOUNDATION_VEGAS, game.klondikeState.vegasScore);
		assertEquals("15", game.getSurface().scoreString);

		int score = game.klondikeState.score;
		// With the timer shown, reaching ten seconds charges TIMER_PENALTY.
		passTenSeconds();
		assertEquals(score - Game.TIMER_PENALTY, game.klondikeState.score);
	}

	@Test
	public void newGameReplacesAnUntouchedDealAndAsksOtherwise() throws Exception {
		play();
		KlondikeState untouched = game.klondikeState;
		// A deal with no moves is replaced at once, without a confirmation dialog.
		tap(button(game.klondike.buttonNewBounds));
		assertNotEquals(untouched, game.klondikeState);
		assertNull(Game.popup);

		// After one draw, New asks first; No keeps the game, and Yes deals afresh and counts the
		// abandoned game as a standard game with no win.
		tap(deck());
		tap(button(game.klondike.buttonNewBounds));
		assertEquals(app.getString(R.string.new_game_prompt), ((TextView)Game.popup.findViewById(R.id.prompt)).getText().toString());
		Game.popup.findViewById(R.id.no_button).performClick();
		assertEquals(1, game.klondikeState.moves);

		tap(button(game.klondike.buttonNewBounds));
		Game.popup.findViewById(R.id.yes_button).performClick();
		assertEquals(0, game.klondikeState.moves);
		assertEquals(24, cards(game.klondikeState.deck));
		assertEquals(1, (int)Game.statistics.get("numStandardGames"));
		assertEquals(0, (int)Game.statistics.get("numStandardWins"));
	}

	@Test
	public void autoPlaysEveryFittingCardAndUndoesAsOneStep() throws Exception {
		// Auto sends the waste two after its ace and all three cards of suit 0, but not the king;
		// a single undo puts every card back, the waste included.
		saveBoard(1, new String[] {"A0X", "20X", "30X", "A2X", "K1X"}, new String[0], "22X", "");
		play();
		tap(deck());
		tap(button(game.klondike.buttonAutoBounds));
		assertEquals("A2X22X", game.klondikeState.foundations[0].toString());
		assertEquals("A0X20X30X", game.klondikeState.foundations[1].toString());
		assertEquals("K1X", pile(4));

		tap(button(game.klondike.buttonUndoBounds));
		assertEquals(0, cards(game.klondikeState.foundations[0]) + cards(game.klondikeState.foundations[1]));
		assertEquals("A0X", pile(0));
		assertEquals("22X", game.klondikeState.waste.toString());
	}

	@Test
	public void undoGoesBackOneStateWithItsPenalties() throws Exception {
		settings(s -> s.hideTimer = true);
		saveBoard(1, new String[] {"A0X", "20X"}, new String[0], "", "");
		play();
		// Two foundation moves make 20; undo returns to the state after the ace, whose 10 is
		// divided by UNDO_STANDARD_PENALTY_FACTOR, and the clock does not go back.
		tap(tableau(0, 0));
		tap(tableau(1, 0));
		assertEquals(20, game.klondikeState.score);
		int time = game.klondikeState.time;

		tap(button(game.klondike.buttonUndoBounds));
		assertEquals("20X", pile(1));
		assertEquals("A0X", game.klondikeState.foundations[0].toString());
		assertEquals(10 / Game.UNDO_STANDARD_PENALTY_FACTOR, game.klondikeState.score);
		assertEquals(-52 + Game.TO_FOUNDATION_VEGAS - Game.UNDO_VEGAS_PENALTY, game.klondikeState.vegasScore);
		assertTrue(game.klondikeState.time >= time);
	}

	@Test
	public void optionsMenuTogglesTheButtons() throws Exception {
		play();
		// The options item Game.NONE toggles the buttons: while they are hidden, New is not drawn
		// and a tap where it was deals nothing.
		assertTrue(shadowOf(game).clickMenuItem(Game.NONE));
		frame();
		float[] newButton = button(game.klondike.buttonNewBounds);
		assertNotEquals(BUTTON_COLOUR, pixel(new float[] {game.klondike.buttonNewBounds.left + 8, newButton[1]}));
		KlondikeState deal = game.klondikeState;
		tap(newButton);
		assertTrue(deal == game.klondikeState);

		assertTrue(shadowOf(game).clickMenuItem(Game.NONE));
		frame();
		assertEquals(BUTTON_COLOUR, pixel(new float[] {game.klondike.buttonNewBounds.left + 8, newButton[1]}));
	}

	@Test
	public void winningStopsTheTimerRecordsItAndDealsAgain() throws Exception {
		// Only the king of suit 3 is missing from the foundations; its move adds 10 to the 500, so
		// the high score is 510 plus the time bonus.
		saveBoard(1, new String[] {"K3X"}, new String[] {suitUpTo(0, 13), suitUpTo(1, 13), suitUpTo(2, 13), suitUpTo(3, 12)}, "", "");
		play();
		game.klondikeState.score = 500;
		game.klondikeState.time = 100;
		tap(tableau(0, 0));
		awaitWinDialog();
		assertTrue(game.gameState.isGameOver);
		assertEquals(-1, Game.timerThreadId);
		assertEquals(app.getString(R.string.win_prompt), ((TextView)Game.popup.findViewById(R.id.prompt)).getText().toString());
		// The bonus is BONUS_TIME_DIVISOR over the 100 seconds set above, in integer division.
		int bonus = Game.BONUS_TIME_DIVISOR / game.klondikeState.time;
		assertEquals(app.getString(R.string.bonus_points) + "\n" + bonus, ((TextView)Game.popup.findViewById(R.id.meta)).getText().toString());
		assertEquals(1, (int)Game.statistics.get("numStandardWins"));
		assertEquals(510 + bonus, (int)Game.statistics.get("highestStandardScore"));
		assertTrue(Sounds.played(R.raw.win));

		Game.popup.findViewById(R.id.ok_button).performClick();
		assertEquals(0, cards(game.klondikeState.foundations[0]));
		assertEquals(24, cards(game.klondikeState.deck));
	}

	@Test
	public void leavingSavesTheGameAndReturningRestoresItWithItsHistory() throws Exception {
		saveBoard(1, new String[] {"K1X"}, new String[0], "50X60X70X", "");
		play();
		tap(deck());
		tap(deck());
		int time = game.klondikeState.time;
		// Pausing and stopping stores the game; on return the surface has to be created again by
		// hand. The restored history lets undo go back past the point where the game was left.
		controller.pause().stop();
		controller.restart().resume();
		surfaceCreated();
		assertEquals("60X", game.klondikeState.waste.toString());
		assertEquals("70X", game.klondikeState.deck.toString());
		assertEquals(2, game.klondikeState.moves);
		assertTrue(game.klondikeState.time >= time);

		tap(deck());
		tap(button(game.klondike.buttonUndoBounds));
		assertEquals("60X", game.klondikeState.waste.toString());
		tap(button(game.klondike.buttonUndoBounds));
		assertEquals("50X", game.klondikeState.waste.toString());
	}

	@Test
	public void fullscreenAdShowsOnNewGameCountsOneSixAndEleven() throws Exception {
		// The ad counter is static, so it is reset first; over twelve presses of New the
		// fullscreen ad is logged when the count before the press is 1, 6 or 11.
		Game.adDisplayCount = 0;
		play();
		List<Integer> shownOn = new ArrayList<Integer>();
		for (int press = 0; press < 12; press++) {
			int count = Game.adDisplayCount;
			int before = ShadowLog.getLogsForTag("GSFullscreenAd").size();
			tap(button(game.klondike.buttonNewBounds));
			if (ShadowLog.getLogsForTag("GSFullscreenAd").size() > before) {
				shownOn.add(count);
			}
		}
		assertEquals(List.of(1, 6, 11), shownOn);
	}

	@Test
	public void soundsPlayOnlyWhenSoundIsOn() throws Exception {
		saveBoard(1, new String[] {"A0X", "93X", "K0X", "", "", "", "Q1X"}, new String[0], "", "");
		play();
		Sounds.pool().clearPlayed();
		// The ace to its foundation, the nine dropped on a king and the queen tapped onto a king
		// play the ding, bad-move and placed sounds.
		tap(tableau(0, 0));
		drag(tableau(1, 0), tableau(2, 0));
		tap(tableau(6, 0));
		assertTrue(Sounds.played(R.raw.acepileding));
		assertTrue(Sounds.played(R.raw.badmove));
		assertTrue(Sounds.played(R.raw.cardplaced));
		tap(button(game.klondike.buttonUndoBounds));
		assertTrue(Sounds.played(R.raw.buttonpress));

		controller.pause().stop().destroy();
		// With sound effects off, a second game screen plays neither the button press nor the
		// bad-move sound.
		settings(s -> s.playSfx = false);
		play();
		//a second game screen in the same run still draws its art
		assertEquals(BUTTON_COLOUR, pixel(new float[] {game.klondike.buttonNewBounds.left + 8, game.klondike.buttonNewBounds.centerY()}));
		Sounds.pool().clearPlayed();
		tap(button(game.klondike.buttonUndoBounds));
		drag(tableau(1, 0), tableau(2, 0));
		assertFalse(Sounds.played(R.raw.buttonpress));
		assertFalse(Sounds.played(R.raw.badmove));
	}
}
