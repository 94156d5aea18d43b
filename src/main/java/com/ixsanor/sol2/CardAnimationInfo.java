/*
 * Holds one moving group's type, start, travel delta, cards, popup and view.
 */
package com.ixsanor.sol2;

import android.widget.PopupWindow;

public class CardAnimationInfo
{
	public int type;
	
	public int startX;
	public int startY;
	public float deltaX = 0;
	public float deltaY = 0;

	public PopupWindow popup;
	public CardAnimationView view;
	
	public String cards;
	
	public boolean isReady;
}
