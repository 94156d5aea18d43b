package com.ixsanor.sol2;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 * Turns detected gestures into Game calls. A weak reference is kept, so the listener does not keep
 * the Game activity alive.
 */
public class SurfaceGestureListener extends GestureDetector.SimpleOnGestureListener
{
	// Reference to the calling Activity
	private WeakReference<Game> gameReference;
	
	public SurfaceGestureListener(Game game)
	{
		gameReference = new WeakReference<Game>(game);
	}
	
	// On down event handles gameplay touches
	@Override
	public boolean onDown(MotionEvent e)
	{
		Game game = gameReference.get();
		
		// If a double tap is in progress this event is moot
		if (!game.isDoubleTapping)
		{
			// Check for button presses
			if (!game.checkButtonPress(e.getX(),e.getY()))
			{
				// No buttons were pressed, do a regular touch
				game.touch(e.getX(),e.getY());
			}
		}
		
		// Returning true from onDown keeps the detector tracking the gesture, so scroll and
		// double-tap events can follow.
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		Game game = gameReference.get();		
		// Set so that the matching ACTION_UP in SurfaceTouchListener skips cancel and single tap.
		// That handler clears the flag.
		game.isDoubleTapping = true;
		
		game.doubleTap(e.getX(),e.getY());
		
		return true;
	}
	
	// On scroll events handle dragging
	@Override 
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{		
		Game game = gameReference.get();
		// Tells the ACTION_UP handler to call release instead of the tap handling. The drag
		// follows e2, the current pointer position.
		game.isScrolling = true;

		game.drag(e2.getX(), e2.getY());
		
		return true;
	}
}
