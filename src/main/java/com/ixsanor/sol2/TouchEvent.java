/*
 * Captures a touch on a card group: its type, i and j, the touch point, the first card's number,
 * value, suit and state, the whole card string, a popup size that fits the stacked group and the
 * state to revert to.
 */
package com.ixsanor.sol2;

import android.graphics.RectF;
import android.widget.PopupWindow;

public class TouchEvent
{
	public int i;
	public int j;
	public float x;
	public float y;
	public float offsetX;
	public float offsetY;
	public char cardNumber;
	public int cardValue;
	public char cardSuit;
	public char cardState;
	public String cards;
	public int numCards;
	
	public int type;
	
	public PopupWindow popup;
	public CardTouchView view = null;
	public boolean hasRedrawn = false;
	public RectF revertLocation;
	
	public int sizeX;
	public int sizeY;
	
	//Store original game state, in case it needs to be reverted
	public KlondikeState originalState;
	
	public TouchEvent(int type, String card, int i, int j, float x, float y, RectF revertLocation, KlondikeState originalState)
	{
		this.type = type;
		cardNumber = card.charAt(0);
		cardValue = KlondikeState.getCardValue(cardNumber);
		cardSuit = card.charAt(1);
		cardState = card.charAt(2);
		
		this.cards = card;
		this.numCards = card.length() / KlondikeState.CARD_FORMAT_SIZE;
		this.sizeX = (int)(KlondikeView.cardBaseW*KlondikeGame.scalingFactor);
		this.sizeY = (int)(KlondikeView.cardBaseH*KlondikeGame.scalingFactor);
		// Height is one card plus one gap per extra card; e.g. 3 cards with cardBaseH 100 and
		// shownDistance 20 at scale 1 give 140 px.
		this.sizeY = (int)(sizeY + (numCards-1)*KlondikeView.shownDistance*KlondikeGame.scalingFactor);
		
		this.i = i;
		this.j = j;
		this.x = x;
		this.y = y;
		
		// Without revertLocation the offsets keep their default of 0.
		if (revertLocation != null)
		{
			this.offsetX = x - revertLocation.left;
			this.offsetY = y - revertLocation.top;
		}
		
		//Saves current game state. We can revert to this if necessary
		this.originalState = originalState;
	}
}
