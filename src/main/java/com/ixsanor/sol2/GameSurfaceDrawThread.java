package com.ixsanor.sol2;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

/**
 * This class takes care of rendering and non-UI logic tasks for the GameSurface object.
 */
public class GameSurfaceDrawThread extends Thread {		
	/** Break from the loop when the thread kill command is issued. **/
	private volatile boolean run;
	
	/**
	 * Held weakly so this thread alone does not keep the Game activity reachable.
	 */
	private WeakReference<Game> gameReference;
	
	private GameSurface surface;
	
	/** Provides access to the underlying surface so that we can manipulate the canvas. **/
	private SurfaceHolder surfaceHolder;
	
	/**
	 * Creates a new instance of the GameSurfaceDrawThread.
	 * 
	 * @param game The Game activity whose state is updated and drawn.
	 * @param surface The GameSurface instance that owns this thread.
	 * @param surfaceHolder The underlying surface on this screen that we can modify.
	 */
	public GameSurfaceDrawThread(Game game, GameSurface surface, SurfaceHolder surfaceHolder) {
		this.gameReference = new WeakReference<Game>(game);
		this.surface = surface;
		this.surfaceHolder = surfaceHolder;
	}
	
	/**
	 * Indicate whether the run loop on this thread should be running or not.
	 * 
	 * @param run Set TRUE if the thread will run, FALSE if it won't.
	 */
	public void setRunning(boolean run) {
		this.run = run;
	}
	
	/**
	 * Runs the code inside this thread.
	 */
	@Override
	public void run() {
		// This strong local keeps the Game reachable for as long as the loop runs, despite the
		// weak field.
		Game game = gameReference.get();
					
		while(run) {
			
			// While paused, the loop blocks on surfaceMonitor until another thread notifies it. The
			// flags are read under the monitor, so a notify cannot come between them and the wait.
			// An interrupt also ends the wait, after which the frame proceeds.
			synchronized(game.surfaceMonitor) {
				if(run && game.surfaceDrawPaused) {
					try {
						game.surfaceMonitor.wait();
					} catch (InterruptedException e) {}
				}
			}
			
			Canvas c = null;
						
			try {
				c = surfaceHolder.lockCanvas(null);
				synchronized(surfaceHolder) {
					// One timestamp per frame, set before gameLoop so logic and rendering see the
					// same time.
					game.gameState.gameTime = System.currentTimeMillis();					

					// Locks are taken surfaceHolder first, then inputMonitor. Other code that
					// holds both should take them in this order.
					synchronized(game.inputMonitor) {
						game.gameLoop();
						surface.renderGameSurface(c);					
					}
				}
			} finally {
				// Do this in a finally so that if an exception is thrown during the
				// above, we don't leave the Surface in an inconsistent state
				if(c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}
			
		}
		
    }

}
