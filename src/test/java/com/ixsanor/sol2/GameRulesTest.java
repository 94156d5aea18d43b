/*
 * Checks the Klondike rules by saving a board, opening the game from the menu, then dragging,
 * tapping or pressing buttons at points read from the live layout and comparing piles and scores.
 * Each card is three characters, the third marking face up ('X') or hidden, and a pile string
 * lists its bottom card first. Settings are saved before play() so that the game opens with them.
 */
package com.ixsanor.sol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the game rests on, related cases together. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest extends GameHarness {

	/**
	 * Drags to 8 pixels inside a pile's top-left corner, the spot at() gives for empty piles and
	 * foundations alike.
	 */
	private void dropOn(float[] from, float[] location) throws InterruptedException {
		drag(from, at(location));
	}

	@Test
	public void foundationsTakeTheNextCardOfTheirSuitAndTableauPilesAlternateColoursDown() throws Exception {
		settings(s -> s.isTapMode = false);
		saveBoard(1, new String[] {"A0X", "20X", "22X", "30X", "K1X", "Q2X", ""}, new String[0], "", "");
		play();
		float[] foundation = game.klondike.foundationLocation[0];
		// The three fails for want of a two, and the two of suit 2 fails for its suit, so after
		// these drops only the ace is on the foundation.
		dropOn(tableau(0, 0), foundation);
		dropOn(tableau(3, 0), foundation);
		dropOn(tableau(2, 0), foundation);
		assertEquals("A0X", game.klondikeState.foundations[0].toString());
		assertEquals("30X", pile(3));
		assertEquals("22X", pile(2));
		dropOn(tableau(1, 0), foundation);
		assertEquals("A0X20X", game.klondikeState.foundations[0].toString());

		// Three refusals: the queen of suit 2 on the king of suit 1 (the test treats these suits
		// as one colour), the three on the king, and the queen on empty pile 6.
		dropOn(tableau(5, 0), game.klondike.tableauLocation[4]);
		dropOn(tableau(3, 0), game.klondike.tableauLocation[4]);
		dropOn(tableau(5, 0), game.klondike.tableauLocation[6]);
		assertEquals("K1X", pile(4));
		assertEquals("Q2X", pile(5));
		assertEquals("30X", pile(3));
		dropOn(tableau(4, 0), game.klondike.tableauLocation[6]);
		assertEquals("K1X", pile(6));
		assertEquals("", pile(4));
	}

	@Test
	public void wasteAndFoundationMovesScoreInBothModesAndAHiddenTimerCostsNothing() throws Exception {
		settings(s -> {
			s.isVegas = true;
			s.hideTimer = true;
		});
		saveBoard(1, new String[] {"K0X"}, new String[] {suitUpTo(3, 11)}, "A1X", "Q1X");
		play();
		tap(wasteTop());
		assertEquals("K0XQ1X", pile(0));
		assertEquals(Game.WASTE_TO_TABLEAU, game.klondikeState.score);

		settings(s -> s.isTapMode = false);
		game.settings.isTapMode = false;
		float[] jack = at(game.klondike.foundationLocation[0]);
		// Taking the jack back off its foundation earns FOUNDATION_TO_TABLEAU in standard scoring
		// and costs 5 in Vegas: -52 becomes -57, drawn as -$57.
		drag(jack, below(0, 1));
		assertEquals("K0XQ1XJ3X", pile(0));
		assertEquals(Game.WASTE_TO_TABLEAU + Game.FOUNDATION_TO_TABLEAU, game.klondikeState.score);
		assertEquals(-52 + Game.FROM_FOUNDATION_VEGAS, game.klondikeState.vegasScore);
		assertEquals("-$57", game.getSurface().scoreString);

		// The drawn ace goes to foundation 1, since foundation 0 still holds suit 3, and its Vegas
		// gain brings the score back to -52.
		tap(deck());
		doubleTap(wasteTop());
		assertEquals("A1X", game.klondikeState.foundations[1].toString());
		assertEquals(Game.WASTE_TO_TABLEAU + Game.FOUNDATION_TO_TABLEAU + Game.WASTE_TO_FOUNDATION, game.klondikeState.score);
		assertEquals(-52, game.klondikeState.vegasScore);
		assertEquals("-$52", game.getSurface().scoreString);

		// With the timer hidden, passing ten seconds charges no penalty.
		int score = game.klondikeState.score;
		passTenSeconds();
		assertEquals(score, game.klondikeState.score);
	}

	@Test
	public void draw3DrawsThreeAndPaysForPassesAfterTheFourth() throws Exception {
		settings(s -> s.hideTimer = true);
		saveBoard(3, new String[] {"K1X"}, new String[0], "50X60X70X80X", "");
		play();
		// In draw 3 one tap turns up three cards and the next turns up the lone fourth; the redeal
		// that takes passes from 3 to 4 is free and puts all four back in the deck.
		tap(deck());
		assertEquals("50X60X70X", game.klondikeState.waste.toString());
		tap(deck());
		game.klondikeState.passes = 3;
		tap(deck());
		assertEquals(4, game.klondikeState.passes);
		assertEquals(0, game.klondikeState.score);
		assertEquals("50X60X70X80X", game.klondikeState.deck.toString());
		// Draw three, draw one, redeal: the fifth pass is the first to cost PASS_PENALTY_VALUE_3.
		tap(deck());
		tap(deck());
		tap(deck());
		assertEquals(5, game.klondikeState.passes);
		assertEquals(Game.PASS_PENALTY_VALUE_3, game.klondikeState.score);
	}

	@Test
	public void vegasRedealsNeverInDraw1AndTwiceInDraw3() throws Exception {
		settings(s -> s.isVegas = true);
		saveBoard(1, new String[] {"K1X"}, new String[0], "", "50X");
		play();
		tap(deck());
		assertEquals(1, game.klondikeState.passes);
		assertEquals("50X", game.klondikeState.waste.toString());
		assertEquals("", game.klondikeState.deck.toString());
		controller.pause().stop().destroy();

		saveBoard(3, new String[] {"K1X"}, new String[0], "", "50X");
		play();
		// Starting from one pass, draw 3 redeals once more; at the next empty deck the count rises
		// to 3 and the waste stays.
		game.klondikeState.passes = 1;
		tap(deck());
		assertEquals("50X", game.klondikeState.deck.toString());
		tap(deck());
		tap(deck());
		assertEquals(3, game.klondikeState.passes);
		assertEquals("50X", game.klondikeState.waste.toString());
		assertEquals("", game.klondikeState.deck.toString());
	}

	@Test
	public void undoKeepsANegativeScoreAndStopsAtTheDeal() throws Exception {
		settings(s -> s.hideTimer = true);
		saveBoard(1, new String[] {"A0X", "20X", "K1X"}, new String[0], "", "");
		play();
		// From -30, two foundation moves reach -10; undo restores the -20 of the state after the
		// ace and does not divide it, as undoGoesBackOneStateWithItsPenalties sees done to a
		// positive score.
		game.klondikeState.score = -30;
		tap(tableau(0, 0));
		tap(tableau(1, 0));
		assertEquals(-10, game.klondikeState.score);
		tap(button(game.klondike.buttonUndoBounds));
		assertEquals(-20, game.klondikeState.score);
		assertEquals(-52 + Game.TO_FOUNDATION_VEGAS - Game.UNDO_VEGAS_PENALTY, game.klondikeState.vegasScore);

		tap(button(game.klondike.buttonUndoBounds));
		assertEquals("A0X", pile(0));
		KlondikeState deal = game.klondikeState;
		// At the dealt state undo does nothing and keeps the very same state object.
		tap(button(game.klondike.buttonUndoBounds));
		assertTrue(deal == game.klondikeState);
	}

	@Test
	public void aVegasWinShowsAndRecordsNoBonus() throws Exception {
		settings(s -> s.isVegas = true);
		saveBoard(1, new String[] {"K3X"}, new String[] {suitUpTo(0, 13), suitUpTo(1, 13), suitUpTo(2, 13), suitUpTo(3, 12)}, "", "");
		play();
		// Placing the last king adds 5 to Vegas, taking 203 to 208, the total the win records; no
		// standard win is counted.
		game.klondikeState.vegasScore = 203;
		game.klondikeState.time = 100;
		tap(tableau(0, 0));
		awaitWinDialog();
		assertEquals(View.GONE, Game.popup.findViewById(R.id.meta).getVisibility());
		assertEquals(1, (int)Game.statistics.get("numVegasWins"));
		assertEquals(208, (int)Game.statistics.get("totalWinVegasScore"));
		assertEquals(0, (int)Game.statistics.get("numStandardWins"));

		game.klondikeState.time = Game.BONUS_TIME_LIMIT;
		assertEquals(0, game.getBonusPoints());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeButtonsAreDrawnAndWorkEvenWhenHidden() throws Exception {
		settings(s -> s.hideButtons = true);
		play();
		// The land qualifier gives a screen wider than tall, where the buttons are drawn and
		// tapping New deals even with hideButtons set.
		assertTrue(game.screenWidth > game.screenHeight);
		float[] newButton = button(game.klondike.buttonNewBounds);
		assertEquals(GameTest.BUTTON_COLOUR, pixel(new float[] {game.klondike.buttonNewBounds.left + 8, newButton[1]}));
		KlondikeState deal = game.klondikeState;
		tap(newButton);
		assertTrue(deal != game.klondikeState);
	}
}
