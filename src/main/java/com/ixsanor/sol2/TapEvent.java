/*
 * Records a tap's type, i, j and a card string split into number, value, suit and state.
 */
package com.ixsanor.sol2;

public class TapEvent
{
	public int i;
	public int j;
	public char cardNumber;
	public int cardValue;
	public char cardSuit;
	public char cardState;
	public int type;
	
	public TapEvent(int type, String card, int i, int j)
	{
		this.type = type;
		cardNumber = card.charAt(0);
		cardValue = KlondikeState.getCardValue(cardNumber);
		cardSuit = card.charAt(1);
		cardState = card.charAt(2);
		
		this.i = i;
		this.j = j;
	}
}
