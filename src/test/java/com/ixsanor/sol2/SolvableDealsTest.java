/*
 * Checks that with the solvable setting on, a new Klondike game is dealt from the asset file of
 * known solvable deals for the chosen draw count, and that the waste holds that many cards.
 */
package com.ixsanor.sol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolvableDealsTest extends GameHarness {

	/**
	 * Concatenates the tableau piles in order and then the deck; the result must equal a whole
	 * line of the asset file. With draw 3, maxWasteSize must be 3.
	 */
	private void newGameIsDealtFrom(int draw, String file) throws Exception {
		settings(s -> {
			s.solvable = true;
			s.type = draw;
		});
		play();
		tap(button(game.klondike.buttonNewBounds));

		StringBuilder dealt = new StringBuilder();
		for (StringBuffer pile : game.klondikeState.tabs) {
			dealt.append(pile);
		}
		dealt.append(game.klondikeState.deck);
		List<String> deals = new BufferedReader(new InputStreamReader(app.getAssets().open(file), "UTF8")).lines().collect(Collectors.toList());
		assertTrue(deals.contains(dealt.toString()));
		assertEquals(draw, game.klondikeState.maxWasteSize);
	}

	@Test
	public void draw1SolvableGameComesFromS1() throws Exception {
		newGameIsDealtFrom(1, MainMenu.solvableGames1);
	}

	@Test
	public void draw3SolvableGameComesFromS3() throws Exception {
		newGameIsDealtFrom(3, MainMenu.solvableGames3);
	}
}
