package com.ixsanor.sol2;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Draws the dragged column face up, each card one scaled shownDistance below the previous. It
 * relies on 3 characters per card, and the integer division drops a trailing partial card.
 */
public class CardTouchView extends View
{	
	WeakReference<Context> gameContext;
	String cards;
	
	public CardTouchView(Context c, String cards)
	{
		super(c);
		
		gameContext = new WeakReference<Context>(c);
		this.cards = cards;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		KlondikeGame game = (KlondikeGame)gameContext.get();
		String currentCard;
		String currentCardFace;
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
	
}
