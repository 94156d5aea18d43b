/*
 * Draws the content of one animation popup, chosen by animation type: a face-up column for moves,
 * or a single card scaled around a pivot for flips, with WASTE_FLIP also skewed. CardAnimation
 * writes flipScaleX, flipSkewY, flipScalePivotX and useHidden each frame and then invalidates the
 * view, so onDraw uses whatever values were set last.
 */
package com.ixsanor.sol2;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.lang.ref.WeakReference;

public class CardAnimationView extends View
{	
	WeakReference<Context> gameContext;
	int animationType;
	String cards;
	
	public float flipScaleX;
	public float flipScalePivotX;
	public float flipSkewY;
	public boolean useHidden = true;
	
	public CardAnimationView(int type, Context c, String cards)
	{
		super(c);
		
		gameContext = new WeakReference<Context>(c);
		animationType = type;
		
		this.cards = cards;
		
		this.setSoundEffectsEnabled(false);
		 
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		KlondikeGame game = (KlondikeGame)gameContext.get();
		String currentCard;
		String currentCardFace;
		
		// Each card takes CARD_FORMAT_SIZE characters; only the first two are kept and the state
		// is forced to SHOWN, so every card draws face up, each one shown gap lower.
		if ((animationType == KlondikeView.MOVE_CARD) || (animationType == KlondikeView.MOVE_CARD_TABLEAU))
		{
			float y = 0;

			//Draw a column of cards (3 characters per card: number, suit, state)
			int numCards = cards.length() / KlondikeState.CARD_FORMAT_SIZE;
			for (int j = 0; j < numCards; j++)
			{
				//Get the current card's number and suit
				currentCard = cards.substring( j*KlondikeState.CARD_FORMAT_SIZE, j*KlondikeState.CARD_FORMAT_SIZE + 2 );
				//Append shown card state
				currentCardFace = currentCard + KlondikeState.SHOWN;
				//Draw
				KlondikeView.drawCard(currentCardFace, game, 0, y, canvas);
				//Increment y
				y += KlondikeView.shownDistance * KlondikeGame.scalingFactor;
			}
		}
		else if ((animationType == KlondikeView.FLIP_CARD) || (animationType == KlondikeView.DECK_FLIP))
		{
			canvas.scale(flipScaleX, 1, flipScalePivotX, 0);

			if (useHidden)
			{
				KlondikeView.drawCardHidden(game, 0, 0, canvas);
			}
			else
			{
				if (flipScaleX != 0.5f)
				{
					currentCard = cards.substring( 0, 2 ) + KlondikeState.SHOWN;
					KlondikeView.drawCard(currentCard, game, 0, 0, canvas);
				}
			}
		}
		else if (animationType == KlondikeView.WASTE_FLIP)
		{
			if (useHidden)
			{
				// The back pivots at 0.8 of the pivot x, while the face uses the full value.
				canvas.scale(flipScaleX, 1, flipScalePivotX*0.8f, 0);
				canvas.skew(0, flipSkewY);
				
				KlondikeView.drawCardHidden(game, 0, 0, canvas);
			}
			else
			{
				canvas.scale(flipScaleX, 1, flipScalePivotX, 0);
				canvas.skew(0, flipSkewY);
				// Lifts the face in proportion to the skew; e.g. cardBaseH 100 at scale 1 with
				// skew 0.5 moves it up about 28.6 px.
				canvas.translate(0, -(KlondikeView.cardBaseH/1.75f)*KlondikeGame.scalingFactor*flipSkewY);

				if (flipScaleX != 0.5f)
				{
					currentCard = cards.substring( 0, 2 ) + KlondikeState.SHOWN;
					KlondikeView.drawCard(currentCard, game, 0, 0, canvas);
				}
			}
		}
	}
	
}
