package com.ixsanor.sol2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stores all the state required to serialize a game.
 */
public class GameState implements Serializable {
	/**
	 * Keep this value fixed so previously serialized games still deserialize. Every field,
	 * including each KlondikeState in history, must itself be serializable for the object to be
	 * written.
	 */
	private static final long serialVersionUID = -8898189825922626962L;

	/** The pressed area (0 while the user isn't pressing anything). **/
	public int pressArea = 0;
	
	/** Indicates the first card index of the pressed area. **/
	public int pressIndex1 = -1;
	
	/** Indicates the second card index of the pressed area. **/
	public int pressIndex2 = -1;
	
	/** The released area (0 while the user isn't pressing anything). **/
	public int releaseArea = 0;
	
	/** Indicates the first card index of the released area. **/
	public int releaseIndex1 = -1;
	
	/** Indicates the second card index of the released area. **/
	public int releaseIndex2 = -1;
	
	/** The card positions of touched cards. **/
	public StringBuffer touchCards = null;
	
	/** The card that is being flipped. **/
	public String flipCard = null;
	
	/** The cards of the waste animation. **/
	public String[] wasteCard = null;
	
	/** The card positions of cards in the draw deck that are active (rendering animations). **/
	public StringBuffer deckCards = null;

	/** Animation status of touched cards (only used if touchCards != null). **/
	public long translateAnimationTime = 0;
	
	/** Animation status of the flipped card (only used if flipCard != null). **/
	public long flipAnimationTime = 0;
	
	/** Animation status of the waste cards (only used if wasteCard != null). **/
	public long wasteAnimationTime = 0;
	
	/** Animation status of the draw deck animation cards (only used if deckCards != null). **/
	public long deckAnimationTime = 0;
	
	/** The current screen X value of active cards (only used if flipCard != null). **/
	public float flipCardX;
	
	/** The current screen Y value of active cards (only used if flipCard != null). **/
	public float flipCardY;

	/** The current screen X value of active cards (only used if touchCards != null). **/
	public float translateCardX;
	
	/** The current screen Y value of active cards (only used if touchCards != null). **/
	public float translateCardY;
	
	/** The current screen X value of active cards (only used if wasteCard != null). **/
	public float[] wasteCardX;
	
	/** The current screen Y value of active cards (only used if wasteCard != null). **/
	public float[] wasteCardY;
	
	/** The last touched screen X value. **/
	public float touchX;
	
	/** The last touched screen Y value. **/
	public float touchY;
	
	/** The X offset from the center of the touched card to the touch point. **/
	public float touchOffsetX;
	
	/** The Y offset from the center of the touched card to the touch point. **/
	public float touchOffsetY;
	
	/** The system time of the current frame, in milliseconds. **/
	public long gameTime;
	
	/** The list of game states (for undo). **/
	public ArrayList<KlondikeState> history = new ArrayList<KlondikeState>();

	/** Game state indicator--is the game over (true) or not (false). **/
	public boolean isGameOver;

	/**
	 * Creates a new instance of GameState.
	 */
	public GameState(int maxWasteSize) {
						
		// After construction, history is never empty: its first entry is the initial state.
		KlondikeState newState = new KlondikeState(true);
		
		// Set before duplicate() so the stored history entry is made from the configured state.
		newState.maxWasteSize = maxWasteSize;
		
		history.add(newState.duplicate());
		
		isGameOver = false;
	}
					
}
