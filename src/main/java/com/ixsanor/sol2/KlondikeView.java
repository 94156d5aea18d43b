package com.ixsanor.sol2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

public class KlondikeView extends View
{
	/**
	 * The context is held weakly. Every handler casts get() to KlondikeGame and uses it at once,
	 * so the activity must still be alive.
	 */
	WeakReference<Context> gameContext;	

	public boolean needsPopupDismissal; 	// set to dismiss the animation popups on the next draw

	// drawing parameters
	public static float cardBaseW = 82.6f;  // the functional card x width used for placement
	public static float cardBaseH = 110.5f; // the functional card y height used for placement
	public static float cardAxisX = 37.0f; 	// the x position of where the vertical middle of the card would be
	public static float cardLetterX = 20.6f;	// the distance from the left side of the card to place a card letter
	public static float cardLetterY = 32.8f;	// the baseline to place a card letter
	public static float cardTextSize = 32;   // define the text size for card letters
	public static float cardLetter10X = 6.2f; // distance from "cardLetterX" to move a 1/0 character so the two numbers will align together properly as "10"
	public static float suitX = 14.58f;		// the distance from the left side of the card to place a large suit
	public static float suitY = 35.23f;		// the top side of the card to place a large suit (bitmaps are already properly centered)
	public static float suitW = 40.43f;		// the bitmap width of a large suit
	public static float suitH = 45.1f;		// the bitmap height of a large suit
	public static float suitSmallX = 37.66f;  // the x position of where to place the small suit icon
	public static float suitSmallY = 9.72f; 	// the y position of where to place the small suit icon
	public static float suitSmallW = 20.22f;	// the width of the small suit icon
	public static float suitSmallH = 22.55f;	// the height of the small suit icon
	public static float holderX = 32.8f;	// the distance from the left side of a card-holder to where to paint the "T", "W", "F" or "D" letters on holders
	public static float holderY = 54.67f;	// the baseline to draw the "T", "W", "F" or "D" letters on holders
	public static float boundsX = 0.85f;     // the scaling to use for card x when determining touch bounds
	public static float boundsY = 0.85f;     // the scaling to use for card y when determining touch bounds
	public static float hiddenDistance = 10.5f;	// in the tableau, the distance between hidden cards
	public static float shownDistance = 36.0f; // in the tableau, the distance between shown cards
	public static float wasteShownDistance = 34.0f; // in the waste, the distance between shown cards
	public static float foundationXP = 3.0f; // the x position where to place the foundation piles in portrait-mode
	public static float foundationYP = 9.0f;  // the base y position where to place the foundation piles in portrait-mode
	public static float tableauXP = 67.5f;   // the distance to separate horizontal elements in portrait-mode
	public static float tableauYP = 95.0f;	 // the distance to separate the waste&foundations elements from the tableau in portrait-mode
	public static float tableauXL = 20.0f;	 // the base x start position for where to place elements in landscape-mode
	public static float tableauYL = 14.0f;	 // the base y start position for where to place elements in landscape-mode
	public static float wasteYL = 100.0f;	 // the distance between the waste and foundation (and deck) in landscape-mode
	public static float foundationYL = 94.0f; // the distance between the two foundation rows in landscape-mode
	
	// touch data
	public TouchEvent t;
	public TapEvent t1;
	public TapEvent t2;
	public CardAnimation animation;
	public static int NON_ELEMENT = 0;
	public static int FOUNDATION = 1;
	public static int FOUNDATION_EMPTY = 2;
	public static int WASTE = 3;
	public static int WASTE_EMPTY = 4;
	public static int DECK = 5;
	public static int DECK_EMPTY = 6;
	public static int TABLEAU_EMPTY = 7;
	public static int TABLEAU_CARD_HIDDEN = 8;
	public static int TABLEAU_CARD_MIDDLE = 9;
	public static int TABLEAU_CARD_SHOWN = 10;
	
	// animation data
	public static int MOVE_CARD = 0;
	public static int MOVE_CARD_TABLEAU = 1;
	public static int FLIP_CARD = 2;
	public static int DECK_FLIP = 3;
	public static int WASTE_FLIP = 4;
	
	// scoring data (for standard)
	public static int WASTE_TO_TABLEAU = 5;
	public static int WASTE_TO_FOUNDATION = 10;
	public static int TABLEAU_TO_FOUNDATION = 10;
	public static int TABLEAU_FLIP_CARD = 5;
	/**
	 * Negative: taking a card off a foundation costs 15.
	 */
	public static int FOUNDATION_TO_TABLEAU = -15;	
	
	// scoring data (only for vegas)
	public static int TO_FOUNDATION_VEGAS = 5;
	public static int FROM_FOUNDATION_VEGAS = -5;
	
	// paint values
	private static Paint paint;
	
	public KlondikeView(Context context, AttributeSet set)
	{
		super(context, set);
		
		gameContext = new WeakReference<Context>(context);
		
		needsPopupDismissal = false;
		
		// "---" with -1 indexes is the empty event that means nothing is selected.
		t1 = new TapEvent(NON_ELEMENT, "---", -1, -1);
		t2 = new TapEvent(NON_ELEMENT, "---", -1, -1);   
		t = new TouchEvent(NON_ELEMENT, "---", -1, -1, -1, -1, null, null);  
		
		// paint is static and rebuilt by each new view, so every instance shares the last one
		// built. Its text size follows scalingFactor.
		paint = new Paint();
		paint.setTypeface(KlondikeGame.cardFont);        
		paint.setTextSize(cardTextSize * KlondikeGame.scalingFactor);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}
	
	/**
	 * Returns the number of cards drawn per deck touch: the running game's maxWasteSize overrides
	 * the draw setting when it is set. Layout and pass penalties depend on this value.
	 */
	public int getNumWasteCards()
	{
		int numWasteCards;
		if (KlondikeGame.currentState.maxWasteSize == 0)
		{
			numWasteCards = KlondikeGame.settings.type;
		}
		else
		{
			numWasteCards = KlondikeGame.currentState.maxWasteSize;
		}
		return numWasteCards;
	}
	
	/**
	 * Records what a finger-down hits into t, for drag, release and doubleTouch. The tableau is
	 * scanned first, then the foundations, then the top shown waste card. originalState is taken
	 * before any change so a rejected drop can restore it.
	 */
	public void touch(float x, float y)
	{
		KlondikeGame game = (KlondikeGame)gameContext.get(); 		
		KlondikeState state = KlondikeGame.currentState;
		KlondikeState originalState = KlondikeGame.currentState.duplicate();
		// nothing is touched until the scan finds a card, so no earlier touch is left in t
		t = new TouchEvent(NON_ELEMENT, "---", -1, -1, -1, -1, null, null);
	
		// scan the tableau stacks first
		int i, j;
		int numCards, numWasteCards;
		StringBuffer tableau, foundation, waste;
		String card;
		RectF bounds;
		for (i=0; i<7; i++)
		{
			// check all shown cards
			tableau = state.tabs[i];
			numCards = state.getNumCards(tableau);
			
			if (numCards > 0)
			{
				for (j=0; j<numCards; j++)
				{
					bounds = getTableauBounds(state, i, j);
					
					card = state.getCard(tableau, j);
					if (bounds.contains(x, y))
					{
						// A hidden card does not end the scan, so a shown card whose rectangle
						// also holds the point can still be found.
						if (state.getCardState(card) == KlondikeState.HIDDEN)
						{
							// hidden cards can't be picked up, keep scanning
						}
						else if (j != (numCards - 1))
						{
							// The substring from card j to the end is the run being picked up:
							// card j and everything above it.
							t = new TouchEvent(TABLEAU_CARD_MIDDLE,tableau.substring(KlondikeState.CARD_FORMAT_SIZE * j), i, j, x, y, bounds, originalState);
							return;
						}
						else
						{
							t = new TouchEvent(TABLEAU_CARD_SHOWN, state.getLastCard(tableau), i, j, x, y, bounds, originalState);
							return;
						}
					}
				}
			}
		}
		
		// scan the foundations next
		for (i=3; i>=0; i--)
		{
			foundation = state.foundations[i];
			bounds = getFoundationBounds(i);
			if( bounds.contains(x, y) )
			{
				if( state.getNumCards(foundation) > 0 )
					t = new TouchEvent(FOUNDATION, state.getLastCard(foundation), i, -1, x, y, bounds, originalState);
				// An empty foundation returns here with t still NON_ELEMENT.
				return;
			}			
		}
		
		// scan the waste pile
		numWasteCards = getNumWasteCardsShown(state);
		// i is -1 when no waste card is shown, and the bounds then lie one slot left of the first.
		i = numWasteCards - 1;
		bounds = getWasteBounds(i);
		if( bounds.contains(x,y) )
		{
			waste = state.waste;
			if( state.getNumCards(waste) > 0 )
				t = new TouchEvent(WASTE, state.getLastCard(waste), -1, -1, x, y, bounds, originalState);
			return;
		}		
		
		// finally, nothing was touched
		t = new TouchEvent(NON_ELEMENT, "---", -1, -1, -1, -1, null, null);
	}
	
	/**
	 * Handles a touch on the deck. It draws getNumWasteCards() cards onto the waste, or, when the
	 * deck is empty, turns the whole waste back into the deck. Three copies are used: state
	 * becomes the post-move state, originalState is kept in the touch event, and originalState2 is
	 * the pre-animation state. The moving cards are removed from originalState2 so they are not
	 * drawn underneath their popups. A touch outside the deck clears isAnimating and changes
	 * nothing.
	 */
	public void touchDeck(float x, float y)
	{
		KlondikeGame game = (KlondikeGame)gameContext.get(); 	
		game.isAnimating = true;
		
		KlondikeState state = KlondikeGame.currentState.duplicate();
		KlondikeState originalState = KlondikeGame.currentState.duplicate();
		animation = new CardAnimation(game, this);
		
		KlondikeState originalState2 = KlondikeGame.currentState.duplicate();
		
		// check the deck
		RectF bounds = getDeckBounds();
		if( bounds.contains(x, y) )
		{
			if (state.getNumCards(state.deck) == 0)
			{
				t = new TouchEvent(DECK_EMPTY,"---",-1,-1, x, y, bounds, originalState);
			}
			else
			{
				t = new TouchEvent(DECK, state.getLastCard(state.deck), -1, -1, x, y, bounds, originalState);		
			}
		}
		else
		{	
			game.isAnimating = false;
			return;
		}
		
		// there is a special case for vegas scoring in where if you are on draw 3 or 1 and you clicked the deck and no card animation should happen...then pretend you never touched the deck
		// so return right away. 
		if (t.type == DECK_EMPTY && KlondikeGame.settings.isVegas)
		{
			// In Vegas, draw-1 never redeals. In Vegas draw-3 the touch is ignored once passes has
			// reached 2; passes is raised on each redeal below, so at most two redeals happen in
			// that mode.
			if (KlondikeGame.currentState.maxWasteSize == 1)
			{
				game.isAnimating = false;
				return;
			}
			else if (KlondikeGame.currentState.maxWasteSize == 3 && state.passes >= 2)
			{
				game.isAnimating = false;
				return;
			}
		}
		
		if( t.type == DECK )
		{
			StringBuffer waste = state.waste;
			int i;
			String leftOverWastePile = null;
			
			// if the waste is less than 3 cards away from having to be redealt (means that there's a partial waste pile)
			// then take all those cards out and save them as a string and after we redeal...add them back to be animated
			if (state.getNumCards(state.waste) > 0 && state.getNumCards(state.deck) < 3)
			{
				leftOverWastePile = originalState2.removeFromIndex(originalState2.waste, originalState2.wasteIndex + 1);
			}
			
			int numFlips = 0;
			// getNumWasteCards() is the draw count. When the deck holds fewer cards, only those
			// are moved and numFlips records how many; for example, 2 left on draw-3 gives
			// numFlips = 2.
			for( i=0; i<getNumWasteCards(); i++ )
			{
				if (state.getNumCards(state.deck) > 0)
				{
					// The deck's last card is shifted first, so drawn cards land on the waste in
					// reverse of their deck order. The deck-flip loop below matches this by
					// sending pile card k to waste slot numFlips - 1 - k: with 3 drawn, pile card
					// 0 goes to slot 2.
					state.shiftLastCard(state.deck, waste);
					state.setCardState(waste, state.getNumCards(waste)-1, KlondikeState.SHOWN);
					numFlips++;
				}
			}
			
			// the waste index now points to the first card of the draw. 
			state.wasteIndex = state.getNumCards(state.waste) - numFlips;
        	
			// take the drawn cards off the pre-animation deck to animate the deck-flip
        	String pile = originalState2.removeFromIndex(originalState2.deck, originalState2.getNumCards(originalState2.deck) - numFlips);
        	
    		// animate the deck-flip 
        	for( i=numFlips-1; i>=0; i-- )
            	animation.add(DECK_FLIP, getDeckBounds(), getWasteBounds(i), pile.substring((numFlips - 1 - i) * KlondikeState.CARD_FORMAT_SIZE, (numFlips - 1 - i) * KlondikeState.CARD_FORMAT_SIZE + KlondikeState.CARD_FORMAT_SIZE));
    		
        	// if there was a partial pile left over. animate its movement over to the leftmost side of the waste pile as it will now become the partial stack again.
        	if( leftOverWastePile != null && leftOverWastePile.length()>0 && numFlips<3 )
        	{
        		// A 6-character leftover is 2 cards: card 1 moves from waste slot 2 and card 0
        		// from slot 1, both to slot 0.
        		int numLeftCards = leftOverWastePile.length()/KlondikeState.CARD_FORMAT_SIZE;
        		for( i=numLeftCards; i>0; i-- )
        		{
        			animation.add(MOVE_CARD, getWasteBounds(i), getWasteBounds(0), leftOverWastePile.substring((i - 1) * KlondikeState.CARD_FORMAT_SIZE, (i - 1) * KlondikeState.CARD_FORMAT_SIZE + KlondikeState.CARD_FORMAT_SIZE));
        		}
        	}
        }
		else if( t.type == DECK_EMPTY )
		{
			StringBuffer waste = state.waste;
			
			// flip the whole waste back to the deck
			state.wasteIndex = 0;
			// passes is raised before deductPassPenalty, so the penalty counts the pass being made
			// now.
			state.passes++;			
			
			deductPassPenalty(state);
			
			if (state.getNumCards(waste) > 0)
			{
				while( state.getNumCards(waste) > 0 )
				{
					// Each card is turned face down before it moves. Shifting from the waste's end
					// reverses the order a second time, which restores the deck order it was drawn
					// in.
					state.setCardState(waste, state.getNumCards(waste)-1, KlondikeState.HIDDEN);
					state.shiftLastCard(waste, state.deck);
				}
			
				// animate the last card heading back over
				animation.add(WASTE_FLIP, getWasteBounds(0), getDeckBounds(), originalState2.removeLastCard(originalState2.waste));
			}
			// Empties the pre-animation waste, so the waste is drawn empty while the single
			// WASTE_FLIP popup stands for the whole pile.
			originalState2.removeFromIndex(originalState2.waste, 0);
		}
		
		// if any valid animation reported itself as ready. move to a "touch-cleared" state and start animating
		if( animation.animationReady )
		{
			// The touch is reset, so a following drag finds a NON_ELEMENT and clears t.
			t = new TouchEvent(NON_ELEMENT, "---", -1, -1, -1, -1, null, null);
			
			state.moves++;
			game.pushState(state);
			
			// store the current game state into the animation for later unhiliting
			animation.preAnimationState = originalState2;
			animation.postAnimationState = state;
			
			// kick off the animation window
			ImageView view = (ImageView)game.findViewById(R.id.animation_parent);
			view.startAnimation(animation);
			
			game.isAnimating = true;
		}
		else
		{
			game.isAnimating = false;
		}
	}
	
	/**
	 * Starts dragging the cards recorded by touch(). Only shown, middle, waste and foundation
	 * touches can be dragged; anything else clears t. The lifted cards are removed from a copy
	 * that replaces currentState, so the view stops drawing them while the popup follows the
	 * finger.
	 */
	public void drag(float x, float y)
	{	
		if( t == null || 
			(t.type != TABLEAU_CARD_SHOWN && t.type != TABLEAU_CARD_MIDDLE && t.type != WASTE && t.type != FOUNDATION) )
		{
			t = null;
			return;
		}
		
		KlondikeGame game = (KlondikeGame)gameContext.get(); 
		game.isScrolling = true;
		KlondikeState state = KlondikeGame.currentState.duplicate();
		
		View frameLayout = game.findViewById(R.id.frame_layout);
		
		// offset to put the view at where the touch point was made. also, subtract off the display's offset location within the frame layout
		t.x = x;
		t.y = y;
		adjustDisplayCoordinates(frameLayout);
		
		t.view = new CardTouchView(game, t.cards);
		t.popup = new PopupWindow(t.view, t.sizeX, t.sizeY);
		// The popup ignores touches, so move events keep reaching this view. With clipping off,
		// the popup may be placed partly off screen.
		t.popup.setTouchable(false);
		t.popup.setClippingEnabled(false);	
		
		boolean success = true;
		try
		{
			if( t.type == FOUNDATION )
			{
				// revertLocation is computed before the removal because the bounds depend on the
				// stack's current cards.
				t.revertLocation = getFoundationBounds(t.i);
				state.removeLastCard(state.foundations[t.i]);
			}
			else if( t.type == WASTE )
			{
				if( state.getNumCards(state.waste) > 0 )
				{
					// This is the top waste card's slot among the shown cards; 7 cards with
					// wasteIndex 4 gives slot 2.
					t.revertLocation = getWasteBounds(state.getNumCards(state.waste) - state.wasteIndex - 1);
					state.removeLastCard(state.waste);
					// Keeps wasteIndex within the last valid index once the card is gone.
					if( state.wasteIndex > (state.getNumCards(state.waste) - 1) )
						state.wasteIndex--;
				}
				else
				{
					success = false;
					t.popup = null;
					t = null;
					game.isScrolling = false;
				}
			}
			else if( t.type == TABLEAU_CARD_MIDDLE )
			{
				t.revertLocation = getTableauBounds(state, t.i, t.j);
				state.removeFromIndex(state.tabs[t.i],t.j);
			}
			else if( t.type == TABLEAU_CARD_SHOWN )
			{
				t.revertLocation = getTableauBounds(state, t.i, t.j);
				state.removeFromIndex(state.tabs[t.i],t.j);
			}
		}
		catch(StringIndexOutOfBoundsException e)
		{
			// Reached when t.i or t.j no longer match the stack. The drag is abandoned and
			// currentState keeps its cards.
			success = false;
			t.popup = null;
			t = null;
			game.isScrolling = false;
		}
		
		if(success)
		{
			KlondikeGame.currentState = state;
			t.popup.showAtLocation(frameLayout, Gravity.NO_GRAVITY, (int)t.x, (int)t.y);
		}
	}
	
	public void adjustDisplayCoordinates(View frameLayout)
	{
		// Turns view coordinates into the space showAtLocation uses, taking off t.offsetX and
		// t.offsetY so the popup keeps its place relative to the finger.
		t.x += frameLayout.getLeft() - t.offsetX;
		t.y += frameLayout.getTop() - t.offsetY;
		
		// add the frame's location within its parent linear layout in landscape mode
		if( !KlondikeGame.isPortraitMode ) 
		{
			// In landscape the frame sits inside a LinearLayout, whose left edge is added to x; no
			// vertical offset is added.
			LinearLayout view = (LinearLayout)frameLayout.getParent();
			t.x += view.getLeft();
		}
	}
	
	public void updateDrag(float x, float y)
	{	
		if( t == null || 
			(t.type != TABLEAU_CARD_SHOWN && t.type != TABLEAU_CARD_MIDDLE && t.type != WASTE && t.type != FOUNDATION) )
		{
			t = null;
			return;
		}
		
		KlondikeGame game = (KlondikeGame)gameContext.get();
		View frameLayout = game.findViewById(R.id.frame_layout);
		
		// The first move after drag() forces one redraw so the stack is shown without the lifted
		// cards. Later moves only reposition the popup.
		if( !t.hasRedrawn )
		{
			t.hasRedrawn = true;
			invalidate();
		}
		
		// offset to put the view at where the touch point was made. also, subtract off the display's offset location within the frame layout
		t.x = x;
		t.y = y;
		adjustDisplayCoordinates(frameLayout);
		
		// Passing -1 for width and height keeps the popup's current size.
		t.popup.update((int)t.x, (int)t.y, -1, -1);
	}
	
	/**
	 * Drops the dragged cards. Foundations are tried first, then tableaus, using overlap with the
	 * card rectangle at the drop point; the first pile that accepts wins. On success the move is
	 * scored, any newly exposed hidden tableau top is flipped, and the state is pushed. Otherwise
	 * the cards animate back to revertLocation and t.originalState is restored without an undo
	 * entry.
	 */
	public void release(float x, float y)
	{
		KlondikeGame game = (KlondikeGame)gameContext.get(); 
		game.isAnimating = true;
		
		if( t == null || 
			(t.type != TABLEAU_CARD_SHOWN && t.type != TABLEAU_CARD_MIDDLE && t.type != WASTE && t.type != FOUNDATION) )
		{
			game.isAnimating = false;
			return;
		}
		game.isAnimating = true;
		
		KlondikeState state = KlondikeGame.currentState.duplicate();
		KlondikeState originalState = KlondikeGame.currentState.duplicate();
		animation = new CardAnimation(game, this);
		
		t.x = x - t.offsetX;
		t.y = y - t.offsetY;
	
		int i, j;
		// The drop rectangle is a full, unshrunk card at the finger minus the grab offset. Target
		// bounds use the card shrunk by 0.85, so partial overlap is enough.
		RectF bounds = scaleBounds(new RectF(0, 0, cardBaseW, cardBaseH));
		bounds.offsetTo(t.x, t.y);
		
		boolean revert = true;	
		StringBuffer foundation, tableau;
		RectF bounds2 = new RectF();
		for(i=0; i<4; i++)
		{
			foundation = state.foundations[i];
			bounds2 = getFoundationBounds(i);
			
			// numCards must be 1 here, so runs dragged from mid-tableau always fall through to the
			// tableau checks.
			if( RectF.intersects(bounds, bounds2) )
			{
				// check that the foundation is able to receive the card 
				if( t.numCards == 1 &&
					( (t.cardValue == 1 && state.getNumCards(foundation)==0) ||
					  (state.getNumCards(foundation)>0 &&
					   state.getCardSuit(state.getLastCard(foundation)) == t.cardSuit &&
					   (KlondikeState.getCardValue(state.getLastCard(foundation).charAt(0))+1) == t.cardValue ) ) )
				{
					revert = false;
					
					animation.add(MOVE_CARD, new RectF(t.x, t.y, t.popup.getWidth(),  t.popup.getHeight()),bounds2, t.view.cards);
					
					// add the touched card to the foundation (bounds already updated for correctness)
					state.foundations[i].append(t.cards);
					// A drop from one foundation to another scores nothing; only waste and tableau
					// sources gain points.
					if( t.type == WASTE )
					{
						state.score += WASTE_TO_FOUNDATION;
						state.vegasScore += TO_FOUNDATION_VEGAS;
					}
					if( t.type == TABLEAU_CARD_SHOWN )
					{
						state.score += TABLEAU_TO_FOUNDATION;
						state.vegasScore += TO_FOUNDATION_VEGAS;
					}
					break;
				}
			}
		}
		
		if( revert == true )
		{
			for(i=0; i<7; i++)
			{
				tableau = state.tabs[i];
				// j is -1 for an empty stack, and getTableauBounds then returns the empty-holder
				// rectangle.
				j = state.getNumCards(tableau) - 1;
				bounds2 = getTableauBounds(state, i, j);
			
				// An empty stack takes only a king. Otherwise the top card must be SHOWN (a HILITE
				// top is refused), of the other colour, and one higher than the dragged base card.
				if( RectF.intersects(bounds, bounds2) )
				{
					// check that the tableau is able to receive the card 
					if( (state.getNumCards(tableau)==0 && t.cardValue==13) ||
						(state.getNumCards(tableau)>0 &&
						 state.getCardState(state.getLastCard(tableau)) == KlondikeState.SHOWN &&
						 isAlternatingSuit(state.getCardSuit(state.getLastCard(tableau)),t.cardSuit) &&
						 (KlondikeState.getCardValue(state.getLastCard(tableau).charAt(0))) == (t.cardValue+1)) )
					{
						revert = false;
						
						// add the object to the animation track (bounds already properly updated from above)
						if( state.getNumCards(tableau) == 0 )
						{
							animation.add(MOVE_CARD, new RectF(t.x, t.y, t.popup.getWidth(), t.popup.getHeight()), bounds2, t.view.cards);
						}
						else
							animation.add(MOVE_CARD_TABLEAU, new RectF(t.x, t.y, t.popup.getWidth(),  t.popup.getHeight()),bounds2, t.view.cards);
						
						// add the touched cards to the tableau (bounds already updated for correctness)
						state.tabs[i].append(t.cards);
						// Tableau-to-tableau drops score nothing. From the waste, only the
						// standard score rises; from a foundation, both scores fall.
						if( t.type == WASTE )
							state.score += WASTE_TO_TABLEAU;
						if( t.type == FOUNDATION )
						{
							state.score += FOUNDATION_TO_TABLEAU;
							state.vegasScore += FROM_FOUNDATION_VEGAS;
						}
						break;
					}
				}
			}
		}
		
		if( revert == false )
		{
			int k;
			// Every stack is checked, not just the source, and any hidden top card found is
			// flipped and scored.
			for(k=0; k<7; k++)
			{
				tableau = state.tabs[k];
				if( state.getNumCards(tableau)>0 && state.getCardState(state.getLastCard(tableau)) == KlondikeState.HIDDEN )
				{
					// Flip bounds are taken from currentState, which after drag() already lacks
					// the lifted cards, so the position matches the layout under the animation.
					state.setCardState(tableau, state.getNumCards(tableau)-1, KlondikeState.SHOWN);
					
					// add the object to the animation track (bounds already properly updated from above)
					animation.add(FLIP_CARD, getTableauBounds(KlondikeGame.currentState, k, state.getNumCards(tableau)-1), null, originalState.removeLastCard(originalState.tabs[k]));
					state.score += TABLEAU_FLIP_CARD;
				}
			}
			// provide feedback
			KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
					
			state.moves++;
			game.pushState(state);
			
			// store the current game state into the animation for later unhiliting
			animation.preAnimationState = originalState;
			animation.postAnimationState = state;
			
			// kick off the animation window
			ImageView view = (ImageView)game.findViewById(R.id.animation_parent);
			view.startAnimation(animation); 	
			
			game.isAnimating = true;
		}
		
		// Fell through. revert
		if( revert )
		{
			// provide feedback
			KlondikeGame.playSound(KlondikeGame.SFX_BAD_MOVE, game.getApplicationContext(), KlondikeGame.settings);
			
			// add the object to the animation track (bounds already properly updated from above)
			animation.add(MOVE_CARD, new RectF(t.x, t.y, t.popup.getWidth(), t.popup.getHeight()), t.revertLocation, t.view.cards);
			
			// the reverted move is not pushed into the undo queue
			animation.preAnimationState = state;
			animation.postAnimationState = t.originalState; // go back to the state from before the drag started
			
			// kick off the animation window
			ImageView view = (ImageView)game.findViewById(R.id.animation_parent);
			view.startAnimation(animation); 	
			
			game.isAnimating = true;
		}
	}
	
	
	/**
	 * Sends the single card in t to a foundation. Only cards not already on a foundation qualify,
	 * and i keeps the index of the first foundation that accepts it. With no match, the copy
	 * becomes currentState unchanged and all flags are cleared.
	 */
	public void doubleTouch(float x, float y)
	{
		KlondikeGame game = (KlondikeGame)gameContext.get();
		game.isAnimating = true;
		
		KlondikeState state = KlondikeGame.currentState.duplicate();
		KlondikeState preAnimationState = KlondikeGame.currentState.duplicate();
		animation = new CardAnimation(game, this);
		
		// if the card is not of type FOUNDATION and N=1 then:
		// get the base card-value and card-suit and see if it can be added onto a foundation
		// if so...record it off of the original touch coordinates.
		boolean found = false;
		int i = 0, value, num;
		StringBuffer foundation;
		String card;
		if( t!=null && t.numCards==1 && t.type!=FOUNDATION )
		{
			for(i=0; i<4; i++)
			{
				foundation = state.foundations[i];
				
				if( state.getNumCards(foundation)==0 )
				{				
					if( t.cardValue == 1 )
					{
						found = true;
						break;
					}
				}
				else
				{
					card = state.getLastCard(foundation);
					value = KlondikeState.getCardValue(state.getCardNumber(card)) + 1;
					if( t.cardValue == value && t.cardSuit == state.getCardSuit(card) )
					{
						found = true;
						break;
					}
				}
			}
		}
		
		// if there's a valid placement for the card then do all of the planning to animate the card placement
		if( found )
		{
			RectF startBounds = new RectF(t.x - t.offsetX, t.y - t.offsetY, 0, 0);
			RectF endBounds = getFoundationBounds(i);
			
			// queue the animation job. which is only based upon the final card that was double-tapped
			animation.add(MOVE_CARD, startBounds, endBounds, t.cards);
			
			// update the original game state accordingly
			if(t.type == TABLEAU_CARD_SHOWN)
			{
				state.removeLastCard(state.tabs[t.i]);
				// The card is removed from both states; preAnimationState is what lies under the
				// animation, so the card must not appear still in place.
				preAnimationState.removeLastCard(preAnimationState.tabs[t.i]);
				state.score += TABLEAU_TO_FOUNDATION;
				state.vegasScore += TO_FOUNDATION_VEGAS;
			}
			else if( t.type == WASTE )
			{
				// The card leaving is the first shown card of the draw and earlier cards exist, so
				// wasteIndex steps back so that a shown card remains. For example, 5 cards with
				// wasteIndex 4 become 4 cards with wasteIndex 3. Both states move in step.
				if( (state.getNumCards(state.waste)-1) == state.wasteIndex && state.wasteIndex > 0 )
				{
					state.wasteIndex--;
					preAnimationState.wasteIndex--;
				}
				state.removeLastCard(state.waste);
				preAnimationState.removeLastCard(preAnimationState.waste);
				state.score += WASTE_TO_FOUNDATION;
				state.vegasScore += TO_FOUNDATION_VEGAS;
			}		
			
			// try to find a tableau card to flip after one was removed.
			for(num=0; num<7; num++)
			{
				foundation = state.tabs[num];
				
				if( state.getNumCards(foundation)>0 && state.getCardState(state.getLastCard(foundation)) == KlondikeState.HIDDEN )
				{
					state.setCardState(foundation, state.getNumCards(foundation)-1, KlondikeState.SHOWN);
					
					// add the object to the animation track (bounds already properly updated from above)
					animation.add(FLIP_CARD, getTableauBounds(KlondikeGame.currentState, num, state.getNumCards(foundation)-1), null, preAnimationState.removeLastCard(preAnimationState.tabs[num]));	
					state.score += TABLEAU_FLIP_CARD;
				}
			}
			// The card is appended only after the flip scan, which runs on stacks already missing
			// the card.
			state.foundations[i].append(t.cards);
			
			// provide feedback
			KlondikeGame.playSound(KlondikeGame.SFX_FOUNDATION_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			
			state.moves++;
			game.pushState(state);
			
			// store the current game state into the animation for later unhiliting
			animation.preAnimationState = preAnimationState;
			animation.postAnimationState = state;
			
			// kick off the animation window
			ImageView view = (ImageView)game.findViewById(R.id.animation_parent);
			view.startAnimation(animation); 
			
			game.isAnimating = true;
		}
		// if there was no valid placement into a foundation...then do nothing
		else
		{
			KlondikeGame.currentState = state;
			invalidate();
			animation.clear();
			animation = null;
			game.isAnimating = false;
			game.isScrolling = false;
		}
	}
	
	/**
	 * Records a tap as t2 and moves the previous tap into t1, so processTap can pair a source with
	 * a target. Foundations are tested first, then the waste, the deck and the tableau; the first
	 * hit returns. Unlike touch(), hidden cards and empty piles produce events. currentState is
	 * read in place and not changed.
	 */
	public void tap(float x, float y)
	{
		KlondikeGame game = (KlondikeGame)gameContext.get(); 
		game.isAnimating = true;
		KlondikeState state = KlondikeGame.currentState;
		
		t1 = null;
		t1 = t2;
		
		// when the bounds are checked, the first card bounds are used for empty tableaus
		// as well as the stack bounds for any stack
		int i, j;
		int numCards, numWasteCards;
		StringBuffer tableau, foundation, waste;
		String card;
		RectF bounds;
		for(i=3; i>=0; i--)
		{
			foundation = state.foundations[i];
			bounds = getFoundationBounds(i);
			if( bounds.contains(x, y) )
			{
				if( state.getNumCards(foundation) == 0 )
					t2 = new TapEvent(FOUNDATION_EMPTY, "---",  i,  -1);
				else
					t2 = new TapEvent(FOUNDATION, state.getLastCard(foundation),  i,  -1);   
				
				return;
			}
		}

		numWasteCards = getNumWasteCardsShown(state);
		j = numWasteCards - 1;
		// Only the topmost shown waste slot is hit-tested, and its index is stored so the move
		// animation starts from it.
		bounds = getWasteBounds(j);
		if( bounds.contains(x, y) )
		{
			waste = state.waste;
			if( state.getNumCards(waste) == 0 )
				t2 = new TapEvent(WASTE_EMPTY, "---",  -1,  -1);   
			else
				t2 = new TapEvent(WASTE, state.getLastCard(waste),  j,  -1);   
			
			return;
		}
		
		bounds = getDeckBounds();
		if( bounds.contains(x, y) )
		{
			if (state.getNumCards(state.deck) == 0)
			{
				t2 = new TapEvent(DECK_EMPTY, "---", -1, -1);
			}
			else
			{
				t2 = new TapEvent(DECK, state.getLastCard(state.deck), -1, -1);
			}
			return;
		}
		
		for(i=0; i<7; i++)
		{
			tableau = state.tabs[i];
			numCards = state.getNumCards(tableau);
			
			if( numCards != 0 )
			{
				for(j=0; j<numCards; j++)
				{
					bounds = getTableauBounds(state, i, j);

					card = state.getCard(tableau, j);
					if( bounds.contains(x, y) )
					{
						if( state.getCardState(card) == KlondikeState.HIDDEN )
							t2 = new TapEvent(TABLEAU_CARD_HIDDEN, card,  i,  j);
						else if( j != (numCards - 1) )
							t2 = new TapEvent(TABLEAU_CARD_MIDDLE, card,  i,  j);
						else
							t2 = new TapEvent(TABLEAU_CARD_SHOWN, card,  i,  j);
						
						return;
					}
				}
			}
			else
			{
				// A card index of -1 gives the empty-holder rectangle.
				bounds = getTableauBounds(state, i, -1);
				if( bounds.contains(x, y) )
				{
					t2 = new TapEvent(TABLEAU_EMPTY, "---",  i,  -1);
					return;
				}
			}
		}
		
		// Fell through. Not a valid tap target
		t2 = new TapEvent(NON_ELEMENT,"---",-1,-1);
	}
	
	/**
	 * Carries out the move from the previous tap t1 to the latest tap t2. The source's highlight
	 * is removed in both states first. Each t2 type has its own block, and at most one branch
	 * inside it can match, since t1 has one type. A deck tap draws, or redeals where Vegas allows,
	 * whatever t1 was.
	 */
	public void processTap()
	{
		KlondikeGame game = (KlondikeGame)gameContext.get();
		
		KlondikeState state = KlondikeGame.currentState.duplicate();
		KlondikeState preAnimationState = KlondikeGame.currentState.duplicate();
		animation = new CardAnimation(game, this);
		unhilite(state, t1);
		unhilite(preAnimationState, t1);
		
		StringBuffer stack1, stack2;
		StringBuffer waste;
		
		// check to see if any cards can be placed in this foundation pile 
		if( t2.type == FOUNDATION )
		{
			stack2 = state.foundations[t2.i];
			
			// check from the tableau shown cards
			if( t1.type == TABLEAU_CARD_SHOWN && t1.cardSuit == t2.cardSuit && t1.cardValue == t2.cardValue+1 )
			{
				stack1 = state.tabs[t1.i];
				state.shiftLastCard(stack1, stack2);
				animation.add(MOVE_CARD, getTableauBounds(KlondikeGame.currentState, t1.i, t1.j), getFoundationBounds(t2.i), preAnimationState.removeLastCard(preAnimationState.tabs[t1.i]));
				if( state.getNumCards(stack1)>0 && state.getCardState(state.getLastCard(stack1)) == KlondikeState.HIDDEN )
				{
					state.setCardState(stack1, state.getNumCards(stack1)-1, KlondikeState.SHOWN);
					// After the top card is removed, the new top sits at index t1.j - 1.
					animation.add(FLIP_CARD, getTableauBounds(KlondikeGame.currentState, t1.i, t1.j-1), null, preAnimationState.removeLastCard(preAnimationState.tabs[t1.i]));
					state.score += TABLEAU_FLIP_CARD;
				}
				state.score += TABLEAU_TO_FOUNDATION;
				state.vegasScore += TO_FOUNDATION_VEGAS;
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
			// check from the waste pile
			if( t1.type == WASTE && t1.cardSuit == t2.cardSuit && t1.cardValue == t2.cardValue+1 )
			{
				stack1 = state.waste;
				if( (state.getNumCards(stack1)-1) == state.wasteIndex && state.wasteIndex > 0 )
				{
					state.wasteIndex--;
					preAnimationState.wasteIndex--;
				}
				state.shiftLastCard(stack1, stack2);
				animation.add(MOVE_CARD, getWasteBounds(t1.i), getFoundationBounds(t2.i),preAnimationState.removeLastCard(preAnimationState.waste));
				state.score += WASTE_TO_FOUNDATION;
				state.vegasScore += TO_FOUNDATION_VEGAS;
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
		}
		
		// check to see if an ace can be placed onto an empty foundation
		if( t2.type == FOUNDATION_EMPTY)
		{
			stack2 = state.foundations[t2.i];
			
			// check from the tableau shown cards
			if( t1.type == TABLEAU_CARD_SHOWN && t1.cardValue == 1 )
			{
				stack1 = state.tabs[t1.i];
				state.shiftLastCard(stack1, stack2);
				animation.add(MOVE_CARD, getTableauBounds(KlondikeGame.currentState, t1.i, t1.j), getFoundationBounds(t2.i), preAnimationState.removeLastCard(preAnimationState.tabs[t1.i]));
				if( state.getNumCards(stack1)>0 && state.getCardState(state.getLastCard(stack1)) == KlondikeState.HIDDEN )
				{
					state.setCardState(stack1, state.getNumCards(stack1)-1, KlondikeState.SHOWN);
					animation.add(FLIP_CARD, getTableauBounds(KlondikeGame.currentState, t1.i, t1.j-1), null, preAnimationState.removeLastCard(preAnimationState.tabs[t1.i]));
					state.score += TABLEAU_FLIP_CARD;
				}
				state.score += TABLEAU_TO_FOUNDATION;
				state.vegasScore += TO_FOUNDATION_VEGAS;
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
			// check from the waste pile
			if( t1.type == WASTE && t1.cardValue == 1 )
			{
				stack1 = state.waste;
				if( (state.getNumCards(stack1)-1) == state.wasteIndex && state.wasteIndex > 0 )
				{
					state.wasteIndex--;
					preAnimationState.wasteIndex--;
				}
				state.shiftLastCard(stack1, stack2);
				animation.add(MOVE_CARD, getWasteBounds(t1.i), getFoundationBounds(t2.i), preAnimationState.removeLastCard(preAnimationState.waste));
				state.score += WASTE_TO_FOUNDATION;
				state.vegasScore += TO_FOUNDATION_VEGAS;
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
			// check from the foundation (switching aces between foundations)
			if( t1.type == FOUNDATION && t1.cardValue == 1)
			{
				stack1 = state.foundations[t1.i];
				state.shiftLastCard(stack1, stack2);
				animation.add(MOVE_CARD, getFoundationBounds(t1.i), getFoundationBounds(t2.i), preAnimationState.removeLastCard(preAnimationState.foundations[t1.i]));
				// Moving an ace between foundations is not scored.
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
		}
		
		// check to see if the deck can be touched
		if( t2.type == DECK )
		{
			waste = state.waste;
			int i;
			String leftOverWastePile = null;
			
			// if the waste is less than 3 cards away from having to be redealt (means that there's a partial waste pile)
			// then take all those cards out and save them as a string and after we redeal...add them back to be animated
			if (state.getNumCards(state.waste) > 0 && state.getNumCards(state.deck) < 3)
			{
				leftOverWastePile = preAnimationState.removeFromIndex(preAnimationState.waste, preAnimationState.wasteIndex + 1);
			}
			
			int numFlips = 0;
			for( i=0; i<getNumWasteCards(); i++ )
			{
				if (state.getNumCards(state.deck) > 0)
				{
					state.shiftLastCard(state.deck, waste);
					state.setCardState(waste, state.getNumCards(waste)-1, KlondikeState.SHOWN);
					numFlips++;
				}
			}
			
			// the waste index now points to the first card of the draw. 
			state.wasteIndex = state.getNumCards(state.waste) - numFlips;
        	
			// in the preAnimationState...remove the drawn cards from the deck and store them off in a string to animate the deck-flip
        	String pile = preAnimationState.removeFromIndex(preAnimationState.deck, preAnimationState.getNumCards(preAnimationState.deck) - numFlips);
        	
    		// animate the deck-flip 
        	for( i=numFlips-1; i>=0; i-- )
            	animation.add(DECK_FLIP, getDeckBounds(), getWasteBounds(i), pile.substring((numFlips - 1 - i) * KlondikeState.CARD_FORMAT_SIZE, (numFlips - 1 - i) * KlondikeState.CARD_FORMAT_SIZE + KlondikeState.CARD_FORMAT_SIZE));
    		
        	// if there was a partial pile left over. animate its movement over to the leftmost side of the waste pile as it will now become the partial stack again.
        	if( leftOverWastePile != null && leftOverWastePile.length()>0 && numFlips<3 )
        	{
        		int numLeftCards = leftOverWastePile.length()/KlondikeState.CARD_FORMAT_SIZE;
        		for( i=numLeftCards; i>0; i-- )
        		{
        			animation.add(MOVE_CARD, getWasteBounds(i), getWasteBounds(0), leftOverWastePile.substring((i - 1) * KlondikeState.CARD_FORMAT_SIZE, (i - 1) * KlondikeState.CARD_FORMAT_SIZE + KlondikeState.CARD_FORMAT_SIZE));
        		}
        	}
		}
		// Vegas redeals as touchDeck allows: never on draw-1, twice on draw-3
		if( t2.type == DECK_EMPTY && !(KlondikeGame.settings.isVegas && (state.maxWasteSize == 1 || (state.maxWasteSize == 3 && state.passes >= 2))) )
		{
			waste = state.waste;
			
			// flip the whole waste back to the deck
			state.wasteIndex = 0;
			state.passes++;			
			
			deductPassPenalty(state);
			
			if (state.getNumCards(waste) > 0)
			{
				while( state.getNumCards(waste) > 0 )
				{
					state.setCardState(waste, state.getNumCards(waste)-1, KlondikeState.HIDDEN);
					state.shiftLastCard(waste, state.deck);
				}
			
				// animate the last card heading back over
				animation.add(WASTE_FLIP, getWasteBounds(0), getDeckBounds(), preAnimationState.removeLastCard(preAnimationState.waste));
			}
			preAnimationState.removeFromIndex(preAnimationState.waste, 0);
		}
		
		// check to see if a king can be placed onto a tableau pile
		if( t2.type == TABLEAU_EMPTY )
		{
			stack2 = state.tabs[t2.i];
			
			// check from the tableau shown cards
			if( t1.type == TABLEAU_CARD_SHOWN && t1.cardValue == 13)
			{
				stack1 = state.tabs[t1.i];
				state.shiftLastCard(stack1, stack2);
				// t2.j is -1 for an empty target, so the animation ends on the empty-holder
				// rectangle.
				animation.add(MOVE_CARD, getTableauBounds(preAnimationState, t1.i, t1.j), getTableauBounds(preAnimationState, t2.i, t2.j), preAnimationState.removeLastCard(preAnimationState.tabs[t1.i]));
				if( state.getNumCards(stack1)>0 && state.getCardState(state.getLastCard(stack1)) == KlondikeState.HIDDEN )
				{
					state.setCardState(stack1, state.getNumCards(stack1)-1, KlondikeState.SHOWN);
					animation.add(FLIP_CARD, getTableauBounds(KlondikeGame.currentState, t1.i, t1.j-1), null, preAnimationState.removeLastCard(preAnimationState.tabs[t1.i]));	
					state.score += TABLEAU_FLIP_CARD;
				}
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
			// check from the tableau with a middle card of the stack moving (not just a shown card)
			if( t1.type == TABLEAU_CARD_MIDDLE && t1.cardValue == 13)
			{
				stack1 = state.tabs[t1.i];
				// shiftFromIndex moves the whole run from t1.j upward, keeping its order.
				state.shiftFromIndex(stack1, t1.j, stack2);
				animation.add(MOVE_CARD, getTableauBounds(preAnimationState, t1.i, t1.j), getTableauBounds(preAnimationState, t2.i, t2.j), preAnimationState.removeFromIndex(preAnimationState.tabs[t1.i], t1.j));
				if( state.getNumCards(stack1)>0 && state.getCardState(state.getLastCard(stack1)) == KlondikeState.HIDDEN )
				{
					state.setCardState(stack1, state.getNumCards(stack1)-1, KlondikeState.SHOWN);
					animation.add(FLIP_CARD, getTableauBounds(KlondikeGame.currentState, t1.i, t1.j-1), null, preAnimationState.removeLastCard(preAnimationState.tabs[t1.i]));	
					state.score += TABLEAU_FLIP_CARD;
				}
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
			// check from the waste pile
			if( t1.type == WASTE && t1.cardValue == 13)
			{
				stack1 = state.waste;
				if( (state.getNumCards(stack1)-1) == state.wasteIndex && state.wasteIndex > 0 )
				{
					state.wasteIndex--;
					preAnimationState.wasteIndex--;
				}
				state.shiftLastCard(stack1, stack2);
				animation.add(MOVE_CARD, getWasteBounds(t1.i), getTableauBounds(preAnimationState, t2.i, t2.j), preAnimationState.removeLastCard(preAnimationState.waste));	
				// Waste to tableau adds standard points only; vegasScore changes only on
				// foundation moves.
				state.score += WASTE_TO_TABLEAU;
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
			// check from the foundation (moving a king back to the tableau)
			if( t1.type == FOUNDATION && t1.cardValue == 13)
			{
				stack1 = state.foundations[t1.i];
				state.shiftLastCard(stack1, stack2);
				animation.add(MOVE_CARD, getFoundationBounds(t1.i), getTableauBounds(preAnimationState, t2.i, t2.j), preAnimationState.removeLastCard(preAnimationState.foundations[t1.i]));	
				state.score += FOUNDATION_TO_TABLEAU;
				state.vegasScore += FROM_FOUNDATION_VEGAS;
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
		}
		
		// check to see if any cards can be placed in this tableau pile
		if( t2.type == TABLEAU_CARD_SHOWN )
		{
			stack2 = state.tabs[t2.i];
			
			// check from the tableau shown cards
			if( t1.type == TABLEAU_CARD_SHOWN && (t1.cardValue+1) == t2.cardValue && isAlternatingSuit(t1.cardSuit,t2.cardSuit) )
			{
				stack1 = state.tabs[t1.i];
				state.shiftLastCard(stack1, stack2);
				animation.add(MOVE_CARD_TABLEAU, getTableauBounds(preAnimationState, t1.i, t1.j), getTableauBounds(preAnimationState, t2.i, t2.j), preAnimationState.removeLastCard(preAnimationState.tabs[t1.i]));
				if( state.getNumCards(stack1)>0 && state.getCardState(state.getLastCard(stack1)) == KlondikeState.HIDDEN )
				{
					state.setCardState(stack1, state.getNumCards(stack1)-1, KlondikeState.SHOWN);
					animation.add(FLIP_CARD, getTableauBounds(KlondikeGame.currentState, t1.i, t1.j-1), null, preAnimationState.removeLastCard(preAnimationState.tabs[t1.i]));	
					state.score += TABLEAU_FLIP_CARD;
				}
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
			// check from the tableau with a middle card of the stack moving (not just a shown card)
			if( t1.type == TABLEAU_CARD_MIDDLE && (t1.cardValue+1) == t2.cardValue && isAlternatingSuit(t1.cardSuit,t2.cardSuit) )
			{
				stack1 = state.tabs[t1.i];
				state.shiftFromIndex(stack1, t1.j, stack2);
				animation.add(MOVE_CARD_TABLEAU, getTableauBounds(preAnimationState, t1.i, t1.j), getTableauBounds(preAnimationState, t2.i, t2.j), preAnimationState.removeFromIndex(preAnimationState.tabs[t1.i], t1.j));
				if( state.getNumCards(stack1)>0 && state.getCardState(state.getLastCard(stack1)) == KlondikeState.HIDDEN )
				{
					state.setCardState(stack1, state.getNumCards(stack1)-1, KlondikeState.SHOWN);
					animation.add(FLIP_CARD, getTableauBounds(KlondikeGame.currentState, t1.i, t1.j-1), null, preAnimationState.removeLastCard(preAnimationState.tabs[t1.i]));	
					state.score += TABLEAU_FLIP_CARD;
				}
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
			// check from the waste pile
			if( t1.type == WASTE && (t1.cardValue+1) == t2.cardValue && isAlternatingSuit(t1.cardSuit,t2.cardSuit) )
			{
				stack1 = state.waste;
				if( (state.getNumCards(stack1)-1) == state.wasteIndex && state.wasteIndex > 0 )
				{
					state.wasteIndex--;
					preAnimationState.wasteIndex--;
				}
				state.shiftLastCard(stack1, stack2);
				animation.add(MOVE_CARD_TABLEAU, getWasteBounds(t1.i), getTableauBounds(preAnimationState, t2.i, t2.j), preAnimationState.removeLastCard(preAnimationState.waste));	
				state.score += WASTE_TO_TABLEAU;
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
			// check from the foundation
			if( t1.type == FOUNDATION && (t1.cardValue+1) == t2.cardValue && isAlternatingSuit(t1.cardSuit,t2.cardSuit) )
			{
				stack1 = state.foundations[t1.i];
				state.shiftLastCard(stack1, stack2);
				animation.add(MOVE_CARD_TABLEAU, getFoundationBounds(t1.i), getTableauBounds(preAnimationState, t2.i, t2.j), preAnimationState.removeLastCard(preAnimationState.foundations[t1.i]));
				state.score += FOUNDATION_TO_TABLEAU;
				state.vegasScore += FROM_FOUNDATION_VEGAS;
				KlondikeGame.playSound(KlondikeGame.SFX_CARD_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			}
		}
		
		// if any valid animation reported itself as ready
		if( animation.animationReady )
		{
			t1 = t2;
			// With t2 cleared, the next tap() moves NON_ELEMENT into t1, so the following tap
			// starts a fresh pair rather than reusing this target.
			t2 = new TapEvent(NON_ELEMENT, "---", -1, -1);
			state.moves++;
			game.pushState(state);
			
			// store the current game state into the animation for later unhiliting
			animation.preAnimationState = preAnimationState;
			animation.postAnimationState = state;
			
			// kick off the animation window
			ImageView view = (ImageView)game.findViewById(R.id.animation_parent);
			view.startAnimation(animation); 	
			game.isAnimating = true;
		}
		else
		{
			// otherwise there was no animation processed.
			hilite(state, t2);
			// The highlighted copy becomes currentState, so the new selection shows on redraw.
			KlondikeGame.currentState = state;
			invalidate();
			animation.clear();
			animation = null;
			game.isAnimating = false;
		}
	}

	/**
	 * Sends the card of the latest tap t2, a top tableau card or the waste top, to the first
	 * foundation that takes it; otherwise it highlights t2 as processTap does.
	 */
	public void doubleTap(float x, float y)
	{
		KlondikeGame game = (KlondikeGame)gameContext.get();
		game.isAnimating = true;
		
		KlondikeState state = KlondikeGame.currentState.duplicate();
		KlondikeState preAnimationState = KlondikeGame.currentState.duplicate();
		animation = new CardAnimation(game, this);
		
		int i = 0, value;
		StringBuffer foundation, stack1;
		String card;
		
		// if the tap was made from a tableau card that can be placed into a foundation
		// check all foundation stacks to determine where to put it into
		boolean found = false;
		if( t2.type==TABLEAU_CARD_SHOWN || t2.type==WASTE )
		{
			for(i=0; i<4; i++)
			{
				foundation = state.foundations[i];
				
				if( state.getNumCards(foundation)==0 )
				{				
					if( t2.cardValue == 1 )
					{
						found = true;
						break;
					}
				}
				else
				{
					card = state.getLastCard(foundation);
					// The tapped card must be the same suit and exactly one above the foundation's
					// top card.
					value = KlondikeState.getCardValue(state.getCardNumber(card)) + 1;
					if( t2.cardValue == value && t2.cardSuit == state.getCardSuit(card) )
					{
						found = true;
						break;
					}
				}
			}
		}
		
		if( found )
		{
			foundation = state.foundations[i];
			
			// play back the card going on top of the foundation pile
			unhilite(state, t2);
			unhilite(preAnimationState, t2);

			if( t2.type==TABLEAU_CARD_SHOWN )
			{
				stack1 = state.tabs[t2.i];
				state.shiftLastCard(stack1, foundation);
				animation.add(MOVE_CARD, getTableauBounds(KlondikeGame.currentState, t2.i, t2.j), getFoundationBounds(i), preAnimationState.removeLastCard(preAnimationState.tabs[t2.i]));
				if( state.getNumCards(stack1)>0 && state.getCardState(state.getLastCard(stack1)) == KlondikeState.HIDDEN )
				{
					state.setCardState(stack1, state.getNumCards(stack1)-1, KlondikeState.SHOWN);
					animation.add(FLIP_CARD, getTableauBounds(KlondikeGame.currentState, t2.i, t2.j-1), null, preAnimationState.removeLastCard(preAnimationState.tabs[t2.i]));
					state.score += TABLEAU_FLIP_CARD;
				}
				state.score += TABLEAU_TO_FOUNDATION;
				state.vegasScore += TO_FOUNDATION_VEGAS;
			}
			if (t2.type==WASTE)
			{
				stack1 = state.waste;
				if( (state.getNumCards(stack1)-1) == state.wasteIndex && state.wasteIndex > 0 )
				{
					state.wasteIndex--;
					preAnimationState.wasteIndex--;
				}
				state.shiftLastCard(stack1, foundation);
				animation.add(MOVE_CARD, getWasteBounds(t2.i), getFoundationBounds(i), preAnimationState.removeLastCard(preAnimationState.waste));
				state.score += WASTE_TO_FOUNDATION;
				state.vegasScore += TO_FOUNDATION_VEGAS;
			}			
			
			KlondikeGame.playSound(KlondikeGame.SFX_FOUNDATION_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			t1 = t2;
			t2 = new TapEvent(NON_ELEMENT, "---", -1, -1);
			state.moves++;
			game.pushState(state);
			
			// store the current game state into the animation for later unhiliting
			animation.preAnimationState = preAnimationState;
			animation.postAnimationState = state;
			
			// kick off the animation window
			ImageView view = (ImageView)game.findViewById(R.id.animation_parent);
			view.startAnimation(animation); 	
			
			game.isAnimating = true;
		}
		else
		{
			// otherwise there was no animation processed.
			hilite(state, t2);
			KlondikeGame.currentState = state;
			invalidate();
			animation.clear();
			animation = null;
			game.isAnimating = false;
		}
	}
	
	/**
	 * Moves at most one card to a foundation per run: the first tableau top card that fits,
	 * scanning stacks left to right, or failing that the top waste card. A successful move marks
	 * the animation isCallAnimation, and onDraw calls call() again once it finishes, so the chain
	 * repeats until nothing fits. isAnimating stays set for the whole chain and is cleared only in
	 * the else branch.
	 */
	public void call()
	{
		KlondikeGame game = (KlondikeGame)gameContext.get();
		
		KlondikeState state = KlondikeGame.currentState.duplicate();
		KlondikeState preAnimationState = KlondikeGame.currentState.duplicate();
		animation = new CardAnimation(game, this);
		
		unhilite(state, t2);
		unhilite(preAnimationState, t2);
		
		game.isAnimating = true;
		
		boolean moved = false;
		int moveDestination;
		int i, stackIndex;
		// the index of the card to test in each tableau, clamped between -1 and numCards - 1
		int[] moveIndex = new int[7];
		for(i=0; i<7; i++)
		{
			// moveIndex starts at each stack's card count, so the first pass tests the top card
			// (numCards - 1). The array is rebuilt on every call and the loop breaks after one
			// move, so the decrement below is never read again within the same call.
			moveIndex[i] = state.getNumCards(state.tabs[i]);
		}
		
		for(i=0; i<7; i++)
		{
			int numCards = state.getNumCards(state.tabs[i]);
			if (moveIndex[i] >= numCards)
			{
				stackIndex = numCards - 1;
			}
			else if (moveIndex[i] < 0)
			{
				stackIndex = -1;
			}
			else
			{			
				stackIndex = moveIndex[i] - 1;
			}
			
			if (stackIndex != -1)
			{
				String card = state.getCard(state.tabs[i], stackIndex);
				
				moveDestination = canPlaceInFoundation(state, card);
				if( moveDestination != -1 )
				{
					// Only face-up cards, SHOWN or HILITE, may leave. A hidden top card is passed
					// over and the scan goes on to the next stack.
					if (state.getCardState(card) == KlondikeState.SHOWN || state.getCardState(card) == KlondikeState.HILITE)
					{
						moveIndex[i]--;
						state.shiftLastCard(state.tabs[i], state.foundations[moveDestination]);
						state.moves++;
						state.score += TABLEAU_TO_FOUNDATION;
						state.vegasScore += TO_FOUNDATION_VEGAS;
						animation.add(MOVE_CARD, getTableauBounds(KlondikeGame.currentState, i, stackIndex), getFoundationBounds(moveDestination), preAnimationState.removeLastCard(preAnimationState.tabs[i]));
						
						if( state.getNumCards(state.tabs[i])>0 && state.getCardState(state.getLastCard(state.tabs[i])) == KlondikeState.HIDDEN )
						{
							state.setCardState(state.tabs[i], state.getNumCards(state.tabs[i])-1, KlondikeState.SHOWN);
							animation.add(FLIP_CARD, getTableauBounds(KlondikeGame.currentState, i, stackIndex-1), null, preAnimationState.removeLastCard(preAnimationState.tabs[i]));
							state.score += TABLEAU_FLIP_CARD;
						}
						moved = true;
						break;
					}
				}
			}
		}
		
		// perform the same test on the waste stack card. 
		if( moved == false && state.getNumCards(state.waste) > 0 )
		{
			String card = state.getLastCard(state.waste);
			
			moveDestination = canPlaceInFoundation(state, card);
			if( moveDestination != -1 )
			{
				state.shiftLastCard(state.waste, state.foundations[moveDestination]);

				// if necessary, move the waste index back within range
				int numWasteCards = getNumWasteCardsShown(KlondikeGame.currentState);
				if( numWasteCards==1 && state.getNumCards(KlondikeGame.currentState.waste) > 0 )
				{
					state.wasteIndex--;
					preAnimationState.wasteIndex--;						
				}
				state.moves++;	
					
				state.score += WASTE_TO_FOUNDATION;
				state.vegasScore += TO_FOUNDATION_VEGAS;
				animation.add(MOVE_CARD, getWasteBounds(numWasteCards-1), getFoundationBounds(moveDestination), preAnimationState.removeLastCard(preAnimationState.waste));
				moved = true;
			}
		}
		
		// just add a sound for each run of a 'call()'
		if( moved && animation.animationReady )
		{
			KlondikeGame.playSound(KlondikeGame.SFX_FOUNDATION_PLACED, game.getApplicationContext(), KlondikeGame.settings);
			// make sure to clear t2 so subsequent calls to processTap() don't rehilite
			t2 = new TapEvent(NON_ELEMENT, "---", -1, -1);
			
			// store the current game state into the animation; the next call() runs once it finishes
			animation.isCallAnimation = true;
			animation.preAnimationState = preAnimationState;
			animation.postAnimationState = state;
			
			// kick off the animation window
			ImageView view = (ImageView)game.findViewById(R.id.animation_parent);
			view.startAnimation(animation); 				
		}
		else
		{
			game.isAnimating = false;
			game.isScrolling = false;			
			// Ends the chain. The moved branch pushes nothing, so the state reached after all the
			// chained moves is pushed here as one undo entry.
			game.pushState(KlondikeGame.currentState);
		}
	}
	
	/**
	 * Called after passes is raised. In draw-1 the second redeal (passes 2) and every one after it
	 * cost 100; in draw-3 each redeal from the fifth on costs 25. Only score changes, never
	 * vegasScore.
	 */
	public void deductPassPenalty(KlondikeState state)
	{
		int cardsToDraw = getNumWasteCards();
		
		// draw-1 games lose 100 points once more than one pass has been made
		if (cardsToDraw == 1 && state.passes > 1)
		{
			state.score -= 100;
		}
		
		// draw-3 games lose 25 points once more than four passes have been made
		if (cardsToDraw == 3 && state.passes > 4)
		{
			state.score -= 25;
		}
	}
	
	/**
	 * Returns the first foundation that accepts the card, or -1. An ace goes to the first empty
	 * one. Rank comes from the first character; suit is parsed as a digit from the second.
	 */
	public int canPlaceInFoundation(KlondikeState state, String card)
	{
		StringBuffer stack2;
		String lastCard;
		int lastCardValue;
		int lastCardSuit;
		
		int stackValue = KlondikeState.getCardValue(card.charAt(0));
		// parseInt throws NumberFormatException if the suit character is not a digit.
		int stackSuit = Integer.parseInt(card.substring(1, 2));
		
		for(int i = 0; i < 4; i++)
		{
			stack2 = state.foundations[i];
			if( state.getNumCards(stack2)==0 )
			{
				if( stackValue == 1 )
					return i;
			}
			else
			{
				// the last card of the foundation. Needed to determine its value and suit
				lastCard = state.getLastCard(stack2);
				lastCardValue = KlondikeState.getCardValue(lastCard.charAt(0));
				lastCardSuit = Integer.parseInt(lastCard.substring(1, 2));
				if( (lastCardValue+1) == stackValue && stackSuit == lastCardSuit )
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Restores SHOWN on the cards a tap refers to; MIDDLE covers the card and everything above it.
	 * Only the waste case checks for an empty stack; the others need te to point at a non-empty
	 * stack, since an empty one gives index -1.
	 */
	public void unhilite(KlondikeState state, TapEvent te)
	{
		StringBuffer stack;
		
		if (te.type == FOUNDATION)
		{
			stack = state.foundations[te.i]; 
			state.setCardState(stack, state.getNumCards(stack)-1, KlondikeState.SHOWN);
		}
		
		if (te.type == WASTE)
		{
			stack = state.waste;
			if( state.getNumCards(stack) > 0)
				state.setCardState(stack, state.getNumCards(stack)-1, KlondikeState.SHOWN);
		}
		
		if (te.type == TABLEAU_CARD_SHOWN)
		{
			stack = state.tabs[te.i];
			state.setCardState(stack, state.getNumCards(stack)-1, KlondikeState.SHOWN);
		}
		
		if (te.type == TABLEAU_CARD_MIDDLE)
		{
			stack = state.tabs[te.i];
			for (int k = te.j; k < state.getNumCards(stack); k++)
			{
				state.setCardState(stack, k, KlondikeState.SHOWN);
			}
		}
	}
	
	/**
	 * Marks the same cards HILITE as unhilite clears; no case here checks for an empty stack.
	 */
	public void hilite(KlondikeState state, TapEvent te)
	{
		StringBuffer stack;
		
		if (te.type == FOUNDATION)
		{
			stack = state.foundations[te.i]; 
			state.setCardState(stack, state.getNumCards(stack)-1, KlondikeState.HILITE);
		}
		
		if (te.type == WASTE)
		{
			stack = state.waste;
			state.setCardState(stack, state.getNumCards(stack)-1, KlondikeState.HILITE);
		}
		
		if (te.type == TABLEAU_CARD_SHOWN)
		{
			stack = state.tabs[te.i];
			state.setCardState(stack, state.getNumCards(stack)-1, KlondikeState.HILITE);
		}
		
		if (te.type == TABLEAU_CARD_MIDDLE)
		{
			stack = state.tabs[te.i];
			for (int k = te.j; k < state.getNumCards(stack); k++)
			{
				state.setCardState(stack, k, KlondikeState.HILITE);
			}
		}
	}
	
	/**
	 * True when exactly one suit is black. Any suit other than CLUBS or SPADES counts as red.
	 */
	public boolean isAlternatingSuit(char suit1, char suit2)
	{
		boolean suit1IsBlack;
		boolean suit2IsBlack;
		if( suit1 == KlondikeState.CLUBS || suit1 == KlondikeState.SPADES )
			suit1IsBlack = true;
		else
			suit1IsBlack = false;
		if( suit2 == KlondikeState.CLUBS || suit2 == KlondikeState.SPADES )
			suit2IsBlack = true;
		else
			suit2IsBlack = false;
		
		return ((suit1IsBlack && !suit2IsBlack) || (!suit1IsBlack && suit2IsBlack )); 
	}
			
	/**
	 * Scales in place and returns the same RectF; all layout constants are in unscaled units. With
	 * scalingFactor 2, an 82.6 x 110.5 card becomes 165.2 x 221.
	 */
	public static RectF scaleBounds(RectF rect)
	{
		rect.left *= KlondikeGame.scalingFactor;
		rect.top *= KlondikeGame.scalingFactor;
		rect.right *= KlondikeGame.scalingFactor;
		rect.bottom *= KlondikeGame.scalingFactor;		
		
		return rect;
	}
	
	/**
	 * The rectangle is shrunk by boundsX and boundsY for touch tests; drawing uses only its left
	 * and top.
	 */
	public RectF getFoundationBounds(int index)
	{
		RectF bounds = new RectF(0, 0, cardBaseW * boundsX, cardBaseH * boundsY);
		
		if (KlondikeGame.isPortraitMode)
		{
			// layout the foundations along the top row
			bounds.offsetTo(foundationXP + (index) * tableauXP, foundationYP);
		}
		else
		{
			// layout the foundations as a 2x2 grid to the right of the tableau
			int foundationFactor = (index <= 1) ? 0 : 1;			
			// Indexes 0 and 1 sit on the first row, 2 and 3 on the second; the column is 7 or 8 by
			// index%2. Index 3 gives x = 20 + 8*67.5 = 560 and y = 14 + 200 + 94 = 308, before
			// scaling.
			bounds.offsetTo(tableauXL + (7+(index%2)) * tableauXP, tableauYL + 2 * wasteYL + foundationFactor*foundationYL);
		}
		
		return scaleBounds(bounds);
	}
	
	/**
	 * index is the slot in the shown fan, with slots 34 units apart. Draw-3 starts one column left
	 * of draw-1; portrait draw-3 slot 2 gives x = 3 + 4*67.5 + 2*34 = 341. A draw count other than
	 * 1 or 3 leaves the base at the origin, and a negative index shifts left of the first slot.
	 */
	public RectF getWasteBounds(int index)
	{
		RectF bounds = new RectF(0, 0, cardBaseW * boundsX, cardBaseH * boundsY);
		int numWasteCards = getNumWasteCards();

		if (KlondikeGame.isPortraitMode)
		{
			if (numWasteCards == 1)
			{
				bounds.offsetTo(foundationXP + 5.0f * tableauXP, foundationYP);
			}
			else if (numWasteCards == 3)
			{
				bounds.offsetTo(foundationXP + 4.0f * tableauXP, foundationYP);
			}
		}
		else
		{
			if (numWasteCards == 1)
				bounds.offsetTo(tableauXL + 7.5f * tableauXP, tableauYL + wasteYL);
			else if (numWasteCards == 3)
				bounds.offsetTo(tableauXL + 7.0f * tableauXP, tableauYL + wasteYL);
		}		
		
		// Place the offset in accordance with where we want to place this card relative to the waste. The index is the amount of cards between the cards in the waste pile.
		bounds.offset(index * wasteShownDistance, 0);

		return scaleBounds(bounds);
	}
	
	/**
	 * Portrait puts the deck in column 6 (x = 408); landscape puts it at column 7.5 on the top
	 * row.
	 */
	public RectF getDeckBounds()
	{
		RectF bounds = new RectF(0, 0, cardBaseW * boundsX, cardBaseH * boundsY);
		
		if (KlondikeGame.isPortraitMode)
		{
			bounds.offsetTo(foundationXP + 6.0f * tableauXP, foundationYP);
		}
		else
		{
			bounds.offsetTo(tableauXL + 7.5f * tableauXP, tableauYL);
		}
		
		return scaleBounds(bounds);
	}
	
	/**
	 * For an empty stack this returns the holder rectangle and ignores cardIndex, which is -1 by
	 * convention; otherwise cardIndex must be a valid index. A hidden card gets a strip
	 * hiddenDistance tall and a non-last shown card a strip shownDistance tall. Only the last card
	 * gets a full shrunk card, so stacked rectangles don't overlap in hit tests. For example, in
	 * portrait, with two hidden cards below a shown card at index 2: y = 2*10.5 + 9 + 95 = 125 and
	 * x = 3 + tableauIndex*67.5, before scaling.
	 */
	public RectF getTableauBounds(KlondikeState state, int tableauIndex, int cardIndex)
	{
		RectF bounds = new RectF(0, 0, 0, 0);
		StringBuffer stack = state.tabs[tableauIndex];
		
		int numCards = state.getNumCards(stack);
		
		// tableau header bounds. handle empty stacks without throwing exceptions
		if( numCards == 0 )
		{
			bounds.set(0, 0, cardBaseW * boundsX, cardBaseH * boundsY);
		}
		// tableau card bounds. determine where the card is as a real card is found
		else
		{
			String card = state.getCard(stack, cardIndex);
			
			if( state.getCardState(card) == KlondikeState.HIDDEN )
				bounds.set(0, 0, cardBaseW, hiddenDistance);
			else if( state.getCardState(card) == KlondikeState.SHOWN || state.getCardState(card) == KlondikeState.HILITE )					
			{
				// size the card for the last card in the tableau
				if( cardIndex==(numCards - 1) )
				{
					bounds.set(0, 0, cardBaseW * boundsX, cardBaseH * boundsY);
				}
				// size the card for a non-last card in the tableau
				else
					bounds.set(0, 0, cardBaseW * boundsX, shownDistance);
			}
			
			for( int i=0; i<cardIndex; i++ )
			{
				card = state.getCard(stack, i);
				if( state.getCardState(card) == KlondikeState.HIDDEN )
					bounds.offset(0, hiddenDistance);
				else
					bounds.offset(0, shownDistance);
			}
		}
		
		// place all tableaus properly according to the number
		bounds.offset(tableauIndex * tableauXP, 0);
		
		if (KlondikeGame.isPortraitMode)
		{
			// Place properly below the foundation IF in portrait mode
			bounds.offset(foundationXP, foundationYP + tableauYP);
		}
		else
		{
			bounds.offset(tableauXL, tableauYL);
		}
		
		return scaleBounds(bounds);
	}
	
	/**
	 * Counts the cards from wasteIndex to the end; 7 cards with wasteIndex 4 gives 3.
	 */
	public int getNumWasteCardsShown(KlondikeState state)
	{
		return ((state.getNumCards(state.waste) - state.wasteIndex));
	}          
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		KlondikeGame game = (KlondikeGame)gameContext.get();
		KlondikeState state = KlondikeGame.currentState;

		if (state != null)
		{
			int i;
			int numCards;
			StringBuffer tabs, foundation;
			
			// paint each tableau
			for(i=0; i<7; i++)
			{
				tabs = state.tabs[i];
				numCards = state.getNumCards(tabs);
				
				if( numCards == 0 )
				{
					RectF bounds = this.getTableauBounds(state, i, -1);
					drawCardHolder("T", game, bounds.left, bounds.top, canvas);
				}
				else
				{
					for(int j=0; j<numCards; j++)
					{
						RectF bounds = this.getTableauBounds(state, i, j);
						String card = state.getCard(tabs, j);
						if( state.getCardState(card) == KlondikeState.HIDDEN )
							drawCardHidden(game, bounds.left, bounds.top, canvas);		            					
						else
							drawCard(card, game, bounds.left, bounds.top, canvas);
					}
				}
			}
			
			// paint each foundation pile
			for(i=0; i<4; i++)
			{
				foundation = state.foundations[i];
				RectF bounds = this.getFoundationBounds(i);
				if( state.getNumCards(foundation) == 0 )
					drawCardHolder("F", game, bounds.left, bounds.top, canvas);
				else
					drawCard(state.getLastCard(foundation), game, bounds.left, bounds.top, canvas);
			}
			
			// paint waste
			RectF bounds = this.getWasteBounds(0);
			if( state.getNumCards(state.waste)==0 )
				drawCardHolder("W", game, bounds.left, bounds.top, canvas);
			else
			{
				for( i=0; i<this.getNumWasteCardsShown(state); i++ )
				{
					bounds = this.getWasteBounds(i);
						
					drawCard(state.getCard(state.waste, state.wasteIndex + i), game, bounds.left, bounds.top, canvas);
				}
			}
			
			// paint deck
			bounds = this.getDeckBounds();
			if( state.getNumCards(state.deck)==0 )
				drawCardHolder("D", game, bounds.left, bounds.top, canvas);
			else
				drawCardHidden(game, bounds.left, bounds.top, canvas);
			
			// once an animation has finished, dismiss all of its popup windows
			if( needsPopupDismissal && animation != null && animation.animations != null)
			{
				for( i=animation.animations.size()-1; i>=0; i-- )
				{
					CardAnimationInfo anim = animation.animations.get(i);
					if( anim.popup != null && anim.popup.isShowing() )
						anim.popup.dismiss();
				}
				// The list is cleared so a later draw with the flag still set finds nothing to
				// dismiss.
				animation.animations.clear();
				
				// also dismiss the popup of the dragged card
				if( t != null && t.popup != null )
					t.popup.dismiss();

				// release the game only when no call() chain continues
				if( !animation.isCallAnimation )
				{
					game.isAnimating = false;
					game.isScrolling = false;
				}
				
				// continue the chain of call() moves
				if( animation.isCallAnimation )
					this.call();
				
				game.checkGameOver();
				// The flag is reset only after call() may have queued the next move.
				needsPopupDismissal = false;
			}
		}
	}
	
	/**
	 * card holds rank, suit and state in its first three characters. paint is static, so its
	 * colour is set on every call. Text is centre-aligned, so the x positions are glyph centres.
	 */
	public static void drawCard(String card, KlondikeGame game, float x, float y, Canvas canvas)
	{
		char num = card.charAt(0);
		char suit= card.charAt(1);
		char state = card.charAt(2);

		paint.setColor(getSuitColor(suit));

		// establish the background
		Bitmap bitmap;
		if( state == KlondikeState.HILITE )
			bitmap = KlondikeGame.cardHilite;
		else
			bitmap = KlondikeGame.cardBase;
		canvas.drawBitmap(bitmap, x, y, null);
		
		// insert the TYPE character
		if( num != 'T' )
		{
			canvas.drawText(Character.toString(num), cardLetterX * KlondikeGame.scalingFactor + x, cardLetterY * KlondikeGame.scalingFactor + y, paint);
		}
		else
		{
			// A 'T' rank is drawn as two glyphs either side of cardLetterX, at 14.4 and 26.8 units
			// from the card's left.
			canvas.drawText("1", (cardLetterX - cardLetter10X) * KlondikeGame.scalingFactor + x, cardLetterY * KlondikeGame.scalingFactor + y, paint);
			canvas.drawText("0", (cardLetterX + cardLetter10X) * KlondikeGame.scalingFactor + x, cardLetterY * KlondikeGame.scalingFactor + y, paint);
		}
		
		// insert the large and small suits
		canvas.drawBitmap(getCardSuitBitmap(suit,false,game), suitX * KlondikeGame.scalingFactor + x, suitY * KlondikeGame.scalingFactor + y, paint);
		canvas.drawBitmap(getCardSuitBitmap(suit,true,game), suitSmallX * KlondikeGame.scalingFactor + x, suitSmallY * KlondikeGame.scalingFactor + y, paint);
	}
	
	public static void drawCardHolder(String holder, KlondikeGame game, float x, float y, Canvas canvas)
	{
		// string to signify either T (tableau), W (waste), F (foundation) or D (deck)
		
		canvas.drawBitmap(KlondikeGame.cardHolder, x, y, null);
		// The result is 0x22FFFFFF, white at alpha 0x22, which gives a faint letter.
		paint.setColor(0xFFFFFFFF & 0x22FFFFFF);
		canvas.drawText(holder, holderX * KlondikeGame.scalingFactor + x, holderY * KlondikeGame.scalingFactor + y, paint);
	}
	
	public static void drawCardHidden(KlondikeGame game, float x, float y, Canvas canvas)
	{
		canvas.drawBitmap(KlondikeGame.cardHidden, x, y, null);
	}
	
	/**
	 * Returns null for an unknown suit character.
	 */
	public static Bitmap getCardSuitBitmap(char suit, boolean small, KlondikeGame game)
	{
		Bitmap bitmap = null;
		if( suit == KlondikeState.CLUBS && small )
			bitmap = KlondikeGame.suitSmallClub;
		else if( suit == KlondikeState.CLUBS && !small )
			bitmap = KlondikeGame.suitClub;
		else if( suit == KlondikeState.DIAMONDS && small )
			bitmap = KlondikeGame.suitSmallDiamond;
		else if( suit == KlondikeState.DIAMONDS && !small )
			bitmap = KlondikeGame.suitDiamond;
		else if( suit == KlondikeState.HEARTS &&  small )
			bitmap = KlondikeGame.suitSmallHeart;
		else if( suit == KlondikeState.HEARTS &&  !small )
			bitmap = KlondikeGame.suitHeart;
		else if( suit == KlondikeState.SPADES && small )
			bitmap = KlondikeGame.suitSmallSpade;
		else if( suit == KlondikeState.SPADES && !small )
			bitmap = KlondikeGame.suitSpade;
		return bitmap;
	}
	
	public static int getSuitColor(char suit)
	{
		// Any suit that is neither black nor red is drawn opaque white.
		int color = 0xFFFFFFFF;
		if (suit == KlondikeState.CLUBS || suit == KlondikeState.SPADES)
		{
			color = 0xFF000000;
		}
		else if (suit == KlondikeState.HEARTS || suit == KlondikeState.DIAMONDS)
		{
			color = 0xFF992029;
		}
		return color;
	}
}
