/*
 * Draws a Klondike solitaire board onto an Android SurfaceView, reading all game and layout data
 * through a weakly held Game activity. renderGameSurface is the per-frame entry point. It first
 * paints a static layer (background, labels, empty holders, piles, tableau, buttons) into an
 * off-screen cache bitmap when one could be allocated, or straight to the screen otherwise. It
 * then draws the changing parts on top: status strings, the waste spread, flip and slide
 * animations, and the dragged stack. Animations are driven by start stamps in gameState compared
 * with gameTime, and each finished animation calls back into Game to end it. Surface callbacks
 * signal whatever waits on Game.surfaceMonitor through flags, updateStatusBar refreshes the stored
 * status strings, and destroySurface releases the bitmaps.
 */
package com.ixsanor.sol2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.lang.ref.WeakReference;

/**
 * Keeps two drawing layers: a static board cached in animationCacheBitmap and reused while
 * useAnimationCache is true, and per-frame items drawn on the screen canvas. allowAnimationCache
 * records whether the cache bitmaps exist at all; when it is false, every frame redraws the whole
 * board directly.
 */
public class GameSurface extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Durations are compared with gameTime minus an animation start stamp, so they share the units
	 * of gameState.gameTime. Dividing the elapsed amount by a duration gives the 0..1 progress
	 * that is fed to the interpolators.
	 */
	public final static float WASTE_STACK_DURATION = 400;
	public final static float FLIP_CARD_DURATION = 300;
	public final static float TRANSLATE_CARD_DURATION = 320;
	/**
	 * The activity is held weakly so this view does not keep it reachable; each method fetches it
	 * again with get() before use.
	 */
	private WeakReference<Game> gameReference;
	public final static int MAX_ALPHA = 255;
	/**
	 * FLIP_SKEW_AMOUNT is the peak vertical skew of a flipping card and also the midpoint used to
	 * shape its lift arc. FLIP_SKEW_TRANSLATE_AMOUNT sets how far down, as a share of half the
	 * card height, the face side starts before settling.
	 */
	public final static float FLIP_SKEW_AMOUNT = 0.5F;
	public final static float FLIP_SKEW_TRANSLATE_AMOUNT = 0.55F;
	public final static float DECK_TO_WASTE_DURATION = 400;
	public final static float WASTE_TO_DECK_DURATION = 400;
	public final static float OVERSHOOT_TENSION = 1.0F;
	
	/**
	 * card, delta, i, j, normalizedTime, dx, dy, offsetX and offsetY are scratch fields shared by
	 * all drawing steps of a frame. Loops in renderGameSurface keep their counters in i and j, so
	 * no helper called inside such a loop may change them.
	 */
	private String card;
	
	private long delta;

	private int i;
	private int j;
	private float normalizedTime;
	
	private int cardSuit;
	private char cardNumber;
	private int numCards;
	
	/**
	 * Set by onSizeChanged. The constructor's parameters of the same names size the cache bitmap
	 * instead.
	 */
	public float surfaceWidth;
	public float surfaceHeight;
	
	private float dx;
	private float dy;
	
	private LinearInterpolator linearInterpolator;
	private AccelerateInterpolator accelerateInterpolator;
	
	/**
	 * Static scratch state of getElapsedTime, shared by all instances; the constructor replaces
	 * result with a fresh buffer.
	 */
	public static int seconds;
	public static int minutes;
	public static int hours;
	public static boolean hasHours;
	public static StringBuffer result = new StringBuffer();

	private OvershootInterpolator overshootInterpolator;
	/**
	 * wasteCardCopy, flipCardCopy and touchCardsCopy each hold one read of the matching gameState
	 * field, so the loop that follows works on that single reference.
	 */
	private String[] wasteCardCopy;
	
	private String flipCardCopy;
	
	private StringBuffer touchCardsCopy;
	
	private Paint paint;

	/**
	 * Three bitmap and canvas pairs, one per card that can fly between deck and waste. Index j
	 * into wasteCard also picks the pair, so wasteCard may hold at most three cards.
	 */
	private Canvas wasteCardCanvas[];
	private Bitmap wasteCardBitmap[];
	private float offsetX;
	private float offsetY;
	
	/**
	 * Off-screen target for the single in-place flip animation.
	 */
	private Bitmap flipCardBitmap;
	private Canvas flipCardCanvas;
	
	public boolean useAnimationCache;
	private boolean allowAnimationCache;
	
	private Bitmap animationCacheBitmap;
	private Canvas animationCacheCanvas;
	
	/**
	 * Holds an image of the dragged stack, rendered when the static layer is rebuilt. The source
	 * and destination rectangles are trimmed to the stack height each time.
	 */
	private Bitmap cardCacheBitmap;
	private Canvas cardCacheCanvas;
	private Rect cardCacheSource;
	private RectF cardCacheDestination;

	public static final String NEGATIVE = "-";
	
	public static final char COLON = ':';
	
	public static final String DOLLAR = "$";

	public static final String NEGATIVE_DOLLAR = "-$";

	public static final char ZERO = '0';

	/**
	 * Rank character that drawCard checks to choose the two-glyph layout.
	 */
	public static final char TEN = 'T';
		
	/**
	 * Built by updateStatusBar and drawn every frame; the constructor calls updateStatusBar so
	 * they are set before the first frame.
	 */
	public String scoreString;
	public String timeString;
	public String movesString;
	
	@SuppressWarnings("deprecation")
	public GameSurface(Context context, float surfaceWidth, float surfaceHeight) {
		super(context);
		getHolder().addCallback(this);
		
		// The context must be a Game activity; any other context fails this cast with
		// ClassCastException.
		Game gameActivity = (Game)context;
		
		gameReference = new WeakReference<Game>(gameActivity);
		
		// One Paint serves all drawing. Its colour, size and alignment are set just before each
		// use, so every step must set what it needs rather than rely on an earlier state.
		paint = new Paint();
		paint.setTypeface(gameActivity.klondike.gameFont);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setAlpha(MAX_ALPHA);
		
		accelerateInterpolator = new AccelerateInterpolator();
		linearInterpolator = new LinearInterpolator();
		overshootInterpolator = new OvershootInterpolator(OVERSHOOT_TENSION);
		
		// The bitmap is 1.5 card heights tall because drawFlippedCard's vertical skew and downward
		// translate push the drawing below the card's own height.
		flipCardBitmap = Bitmap.createBitmap((int)gameActivity.klondike.cardWidth, (int)(gameActivity.klondike.cardHeight * 1.5F), Bitmap.Config.ARGB_8888);
		flipCardCanvas = new Canvas(flipCardBitmap);
		
		wasteCardBitmap = new Bitmap[3];
		wasteCardCanvas = new Canvas[3];
		
		for (int i = 0; i < wasteCardBitmap.length; i++) {
			wasteCardBitmap[i] = Bitmap.createBitmap((int)gameActivity.klondike.cardWidth, (int)(gameActivity.klondike.cardHeight * 1.5F), Bitmap.Config.ARGB_8888);
			wasteCardCanvas[i] = new Canvas(wasteCardBitmap[i]);
		}
		
		// Resets the static buffer shared with getElapsedTime before updateStatusBar formats the
		// time through it.
		result = new StringBuffer();
		
		// Fills scoreString, timeString and movesString so renderGameSurface never draws null
		// text.
		updateStatusBar();
		
		allowAnimationCache = false;
		useAnimationCache = false;
		
		//the cache bitmaps are optional; without enough memory everything is drawn directly
		try {
			animationCacheBitmap = Bitmap.createBitmap((int)surfaceWidth, (int)surfaceHeight, Bitmap.Config.ARGB_8888);
			animationCacheCanvas = new Canvas(animationCacheBitmap);
			// Tall enough for a dragged stack of 13 cards (one full card plus 12 shownDistance
			// steps), with one spare pixel in each direction.
			cardCacheBitmap = Bitmap.createBitmap((int)(gameActivity.klondike.cardWidth + 1), (int)(gameActivity.klondike.cardHeight + 12 * gameActivity.klondike.shownDistance + 1), Bitmap.Config.ARGB_8888);
			cardCacheCanvas = new Canvas(cardCacheBitmap);
			
			// The destination starts the same size as the source, so the stack is copied one pixel
			// to one pixel; per frame only its position changes, through offsetTo.
			cardCacheSource = new Rect(0, 0, cardCacheBitmap.getWidth(), cardCacheBitmap.getHeight());
			cardCacheDestination = new RectF(0, 0, cardCacheBitmap.getWidth(), cardCacheBitmap.getHeight());
			
			allowAnimationCache = true;
			useAnimationCache = false;
		} catch (OutOfMemoryError e) {
			allowAnimationCache = false;
			useAnimationCache = false;
			animationCacheBitmap = null;
			animationCacheCanvas = null;
		}
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Stores the laid-out size in the public fields, since the surface can end up a different
		// size from the values the constructor used for the cache bitmap.
		surfaceWidth = width;
		surfaceHeight = height;
		
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		getHolder().setFormat(PixelFormat.RGBA_8888);
		
		Game gameActivity = gameReference.get();
	
		//wake up gameSurfaceView to run
		gameActivity.surfaceDrawPaused = false;
		gameActivity.surfaceReady = true;

		// Both flags are set before notify, so a thread woken from surfaceMonitor.wait sees the
		// surface as ready; notify wakes only one waiting thread.
		synchronized(gameActivity.surfaceMonitor) {
			gameActivity.surfaceMonitor.notify();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Game gameActivity = gameReference.get();
				
		//flag to thread that the surface can no longer be used
		gameActivity.surfaceReady = false;
	}
	
	/**
	 * Size changes are taken from onSizeChanged, so there is nothing to do here.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	/**
	 * Draws one frame; a null canvas draws nothing. Order: rebuild the static layer if needed,
	 * copy it to the screen, then status text, waste spread, deck and waste flips, the in-place
	 * flip, and the dragged cards last so they lie on top.
	 */
	public void renderGameSurface(Canvas canvas) {
		if (canvas != null) {
			Game gameActivity = gameReference.get();
			
			// Without a cache, the static-layer code below writes through animationCacheCanvas
			// straight to the screen canvas.
			if (allowAnimationCache == false) {
				animationCacheCanvas = canvas;
			}
			
			// True when there is no cache, or when the cache exists but useAnimationCache was
			// cleared to mark it stale. For example, with allow true and use true this block is
			// skipped and the cached bitmap is copied below.
			if (allowAnimationCache && useAnimationCache == false || allowAnimationCache == false) {
				animationCacheCanvas.drawBitmap(gameActivity.klondike.background, 0, 0, paint);
				
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(gameActivity.klondike.statusTextSize);
				paint.setColor(Klondike.STATUS_SHADOW_COLOR);

				// Each label is drawn twice, first as a shadow copy shifted by statusShadowOffset
				// and then as the text itself. The time label follows settings.hideTimer.
				animationCacheCanvas.drawText(gameActivity.klondike.scoreLabel, gameActivity.klondike.scoreLabelOffset[Game.X] + gameActivity.klondike.statusShadowOffset, gameActivity.klondike.scoreLabelOffset[Game.Y] + gameActivity.klondike.statusShadowOffset, paint);
				animationCacheCanvas.drawText(gameActivity.klondike.movesLabel, gameActivity.klondike.movesLabelOffset[Game.X] + gameActivity.klondike.statusShadowOffset, gameActivity.klondike.movesLabelOffset[Game.Y] + gameActivity.klondike.statusShadowOffset, paint); 
				if (gameActivity.settings.hideTimer == false)
					animationCacheCanvas.drawText(gameActivity.klondike.timeLabel, gameActivity.klondike.timeLabelOffset[Game.X] + gameActivity.klondike.statusShadowOffset, gameActivity.klondike.timeLabelOffset[Game.Y] + gameActivity.klondike.statusShadowOffset, paint);
				
				paint.setColor(Klondike.STATUS_TEXT_COLOR_2);
				
				animationCacheCanvas.drawText(gameActivity.klondike.scoreLabel, gameActivity.klondike.scoreLabelOffset[Game.X], gameActivity.klondike.scoreLabelOffset[Game.Y], paint);
				animationCacheCanvas.drawText(gameActivity.klondike.movesLabel, gameActivity.klondike.movesLabelOffset[Game.X], gameActivity.klondike.movesLabelOffset[Game.Y], paint); 
				if (gameActivity.settings.hideTimer == false)
					animationCacheCanvas.drawText(gameActivity.klondike.timeLabel, gameActivity.klondike.timeLabelOffset[Game.X], gameActivity.klondike.timeLabelOffset[Game.Y], paint);
				
				paint.setTextAlign(Paint.Align.CENTER);
				
				// Empty foundations, tableau columns, waste and deck each get a holder outline
				// with a caption; cards drawn later cover the non-empty ones.
				for (i = 0; i < 4; i++) {
					if (gameActivity.klondikeState.getNumCards(gameActivity.klondikeState.foundations[i]) == 0) {
						animationCacheCanvas.drawBitmap(gameActivity.klondike.cardHolder, gameActivity.klondike.foundationLocation[i][Game.X], gameActivity.klondike.foundationLocation[i][Game.Y], paint);
						paint.setColor(Klondike.HOLDER_TEXT_COLOR);
						paint.setTextSize(gameActivity.klondike.holderTextSize);
						animationCacheCanvas.drawText(gameActivity.klondike.foundationHolder, gameActivity.klondike.foundationLocation[i][Game.X] + gameActivity.klondike.holderOffset[Game.X], gameActivity.klondike.foundationLocation[i][Game.Y] + gameActivity.klondike.holderOffset[Game.Y], paint);
					}
				}
				for (i = 0; i < 7; i++) {
					if (gameActivity.klondikeState.getNumCards(gameActivity.klondikeState.tabs[i]) == 0) {
						animationCacheCanvas.drawBitmap(gameActivity.klondike.cardHolder, gameActivity.klondike.tableauLocation[i][Game.X], gameActivity.klondike.tableauLocation[i][Game.Y], paint);
						paint.setColor(Klondike.HOLDER_TEXT_COLOR);
						paint.setTextSize(gameActivity.klondike.holderTextSize);
						animationCacheCanvas.drawText(gameActivity.klondike.tableauHolder, gameActivity.klondike.tableauLocation[i][Game.X] + gameActivity.klondike.holderOffset[Game.X], gameActivity.klondike.tableauLocation[i][Game.Y] + gameActivity.klondike.holderOffset[Game.Y], paint);
					}
				}
				
				if (gameActivity.klondikeState.getNumCards(gameActivity.klondikeState.waste) == 0) {
					animationCacheCanvas.drawBitmap(
							gameActivity.klondike.cardHolder, 
							gameActivity.klondike.wasteLocation[Game.X], 
							gameActivity.klondike.wasteLocation[Game.Y], 
							paint);
					paint.setColor(Klondike.HOLDER_TEXT_COLOR);
					paint.setTextSize(gameActivity.klondike.holderTextSize);
					animationCacheCanvas.drawText(
							gameActivity.klondike.wasteHolder, 
							gameActivity.klondike.wasteLocation[Game.X] + gameActivity.klondike.holderOffset[Game.X],
							gameActivity.klondike.wasteLocation[Game.Y] + gameActivity.klondike.holderOffset[Game.Y], 
							paint);
				}
				
				if (gameActivity.klondikeState.getNumCards(gameActivity.klondikeState.deck) == 0) {
					
					animationCacheCanvas.drawBitmap(gameActivity.klondike.cardHolder, gameActivity.klondike.deckLocation[Game.X], gameActivity.klondike.deckLocation[Game.Y], paint);
					paint.setColor(Klondike.HOLDER_TEXT_COLOR);
					paint.setTextSize(gameActivity.klondike.holderTextSize);
					
					animationCacheCanvas.drawText(
							gameActivity.klondike.deckHolder, 
							gameActivity.klondike.deckLocation[Game.X] + gameActivity.klondike.holderOffset[Game.X],
							gameActivity.klondike.deckLocation[Game.Y] + gameActivity.klondike.holderOffset[Game.Y], 
							paint);
				}
				
				// Only the top card of each foundation and of wasteStack is visible, so only
				// getLastCard is drawn. A non-empty deck shows one card back.
				for (i = 0; i < gameActivity.klondikeState.foundations.length; i++) {
					if (gameActivity.klondikeState.getNumCards(gameActivity.klondikeState.foundations[i]) > 0) {
						card = gameActivity.klondikeState.getLastCard(gameActivity.klondikeState.foundations[i]);
						drawCard(gameActivity, animationCacheCanvas, card, gameActivity.klondike.foundationLocation[i][Game.X], gameActivity.klondike.foundationLocation[i][Game.Y]);
					}
				}
				
				if (gameActivity.klondikeState.getNumCards(gameActivity.klondikeState.wasteStack) > 0) {
					card = gameActivity.klondikeState.getLastCard(gameActivity.klondikeState.wasteStack);
					drawCard(gameActivity, animationCacheCanvas, card, gameActivity.klondike.wasteLocation[Game.X], gameActivity.klondike.wasteLocation[Game.Y]);
				}
				
				if (gameActivity.klondikeState.getNumCards(gameActivity.klondikeState.deck) > 0) {
					animationCacheCanvas.drawBitmap(gameActivity.klondike.cardHidden, gameActivity.klondike.deckLocation[Game.X], gameActivity.klondike.deckLocation[Game.Y], paint);
				}
				
				// Columns grow downward: hidden cards advance by hiddenDistance, shown cards by
				// shownDistance, and every card except the last uses the shorter subset bitmap.
				// Example: two hidden cards then one shown card sit at 0, hiddenDistance and
				// 2*hiddenDistance, and only the last is drawn whole.
				for (i = 0; i < gameActivity.klondikeState.tabs.length; i++) {
					offsetY = 0;
					numCards = gameActivity.klondikeState.getNumCards(gameActivity.klondikeState.tabs[i]);
					for (j = 0; j < numCards; j++) {
						card = gameActivity.klondikeState.getCard(gameActivity.klondikeState.tabs[i], j);
						if (gameActivity.klondikeState.getCardState(card) == KlondikeState.HIDDEN) {
							animationCacheCanvas.drawBitmap(
									(j == numCards - 1) ? gameActivity.klondike.cardHidden : gameActivity.klondike.cardHiddenSubset, 
									gameActivity.klondike.tableauLocation[i][Game.X], 
									gameActivity.klondike.tableauLocation[i][Game.Y] + offsetY, 
									paint);
							offsetY += gameActivity.klondike.hiddenDistance;
						}
						if (gameActivity.klondikeState.getCardState(card) == KlondikeState.SHOWN) {
							drawCard(gameActivity, animationCacheCanvas, card, gameActivity.klondike.tableauLocation[i][Game.X], gameActivity.klondike.tableauLocation[i][Game.Y] + offsetY, j < numCards - 1);
							offsetY += gameActivity.klondike.shownDistance;
						}
					}
				}
				
				
				// The bevel and bottom strip appear only in portrait with buttons visible. In
				// landscape the buttons are drawn whatever isHidingButtons says.
				if (gameActivity.isHidingButtons == false && gameActivity.isPortraitMode == true) {
					animationCacheCanvas.drawBitmap(gameActivity.klondike.boardBevel, 0, gameActivity.klondike.boardBevelOffset, paint); 
					animationCacheCanvas.drawBitmap(gameActivity.klondike.boardBottom, 0, gameActivity.klondike.boardBottomOffset, paint);
				}
				
				if (gameActivity.isHidingButtons == false || gameActivity.isPortraitMode == false) {
					animationCacheCanvas.drawBitmap(gameActivity.klondike.button, gameActivity.klondike.buttonNewOffset[Game.X], gameActivity.klondike.buttonNewOffset[Game.Y], paint);
					animationCacheCanvas.drawBitmap(gameActivity.klondike.button, gameActivity.klondike.buttonAutoOffset[Game.X], gameActivity.klondike.buttonAutoOffset[Game.Y], paint);
					animationCacheCanvas.drawBitmap(gameActivity.klondike.button, gameActivity.klondike.buttonUndoOffset[Game.X], gameActivity.klondike.buttonUndoOffset[Game.Y], paint);
					
					// Same shadow-then-text pattern as the labels, using each button's offset plus
					// a shared text offset.
					paint.setTextSize(gameActivity.klondike.buttonTextSize);
					
					paint.setColor(Klondike.BUTTON_SHADOW_COLOR);
					animationCacheCanvas.drawText(
							gameActivity.klondike.buttonNewString, 
							gameActivity.klondike.buttonNewOffset[Game.X] + gameActivity.klondike.buttonTextOffset[Game.X] + gameActivity.klondike.buttonShadowOffset, 
							gameActivity.klondike.buttonNewOffset[Game.Y] + gameActivity.klondike.buttonTextOffset[Game.Y] + gameActivity.klondike.buttonShadowOffset , 
							paint);
    				animationCacheCanvas.drawText(
    						gameActivity.klondike.buttonAutoString, 
    						gameActivity.klondike.buttonAutoOffset[Game.X] + gameActivity.klondike.buttonTextOffset[Game.X] + gameActivity.klondike.buttonShadowOffset, 
    						gameActivity.klondike.buttonAutoOffset[Game.Y] + gameActivity.klondike.buttonTextOffset[Game.Y] + gameActivity.klondike.buttonShadowOffset , 
    						paint);
    				animationCacheCanvas.drawText(
    						gameActivity.klondike.buttonUndoString, 
    						gameActivity.klondike.buttonUndoOffset[Game.X] + gameActivity.klondike.buttonTextOffset[Game.X] + gameActivity.klondike.buttonShadowOffset, 
    						gameActivity.klondike.buttonUndoOffset[Game.Y] + gameActivity.klondike.buttonTextOffset[Game.Y] + gameActivity.klondike.buttonShadowOffset , 
    						paint);
    				
    				paint.setColor(Klondike.BUTTON_TEXT_COLOR);
    				animationCacheCanvas.drawText(
    						gameActivity.klondike.buttonNewString, 
    						gameActivity.klondike.buttonNewOffset[Game.X] + gameActivity.klondike.buttonTextOffset[Game.X], 
    						gameActivity.klondike.buttonNewOffset[Game.Y] + gameActivity.klondike.buttonTextOffset[Game.Y] , 
    						paint);
    				animationCacheCanvas.drawText(
    						gameActivity.klondike.buttonAutoString, 
    						gameActivity.klondike.buttonAutoOffset[Game.X] + gameActivity.klondike.buttonTextOffset[Game.X], 
    						gameActivity.klondike.buttonAutoOffset[Game.Y] + gameActivity.klondike.buttonTextOffset[Game.Y] , 
    						paint);
    				animationCacheCanvas.drawText(
    						gameActivity.klondike.buttonUndoString, 
    						gameActivity.klondike.buttonUndoOffset[Game.X] + gameActivity.klondike.buttonTextOffset[Game.X], 
    						gameActivity.klondike.buttonUndoOffset[Game.Y] + gameActivity.klondike.buttonTextOffset[Game.Y] , 
    						paint);
				}
				
				// The dragged stack is pre-rendered only when the static layer is rebuilt, and
				// frames reuse this image while the cache stays valid. The clear removes the
				// previous stack's pixels first.
				if (allowAnimationCache) {
					touchCardsCopy = gameActivity.gameState.touchCards;
					if (gameActivity.gameState.touchCards != null) {
						offsetY = 0;
						numCards = gameActivity.klondikeState.getNumCards(touchCardsCopy);
						cardCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						for (i = 0; i < numCards; i++) {
							card = gameActivity.klondikeState.getCard(touchCardsCopy, i);
							drawCard(gameActivity, cardCacheCanvas, card, 0, offsetY, i < numCards - 1);
							offsetY += gameActivity.klondike.shownDistance;
						}	
						
						// After the loop, offsetY equals the card count times shownDistance. The
						// destination height is set to the source height so the later draw is
						// unscaled.
						cardCacheSource.bottom = (int)(offsetY + gameActivity.klondike.cardHeight + 1); //only account for +1 in bottom
						cardCacheDestination.bottom = cardCacheDestination.top + cardCacheSource.height();
					}
				}
			
				// Marks the static layer valid; it keeps being reused until useAnimationCache is
				// set back to false.
				useAnimationCache = true;
			}
			
			if (allowAnimationCache && useAnimationCache) {
				canvas.drawBitmap(animationCacheBitmap, 0, 0, paint);
			}
			
			// Score, moves and time are drawn every frame on top of the static layer, shadow
			// first.
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(gameActivity.klondike.statusTextSize);
			paint.setColor(Klondike.STATUS_SHADOW_COLOR);
			
			canvas.drawText(scoreString, gameActivity.klondike.scoreOffset[Game.X] + gameActivity.klondike.statusShadowOffset, gameActivity.klondike.scoreOffset[Game.Y] + gameActivity.klondike.statusShadowOffset, paint);
			canvas.drawText(movesString, gameActivity.klondike.movesOffset[Game.X] + gameActivity.klondike.statusShadowOffset, gameActivity.klondike.movesOffset[Game.Y] + gameActivity.klondike.statusShadowOffset, paint); 
			if (gameActivity.settings.hideTimer == false)
				canvas.drawText(timeString, gameActivity.klondike.timeOffset[Game.X] + gameActivity.klondike.statusShadowOffset, gameActivity.klondike.timeOffset[Game.Y] + gameActivity.klondike.statusShadowOffset, paint);
			
			paint.setColor(Klondike.STATUS_TEXT_COLOR_1);
			
			canvas.drawText(scoreString, gameActivity.klondike.scoreOffset[Game.X], gameActivity.klondike.scoreOffset[Game.Y], paint);
			canvas.drawText(movesString, gameActivity.klondike.movesOffset[Game.X], gameActivity.klondike.movesOffset[Game.Y], paint);
			if (gameActivity.settings.hideTimer == false)
				canvas.drawText(timeString, gameActivity.klondike.timeOffset[Game.X], gameActivity.klondike.timeOffset[Game.Y], paint);
			
			paint.setTextAlign(Paint.Align.CENTER);
			
			// Waste cards normally sit wasteDistance apart. While a deck-to-waste animation runs,
			// card i is drawn at wasteLocation + i*wasteDistance*(1 - p), where p is the overshoot
			// progress, so the spread closes onto wasteLocation. Example with wasteDistance 20:
			// card 2 starts at +40 and ends at +0. The overshoot curve passes 1 before settling,
			// so cards briefly go past the pile spot.
			for (i = 0; i < gameActivity.klondikeState.getNumCards(gameActivity.klondikeState.waste); i++) {
				dy = 0;
				dx = 0;
					
				//support spread out deck in animations for wasteStack
				if (gameActivity.gameState.wasteAnimationTime != Game.NO_ANIMATION) {
					delta = gameActivity.gameState.gameTime - gameActivity.gameState.wasteAnimationTime;
					
					//check if we're reversing time
	    		    if (delta < 0)
	    		    	delta = 0;
					
					if (delta < DECK_TO_WASTE_DURATION) {
						normalizedTime = delta / DECK_TO_WASTE_DURATION;
						
						dx = -i * gameActivity.klondike.wasteDistance * overshootInterpolator.getInterpolation(normalizedTime);
					} else if (delta >= DECK_TO_WASTE_DURATION) {
						dx = -i * gameActivity.klondike.wasteDistance;
					}
				} 
				
				card = gameActivity.klondikeState.getCard(gameActivity.klondikeState.waste, i);
				drawCard(gameActivity, canvas, card, gameActivity.klondike.wasteLocation[Game.X] + i * gameActivity.klondike.wasteDistance + dx, gameActivity.klondike.wasteLocation[Game.Y]);
			}

			// Read once, so both animation blocks below work on the same array for this frame.
			wasteCardCopy = gameActivity.gameState.wasteCard;
			
			//flip a card from deck to waste stack
			if (gameActivity.gameState.wasteAnimationTime != Game.NO_ANIMATION) {
				delta = gameActivity.gameState.gameTime - gameActivity.gameState.wasteAnimationTime;
				
    			//check if we're reversing time
    		    if (delta < 0)
    		    	delta = 0;
				
				// Each card flies from deckLocation to its own waste slot along the overshoot
				// curve and turns face up through drawFlippedCard. The drawing order reverses at
				// the halfway point: with three cards it is 2,1,0 up to progress 0.5 and 0,1,2
				// after, so a different card is on top once the faces show.
				for (i = 0; i < wasteCardCopy.length; i++) {
					normalizedTime = delta / DECK_TO_WASTE_DURATION;
					
					j = i;
					if (normalizedTime <= 0.5F) {
						j = wasteCardCopy.length - 1 - i;
					}
					
					if (delta < DECK_TO_WASTE_DURATION) {
						offsetX = (gameActivity.klondike.wasteLocation[Game.X] + j * gameActivity.klondike.wasteDistance - gameActivity.klondike.deckLocation[Game.X]) * overshootInterpolator.getInterpolation(normalizedTime);
						offsetY = (gameActivity.klondike.wasteLocation[Game.Y] - gameActivity.klondike.deckLocation[Game.Y]) * overshootInterpolator.getInterpolation(normalizedTime);
						drawFlippedCard(gameActivity, canvas, wasteCardCanvas[j], wasteCardBitmap[j], wasteCardCopy[j], gameActivity.klondike.deckLocation[Game.X] + offsetX, gameActivity.klondike.deckLocation[Game.Y] + offsetY, normalizedTime, false);
					} else if (delta >= DECK_TO_WASTE_DURATION) {
						drawCard(gameActivity, canvas, wasteCardCopy[j], gameActivity.klondike.wasteLocation[Game.X] + j * gameActivity.klondike.wasteDistance, gameActivity.klondike.wasteLocation[Game.Y]); //done with animation, keep card here
					}
				}
				
				// The end callback runs after the final positions have been drawn once, so the
				// frame that finishes the animation still shows the cards in place.
				if (delta >= DECK_TO_WASTE_DURATION) {
					gameActivity.endDeckToWasteFlip();
				}
			}
			
			//flip a card from waste stack to deck
			if (gameActivity.gameState.deckAnimationTime != Game.NO_ANIMATION) {
				delta = gameActivity.gameState.gameTime - gameActivity.gameState.deckAnimationTime;
				
    			//check if we're reversing time
    		    if (delta < 0)
    		    	delta = 0;
				
				// Reverse move: cards fly from their waste slots to deckLocation with inverseFlip
				// set, turning from face to back. The drawing order is 0,1,2 up to progress 0.5
				// and 2,1,0 after. Each finished card is drawn as a card back on the deck.
				for (i = 0; i < wasteCardCopy.length; i++) {
					normalizedTime = delta / WASTE_TO_DECK_DURATION;
					
					j = i;
					if (normalizedTime > 0.5F) {
						j = wasteCardCopy.length - 1 - i;
					}
					
					if (delta < WASTE_TO_DECK_DURATION) {
						offsetX = (gameActivity.klondike.deckLocation[Game.X] - (gameActivity.klondike.wasteLocation[Game.X] + j * gameActivity.klondike.wasteDistance)) * overshootInterpolator.getInterpolation(normalizedTime);
						offsetY = (gameActivity.klondike.deckLocation[Game.Y] - gameActivity.klondike.wasteLocation[Game.Y]) * overshootInterpolator.getInterpolation(normalizedTime);
						drawFlippedCard(gameActivity, canvas, wasteCardCanvas[j], wasteCardBitmap[j], wasteCardCopy[j], gameActivity.klondike.wasteLocation[Game.X] + j * gameActivity.klondike.wasteDistance + offsetX, gameActivity.klondike.wasteLocation[Game.Y] + offsetY, normalizedTime, true);
					} else if (delta >= WASTE_TO_DECK_DURATION) {
						canvas.drawBitmap(gameActivity.klondike.cardHidden, gameActivity.klondike.deckLocation[Game.X], gameActivity.klondike.deckLocation[Game.Y], paint); //done with animation, keep card here
					}
				}
				
				if (delta >= WASTE_TO_DECK_DURATION) {
					gameActivity.endWasteToDeckFlip();
				}
			}
			
			flipCardCopy = gameActivity.gameState.flipCard;
			//flip a single card in place
			if (flipCardCopy != null && gameActivity.gameState.flipAnimationTime != Game.NO_ANIMATION) {
				delta = gameActivity.gameState.gameTime - gameActivity.gameState.flipAnimationTime;
				
    			//check if we're reversing time
    		    if (delta < 0)
    		    	delta = 0;
				
    		    // Past FLIP_CARD_DURATION, progress stays at 1, so the card is drawn fully face up
    		    // at flipCardX, flipCardY on every later frame while flipAnimationTime is set.
    		    normalizedTime = 1.0F;
    		    
    		    if (delta < FLIP_CARD_DURATION) {
    				normalizedTime = delta / FLIP_CARD_DURATION;
    		    }
    		    
				drawFlippedCard(
						gameActivity, 
						canvas, 
						flipCardCanvas, 
						flipCardBitmap, 
						flipCardCopy, 
						gameActivity.gameState.flipCardX, 
						gameActivity.gameState.flipCardY, 
						normalizedTime, 
						false);
			}
    		
			// The stack's top-left corner is the touch point minus touchOffset, keeping the grab
			// point under the finger.
			touchCardsCopy = gameActivity.gameState.touchCards;
			if (gameActivity.gameState.touchCards != null) {
				dy = 0;
				dx = 0;
				
				// A translate animation slides the stack from the touch position to
				// translateCardX/Y. At progress p it is offset by (target - start)*overshoot(p),
				// and it sits exactly on the target once the duration has passed. Example: start x
				// 100 and target 160 give a finished dx of 60, so the stack is drawn at 160.
				if (gameActivity.gameState.translateAnimationTime != Game.NO_ANIMATION) {
	    			delta = gameActivity.gameState.gameTime - gameActivity.gameState.translateAnimationTime;
	    			
	    			//check if we're reversing time
	    		    if (delta < 0)
	    		    	delta = 0;

	    			if (delta < TRANSLATE_CARD_DURATION) {
	    				normalizedTime = delta / TRANSLATE_CARD_DURATION;
	    				dx = (gameActivity.gameState.translateCardX - (gameActivity.gameState.touchX - gameActivity.gameState.touchOffsetX)) * overshootInterpolator.getInterpolation(normalizedTime);
	    				dy = (gameActivity.gameState.translateCardY - (gameActivity.gameState.touchY - gameActivity.gameState.touchOffsetY)) * overshootInterpolator.getInterpolation(normalizedTime);
	    			} else if (delta >= TRANSLATE_CARD_DURATION) {
	    				//done with animation interpolation
	    				dx = gameActivity.gameState.translateCardX - (gameActivity.gameState.touchX - gameActivity.gameState.touchOffsetX);
	    				dy = gameActivity.gameState.translateCardY - (gameActivity.gameState.touchY - gameActivity.gameState.touchOffsetY);
	    			}
	    		}
				
				// With a valid cache the whole stack is one bitmap draw at the moved destination.
				// Otherwise each card is drawn again, every card but the last as a subset.
				if (allowAnimationCache && useAnimationCache) {
					cardCacheDestination.offsetTo(gameActivity.gameState.touchX - gameActivity.gameState.touchOffsetX + dx, gameActivity.gameState.touchY - gameActivity.gameState.touchOffsetY + dy);
					canvas.drawBitmap(cardCacheBitmap, cardCacheSource, cardCacheDestination, paint);
				} else {
					offsetY = 0;
					numCards = gameActivity.klondikeState.getNumCards(touchCardsCopy);
					for (i = 0; i < numCards; i++) {
						card = gameActivity.klondikeState.getCard(touchCardsCopy, i);
						drawCard(gameActivity, canvas, card, gameActivity.gameState.touchX - gameActivity.gameState.touchOffsetX + dx, gameActivity.gameState.touchY - gameActivity.gameState.touchOffsetY + offsetY + dy, i < numCards - 1);
						offsetY += gameActivity.klondike.shownDistance;
					}
				}
				// delta is the value computed above for this translation, so endTranslation runs
				// only after the stack has been drawn at its target.
				if (gameActivity.gameState.translateAnimationTime != Game.NO_ANIMATION) {
    				if (delta >= TRANSLATE_CARD_DURATION) {
    					gameActivity.endTranslation();
    				}
				}
			}
		}
	}
	
	/**
	 * Draws one face-up card at x,y. The blank is the full card or, for a card covered by the next
	 * one, the subset strip; clubs and spades get black text and the other suits red. The large
	 * suit image is skipped on subsets, while the rank and small suit are always drawn.
	 */
	private void drawCard(Game gameActivity, Canvas canvas, String card, float x, float y, boolean onSubset) {
		canvas.drawBitmap(onSubset ? gameActivity.klondike.cardBlankSubset : gameActivity.klondike.cardBlank, x, y, paint);

		paint.setColor(((gameActivity.klondikeState.getCardSuit(card) == KlondikeState.CLUBS || gameActivity.klondikeState.getCardSuit(card) == KlondikeState.SPADES) ? Klondike.COLOR_BLACK : Klondike.COLOR_RED));
		paint.setTextSize(gameActivity.klondike.cardNumberTextSize);
		
		cardNumber = gameActivity.klondikeState.getCardNumber(card);
		cardSuit = gameActivity.klondikeState.getCardSuitValue(card);
		
		// Rank 'T' is drawn as two separate glyphs, cardNumber1 and cardNumber0, shifted left and
		// right of the rank position by cardNumberOffset10. Other ranks index cardNumbers with
		// getCardValue minus one, so value 1 uses entry 0.
		if (cardNumber == TEN) {
			canvas.drawText(gameActivity.klondike.cardNumber1, gameActivity.klondike.cardNumberOffset[Game.X] + x - gameActivity.klondike.cardNumberOffset10, gameActivity.klondike.cardNumberOffset[Game.Y] + y, paint);
			canvas.drawText(gameActivity.klondike.cardNumber0, gameActivity.klondike.cardNumberOffset[Game.X] + x + gameActivity.klondike.cardNumberOffset10, gameActivity.klondike.cardNumberOffset[Game.Y] + y, paint);
		} else {
			canvas.drawText(gameActivity.klondike.cardNumbers[KlondikeState.getCardValue(cardNumber) - 1], gameActivity.klondike.cardNumberOffset[Game.X] + x, gameActivity.klondike.cardNumberOffset[Game.Y] + y, paint);
		}
		
		if (onSubset == false) {
			canvas.drawBitmap(gameActivity.klondike.cardSuit[cardSuit], gameActivity.klondike.suitOffset[Game.X] + x, gameActivity.klondike.suitOffset[Game.Y] + y, paint);
		}
		
		canvas.drawBitmap(gameActivity.klondike.cardSuitSmall[cardSuit], gameActivity.klondike.suitSmallOffset[Game.X] + x, gameActivity.klondike.suitSmallOffset[Game.Y] + y, paint); 
	
	}
	
	/**
	 * Full-card form, used for piles and for animated card faces.
	 */
	private void drawCard(Game gameActivity, Canvas canvas, String card, float x, float y) {
		drawCard(gameActivity, canvas, card, x, y, false);
	}
	
	//each animated card is drawn through its own canvas and bitmap
	private void drawFlippedCard(Game gameActivity, Canvas canvas, Canvas flipCardCanvas, Bitmap flipCardBitmap, String card, float x, float y, float normalizedTime, boolean inverseFlip) {
		// Renders card into the given off-screen pair, then copies that bitmap onto canvas. The
		// pair is reused every frame, so clearing its pixels and resetting its matrix keeps the
		// previous transform and image from carrying over. In the first half of the progress the
		// card back narrows to nothing about the card centre while its skew grows. In the second
		// half the face widens from zero, its skew returns to 0 and its downward shift falls away.
		flipCardCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		flipCardCanvas.setMatrix(null);
		
		//must flip card to reveal card back (then translate (bounce effect) and flip card to show card front
		
		offsetY = normalizedTime - FLIP_SKEW_AMOUNT;
		
		//run the flip backwards when the card starts face up
		if (inverseFlip) {
			normalizedTime = 1F - normalizedTime;
		}
		
		// Example: progress 0.25 doubles to 0.5, so the back is drawn at half width with skew
		// 0.25.
		if (normalizedTime <= 0.5F) {
			normalizedTime *= 2;
			flipCardCanvas.scale((1.0F - linearInterpolator.getInterpolation(normalizedTime)), 1.0F, gameActivity.klondike.cardBounds[Game.X] / 2.0F, gameActivity.klondike.cardBounds[Game.Y] / 2.0F);
			flipCardCanvas.skew(0.0F, FLIP_SKEW_AMOUNT * linearInterpolator.getInterpolation(normalizedTime));
			
			flipCardCanvas.drawBitmap(gameActivity.klondike.cardHidden, 0, 0, paint);
		} else { //slightly bounce the card when animating
			// Example: progress 0.75 maps to 0.5, so the face is drawn at half width with skew
			// -0.25.
			normalizedTime -= 0.5F;
			normalizedTime *= 2;
			
			// The shift starts at 0.275 card heights (0.5 times 0.55) and reaches 0 at the end.
			// The accelerate curve removes it slowly at first, so at half progress about 0.206
			// card heights remain.
			flipCardCanvas.translate(0.0f, (0.5f * gameActivity.klondike.cardHeight * FLIP_SKEW_TRANSLATE_AMOUNT) - (accelerateInterpolator.getInterpolation(normalizedTime) * (0.5f * gameActivity.klondike.cardHeight * FLIP_SKEW_TRANSLATE_AMOUNT)));
			flipCardCanvas.scale(linearInterpolator.getInterpolation(normalizedTime), 1.0F, gameActivity.klondike.cardBounds[Game.X] / 2.0F, gameActivity.klondike.cardBounds[Game.Y] / 2.0F);
			flipCardCanvas.skew(0.0F, linearInterpolator.getInterpolation(normalizedTime) * FLIP_SKEW_AMOUNT - FLIP_SKEW_AMOUNT);

			drawCard(gameActivity, flipCardCanvas, card, 0, 0);
		}
		
		// offsetY was set from the progress before inversion and doubling, so the lift is
		// cardHeight*(0.25 - (p-0.5)^2). That is 0 at both ends, a quarter card height at p 0.5,
		// and 0.1875 card heights at p 0.25.
		canvas.drawBitmap(flipCardBitmap, x, y - gameActivity.klondike.cardHeight * ((-offsetY * offsetY) + 0.25f), paint); //lift the card along a parabolic arc during the flip
	}
	
	/**
	 * Rebuilds the three status strings from klondikeState. Rendering draws only the stored
	 * strings, so the screen changes only after this is called. In Vegas mode the Vegas score gets
	 * a dollar sign after any minus: -52 becomes "-$52" and 52 becomes "$52".
	 */
	public void updateStatusBar() {
		Game gameActivity = gameReference.get();
		
    	scoreString = Integer.toString(gameActivity.settings.isVegas ? gameActivity.klondikeState.vegasScore : gameActivity.klondikeState.score);
    	
    	if (gameActivity.settings.isVegas) {
    		if (gameActivity.klondikeState.vegasScore < 0) {
    			scoreString = scoreString.replace(NEGATIVE, NEGATIVE_DOLLAR);
    		} else {
    			scoreString = DOLLAR + scoreString;
    		}
    	}
    	
    	timeString = getElapsedTime(gameActivity.klondikeState.time);
    	
    	movesString = Integer.toString(gameActivity.klondikeState.moves);
    }
	
	/**
	 * Formats seconds into a reused static buffer. For example 3725 gives 1:02:05 and 65 gives
	 * 1:05; minutes get a leading zero only when hours are shown.
	 */
	public static String getElapsedTime(int time) {
		if (result.length() >= 1) {
			result.delete(0, result.length()); //clears StringBuffer
		}
		
		hasHours = false;

		// Example: 3605 gives hours 1, leaving 5 seconds; minutes 0 is padded to 00 because hours
		// are shown, giving 1:00:05. An input of 5 alone gives 0:05.
		hours = time / 3600;
		hasHours = (hours > 0);

		if (hasHours) {
			result.append(hours).append(COLON);
		}

		time -= hours * 3600;

		minutes = time / 60;
		if (minutes < 10 && hasHours) {
			result.append(ZERO);
		}
		result.append(minutes).append(COLON);

		seconds = time - minutes * 60;
		if (seconds < 10) {
			result.append(ZERO);
		}
		result.append(seconds);
		
		// toString returns a new String, so later calls that reuse result do not alter strings
		// already returned.
		return result.toString();
	}
	
	/**
	 * Recycles the bitmaps and drops the canvases, so render and flip drawing must have stopped
	 * before this runs. The cache bitmaps are recycled only when they were allocated.
	 */
	public void destroySurface() {
		//free bitmaps and canvas objects
		
		flipCardBitmap.recycle();
		flipCardBitmap = null;
		flipCardCanvas = null;
		
		for (int i = 0; i < wasteCardBitmap.length; i++) {
			wasteCardBitmap[i].recycle();
			wasteCardBitmap[i] = null;
			wasteCardCanvas[i] = null;
		}
		wasteCardBitmap = null;
		wasteCardCanvas = null;
		
		if (allowAnimationCache) {
			animationCacheBitmap.recycle();
			animationCacheBitmap = null;
			animationCacheCanvas = null;
			cardCacheBitmap.recycle();
			cardCacheBitmap = null;
			cardCacheCanvas = null;
		}
	}
	
}
