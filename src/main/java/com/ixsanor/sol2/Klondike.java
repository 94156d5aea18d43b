/*
 * Builds, once per instance, every pixel size, position, string and scaled bitmap needed to draw a
 * Klondike board for one screen size, orientation, draw mode and card-back choice. The constructor
 * converts each design-unit constant through Game.toPx, picking the portrait or landscape variant.
 * Bitmaps go through loadSkinImage, which decodes, scales to the target pixel size and retries
 * with coarser sampling when memory runs out. Results sit in public fields; the constructor must
 * fill cardHidden, cardBlank and the two subset distances before it cuts the strip bitmaps from
 * them. resetWasteLocation later moves only the waste pile, and destroy drops the bitmap and font
 * references.
 */
package com.ixsanor.sol2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Holds Klondike objects such as card positions and images.
 */
public class Klondike {

	/**
	 * All float sizes and positions below are design units, not pixels. Game.toPx converts each
	 * one, with Game.X passed for horizontal values and Game.Y for vertical ones.
	 */
	public static final float CARD_WIDTH = 70;
	/**
	 * The card bitmaps cardBlank, cardHidden and cardHolder are all scaled to this 70 by 93 unit
	 * size, and cardWidth and cardHeight repeat the same conversion.
	 */
	public static final float CARD_HEIGHT = 93;
	
	/**
	 * Three units narrower and four units shorter than the card itself; in this class the pair is
	 * only converted into cardBounds.
	 */
	public static final float CARD_BOUNDS_WIDTH = 67;
	public static final float CARD_BOUNDS_HEIGHT = 89;
	
	/**
	 * The bevel and bottom strips span 480 units, the same width as the portrait board, before
	 * toPx scaling.
	 */
	public static final float BOARD_BEVEL_WIDTH = 480;
	public static final float BOARD_BEVEL_HEIGHT = 106;
	
	public static final float BOARD_BOT_WIDTH = 480;
	public static final float BOARD_BOT_HEIGHT = 71;
	
	/**
	 * Shared by all three buttons, since one button bitmap is drawn at each of three offsets.
	 */
	public static final float BUTTON_WIDTH = 140;
	public static final float BUTTON_HEIGHT = 81;

	/**
	 * Size and offset of the large suit image; the offsets are relative to a card's corner, not to
	 * the screen.
	 */
	public static final float SUIT_WIDTH = 40;
	public static final float SUIT_HEIGHT = 45;
	public static final float SUIT_OFFSET_X = 15;
	public static final float SUIT_OFFSET_Y = 35;
	
	/**
	 * The small suit image is about half the large one, 20 by 22 units against 40 by 45.
	 */
	public static final float SUIT_SMALL_WIDTH = 20;
	public static final float SUIT_SMALL_HEIGHT = 22;
	public static final float SUIT_SMALL_OFFSET_X = 38;
	public static final float SUIT_SMALL_OFFSET_Y = 10;
	
	/**
	 * HOLDER_TEXT_COLOR and the other int colors are packed ARGB with a fully opaque alpha byte.
	 */
	public static final float HOLDER_OFFSET_X = 34;
	public static final float HOLDER_OFFSET_Y = 55;
	public static final float HOLDER_TEXT_SIZE = 27;
	public static final int HOLDER_TEXT_COLOR = 0xFF66975E;
	
	public static final float CARD_NUMBER_OFFSET_X = 20;
	public static final float CARD_NUMBER_OFFSET_Y = 32;
	/**
	 * Converted on the horizontal axis like CARD_NUMBER_OFFSET_X, and stored apart from the
	 * cardNumberOffset pair.
	 */
	public static final float CARD_NUMBER_OFFSET_10 = 6;
	public static final float CARD_NUMBER_TEXT_SIZE = 30;
	
	/**
	 * Vertical steps between stacked cards; HIDDEN_SUBSET_DISTANCE and SHOWN_SUBSET_DISTANCE also
	 * set the pixel heights of the strips cut from the hidden and blank card bitmaps, so neither
	 * may exceed the card height or Bitmap.createBitmap throws IllegalArgumentException.
	 */
	public static final float HIDDEN_DISTANCE = 11;
	public static final float HIDDEN_SUBSET_DISTANCE = 16;
	public static final float SHOWN_DISTANCE = 36;
	public static final float SHOWN_SUBSET_DISTANCE = 41;
	public static final float WASTE_DISTANCE = 34;
	
	/**
	 * Vertical positions, scaled on Game.Y like the other heights.
	 */
	public static final float BOARD_BEVEL_OFFSET = 625;
	/**
	 * The bottom strip starts at 730 units, below the bevel, which starts at 625.
	 */
	public static final float BOARD_BOT_OFFSET = 730;
	
	/**
	 * In landscape the deck sits at the top right at (724, 10); in portrait it is at (411, 85),
	 * the same x as the seventh tableau column.
	 */
	public static final float DECK_LOCATION_Y_PORTRAIT = 85;
	public static final float DECK_LOCATION_Y_LANDSCAPE = 10;
	public static final float DECK_LOCATION_X_PORTRAIT = 411;
	public static final float DECK_LOCATION_X_LANDSCAPE = 724;
	
	public static final float WASTE_LOCATION_Y_PORTRAIT = 85;
	public static final float WASTE_LOCATION_Y_LANDSCAPE = 115;
	/**
	 * In portrait the one-card waste at 343 is one 68-unit column step left of the deck at 411,
	 * and the three-card waste at 275 is two steps left; for example 275 + 2 * 34 (WASTE_DISTANCE)
	 * = 343.
	 */
	public static final float WASTE_LOCATION_3_X_PORTRAIT = 275;
	public static final float WASTE_LOCATION_3_X_LANDSCAPE = 656;
	public static final float WASTE_LOCATION_1_X_PORTRAIT = 343;
	public static final float WASTE_LOCATION_1_X_LANDSCAPE = 724;
	
	/**
	 * A zero Y distance in portrait keeps the four foundations in one row; in landscape the
	 * 94-unit Y step, combined with the 68-unit X step, forms a two-by-two block.
	 */
	public static final float FOUNDATION_DISTANCE_X_PORTRAIT = 68;
	public static final float FOUNDATION_DISTANCE_Y_PORTRAIT = 0;
	public static final float FOUNDATION_DISTANCE_X_LANDSCAPE = 68;
	public static final float FOUNDATION_DISTANCE_Y_LANDSCAPE = 94;
	public static final float FOUNDATION_LOCATION_X_PORTRAIT = 3;
	public static final float FOUNDATION_LOCATION_Y_PORTRAIT = 85;
	public static final float FOUNDATION_LOCATION_X_LANDSCAPE = 656;
	public static final float FOUNDATION_LOCATION_Y_LANDSCAPE = 220;
	
	/**
	 * Both orientations step tableau columns by 68 units, which is two units less than CARD_WIDTH.
	 */
	public static final float TABLEAU_DISTANCE_PORTRAIT = 68;
	public static final float TABLEAU_DISTANCE_LANDSCAPE = 68;
	public static final float TABLEAU_LOCATION_X_PORTRAIT = 3;
	public static final float TABLEAU_LOCATION_Y_PORTRAIT = 180;
	public static final float TABLEAU_LOCATION_X_LANDSCAPE = 175;
	public static final float TABLEAU_LOCATION_Y_LANDSCAPE = 10;
	
	/**
	 * Top-left corners of the three buttons: a row along the bottom at y 650 in portrait, and a
	 * column at x 10 in landscape.
	 */
	public static final float BUTTON_NEW_OFFSET_X_LANDSCAPE = 10;
	public static final float BUTTON_NEW_OFFSET_Y_LANDSCAPE = 220;
	public static final float BUTTON_NEW_OFFSET_X_PORTRAIT = 20;
	public static final float BUTTON_NEW_OFFSET_Y_PORTRAIT = 650;
	public static final float BUTTON_UNDO_OFFSET_X_LANDSCAPE = 10;
	public static final float BUTTON_UNDO_OFFSET_Y_LANDSCAPE = 380;
	public static final float BUTTON_UNDO_OFFSET_X_PORTRAIT = 325;
	public static final float BUTTON_UNDO_OFFSET_Y_PORTRAIT = 650;
	public static final float BUTTON_AUTO_OFFSET_X_LANDSCAPE = 10;
	public static final float BUTTON_AUTO_OFFSET_Y_LANDSCAPE = 300;
	public static final float BUTTON_AUTO_OFFSET_X_PORTRAIT = 173;
	public static final float BUTTON_AUTO_OFFSET_Y_PORTRAIT = 650;
	
	/**
	 * Text offsets are measured from a button's top-left corner.
	 */
	public static final float BUTTON_TEXT_SIZE = 25;
	public static final float BUTTON_TEXT_OFFSET_X = 66;
	public static final float BUTTON_TEXT_OFFSET_Y = 42;
	
	/**
	 * The shadow is drawn the same distance away on both axes but scaled only vertically (Game.Y).
	 */
	public static final float BUTTON_SHADOW_OFFSET = 2.5f;
	public static final int BUTTON_TEXT_COLOR = 0xFFF7F7B5;
	public static final int BUTTON_SHADOW_COLOR = 0xFF311E02;
	
	/**
	 * Card face colors for red and black suits, opaque ARGB.
	 */
	public static final int COLOR_RED = 0xFF992029;
	public static final int COLOR_BLACK = 0xFF000000;
	
	/**
	 * Two text colors and a shadow color for the status line; all three are opaque ARGB.
	 */
	public static final float STATUS_TEXT_SIZE = 17;
	public static final float STATUS_SHADOW_OFFSET = 1.5f;
	public static final int STATUS_TEXT_COLOR_1 = 0xFFF7F7B5;
	public static final int STATUS_TEXT_COLOR_2 = 0xFFAD8F55;
	public static final int STATUS_SHADOW_COLOR = 0xFF390C00;
	
	/**
	 * Label offsets and value offsets come in pairs, e.g. portrait score label at x 17 and its
	 * value at x 107, both on the same 40-unit line.
	 */
	public static final float SCORE_LABEL_OFFSET_X_LANDSCAPE = 12;
	public static final float SCORE_LABEL_OFFSET_Y_LANDSCAPE = 40;
	public static final float SCORE_LABEL_OFFSET_X_PORTRAIT = 17;
	public static final float SCORE_LABEL_OFFSET_Y_PORTRAIT = 40;
	public static final float TIME_LABEL_OFFSET_X_LANDSCAPE = 12;
	public static final float TIME_LABEL_OFFSET_Y_LANDSCAPE = 80;
	public static final float TIME_LABEL_OFFSET_X_PORTRAIT = 185;
	public static final float TIME_LABEL_OFFSET_Y_PORTRAIT = 40;
	public static final float MOVES_LABEL_OFFSET_X_LANDSCAPE = 12;
	public static final float MOVES_LABEL_OFFSET_Y_LANDSCAPE = 120;
	public static final float MOVES_LABEL_OFFSET_X_PORTRAIT = 342;
	public static final float MOVES_LABEL_OFFSET_Y_PORTRAIT = 40;
	public static final float SCORE_OFFSET_X_LANDSCAPE = 95;
	public static final float SCORE_OFFSET_Y_LANDSCAPE = 40;
	public static final float SCORE_OFFSET_X_PORTRAIT = 107;
	public static final float SCORE_OFFSET_Y_PORTRAIT = 40;
	public static final float TIME_OFFSET_X_LANDSCAPE = 95;
	public static final float TIME_OFFSET_Y_LANDSCAPE = 80;
	public static final float TIME_OFFSET_X_PORTRAIT = 260;
	public static final float TIME_OFFSET_Y_PORTRAIT = 40;
	public static final float MOVES_OFFSET_X_LANDSCAPE = 95;
	public static final float MOVES_OFFSET_Y_LANDSCAPE = 120;
	public static final float MOVES_OFFSET_X_PORTRAIT = 432;
	public static final float MOVES_OFFSET_Y_PORTRAIT = 40;
	
	/**
	 * Every Bitmap field below holds an image already scaled to its on-screen pixel size, so it
	 * can be drawn without further scaling.
	 */
	public Bitmap background;
	public Bitmap cardBlank;
	/**
	 * Top strip of cardBlank, shownSubsetDistance pixels tall, cut in the constructor.
	 */
	public Bitmap cardBlankSubset;
	public Bitmap cardHidden;
	/**
	 * Top strip of cardHidden, hiddenSubsetDistance pixels tall.
	 */
	public Bitmap cardHiddenSubset;
	public Bitmap cardHolder;
	
	public Bitmap boardBevel;
	public Bitmap boardBottom;
	/**
	 * Pixel y positions of the two board strips; no x offset is stored for them.
	 */
	public float boardBevelOffset;
	public float boardBottomOffset;
	
	public Bitmap button;
	/**
	 * Two-element arrays indexed by Game.X and Game.Y, in pixels.
	 */
	public float[] buttonNewOffset;
	public float[] buttonAutoOffset;
	public float[] buttonUndoOffset;
	public float buttonTextSize;
	public float buttonShadowOffset;
	public float[] buttonTextOffset;
	public String buttonNewString;
	public String buttonAutoString;
	public String buttonUndoString;
	/**
	 * Button rectangles in pixels, each sized from the scaled button bitmap and moved to its
	 * button's offset.
	 */
	public RectF buttonNewBounds;
	public RectF buttonAutoBounds;
	public RectF buttonUndoBounds;
	
	public float cardWidth;
	public float cardHeight;
	/**
	 * Pixel width and height of the card bounds, indexed by Game.X and Game.Y.
	 */
	public float[] cardBounds;
	
	public Typeface gameFont;

	public float[] deckLocation;
	public float[] wasteLocation;
	/**
	 * One [x, y] pair for each of the 4 foundations.
	 */
	public float[][] foundationLocation;
	/**
	 * One [x, y] pair for each of the 7 tableau columns.
	 */
	public float[][] tableauLocation;

	public String deckHolder;
	public String wasteHolder;
	public String foundationHolder;
	public String tableauHolder;
	public float holderTextSize;
	public float[] holderOffset;
	public int holderTextColor;
	
	public float cardNumberTextSize;
	public float[] cardNumberOffset;
	public float cardNumberOffset10;
	/**
	 * Index rank minus one: rank 1 is at index 0 and rank 13 at index 12.
	 */
	public String[] cardNumbers;
	public String cardNumber1;
	public String cardNumber0;
	
	/**
	 * Both arrays use the suit order club, diamond, heart, spade.
	 */
	public Bitmap[] cardSuit;
	public Bitmap[] cardSuitSmall;
	public float[] suitOffset;
	public float[] suitSmallOffset;
	
	public float hiddenDistance;
	public float hiddenSubsetDistance;
	public float shownDistance;
	public float shownSubsetDistance;
	public float wasteDistance;
	
	public float statusTextSize;
	public float statusShadowOffset;
	
	public float[] scoreLabelOffset;
	public float[] timeLabelOffset;
	public float[] movesLabelOffset;
	public float[] scoreOffset;
	public float[] timeOffset;
	public float[] movesOffset;
	public String scoreLabel;
	public String timeLabel;
	public String movesLabel;
	
	/**
	 * Kept so that resetWasteLocation can reconvert positions without being passed the screen size
	 * again.
	 */
	public float screenWidth;
	public float screenHeight;
	
	/**
	 * savedDraw equal to 3 picks the three-card waste position and any other value the one-card
	 * position; savedSkin must be 0 to 4 to index the five card backs, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public Klondike(Context context, int savedDraw, int savedSkin,
			boolean portrait, float screenWidth, float screenHeight) {
		// The background loaded next is scaled straight to the screen size in pixels, without
		// toPx, so it fills the screen whatever the design layout.
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		// Load graphics
		background = this.loadSkinImage(context, R.drawable.game_bg,
			screenWidth, screenHeight);
		cardBlank = this.loadSkinImage(context, R.drawable.game_card_blank,
			Game.toPx(CARD_WIDTH, Game.X, screenWidth, screenHeight),
			Game.toPx(CARD_HEIGHT, Game.Y, screenWidth, screenHeight));
		// savedSkin selects the card back from a five-element array built inline: red, green,
		// blue, purple, pink.
		cardHidden = this.loadSkinImage(context,
			(new int[] {R.drawable.game_card_hidden_red, R.drawable.game_card_hidden_green,
				R.drawable.game_card_hidden_blue, R.drawable.game_card_hidden_purple,
				R.drawable.game_card_hidden_pink})[savedSkin],
			Game.toPx(CARD_WIDTH, Game.X, screenWidth, screenHeight),
			Game.toPx(CARD_HEIGHT, Game.Y, screenWidth, screenHeight));
		cardHolder = this.loadSkinImage(context, R.drawable.game_card_holder,
			Game.toPx(CARD_WIDTH, Game.X, screenWidth, screenHeight),
			Game.toPx(CARD_HEIGHT, Game.Y, screenWidth, screenHeight));
		
		boardBevel = this.loadSkinImage(context, R.drawable.board_bevel,
				Game.toPx(BOARD_BEVEL_WIDTH, Game.X, screenWidth, screenHeight),
				Game.toPx(BOARD_BEVEL_HEIGHT, Game.Y, screenWidth, screenHeight));
		boardBottom = this.loadSkinImage(context, R.drawable.board_bot,
				Game.toPx(BOARD_BOT_WIDTH, Game.X, screenWidth, screenHeight),
				Game.toPx(BOARD_BOT_HEIGHT, Game.Y, screenWidth, screenHeight));
		// These are y positions, so they are scaled on Game.Y like heights.
		boardBevelOffset = Game.toPx(BOARD_BEVEL_OFFSET, Game.Y, screenWidth, screenHeight);
		boardBottomOffset = Game.toPx(BOARD_BOT_OFFSET, Game.Y, screenWidth, screenHeight);
		
		button = this.loadSkinImage(context, R.drawable.button,
				Game.toPx(BUTTON_WIDTH, Game.X, screenWidth, screenHeight),
				Game.toPx(BUTTON_HEIGHT, Game.Y, screenWidth, screenHeight));
		
		// The three offset arrays must exist before the indexed stores below.
		buttonNewOffset = new float[2];
		buttonAutoOffset = new float[2];
		buttonUndoOffset = new float[2];
		
		buttonNewOffset[Game.X] = Game.toPx(portrait ? BUTTON_NEW_OFFSET_X_PORTRAIT : BUTTON_NEW_OFFSET_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
		buttonNewOffset[Game.Y] = Game.toPx(portrait ? BUTTON_NEW_OFFSET_Y_PORTRAIT : BUTTON_NEW_OFFSET_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		buttonAutoOffset[Game.X] = Game.toPx(portrait ? BUTTON_AUTO_OFFSET_X_PORTRAIT : BUTTON_AUTO_OFFSET_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
		buttonAutoOffset[Game.Y] = Game.toPx(portrait ? BUTTON_AUTO_OFFSET_Y_PORTRAIT : BUTTON_AUTO_OFFSET_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		buttonUndoOffset[Game.X] = Game.toPx(portrait ? BUTTON_UNDO_OFFSET_X_PORTRAIT : BUTTON_UNDO_OFFSET_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
		buttonUndoOffset[Game.Y] = Game.toPx(portrait ? BUTTON_UNDO_OFFSET_Y_PORTRAIT : BUTTON_UNDO_OFFSET_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		buttonTextSize = Game.toPx(BUTTON_TEXT_SIZE, Game.Y, screenWidth, screenHeight);
		buttonShadowOffset = Game.toPx(BUTTON_SHADOW_OFFSET, Game.Y, screenWidth, screenHeight);
		buttonTextOffset = new float[2];
		buttonTextOffset[Game.X] = Game.toPx(BUTTON_TEXT_OFFSET_X, Game.X, screenWidth, screenHeight);
		buttonTextOffset[Game.Y] = Game.toPx(BUTTON_TEXT_OFFSET_Y, Game.Y, screenWidth, screenHeight);
		buttonNewString = context.getString(R.string.button_new);
		buttonAutoString = context.getString(R.string.button_auto);
		buttonUndoString = context.getString(R.string.button_undo);
		// The template is sized from the scaled bitmap's integer width and height, so the bounds
		// match what is drawn; each button gets its own copy, so offsetTo on one does not move the
		// others, and offsetTo keeps the width and height.
		RectF buttonBounds = new RectF(0, 0, button.getWidth(), button.getHeight());
		buttonNewBounds = new RectF(buttonBounds);
		buttonNewBounds.offsetTo(buttonNewOffset[Game.X], buttonNewOffset[Game.Y]);
		buttonAutoBounds = new RectF(buttonBounds);
		buttonAutoBounds.offsetTo(buttonAutoOffset[Game.X], buttonAutoOffset[Game.Y]);
		buttonUndoBounds = new RectF(buttonBounds);
		buttonUndoBounds.offsetTo(buttonUndoOffset[Game.X], buttonUndoOffset[Game.Y]);
		
		// Set game card width and height
		cardWidth = Game.toPx(CARD_WIDTH, Game.X, screenWidth, screenHeight);
		// Uses the same toPx conversion the card bitmaps were scaled with.
		cardHeight = Game.toPx(CARD_HEIGHT, Game.Y, screenWidth, screenHeight);
		cardBounds = new float[2];
		cardBounds[Game.X] = Game.toPx(CARD_BOUNDS_WIDTH, Game.X, screenWidth, screenHeight);
		cardBounds[Game.Y] = Game.toPx(CARD_BOUNDS_HEIGHT, Game.Y, screenWidth, screenHeight);
		
		// Import tpb font
		gameFont = Typeface.createFromAsset(context.getAssets(), "tpb.ttf");
		
		// Set deck location
		deckLocation = new float[2];
		// The ternary inside each toPx call chooses the orientation's design value before
		// conversion, so one call serves both layouts.
		deckLocation[Game.X] = Game.toPx(portrait ? DECK_LOCATION_X_PORTRAIT : DECK_LOCATION_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
		deckLocation[Game.Y] = Game.toPx(portrait ? DECK_LOCATION_Y_PORTRAIT : DECK_LOCATION_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		
		// Set waste location
		wasteLocation = new float[2];
		// The y position is the same in both branches; only x depends on the draw mode.
		if(savedDraw == 3) {
			wasteLocation[Game.X] = Game.toPx(portrait ? WASTE_LOCATION_3_X_PORTRAIT : WASTE_LOCATION_3_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
			wasteLocation[Game.Y] = Game.toPx(portrait ? WASTE_LOCATION_Y_PORTRAIT : WASTE_LOCATION_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		} else {
			wasteLocation[Game.X] = Game.toPx(portrait ? WASTE_LOCATION_1_X_PORTRAIT : WASTE_LOCATION_1_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
			wasteLocation[Game.Y] = Game.toPx(portrait ? WASTE_LOCATION_Y_PORTRAIT : WASTE_LOCATION_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		}
		
		// Set foundation location
		foundationLocation = new float[4][2];
		// Worked positions in design units, portrait: i = 0 to 3 gives x 3, 71, 139, 207 at y 85.
		// Landscape: i % 2 picks the column and i / 2 the row, giving (656, 220), (724, 220),
		// (656, 314) and (724, 314).
		for(int i = 0; i < 4; i++) {
			if(portrait) {
				foundationLocation[i][Game.X] = Game.toPx(FOUNDATION_LOCATION_X_PORTRAIT, Game.X, screenWidth, screenHeight) +
						(Game.toPx(FOUNDATION_DISTANCE_X_PORTRAIT, Game.X, screenWidth, screenHeight) * i);
				foundationLocation[i][Game.Y] = Game.toPx(FOUNDATION_LOCATION_Y_PORTRAIT, Game.Y, screenWidth, screenHeight);
			} else {
				foundationLocation[i][Game.X] = Game.toPx(FOUNDATION_LOCATION_X_LANDSCAPE, Game.X, screenWidth, screenHeight) +
						(Game.toPx(FOUNDATION_DISTANCE_X_LANDSCAPE, Game.X, screenWidth, screenHeight) * (i % 2));
				foundationLocation[i][Game.Y] = Game.toPx(FOUNDATION_LOCATION_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight) +
						(Game.toPx(FOUNDATION_DISTANCE_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight) * (i / 2));
			}
		}
		
		// Set tableau location
		tableauLocation = new float[7][2];
		// Portrait columns start at x 3 and step 68, so column 6 lands at 3 + 6 * 68 = 411;
		// landscape columns run from 175 to 583.
		for(int i = 0; i < 7; i++) {
			tableauLocation[i][Game.X] = Game.toPx(portrait ? TABLEAU_LOCATION_X_PORTRAIT : TABLEAU_LOCATION_X_LANDSCAPE, Game.X, screenWidth, screenHeight) +
					(Game.toPx(portrait ? TABLEAU_DISTANCE_PORTRAIT : TABLEAU_DISTANCE_LANDSCAPE, Game.X, screenWidth, screenHeight) * i);
			tableauLocation[i][Game.Y] = Game.toPx(portrait ? TABLEAU_LOCATION_Y_PORTRAIT : TABLEAU_LOCATION_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		}
		
		// Set holder string
		deckHolder = "D";
		// One-letter labels for the empty deck, waste, foundation and tableau places, drawn with
		// holderTextSize, holderOffset and holderTextColor.
		wasteHolder = "W";
		foundationHolder = "F";
		tableauHolder = "T";
		holderTextSize = Game.toPx(HOLDER_TEXT_SIZE, Game.Y, screenWidth, screenHeight);
		holderOffset = new float[2];
		holderOffset[Game.X] = Game.toPx(HOLDER_OFFSET_X, Game.X, screenWidth, screenHeight);
		holderOffset[Game.Y] = Game.toPx(HOLDER_OFFSET_Y, Game.Y, screenWidth, screenHeight);
		
		// Set card number strings
		cardNumberTextSize = Game.toPx(CARD_NUMBER_TEXT_SIZE, Game.Y, screenWidth, screenHeight);
		cardNumberOffset = new float[2];
		cardNumberOffset[Game.X] = Game.toPx(CARD_NUMBER_OFFSET_X, Game.X, screenWidth, screenHeight);
		cardNumberOffset[Game.Y] = Game.toPx(CARD_NUMBER_OFFSET_Y, Game.Y, screenWidth, screenHeight);
		cardNumberOffset10 = Game.toPx(CARD_NUMBER_OFFSET_10, Game.X, screenWidth, screenHeight);
		// Ranks run 1 to 13 inclusive, so the loop writes index i - 1; KlondikeState.getCardNumber
		// yields one char per rank, made into a one-character string here.
		cardNumbers = new String[13];
		for(int i = 1; i <= 13; i++) {
			cardNumbers[i - 1] = Character.toString(KlondikeState.getCardNumber(i));
		}
		// Separate one-character strings for the digits "1" and "0", kept apart from the
		// cardNumbers table.
		cardNumber1 = "1";
		cardNumber0 = "0";
		
		// Load suits
		int[] RES_SUIT = {R.drawable.suit_club, R.drawable.suit_diamond,
				R.drawable.suit_heart, R.drawable.suit_spade};
		// RES_SUIT and RES_SUIT_SMALL must keep the same suit order, since one index reads both.
		int[] RES_SUIT_SMALL = {R.drawable.suit_small_club, R.drawable.suit_small_diamond,
				R.drawable.suit_small_heart, R.drawable.suit_small_spade};
		cardSuit = new Bitmap[4];
		cardSuitSmall = new Bitmap[4];
		// Each suit loads two bitmaps; all eight loads go through loadSkinImage and fall back to a
		// 1x1 bitmap on repeated out-of-memory errors.
		for(int suit = 0; suit < 4; suit++) {
			cardSuit[suit] = this.loadSkinImage(context, RES_SUIT[suit],
					Game.toPx(SUIT_WIDTH, Game.X, screenWidth, screenHeight),
					Game.toPx(SUIT_HEIGHT, Game.Y, screenWidth, screenHeight));
			cardSuitSmall[suit] = this.loadSkinImage(context, RES_SUIT_SMALL[suit],
					Game.toPx(SUIT_SMALL_WIDTH, Game.X, screenWidth, screenHeight),
					Game.toPx(SUIT_SMALL_HEIGHT, Game.Y, screenWidth, screenHeight));
		}
		suitOffset = new float[2];
		suitOffset[Game.X] = Game.toPx(SUIT_OFFSET_X, Game.X, screenWidth, screenHeight);
		suitOffset[Game.Y] = Game.toPx(SUIT_OFFSET_Y, Game.Y, screenWidth, screenHeight);
		suitSmallOffset = new float[2];
		suitSmallOffset[Game.X] = Game.toPx(SUIT_SMALL_OFFSET_X, Game.X, screenWidth, screenHeight);
		suitSmallOffset[Game.Y] = Game.toPx(SUIT_SMALL_OFFSET_Y, Game.Y, screenWidth, screenHeight);
		
		// Set tableau and waste distances
		hiddenDistance = Game.toPx(HIDDEN_DISTANCE, Game.Y, screenWidth, screenHeight);
		// These four spacings are set before the strip cuts below, which read hiddenSubsetDistance
		// and shownSubsetDistance.
		hiddenSubsetDistance = Game.toPx(HIDDEN_SUBSET_DISTANCE, Game.Y, screenWidth, screenHeight);
		shownDistance = Game.toPx(SHOWN_DISTANCE, Game.Y, screenWidth, screenHeight);
		shownSubsetDistance = Game.toPx(SHOWN_SUBSET_DISTANCE, Game.Y, screenWidth, screenHeight);
		// Unlike the other spacings, this one is scaled on the horizontal axis (Game.X), so the waste
		// pile spreads sideways while tableau cards step downwards.
		wasteDistance = Game.toPx(WASTE_DISTANCE, Game.X, screenWidth, screenHeight);
		
		// Cut top strips of the hidden and blank cards
		cardHiddenSubset = Bitmap.createBitmap(cardHidden, 0, 0,
			cardHidden.getWidth(), (int) hiddenSubsetDistance);
		// The cast to int truncates the strip height, and the strip always starts at the top edge
		// (y 0) of the source card.
		cardBlankSubset = Bitmap.createBitmap(cardBlank, 0, 0,
			cardBlank.getWidth(), (int) shownSubsetDistance);

		// Load status values
		statusTextSize = Game.toPx(STATUS_TEXT_SIZE, Game.Y, screenWidth, screenHeight);
		statusShadowOffset = Game.toPx(STATUS_SHADOW_OFFSET, Game.Y, screenWidth, screenHeight);
		
		// Each status element gets its own two-element array; the values depend only on
		// orientation, not on draw mode.
		scoreLabelOffset = new float[2];
		scoreLabelOffset[Game.X] = Game.toPx(portrait ? SCORE_LABEL_OFFSET_X_PORTRAIT : SCORE_LABEL_OFFSET_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
		scoreLabelOffset[Game.Y] = Game.toPx(portrait ? SCORE_LABEL_OFFSET_Y_PORTRAIT : SCORE_LABEL_OFFSET_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		timeLabelOffset = new float[2];
		timeLabelOffset[Game.X] = Game.toPx(portrait ? TIME_LABEL_OFFSET_X_PORTRAIT : TIME_LABEL_OFFSET_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
		timeLabelOffset[Game.Y] = Game.toPx(portrait ? TIME_LABEL_OFFSET_Y_PORTRAIT : TIME_LABEL_OFFSET_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		movesLabelOffset = new float[2];
		movesLabelOffset[Game.X] = Game.toPx(portrait ? MOVES_LABEL_OFFSET_X_PORTRAIT : MOVES_LABEL_OFFSET_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
		movesLabelOffset[Game.Y] = Game.toPx(portrait ? MOVES_LABEL_OFFSET_Y_PORTRAIT : MOVES_LABEL_OFFSET_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		scoreOffset = new float[2];
		scoreOffset[Game.X] = Game.toPx(portrait ? SCORE_OFFSET_X_PORTRAIT : SCORE_OFFSET_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
		scoreOffset[Game.Y] = Game.toPx(portrait ? SCORE_OFFSET_Y_PORTRAIT : SCORE_OFFSET_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		timeOffset = new float[2];
		timeOffset[Game.X] = Game.toPx(portrait ? TIME_OFFSET_X_PORTRAIT : TIME_OFFSET_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
		timeOffset[Game.Y] = Game.toPx(portrait ? TIME_OFFSET_Y_PORTRAIT : TIME_OFFSET_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		movesOffset = new float[2];
		movesOffset[Game.X] = Game.toPx(portrait ? MOVES_OFFSET_X_PORTRAIT : MOVES_OFFSET_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
		movesOffset[Game.Y] = Game.toPx(portrait ? MOVES_OFFSET_Y_PORTRAIT : MOVES_OFFSET_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		// Label strings come from string resources, so they follow the device locale.
		scoreLabel = context.getString(R.string.score_label);
		timeLabel = context.getString(R.string.time_label);
		movesLabel = context.getString(R.string.moves_label);
	}
	
	// Loads and scales a drawable, retrying after garbage collection on out-of-memory;
	// falls back to a 1x1 bitmap.
	private Bitmap loadSkinImage(Context context, int resource,
			float newWidth, float newHeight) {
		// Starts null so the catch path can loop without a value from an earlier failed attempt.
		Bitmap image = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A full decode is needed, since the pixels are scaled just below.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// At most 32 attempts; each out-of-memory error raises the sample size by one, and the
		// decoder rounds non-power-of-two sample sizes down, so several attempts can decode at the
		// same size.
		while(options.inSampleSize <= 32) {
			try {
				// decoded afresh, at the sample size of this attempt, rather than taken from the
				// resources' cached drawable, whose bitmap is shared and must not be recycled
				image = BitmapFactory.decodeResource(context.getResources(), resource, options);
				// The scale factors are taken from the decoded size, so the result always reaches
				// newWidth by newHeight however coarse the sampling; e.g. a 140 px source with
				// newWidth 70 gives 0.5.
				float scaleWidth = newWidth / image.getWidth();
				float scaleHeight = newHeight / image.getHeight();
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap newImage = Bitmap.createBitmap(image, 0, 0,
					image.getWidth(), image.getHeight(), matrix, true);
				// The unscaled source is recycled once the scaled copy exists, so only newImage
				// may be used after this point; an unscaled copy may be the source itself.
				if(newImage != image) {
					image.recycle();
				}
				return newImage;
			} catch (OutOfMemoryError error) {
				// Requests a collection before the next, smaller decode; the failed attempt's
				// partial image is not kept.
				System.gc();
				options.inSampleSize++;
			}
		}
		// Reached only after the sample size passes 32, so callers always get a non-null bitmap,
		// even if it is a single pixel.
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}
	
	/* ----- RESET ----- */
	
	public void resetWasteLocation(int savedDraw, boolean portrait) {
		// Repeats the constructor's waste rule with the stored screen size; a new array is
		// allocated, so any caller holding the old wasteLocation array keeps the old coordinates.
		wasteLocation = new float[2];
		if(savedDraw == 3) {
			wasteLocation[Game.X] = Game.toPx(portrait ? WASTE_LOCATION_3_X_PORTRAIT : WASTE_LOCATION_3_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
			wasteLocation[Game.Y] = Game.toPx(portrait ? WASTE_LOCATION_Y_PORTRAIT : WASTE_LOCATION_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		} else {
			wasteLocation[Game.X] = Game.toPx(portrait ? WASTE_LOCATION_1_X_PORTRAIT : WASTE_LOCATION_1_X_LANDSCAPE, Game.X, screenWidth, screenHeight);
			wasteLocation[Game.Y] = Game.toPx(portrait ? WASTE_LOCATION_Y_PORTRAIT : WASTE_LOCATION_Y_LANDSCAPE, Game.Y, screenWidth, screenHeight);
		}
	}
	
	/**
	 * Drops references only and does not call recycle; afterwards the bitmap, suit and font fields
	 * are null, and a second call finds cardSuit null.
	 */
	public void destroy() {
		// Release images
		background = null;
		cardBlank = null;
		cardBlankSubset = null;
		cardHidden = null;
		cardHiddenSubset = null;
		cardHolder = null;
		button = null;
		boardBevel = null;
		boardBottom = null;
		// Entries are cleared before the arrays themselves are dropped.
		for(int i = 0; i < cardSuit.length; i++) {
			if(cardSuit[i] != null) {
				cardSuit[i] = null;
			}
		}
		cardSuit = null;
		for(int i = 0; i < cardSuitSmall.length; i++) {
			if(cardSuitSmall[i] != null) {
				cardSuitSmall[i] = null;
			}
		}
		cardSuitSmall = null;
		
		// Release fonts
		gameFont = null;
	}
}
