package com.ixsanor.sol2;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Routes raw touches to Game under inputMonitor and handles ACTION_UP itself. The detector is not
 * relied on for release.
 */
public class SurfaceTouchListener implements View.OnTouchListener
{
	// If the touch event is handled or not
	private boolean touchEventHandled;

	// Reference to the Activity
	private WeakReference<Game> gameReference;

	public SurfaceTouchListener(Game game)
	{
		gameReference = new WeakReference<Game>(game);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		Game game = gameReference.get();
		// Reset on every event, so a stale result is never returned.
		touchEventHandled = false;
		
		// Synchronize with the game's input handling
		synchronized(game.inputMonitor)
		{
			// ACTION_UP - stop dragging or do tap to move
			if (event.getAction()==MotionEvent.ACTION_UP)
			{
				// Digest all drag events
				if (game.isScrolling)
				{
					// release runs while isScrolling is still true; the flag is cleared
					// afterwards.
					game.release(event.getX(),event.getY());
					game.isScrolling=false;
				}
				else
				{
					if (!game.isDoubleTapping)
					{
						// Otherwise handle tap-to-move preference
						game.cancel(event.getX(), event.getY());
						// cancel runs on every plain release; singleTap is added only when tap
						// mode is on.
						if (game.settings.isTapMode)
						{
							game.singleTap(event.getX(),event.getY());
						}
					}

					// Cleared on every release that is not a scroll, ending the state onDoubleTap
					// set.
					game.isDoubleTapping = false;
				}
			}
			
			// ACTION_UP is handled before the detector sees the event, so the flags checked above
			// still hold their values from earlier in the gesture.
			if (event.getAction()==MotionEvent.ACTION_DOWN)
			{
				// Don't use animation cache if touching
				game.getSurface().useAnimationCache=false;
			}
			
			// Pass event to gesture detector - THIS HANDLES DOWN, MOVE(no release events)
			touchEventHandled = game.detector.onTouchEvent(event);
		}
		
		synchronized(game.surfaceMonitor)
		{
			// Make sure screen draws if paused
            game.surfaceDrawPaused = false;
            // notify must be called while holding surfaceMonitor, otherwise it throws
            // IllegalMonitorStateException. It wakes a thread waiting on that monitor so a paused
            // surface redraws.
            game.surfaceMonitor.notify();
		}
				
		return touchEventHandled;
	}
}
