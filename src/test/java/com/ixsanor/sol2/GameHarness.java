package com.ixsanor.sol2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test helper: opens Game from MainMenu's Play button and plays the host's part that Robolectric
 * lacks (the surface's creation and its frames); touches go to the surface's own touch listener.
 */
abstract class GameHarness {
	final Context app = RuntimeEnvironment.getApplication();
	ActivityController<Game> controller;
	Game game;
	Bitmap screen;

	@Before
	public void freshGame() {
		MenusTest.forgetDialogs();
	}

	@After
	public void leaveGame() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	void settings(Consumer<SettingsInfo> change) {
		SettingsInfo settings = MainMenu.loadSettings(app);
		change.accept(settings);
		MainMenu.saveSettings(app, settings);
	}

	//a saved game to resume: tableau piles, foundations, deck (front first) and the waste on top
	void saveBoard(int draw, String[] tabs, String[] foundations, String deck, String waste) {
		KlondikeState state = new KlondikeState(false);
		state.maxWasteSize = draw;
		state.vegasScore = -52;
		for (int i = 0; i < tabs.length; i++) {
			state.tabs[i].append(tabs[i]);
		}
		for (int i = 0; i < foundations.length; i++) {
			state.foundations[i].append(foundations[i]);
		}
		state.deck.append(deck);
		state.waste.append(waste);
		GameState saved = new GameState(draw);
		saved.history.set(0, state);
		Game.saveGameState(MainMenu.lock, app, saved);
	}

	static String suitUpTo(int suit, int rank) {
		StringBuilder cards = new StringBuilder();
		for (int r = 1; r <= rank; r++) {
			cards.append(KlondikeState.getCardNumber(r)).append(suit).append('X');
		}
		return cards.toString();
	}

	Game play() throws InterruptedException {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		controller = MenusTest.open(menu, R.id.button_play, Game.class);
		game = controller.get();
		surfaceCreated();
		return game;
	}

	void surfaceCreated() throws InterruptedException {
		GameSurface surface = game.getSurface();
		ShadowSurfaceView shadow = Shadow.extract(surface);
		for (SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		screen = Bitmap.createBitmap((int)game.screenWidth, (int)game.screenHeight, Bitmap.Config.ARGB_8888);
		frame();
	}

	boolean animating() {
		GameState state = game.gameState;
		return state.translateAnimationTime != 0 || state.flipAnimationTime != 0 || state.wasteAnimationTime != 0 || state.deckAnimationTime != 0;
	}

	//one frame once the longest animation has had its time, as the draw thread would draw it
	void frame() throws InterruptedException {
		Thread.sleep(450);
		synchronized (game.inputMonitor) {
			game.gameState.gameTime = System.currentTimeMillis();
			game.getSurface().renderGameSurface(new Canvas(screen));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	//frames until every animation, chained ones included, has ended
	void settle() throws InterruptedException {
		for (int i = 0; i < 60 && animating(); i++) {
			frame();
		}
	}

	private void send(int action, float[] point, long downTime) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, point[0], point[1], 0);
		game.getSurface().dispatchTouchEvent(event);
		event.recycle();
	}

	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void press(float[] point) {
		long down = SystemClock.uptimeMillis();
		send(MotionEvent.ACTION_DOWN, point, down);
		advance(50);
		send(MotionEvent.ACTION_UP, point, down);
	}

	void tap(float[] point) throws InterruptedException {
		press(point);
		advance(500);
		settle();
	}

	void doubleTap(float[] point) throws InterruptedException {
		press(point);
		advance(100);
		press(point);
		advance(500);
		settle();
	}

	//the draw thread notices the win and the main looper shows its dialog
	void awaitWinDialog() throws InterruptedException {
		for (int i = 0; i < 40 && Game.popup == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void drag(float[] from, float[] to) throws InterruptedException {
		drag(from, to, 0);
	}

	//a drag whose finger first rests on the card for holdMillis
	void drag(float[] from, float[] to, long holdMillis) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		send(MotionEvent.ACTION_DOWN, from, down);
		advance(holdMillis);
		for (int step = 1; step <= 4; step++) {
			advance(20);
			send(MotionEvent.ACTION_MOVE, new float[] {from[0] + (to[0] - from[0]) * step / 4, from[1] + (to[1] - from[1]) * step / 4}, down);
		}
		send(MotionEvent.ACTION_UP, to, down);
		advance(500);
		settle();
	}

	float[] at(float[] location) {
		return new float[] {location[0] + 8, location[1] + 8};
	}

	//a card of a tableau pile, on the strip of it that shows
	float[] tableau(int pile, int card) {
		float y = game.klondike.tableauLocation[pile][1];
		for (int j = 0; j < card; j++) {
			String c = game.klondikeState.getCard(game.klondikeState.tabs[pile], j);
			y += c.charAt(2) == KlondikeState.HIDDEN ? game.klondike.hiddenDistance : game.klondike.shownDistance;
		}
		return new float[] {game.klondike.tableauLocation[pile][0] + 8, y + 8};
	}

	//where a card dropped onto a pile's top card lands: one shown step below it
	float[] below(int pile, int card) {
		float[] top = tableau(pile, card);
		return new float[] {top[0], top[1] + game.klondike.shownDistance};
	}

	//lets the game timer run from 8 to 10 seconds, where it may charge its penalty
	void passTenSeconds() throws InterruptedException {
		game.klondikeState.time = 8;
		Thread.sleep(2600);
		assertTrue(game.klondikeState.time >= 10);
	}

	float[] wasteTop() {
		int shown = game.klondikeState.getNumCards(game.klondikeState.waste);
		return new float[] {game.klondike.wasteLocation[0] + (shown - 1) * game.klondike.wasteDistance + 8, game.klondike.wasteLocation[1] + 8};
	}

	float[] deck() {
		return at(game.klondike.deckLocation);
	}

	float[] button(RectF bounds) {
		return new float[] {bounds.centerX(), bounds.centerY()};
	}

	String pile(int i) {
		return game.klondikeState.tabs[i].toString();
	}

	int cards(StringBuffer pile) {
		return game.klondikeState.getNumCards(pile);
	}

	int pixel(float[] point) {
		return screen.getPixel((int)point[0], (int)point[1]);
	}
}
