package com.ixsanor.sol2;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.greystripe.sdk.GSFullscreenAd;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Activity that runs one Klondike game: it routes touches into moves, animates them through the
 * draw thread, and keeps score, time, undo history and statistics. The game state is saved on
 * pause and reloaded on resume.
 */
public class Game extends Activity
{
	//View sizes
	public static final float REFERENCE_SCREEN_WIDTH_PORTRAIT = 480;
	public static final float REFERENCE_SCREEN_HEIGHT_PORTRAIT = 800;
	public static final float REFERENCE_SCREEN_WIDTH_LANDSCAPE = 800;
	public static final float REFERENCE_SCREEN_HEIGHT_LANDSCAPE = 480;

	//Constants
	public static final int X = 0;
	public static final int Y = 1;
	/**
	 * Area codes shared by press and release; X and Y index coordinate pairs.
	 */
	public static final int NONE = 0;
	public static final int FOUNDATION = 1;
	public static final int WASTE = 2;
	public static final int DECK = 3;
	public static final int TABLEAU = 4;
	
	//Animation time constants
	public static final long NO_ANIMATION = 0;

	//Double tap time
	public static final int DOUBLE_TAP_TIME = 400; //max time for a double tap
	public static final String gameStateFile = "sol2game.dat";
	
	//Screen size info
	public float screenWidth; 
	public float screenHeight; 
	public float density;
	public static float referenceScreenWidth;
	public static float referenceScreenHeight;
	public boolean isPortraitMode;
	
	//Game objects
	public static GameDialog popup = null;
	
	public Klondike klondike;
	public GameState gameState;
	public KlondikeState klondikeState;
	public SettingsInfo settings;
	public static Hashtable <String, Integer> statistics;
	
	//Handlers/threads
	public static Handler popupHandler;
	private GameSurfaceDrawThread surfaceDrawThread;
	public static long timerThreadId;
	
	//Flags
	public boolean surfaceReady;
	public boolean surfaceDrawPaused;
	public boolean isHidingButtons;
	public boolean continueMusic;
	
	public Object surfaceMonitor = new Object();
	public Object inputMonitor = new Object();
	
	//Input/gesture listeners
	public GestureDetector detector;
	public SurfaceGestureListener gestureListener;
	
	//Input/gesture flags
	public boolean isScrolling = false;
	public boolean isDoubleTapping = false;
	public boolean isAutoPlacing = false;
	
	//Sound manager
	public SoundManager soundManager;
	
	//Statistics
	public String bonusString;
	
	//Game Constants for Scoring//
	public static int TIMER_PENALTY_TIME = 10;
	public static int TIMER_PENALTY = 2;
	public static int WASTE_TO_TABLEAU = 5;
	public static int WASTE_TO_FOUNDATION = 10;
	public static int TABLEAU_TO_FOUNDATION = 10;
	public static int FOUNDATION_TO_TABLEAU = -15;
	public static int TABLEAU_FLIP_CARD = 5;
	public static int TO_FOUNDATION_VEGAS = 5;
	public static int FROM_FOUNDATION_VEGAS = -5;
	
	//Pass penalty points
	public static int PASS_PENALTY_NUMBER_1 = 1; //how many passes (stock redeal 1) before penalty incurs//
	public static int PASS_PENALTY_VALUE_1 = -100; //points deducted for penalty//
	public static int PASS_PENALTY_NUMBER_3 = 4; 
	public static int PASS_PENALTY_VALUE_3 = -25;
	
	//Ad repeat count
	public static int AD_DISPLAYS_AFTER = 5; //show ad every 5th new game//
	public static int adDisplayCount;
	
	//Undo constants
	public static int UNDO_STANDARD_PENALTY_FACTOR = 2; //divide score by 2//
	public static int UNDO_VEGAS_PENALTY = 5; //deduct 5 points
	
	//Bonus points
	public static int BONUS_TIME_LIMIT = 30; //30 seconds//
	public static int BONUS_TIME_DIVISOR = 700000;
	
	//Advertising
	public GSFullscreenAd fullscreenAd;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		//create activity
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.setContentView(R.layout.game);

		//setup/prepare and start up
		setupViews();
	}
	
	@Override
	public void onDestroy()
	{		
		System.gc();
		destroyViews();
		System.gc();
		
		super.onDestroy();
	}

	/**
	 * Both threads stop first so the timer and the drawing cannot change state while it is saved.
	 * pushHistory runs before saving because onResume reads the game back from history[0].
	 */
	@Override
	public void onPause()
	{
		//save stop threads, timers, and save state/statistics
		stopTimerThread();
		stopSurfaceDrawThread();
		
		updateGameTimes();
		pushHistory();
		saveGameState(MainMenu.lock, getApplicationContext(), gameState);
		MainMenu.saveStatistics(getApplicationContext(), statistics);
		
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		//load settings/prepare the game
		settings = MainMenu.loadSettings(getApplicationContext()); //to check if sound has changed/been turned off
		gameState = loadGameState(MainMenu.lock, getApplicationContext(), settings.type);
		// history[0] is the latest state, as pushed on pause; play goes on in a copy of it.
		klondikeState = gameState.history.get(0).duplicate();
		
		//statistics
		statistics = MainMenu.loadStatistics(getApplicationContext()); //need to make sure it's set before start timer thread
		
		//load advertisement
		if (fullscreenAd != null && settings.showAds)
		{
			fullscreenAd.fetch();
		}
		
		prepareGameTimes();
		startSurfaceDrawThread();
		startTimerThread();
		
		//start a new game if the current one is finished
		if (isGameOver())
		{
			newGame();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			continueMusic = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    public void startSurfaceDrawThread()
    {
    	//updates the GameSurface for animation
    	
		surfaceDrawPaused = !surfaceReady; //mutually opposite booleans//
		
		//start the thread
		GameSurface surface = getSurface();
		surfaceDrawThread = new GameSurfaceDrawThread(this, surface, surface.getHolder());
		surfaceDrawThread.setRunning(true);
		surfaceDrawThread.start();
    }
    
    /**
     * A paused draw thread is woken so it sees the stop request. The join is retried after an
     * interrupt so the old thread has really ended before the field is cleared.
     */
    public void stopSurfaceDrawThread()
    {
    	boolean retry = true;
    	
    	//shut down the drawing thread
		if (surfaceDrawThread != null)
		{
	    	surfaceDrawThread.setRunning(false);
	    	
	    	//if draw thread is paused force it to notice the quit request
			if (surfaceDrawPaused)
			{
				synchronized(surfaceMonitor)
				{
					surfaceMonitor.notify();
				}
			}
			
			while (retry)
			{
				try
				{
					surfaceDrawThread.join();
					retry = false;
				}
				catch (InterruptedException e)
				{
					//continue
				}
			}
			surfaceDrawThread = null;
		}
    }
	
	private void setupViews()
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		
		//screen sizes and orientation
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		density = displayMetrics.density;
		isPortraitMode = screenWidth <= screenHeight;
		// Portrait means width does not exceed height; toPx then scales against 480x800, and
		// landscape against 800x480.
		referenceScreenWidth = isPortraitMode ? REFERENCE_SCREEN_WIDTH_PORTRAIT : REFERENCE_SCREEN_WIDTH_LANDSCAPE;
		referenceScreenHeight = isPortraitMode ? REFERENCE_SCREEN_HEIGHT_PORTRAIT : REFERENCE_SCREEN_HEIGHT_LANDSCAPE;
		
		//settings
		settings = MainMenu.loadSettings(getApplicationContext());
		gameState = loadGameState(MainMenu.lock, getApplicationContext(), settings.type);
		klondikeState = gameState.history.get(0).duplicate();
		
		//klondike object/information
		klondike = new Klondike(getApplicationContext(), klondikeState.maxWasteSize, settings.deckColor, isPortraitMode, screenWidth, screenHeight);
		
		//reset press and release
		resetTouch();
		
		isHidingButtons = settings.hideButtons;
		
		//sound manager
		soundManager = SoundManager.getInstance(getApplicationContext());
		
		//input flags
		surfaceReady = false;
		
		//game surface
    	RelativeLayout surfaceContainer = (RelativeLayout)findViewById(R.id.game_surface_container);
    	GameSurface surface = new GameSurface(this, screenWidth, screenHeight);
    	
    	//input listeners
    	View.OnClickListener blankClickListener = new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				//dummy click listener
			}
    	};
    	gestureListener = new SurfaceGestureListener(this);
    	detector = new GestureDetector(this, gestureListener);
    	//dragging is built on scroll events, which stop after a long press
    	detector.setIsLongpressEnabled(false);
		surface.setOnTouchListener(new SurfaceTouchListener(this));
		// Setting a click listener makes the surface clickable; the real input goes through the
		// touch listener.
		surface.setOnClickListener(blankClickListener);
		surface.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	surfaceContainer.addView(surface);
    	
    	//handle game over popup
    	popupHandler = new Handler()
    	{
    		// A Handler made with no arguments is bound to the creating thread's looper. Here that
    		// is the UI thread, because setupViews runs from onCreate.
    		@Override
    		public void handleMessage(Message message)
    		{
    			popup = new GameDialog(Game.this, GameDialog.POPUP_GAME_OVER, GameDialog.OWNER_GAME, settings.useLargeFont); 
    			popup.show();
    		}
    	};
    	
    	//ads
    	if (settings.showAds)
    	{
    		MainMenu.toggleAds(this, settings);
    		fullscreenAd = new GSFullscreenAd(this, "YOUR_GREYSTRIPE_APP_ID");
    	}
	}
	
	/**
	 * Runs while the draw thread is idle of animations. The gameState.isGameOver flag makes the
	 * win handling happen once. After that, drawing pauses until something notifies
	 * surfaceMonitor.
	 */
	public void gameLoop()
	{
		//update screen if something hasn't happened yet
		if (!isAnimating())
		{
			if (isGameOver() && !gameState.isGameOver)
			{
				//notify the user their game is done
				gameState.isGameOver = true;
				stopTimerThread();
				
				StringBuffer bonusStringBuffer = new StringBuffer();
				bonusStringBuffer.append(getString(R.string.bonus_points) + "\n");
				bonusStringBuffer.append(Integer.toString(getBonusPoints()));
				bonusString = bonusStringBuffer.toString();
				

				recordStatistics(true);
				// The dialog is raised through popupHandler, which belongs to the thread that ran
				// setupViews, so it is not built on the calling thread. bonusString is set first
				// because the dialog follows this call.
				popupHandler.sendEmptyMessage(0);

				//ad display count
				adDisplayCount = 1;
				
				//play game over sound
				soundManager.playSound(SoundManager.SFX_WIN, getApplicationContext(), settings);
			}
			
			//pause surface draw thread
			surfaceDrawPaused = true;
		}
	}
	
	private boolean isAnimating()
	{
		//true while any animation is running
		return (gameState.translateAnimationTime != NO_ANIMATION || gameState.flipAnimationTime != NO_ANIMATION || 
				gameState.wasteAnimationTime != NO_ANIMATION || gameState.deckAnimationTime != NO_ANIMATION);
	}
	
	/**
	 * The game is won when all four foundations hold 52 cards together.
	 */
	private boolean isGameOver()
	{
		return (52 == 
			klondikeState.getNumCards(klondikeState.foundations[0]) + 
			klondikeState.getNumCards(klondikeState.foundations[1]) + 
			klondikeState.getNumCards(klondikeState.foundations[2]) + 
			klondikeState.getNumCards(klondikeState.foundations[3]));
	}
	
	private void startTimerThread()
	{
		//run the game timer
		final boolean timerIsOn = !settings.hideTimer;
		Thread timerThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The shared id works as a run token. stopTimerThread writes -1 and a newer
					// timer overwrites it, so any older thread leaves its loop at its next check.
					timerThreadId = this.getId();
					while (timerThreadId == this.getId())
					{
						sleep(1000);
						
						//guard against a problem where game hasn't been initialized, and count no
						//second once this timer has been stopped or replaced during its sleep
						if (klondikeState != null && timerThreadId == this.getId())
						{
							klondikeState.time++;
							
							// One penalty every TIMER_PENALTY_TIME seconds while the timer is
							// shown. After 30 s that is 3 penalties of 2, or -6.
							if ((klondikeState.time % TIMER_PENALTY_TIME) == 0 && (klondikeState.time > 0) && timerIsOn)
							{
								klondikeState.score -= TIMER_PENALTY;
							}
							
							getSurface().updateStatusBar();
							
							synchronized(surfaceMonitor)
							{
								surfaceMonitor.notify();
							}
						}
					}
				}
				catch (InterruptedException e)
				{
					//do nothing
				}
			}
		};
		//start the timer if needed
		if (timerThread != null)
		{
			if (!timerThread.isAlive())
			{
				timerThread.start();
			}
		}
	}
	
	private void stopTimerThread()
	{
		timerThreadId = -1;
	}
	
	/**
	 * Inverse of updateGameTimes: subtracts the current time from every animation stamp. Zero
	 * stamps are skipped because zero is what isAnimating reads as "no animation".
	 */
	public void prepareGameTimes()
	{
		long currentTime = System.currentTimeMillis();
		
		//set save game animation times relative to current system time
		if (gameState.translateAnimationTime != NO_ANIMATION)
		{
			gameState.translateAnimationTime -= currentTime;
		}
		if (gameState.flipAnimationTime != NO_ANIMATION)
		{
			gameState.flipAnimationTime -= currentTime;
		}
		if (gameState.wasteAnimationTime != NO_ANIMATION)
		{
			gameState.wasteAnimationTime -= currentTime;
		}
		if (gameState.deckAnimationTime != NO_ANIMATION)
		{
			gameState.deckAnimationTime -= currentTime;
		}
	}
	
	/**
	 * Adds the current time back to every nonzero animation stamp before the state is saved. Zero
	 * is left alone so a saved idle game stays idle.
	 */
	public void updateGameTimes()
	{
		long currentTime = System.currentTimeMillis();
		
		//set save game animation times relative to current system time
		if (gameState.translateAnimationTime != NO_ANIMATION)
		{
			gameState.translateAnimationTime += currentTime;
		}
		if (gameState.flipAnimationTime != NO_ANIMATION)
		{
			gameState.flipAnimationTime += currentTime;
		}
		if (gameState.wasteAnimationTime != NO_ANIMATION)
		{
			gameState.wasteAnimationTime += currentTime;
		}
		if (gameState.deckAnimationTime != NO_ANIMATION)
		{
			gameState.deckAnimationTime += currentTime;
		}
	}
	
	/**
	 * Lifts the pressed cards out of their pile into touchCards right away. Until cancel or
	 * endTranslation appends them somewhere, those cards are in no pile.
	 */
	public void touch(float x, float y)
	{
		if (!isAnimating())
		{
			gameState.touchX = x;
			gameState.touchY = y;
			
			recordTouchPress(x, y);
				
			//prepare cards that moving
			if (gameState.pressArea == FOUNDATION)
			{
				gameState.touchCards = new StringBuffer(klondikeState.removeLastCard(klondikeState.foundations[gameState.pressIndex1]));
			}
			else if (gameState.pressArea == WASTE)
			{
				gameState.touchCards = new StringBuffer(klondikeState.removeLastCard(klondikeState.waste));
			}
			else if (gameState.pressArea == TABLEAU)
			{
				gameState.touchCards = new StringBuffer(klondikeState.removeFromIndex(klondikeState.tabs[gameState.pressIndex1], gameState.pressIndex2));
			}
			else if (gameState.pressArea == DECK)
			{
				//deck
				int numCardsInDeck = klondikeState.getNumCards(klondikeState.deck);
				// Draw up to maxWasteSize cards, for example 2 when three are allowed but only 2
				// remain. Zero means the deck is empty, which counts as a pass.
				int numCardsToDraw = Math.min(klondikeState.maxWasteSize, numCardsInDeck);

				if (numCardsToDraw == 0)
				{
					klondikeState.passes++;
					deductPassPenalty();
					
					// Non-Vegas games may always redeal. Vegas allows it only in draw 3 while
					// passes, already incremented, is below 3.
					boolean resetEnabled = !settings.isVegas || (settings.isVegas && klondikeState.maxWasteSize == 3 && klondikeState.passes < 3);

					if (resetEnabled)
					{
						int numCardsInWaste = klondikeState.getNumCards(klondikeState.waste);
						int numCardsInWasteStack = klondikeState.getNumCards(klondikeState.wasteStack);
						if (numCardsInWaste + numCardsInWasteStack > 0)
						{
							//set up animation
							gameState.wasteCard = new String[numCardsInWaste];
							gameState.wasteCardX = new float[numCardsInWaste];
							gameState.wasteCardY = new float[numCardsInWaste];
							float offsetX = 0;
							for (int i = 0; i < numCardsInWaste; i++)
							{
								gameState.wasteCard[i] = klondikeState.getCard(klondikeState.waste, i);
								gameState.wasteCardX[i] = klondike.wasteLocation[X] + offsetX;
								gameState.wasteCardY[i] = klondike.wasteLocation[Y];
								offsetX += klondike.wasteDistance;
							}
							// wasteStack goes first and waste after it; endWasteToDeckFlip appends
							// this string to the deck in the same order.
							gameState.deckCards = new StringBuffer();
							gameState.deckCards.append(klondikeState.wasteStack).append(klondikeState.waste);

							//do logic
							klondikeState.wasteStack = new StringBuffer();
							klondikeState.waste = new StringBuffer();
							gameState.deckAnimationTime = System.currentTimeMillis();
						}
					}
				}
				else
				{
					//set up animation
					gameState.wasteCard = new String[numCardsToDraw];
					gameState.wasteCardX = new float[numCardsToDraw];
					gameState.wasteCardY = new float[numCardsToDraw];
					float offsetX = 0;
					for (int i = 0; i < numCardsToDraw; i++)
					{
						gameState.wasteCard[i] = klondikeState.removeCard(klondikeState.deck, 0);
						gameState.wasteCardX[i] = klondike.wasteLocation[X] + offsetX;
						gameState.wasteCardY[i] = klondike.wasteLocation[Y];
						offsetX += klondike.wasteDistance;
					}
					gameState.wasteAnimationTime = System.currentTimeMillis();

					//count the draw as a move
					klondikeState.moves++;
					getSurface().updateStatusBar();
				}
				
				// No animation started (for example, nothing left to redeal), so nothing will call
				// resetTouch later; clear the press here.
				if (!isAnimating())
				{
					resetTouch();
				}
			}
		}
	}
	
	public void drag(float x, float y)
	{
		if (!isAnimating())
		{
			gameState.touchX = x;
			gameState.touchY = y;
		}
	}
	
	public void release(float x, float y)
	{
		if (!isAnimating() && gameState.pressArea != NONE && gameState.touchCards != null)
		{
			//do logic required on release
			
			recordTouchRelease(x, y);
			boolean willRevert = false;
			boolean willFlip = false;
			
			//check to see if moves occur
			if (gameState.releaseArea == NONE)
			{
				//cancel out
				willRevert = true;
				// With no valid target, the release reuses the press location, so the cards
				// animate back and endTranslation returns them to their origin.
				gameState.releaseArea = gameState.pressArea;
				gameState.releaseIndex1 = gameState.pressIndex1;
				gameState.releaseIndex2 = gameState.pressIndex2;
			}

			//flip tableau card (only when there is a successful move)
			if (!willRevert)
			{
				//do tableau card flip logic
				if (gameState.pressArea == TABLEAU)
				{
					//check for tableau flips
					for (int i = 0; i < 7; i++)
					{
						float offsetY = 0;
						int numCardsInTableau = klondikeState.getNumCards(klondikeState.tabs[i]);

						if (numCardsInTableau > 0)
						{
							for (int j = 0; j < numCardsInTableau; j++)
							{
								String card = klondikeState.getCard(klondikeState.tabs[i], j);
								char cardState = klondikeState.getCardState(card);

								// Only a hidden card left on top of a pile gets flipped. It is
								// taken off now and appended as shown when the translation ends.
								if (j == numCardsInTableau - 1 && cardState == KlondikeState.HIDDEN)
								{
									willFlip = true;
									//remove card here (or make a flipMask)
									gameState.flipCard = klondikeState.removeLastCard(klondikeState.tabs[i]);
									gameState.flipCard = gameState.flipCard.replace(KlondikeState.HIDDEN, KlondikeState.SHOWN);
									gameState.flipCardX = klondike.tableauLocation[i][X];
									gameState.flipCardY = klondike.tableauLocation[i][Y] + offsetY;
									gameState.flipAnimationTime = System.currentTimeMillis();
								}

								if (cardState == KlondikeState.HIDDEN)
								{
									offsetY += klondike.hiddenDistance;
								}
								if (klondikeState.getCardState(card) == KlondikeState.SHOWN)
								{
									offsetY += klondike.shownDistance;
								}
							}
						}
					}
				}
			}
			
			//set translate animation info
			if (gameState.releaseArea == FOUNDATION)
			{
				gameState.translateCardX = klondike.foundationLocation[gameState.releaseIndex1][X];
				gameState.translateCardY = klondike.foundationLocation[gameState.releaseIndex1][Y];
				gameState.translateAnimationTime = System.currentTimeMillis();
			}
			else if (gameState.releaseArea == WASTE)
			{
				int numWasteCards = klondikeState.getNumCards(klondikeState.waste);
				// Slot just past the visible waste cards. With 2 left, it is the third position.
				gameState.translateCardX = klondike.wasteLocation[X] + (numWasteCards * klondike.wasteDistance);
				gameState.translateCardY = klondike.wasteLocation[Y];
				gameState.translateAnimationTime = System.currentTimeMillis();
			}
			else if (gameState.releaseArea == TABLEAU)
			{
				//create tableau destination for card(s)
				float offsetY = 0;
				// Sum the spacing of the cards already in the pile so the moved cards land right
				// under the last one.
				for (int i = 0; i < klondikeState.getNumCards(klondikeState.tabs[gameState.releaseIndex1]); i++)
				{
					String card = klondikeState.getCard(klondikeState.tabs[gameState.releaseIndex1], i);
					char cardState = klondikeState.getCardState(card);
					
					if (cardState == KlondikeState.HIDDEN)
					{
						offsetY += klondike.hiddenDistance;
					}
					if (klondikeState.getCardState(card) == KlondikeState.SHOWN)
					{
						offsetY += klondike.shownDistance;
					}
				}
				gameState.translateCardX = klondike.tableauLocation[gameState.releaseIndex1][X]; 
				gameState.translateCardY = klondike.tableauLocation[gameState.releaseIndex1][Y] + offsetY;
				gameState.translateAnimationTime = System.currentTimeMillis();
			}
			
			//count the move and update score
			if (!willRevert)
			{
				klondikeState.moves++;
				updateScore(willFlip);
			}
			
			//move sounds
			if (willRevert)
	    	{
				//cancel sound
	    		soundManager.playSound(SoundManager.SFX_BAD_MOVE, getApplicationContext(), settings);
	    	}
	    	else if (gameState.releaseArea == FOUNDATION)
	    	{
	    		//foundation sound
	    		soundManager.playSound(SoundManager.SFX_FOUNDATION, getApplicationContext(), settings);
	    	}
	    	else
	    	{
	    		//regular sound
	    		soundManager.playSound(SoundManager.SFX_CARD_PLACED, getApplicationContext(), settings);
	    	}
		}
	}
	
	/**
	 * Standard and Vegas scores both change on every move, whatever the mode; recordStatistics
	 * picks the one that applies. For example, tableau to foundation with a flip gives +15
	 * standard and +5 Vegas.
	 */
	private void updateScore(boolean willFlip)
	{		
		if (gameState.pressArea == WASTE && gameState.releaseArea == TABLEAU) //from waste to tableau//
		{
			klondikeState.score += WASTE_TO_TABLEAU;
		}
		if (gameState.pressArea == WASTE && gameState.releaseArea == FOUNDATION) //from waste to foundation//
		{
			klondikeState.score += WASTE_TO_FOUNDATION;
		}
		if (gameState.pressArea == TABLEAU && gameState.releaseArea == FOUNDATION) //from tableau to foundation//
		{
			klondikeState.score += TABLEAU_TO_FOUNDATION;
		}
		if (gameState.pressArea == FOUNDATION && gameState.releaseArea == TABLEAU) //from foundation to tableau//
		{
			klondikeState.score += FOUNDATION_TO_TABLEAU;
		}
		
		//flip tableau card
		if (willFlip)
		{
			klondikeState.score += TABLEAU_FLIP_CARD;
		}
		
		//VEGAS BELOW//
		
		if (gameState.pressArea == WASTE && gameState.releaseArea == FOUNDATION) //from waste to foundation//
		{
			klondikeState.vegasScore += TO_FOUNDATION_VEGAS;
		}
		if (gameState.pressArea == TABLEAU && gameState.releaseArea == FOUNDATION) //from tableau to foundation//
		{
			klondikeState.vegasScore += TO_FOUNDATION_VEGAS;
		}
		if (gameState.pressArea == FOUNDATION && gameState.releaseArea == TABLEAU) //from foundation to tableau//
		{
			klondikeState.vegasScore += FROM_FOUNDATION_VEGAS;
		}
		
		getSurface().updateStatusBar();
	}
	
	/**
	 * Called after passes is incremented. Draw 1 costs 100 on every pass from the second; draw 3
	 * costs 25 on every pass from the fifth.
	 */
	public void deductPassPenalty()
	{
		//pass penalty
		if ((klondikeState.maxWasteSize == 1) && (klondikeState.passes > PASS_PENALTY_NUMBER_1)) //draw 1 game past the allowed passes//
		{
			klondikeState.score += PASS_PENALTY_VALUE_1;
		}
		if ((klondikeState.maxWasteSize == 3) && (klondikeState.passes > PASS_PENALTY_NUMBER_3)) //draw 3 game//
		{
			klondikeState.score += PASS_PENALTY_VALUE_3;
		}
		
		getSurface().updateStatusBar();
	}
	
	/**
	 * touch() first picks the cards up. A foundation move is tried for a single card; otherwise
	 * the first legal tableau target is used; if neither exists, cancel puts the cards back. A
	 * deck tap was already played by its press (onDown), so it is not played a second time here.
	 */
	public void singleTap(float x, float y)
	{		
		//adds one tap functionality to single tap to foundation
		
		if (!isAnimating())
		{
			//find out what card info user clicked
			recordTouchPress(x, y);
			if (gameState.pressArea == DECK)
			{
				resetTouch();
				return;
			}
			touch(x, y);
			
			//see if waste or tableau card can be snapped to a foundation pile
			int moveFoundationIndex = -1;
			if ((gameState.pressArea == TABLEAU || gameState.pressArea == WASTE) && 
					gameState.touchCards != null && klondikeState.getNumCards(gameState.touchCards) == 1)
			{
				for (int i = 0; i < 4; i++)
				{
					int numCardsInFoundation = klondikeState.getNumCards(klondikeState.foundations[i]);
					if (numCardsInFoundation == 0 && gameState.touchCards.charAt(0) == 'A')
					{
						//ace can be placed automatically
						moveFoundationIndex = i;
						break;
					}
					else if (numCardsInFoundation > 0)
					{
						String lastCard = klondikeState.getLastCard(klondikeState.foundations[i]);
						char lastCardSuit = klondikeState.getCardSuit(lastCard);
						char thisCardSuit = gameState.touchCards.charAt(1);
						int lastCardValue = KlondikeState.getCardValue(lastCard.charAt(0));
						int thisCardValue = KlondikeState.getCardValue(gameState.touchCards.charAt(0));
						
						if (lastCardSuit == thisCardSuit && (lastCardValue + 1) == thisCardValue)
						{
							moveFoundationIndex = i;
							break;
						}
					}
				}
			}
			
			//no foundation found
			if (moveFoundationIndex == -1)
			{
				//see if there are any tableau destination cards that allow move
				float moveTableauX = -1;
				float moveTableauY = -1;
				for (int i = 0; i < 7; i++)
				{
					int offsetY = 0;
					int numCardsInTableau = klondikeState.getNumCards(klondikeState.tabs[i]);
					
					//user picked a king and this tableau is empty, so the king can move here
					if (numCardsInTableau == 0 && 
							gameState.touchCards != null && gameState.touchCards.charAt(0) == 'K' &&
							((i != gameState.pressIndex1 && gameState.pressArea == TABLEAU) || (gameState.pressArea == WASTE)))
					{
						moveTableauX = klondike.tableauLocation[i][X];
						moveTableauY = klondike.tableauLocation[i][Y];
						break;
					}
					
					//if this is not an empty tableau and user did not pick a king here's where it's chill to check if move is possible from waste or tableau
					for (int j = 0; j < numCardsInTableau; j++)
					{
						String card = klondikeState.getCard(klondikeState.tabs[i], j);
						char cardState = klondikeState.getCardState(card);
						
						if (cardState == KlondikeState.HIDDEN)
						{
							offsetY += klondike.hiddenDistance;
						}
						if (cardState == KlondikeState.SHOWN)
						{
							offsetY += klondike.shownDistance;
						}
						if (j == numCardsInTableau - 1 && cardState == KlondikeState.SHOWN && gameState.touchCards != null)
						{
							char cardSuit = klondikeState.getCardSuit(card);
							int cardValue = KlondikeState.getCardValue(card.charAt(0));
							char thisCardSuit = gameState.touchCards.charAt(1);
							int thisCardValue = KlondikeState.getCardValue(gameState.touchCards.charAt(0));
							
							if (isAlternatingSuit(cardSuit, thisCardSuit) && (cardValue - 1) == thisCardValue)
							{
								// After the lift, the card now on top of the pressed pile sits at
								// pressIndex2 - 1. This skips dropping the cards back onto the
								// card they came from.
								if ((i != gameState.pressIndex1 || j + 1 != gameState.pressIndex2))
								{
									//card picked up not included in destination list and card picked up not already on this tableau pile
									//thus a chance to move!
									moveTableauX = klondike.tableauLocation[i][X]; 
									moveTableauY = klondike.tableauLocation[i][Y] + offsetY;
									break;
								}
							}
						}
					}
					if (moveTableauX != -1 && moveTableauY != -1)
					{
						break;
					}
				}
				if (moveTableauX == -1 || moveTableauY == -1)
				{
					//no destinations found, cancel the move
					cancel(x, y);
				}
				else
				{
					// The drop point is a pile's own location. The dragged rectangle is moved back
					// only by the press offset, which is smaller than a card, so it still overlaps
					// that pile.
					release(moveTableauX, moveTableauY); //does NOT cause autoplace to happen
					gameState.touchX = x;
					gameState.touchY = y;
				}
			}
			else
			{
				//do the auto place move
				release(klondike.foundationLocation[moveFoundationIndex][X], klondike.foundationLocation[moveFoundationIndex][Y]); //does not cause autoplace to happen
				gameState.touchX = x;
				gameState.touchY = y;
			}
		}
	}
	
	/**
	 * Foundation only. Any card that does not fit goes back through cancel.
	 */
	public void doubleTap(float x, float y)
	{
		//this one goes to foundation only
		if (!isAnimating())
		{
			//find out what card info user clicked
			touch(x, y);
			
			int moveFoundationIndex = -1;
			if ((gameState.pressArea == TABLEAU || gameState.pressArea == WASTE) && 
					gameState.touchCards != null && klondikeState.getNumCards(gameState.touchCards) == 1)
			{
				for (int i = 0; i < 4; i++)
				{
					int numCardsInFoundation = klondikeState.getNumCards(klondikeState.foundations[i]);
					if (numCardsInFoundation == 0 && gameState.touchCards.charAt(0) == 'A')
					{
						//ace can be placed automatically
						moveFoundationIndex = i;
						break;
					}
					else if (numCardsInFoundation > 0)
					{
						String lastCard = klondikeState.getLastCard(klondikeState.foundations[i]);
						char lastCardSuit = klondikeState.getCardSuit(lastCard);
						char thisCardSuit = gameState.touchCards.charAt(1);
						int lastCardValue = KlondikeState.getCardValue(lastCard.charAt(0));
						int thisCardValue = KlondikeState.getCardValue(gameState.touchCards.charAt(0));
						
						if (lastCardSuit == thisCardSuit && (lastCardValue + 1) == thisCardValue)
						{
							moveFoundationIndex = i;
							break;
						}
					}
				}
			}
			
			if (moveFoundationIndex != -1)
			{	
				release(klondike.foundationLocation[moveFoundationIndex][X], klondike.foundationLocation[moveFoundationIndex][Y]);
				gameState.touchX = x;
				gameState.touchY = y;
			}
			else
			{
				cancel(x, y);
			}
		}
	}
	
	/**
	 * Appends the lifted cards back onto the pile they came from. A deck press or no press leaves
	 * nothing to restore.
	 */
	public void cancel(float x, float y)
	{	
		boolean willReset = false;

		if (!isAnimating())
		{
			if (gameState.touchCards != null)
			{
				//restore cards to primary stack
				if (gameState.pressArea == TABLEAU)
				{
					willReset = true;
					klondikeState.tabs[gameState.pressIndex1].append(gameState.touchCards);
				}
				else if (gameState.pressArea == WASTE)
				{
					willReset = true;
					klondikeState.waste.append(gameState.touchCards);
				}
				else if (gameState.pressArea == FOUNDATION)
				{
					willReset = true;
					klondikeState.foundations[gameState.pressIndex1].append(gameState.touchCards);
				}
			}
			if (willReset)
			{
				resetTouch();
			}
		}
	}
	
	/**
	 * Later checks override earlier ones: foundation, then waste, then deck, then tableau. Where
	 * areas overlap, the tableau wins.
	 */
	private void recordTouchPress(float x, float y)
	{
		//determine what area was pressed
		gameState.pressArea = NONE;
		gameState.pressIndex1 = -1;
		gameState.pressIndex2 = -1;
		RectF boundsTest = new RectF(0, 0, klondike.cardBounds[X], klondike.cardBounds[Y]);
		
		//check official press positions
		for (int i = 0; i < 4; i++)
		{
			if (klondikeState.getNumCards(klondikeState.foundations[i]) > 0)
			{
				boundsTest.offsetTo(klondike.foundationLocation[i][X], klondike.foundationLocation[i][Y]);
				if (boundsTest.contains(x, y))
				{
					gameState.pressArea = FOUNDATION;
					gameState.pressIndex1 = i;
					gameState.pressIndex2 = -1;
					gameState.touchOffsetX = x - boundsTest.left; //used for maintaining card's position while dragging
					gameState.touchOffsetY = y - boundsTest.top;
				}
			}
		}

		int wasteCardsShown = klondikeState.getNumCards(klondikeState.waste);
		if (wasteCardsShown > 0)
		{
			int wasteCardIndex = wasteCardsShown - 1;
			boundsTest.offsetTo(klondike.wasteLocation[X] + wasteCardIndex * klondike.wasteDistance, klondike.wasteLocation[Y]);
			if (boundsTest.contains(x , y))
			{
				gameState.pressArea = WASTE;
				gameState.pressIndex1 = wasteCardIndex;
				gameState.pressIndex2 = -1;
				gameState.touchOffsetX = x - boundsTest.left;
				gameState.touchOffsetY = y - boundsTest.top;
			}
		}

		// Only the deck position is tested here, whether or not the deck holds cards.
		boundsTest.offsetTo(klondike.deckLocation[X], klondike.deckLocation[Y]);
		if (boundsTest.contains(x, y))
		{
			gameState.pressArea = DECK;
			gameState.pressIndex1 = -1;
			gameState.pressIndex2 = -1;
		}

		for (int i = 0; i < 7; i++)
		{
			int offsetY = 0;
			int numCardsInTableau = klondikeState.getNumCards(klondikeState.tabs[i]);
			for (int j = 0; j < numCardsInTableau; j++)
			{
				String card = klondikeState.getCard(klondikeState.tabs[i], j);
				char cardState = klondikeState.getCardState(card);
				if (cardState == KlondikeState.HIDDEN)
				{
					offsetY += klondike.hiddenDistance;
				}
				if (klondikeState.getCardState(card) == KlondikeState.SHOWN)
				{
					if (j == numCardsInTableau - 1) //if last card in tabslist, include all pixels for tap
					{
						boundsTest.set(0, 0, klondike.cardBounds[X], klondike.cardBounds[Y]);
					}
					else //otherwise only include shownDistance bar for tap
					{
						// A covered shown card is hit only on its visible strip of height
						// shownDistance. Pressing it picks up that card and everything below it.
						boundsTest.set(0, 0, klondike.cardBounds[X], klondike.shownDistance);
					}
					boundsTest.offsetTo(klondike.tableauLocation[i][X], klondike.tableauLocation[i][Y] + offsetY);
					if (boundsTest.contains(x, y))
					{
						gameState.pressArea = TABLEAU;
						gameState.pressIndex1 = i;
						gameState.pressIndex2 = j;
						gameState.touchOffsetX = x - boundsTest.left;
						gameState.touchOffsetY = y - boundsTest.top;
					}
					offsetY += klondike.shownDistance;
				}
			}
		}
	}
	
	/**
	 * Tests the dragged card's rectangle, not the finger point, against each pile; the origin pile
	 * is skipped. Where more than one pile fits, the later one wins, so a tableau beats a
	 * foundation.
	 */
	private void recordTouchRelease(float x, float y)
	{
		gameState.releaseArea = NONE;
		gameState.releaseIndex1 = -1;
		gameState.releaseIndex2 = -1;
		
		RectF boundsTest = new RectF(0, 0, klondike.cardBounds[X], klondike.cardBounds[Y]);
		RectF touchBounds = new RectF(0, 0, klondike.cardBounds[X], klondike.cardBounds[Y]);
		touchBounds.offsetTo(x - gameState.touchOffsetX, y - gameState.touchOffsetY);
		
		//compute releaseArea and releaseIndex1/Index2
		//find movement limit
		for (int i = 0; i < 4; i++)
		{
			//don't check against original pile
			if (gameState.pressArea == FOUNDATION && i == gameState.pressIndex1)
			{
				continue;
			}
			
			boundsTest.offsetTo(klondike.foundationLocation[i][X], klondike.foundationLocation[i][Y]);
			if (RectF.intersects(touchBounds, boundsTest))
			{
				int numCardsInFoundation = klondikeState.getNumCards(klondikeState.foundations[i]);
				int numTouchCards = klondikeState.getNumCards(gameState.touchCards);
				if (numTouchCards == 1) //can place if only one card in touch
				{
					if (numCardsInFoundation == 0)
					{
						if (gameState.touchCards.charAt(0) == 'A') //one ace !!!
						{
							gameState.releaseArea = FOUNDATION;
							gameState.releaseIndex1 = i;
							gameState.releaseIndex2 = -1;
						}
					}
					else
					{
						// The suit comes from the pile's first card. The value must be the pile
						// count plus one, so a pile of 3 needs a 4.
						if (gameState.touchCards.charAt(1) == klondikeState.foundations[i].charAt(1) && 
								KlondikeState.getCardValue(gameState.touchCards.charAt(0)) == numCardsInFoundation + 1)
						{
							gameState.releaseArea = FOUNDATION;
							gameState.releaseIndex1 = i;
							gameState.releaseIndex2 = -1;
						}
					}
				}
			}
		}
		
		for (int i = 0; i < 7; i++)
		{
			//don't check against original pile
			if (gameState.pressArea == TABLEAU && i == gameState.pressIndex1)
			{
				continue;
			}
			
			int offsetY = 0;
			int numCardsInTableau = klondikeState.getNumCards(klondikeState.tabs[i]);
			for (int j = 0; j < numCardsInTableau; j++)
			{
				String card = klondikeState.getCard(klondikeState.tabs[i], j);
				char cardState = klondikeState.getCardState(card);
				if (cardState == KlondikeState.HIDDEN)
				{
					offsetY += klondike.hiddenDistance;
				}
				if (klondikeState.getCardState(card) == KlondikeState.SHOWN)
				{
					boundsTest.offsetTo(klondike.tableauLocation[i][X], klondike.tableauLocation[i][Y] + offsetY);
					if (j == numCardsInTableau - 1)
					{	
						if (RectF.intersects(touchBounds, boundsTest))
						{
							//find out if rules are followed
							char cardSuit1 = klondikeState.getCardSuit(card);
							char cardSuit2 = gameState.touchCards.charAt(1);
							int cardValue1 = KlondikeState.getCardValue(card.charAt(0));
							int cardValue2 = KlondikeState.getCardValue(gameState.touchCards.charAt(0));
							
							// The first card of the dragged run must be one lower and of the other
							// colour than the top shown card.
							if ((cardValue1 - 1) == cardValue2 && isAlternatingSuit(cardSuit1, cardSuit2))
							{
								//place card
								gameState.releaseArea = TABLEAU;
								gameState.releaseIndex1 = i;
								gameState.releaseIndex2 = j;
							}
						}
					}
					offsetY += klondike.shownDistance;
				}
			}
			
			if (numCardsInTableau == 0)
			{
				//king to tableau
				boundsTest.offsetTo(klondike.tableauLocation[i][X], klondike.tableauLocation[i][Y]);
				if (gameState.touchCards.charAt(0) == 'K')
				{
					if (RectF.intersects(touchBounds, boundsTest))
					{
						//place card
						gameState.releaseArea = TABLEAU;
						gameState.releaseIndex1 = i;
						gameState.releaseIndex2 = -1;
					}
				}
			}
		}
	}
	
	public void endTranslation()
	{	
		if (gameState.releaseArea == FOUNDATION)
		{
			klondikeState.foundations[gameState.releaseIndex1].append(gameState.touchCards);
		}
		if (gameState.releaseArea == TABLEAU)
		{
			klondikeState.tabs[gameState.releaseIndex1].append(gameState.touchCards);
		}
		if (gameState.releaseArea == WASTE)
		{
			klondikeState.waste.append(gameState.touchCards);
		}
		if (gameState.flipAnimationTime != NO_ANIMATION)
		{
			klondikeState.tabs[gameState.pressIndex1].append(gameState.flipCard);
		}
		if (gameState.pressArea == WASTE)
		{
			int numWasteCardsShown = klondikeState.getNumCards(klondikeState.waste);
			int numWasteStack = klondikeState.getNumCards(klondikeState.wasteStack);
			if (numWasteCardsShown == 0 && numWasteStack > 0)
			{
				String card = klondikeState.removeLastCard(klondikeState.wasteStack);
				klondikeState.waste.append(card);
			}
		}
		
		// This must run before auto(): it zeroes the animation stamps, and without that doubleTap
		// inside auto would see an animation still running and do nothing.
		resetTouch();
		
		//auto place auto place.. a little trick here
		if (!isAutoPlacing)
		{
			pushHistory();
		}
		else
		{
			// When an auto placement started this move, look for the next one. If auto finds one,
			// the history push waits for the end of that chain, so a whole run of auto placements
			// undoes as one step.
			if (!auto())
			{
				pushHistory();
			}
		}
		
		//notify
		synchronized(surfaceMonitor)
		{
			surfaceMonitor.notify();
		}
	}
	
	/**
	 * The waste that was showing moves onto wasteStack and the drawn cards become the new visible
	 * waste.
	 */
	public void endDeckToWasteFlip()
	{	
		//move of amount shown to deck stack
		klondikeState.wasteStack.append(klondikeState.waste);
		//move part of deck to waste (actually cards shown in beginning)
		klondikeState.waste = new StringBuffer();
		for (int i = 0; i < gameState.wasteCard.length; i++)
		{
			klondikeState.waste.append(gameState.wasteCard[i]);
		}
		pushHistory();
		
		resetTouch();
		synchronized(surfaceMonitor)
		{
			surfaceMonitor.notify();
		}
	}
	
	/**
	 * deckCards holds wasteStack then waste, so the deck gets back the original draw order.
	 */
	public void endWasteToDeckFlip()
	{	
		//add rest of waste cards back into deck
		klondikeState.deck.append(gameState.deckCards);
		pushHistory();
		resetTouch();
		
		synchronized(surfaceMonitor)
		{
			surfaceMonitor.notify();
		}
	}
	
	/**
	 * Returns true for any hit on a shown button, even during an animation, so the press counts as
	 * a button hit.
	 */
	public boolean checkButtonPress(float x, float y)
	{
		//only works when button area is visible (landscape always shows it)
		boolean buttonPressed = false;
		
		if (!isHidingButtons || !isPortraitMode)
		{
			if (klondike.buttonNewBounds.contains(x, y))
			{
				buttonPressed = true;
				
				if (!isAnimating())
				{
					// An untouched game within the 10 s window starts a new deal without asking
					// and is recorded as a loss.
					if (klondikeState.score == 0 && klondikeState.vegasScore == -52 && klondikeState.time < 10 && klondikeState.moves == 0) //10 sec grace period//
					{
						recordStatistics(false);
						newGame();
					}
					else
					{
						popup = new GameDialog(this, GameDialog.POPUP_CONFIRM_NEW, GameDialog.OWNER_GAME, settings.useLargeFont); 
						popup.show();
					}
				}
			}
			else if (klondike.buttonAutoBounds.contains(x, y))
			{
				buttonPressed = true;
				
				auto();
			}
			else if (klondike.buttonUndoBounds.contains(x, y))
			{
				buttonPressed = true;
				
				undo();
			}
			
			if (buttonPressed)
			{
				//play button press sound
				soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
			}
		}
		return buttonPressed;
	}
	
	/**
	 * The null check lets this run before any game exists; otherwise a running animation blocks a
	 * new deal. The new GameState starts with a one-entry history.
	 */
	public void newGame()
	{
		if (gameState == null || !isAnimating())
		{
			//generate a new game
			gameState = new GameState(settings.type);
			if (settings.solvable)
			{
				adjustToSolvableGame(MainMenu.getSolvableGame(getApplicationContext(), settings.type));
			}
			klondikeState = gameState.history.get(0).duplicate();
			klondike.resetWasteLocation(settings.type, isPortraitMode);
			resetTouch();
			
			//start game time
			stopTimerThread();
			startTimerThread();
			if (surfaceReady)
			{
				getSurface().updateStatusBar();
			}
			
			synchronized(surfaceMonitor)
			{
				surfaceMonitor.notify();
			}
			
			//show full screen ad
			if (((adDisplayCount % AD_DISPLAYS_AFTER) == 1) && settings.showAds && fullscreenAd != null && fullscreenAd.isAdReady())
			{
				// Reached when adDisplayCount % AD_DISPLAYS_AFTER == 1, that is on counts 1, 6, 11
				// and so on. gameLoop resets the count to 1 after a win.
				try
				{
					fullscreenAd.display();
				}
				catch (Exception e)
				{
					//guard against a possible android exception with creating windows before displaying fullscreen ads
				}
			}
			
			//ads
			adDisplayCount++;
		}
	}
	
	/**
	 * The string is read in CARD_FORMAT_SIZE chunks: 1+2+...+7 = 28 tableau cards, then 24 deck
	 * cards, 52 in all. Deck cards are forced to SHOWN at index 2; tableau cards keep the state in
	 * the string. On null the random deal stays.
	 */
	private void adjustToSolvableGame(String solvableGame)
	{
		if (solvableGame != null)
		{
			KlondikeState klondikeState;
			klondikeState = gameState.history.get(0).duplicate();
			
			//set the current game to be the solvable game
			StringBuffer game = new StringBuffer(solvableGame);
			
			//set the tableau cards up
			for (int i = 0; i < 7; i++)
			{
				klondikeState.tabs[i] = new StringBuffer();
				for (int j = 0; j < i + 1; j++)
				{
					String card = game.substring(0, KlondikeState.CARD_FORMAT_SIZE);
					game.delete(0, KlondikeState.CARD_FORMAT_SIZE);
					klondikeState.tabs[i].append(card);
				}
			}
			
			//set deck up
			klondikeState.deck = new StringBuffer();
			for (int i = 0; i < 24; i++)
			{
				StringBuffer deckCard = new StringBuffer(game.substring(0, KlondikeState.CARD_FORMAT_SIZE));
				game.delete(0, KlondikeState.CARD_FORMAT_SIZE);
				deckCard.setCharAt(2, KlondikeState.SHOWN);
				klondikeState.deck.append(deckCard);
			}
			
			// The prepared state replaces the single history entry that newGame later reads.
			gameState.history.remove(0);
			gameState.history.add(klondikeState);
		}
	}
	
	/**
	 * Needs at least two entries, so history[0] still exists after the current head is dropped.
	 * Time carries over from the undone state.
	 */
	private void undo()
	{
		if (!isAnimating() && gameState.history.size() > 1)
		{
			//restore previous state (set time point manually), maintaining score
			int currentTime = klondikeState.time;
			KlondikeState klondikeLastState;
			gameState.history.remove(0);
			klondikeLastState = gameState.history.get(0);
			klondikeState = klondikeLastState.duplicate(); //undo to first in history
			// A non-negative score is halved with integer division, so 15 becomes 7. A negative
			// score is kept as it is. Vegas always loses 5.
			if (klondikeState.score >= 0)
			{
				klondikeState.score = klondikeState.score / UNDO_STANDARD_PENALTY_FACTOR; //divide by 2 for undo!//
			}
			klondikeState.vegasScore -= UNDO_VEGAS_PENALTY; //deduct 5 points for undoing!//
			klondikeState.time = currentTime;
			resetTouch();
			
			if (surfaceReady)
			{
				getSurface().updateStatusBar();
			}
			
			synchronized(surfaceMonitor)
			{
				surfaceMonitor.notify();
			}
		}
	}
	
	private void pushHistory()
	{
		KlondikeState klondikeStateCopy;
		KlondikeState klondikeLastState;
		
		klondikeStateCopy = klondikeState.duplicate();
		klondikeLastState = gameState.history.get(0);
		// history[0] always holds the newest state. An equal head is replaced instead of stacked,
		// so undo never steps back to an identical state.
		if (klondikeLastState.equals(klondikeStateCopy))
		{
			gameState.history.remove(0);
		}
		gameState.history.add(0, klondikeStateCopy);
	}
	
	/**
	 * Finds a tableau top card or waste top card that fits a foundation and plays it through
	 * doubleTap at that card's own position. A later find overrides an earlier one, so the waste
	 * wins over any tableau. Returns, and stores in isAutoPlacing, whether a move was started.
	 */
	private boolean auto()
	{
		float autoX = 0, autoY = 0;
		boolean autoPlacementFound = false;
		
		//find a card that can be moved to a foundation; a later find overrides an earlier one
		
		//check top of tableaus
		for (int i = 0; i < 7; i++)
		{
			float offsetX = klondike.tableauLocation[i][X]; 
			float offsetY = klondike.tableauLocation[i][Y];
			
			// The y position adds up the spacing of every card except the last, which gives the
			// top edge of the last card, where a press picks it up.
			int numCardsInTableau = klondikeState.getNumCards(klondikeState.tabs[i]);
			if (numCardsInTableau > 0)
			{
				//find offsetY
				for (int j = 0; j < numCardsInTableau - 1; j++) //this is up to the last card
				{
					String card = klondikeState.getCard(klondikeState.tabs[i], j);
					char cardState = card.charAt(2);
					if (cardState == KlondikeState.HIDDEN)
					{
						offsetY += klondike.hiddenDistance;
					}
					else if (cardState == KlondikeState.SHOWN)
					{
						offsetY += klondike.shownDistance;
					}
				}
				
				//can this last card with offsets be placed?
				String thisCard = klondikeState.getLastCard(klondikeState.tabs[i]);
				for (int k = 0; k < 4; k++)
				{
					int numCardsInFoundation = klondikeState.getNumCards(klondikeState.foundations[k]);
					if (numCardsInFoundation == 0 && thisCard.charAt(0) == 'A')
					{
						//ace can be placed automatically
						autoPlacementFound = true;
						autoX = offsetX;
						autoY = offsetY;
						break;
					}
					else if (numCardsInFoundation > 0)
					{
						String lastCard = klondikeState.getLastCard(klondikeState.foundations[k]);
						char lastCardSuit = klondikeState.getCardSuit(lastCard);
						char thisCardSuit = thisCard.charAt(1);
						int lastCardValue = KlondikeState.getCardValue(lastCard.charAt(0));
						int thisCardValue = KlondikeState.getCardValue(thisCard.charAt(0));
						
						if (lastCardSuit == thisCardSuit && (lastCardValue + 1) == thisCardValue)
						{
							autoPlacementFound = true;
							autoX = offsetX;
							autoY = offsetY;
							break;
						}
					}
				}
			}
		}
		
		//check waste
		int numWasteCards = klondikeState.getNumCards(klondikeState.waste);
		
		if (numWasteCards > 0)
		{
			// Same x position as the waste's top card in recordTouchPress.
			float offsetX = klondike.wasteLocation[X] + (numWasteCards - 1) * klondike.wasteDistance; 
			float offsetY = klondike.wasteLocation[Y];
			
			//can this last card with offsets be placed?
			String thisCard = klondikeState.getLastCard(klondikeState.waste);
			for (int k = 0; k < 4; k++)
			{
				int numCardsInFoundation = klondikeState.getNumCards(klondikeState.foundations[k]);
				if (numCardsInFoundation == 0 && thisCard.charAt(0) == 'A')
				{
					//ace can be placed automatically
					autoPlacementFound = true;
					autoX = offsetX;
					autoY = offsetY;
					break;
				}
				else if (numCardsInFoundation > 0)
				{
					String lastCard = klondikeState.getLastCard(klondikeState.foundations[k]);
					char lastCardSuit = klondikeState.getCardSuit(lastCard);
					char thisCardSuit = thisCard.charAt(1);
					int lastCardValue = KlondikeState.getCardValue(lastCard.charAt(0));
					int thisCardValue = KlondikeState.getCardValue(thisCard.charAt(0));
					
					if (lastCardSuit == thisCardSuit && (lastCardValue + 1) == thisCardValue)
					{
						autoPlacementFound = true;
						autoX = offsetX;
						autoY = offsetY;
						break;
					}
				}
			}
		}
		
		if (autoPlacementFound)
        {
			//do a double tap (to foundation, with autoplace ability)
			doubleTap(autoX, autoY);
        }
		
		isAutoPlacing = autoPlacementFound;
		
		return isAutoPlacing;
	}
	
	/**
	 * Clears the press, release and all animation stamps. The null check is needed because
	 * setupViews calls this before the surface is added.
	 */
	private void resetTouch()
	{
		//remove references to objects/touch points
		gameState.pressArea = NONE;
		gameState.pressIndex1 = -1;
		gameState.pressIndex2 = -1;
		gameState.releaseArea = NONE;
		gameState.releaseIndex1 = -1;
		gameState.releaseIndex2 = -1;
		gameState.touchCards = null;
		gameState.flipCard = null;
		gameState.wasteCard = null;
		gameState.deckCards = null;
		gameState.translateAnimationTime = NO_ANIMATION;
		gameState.flipAnimationTime = NO_ANIMATION;
		gameState.wasteAnimationTime = NO_ANIMATION;
		gameState.deckAnimationTime = NO_ANIMATION;
		if (getSurface() != null)
		{
			getSurface().useAnimationCache = false;
		}
	}
	
	/**
	 * Counts a game only if it was won or differs from an untouched deal: score 0, vegasScore -52,
	 * under 10 s, no moves.
	 */
	public void recordStatistics(boolean gameWon)
	{
		//perform check here
		if (statistics == null)
		{
			statistics = MainMenu.loadStatistics(getApplicationContext());
		}
		
		if (gameWon || (klondikeState.score != 0 || klondikeState.vegasScore != -52 || klondikeState.time >= 10 || klondikeState.moves != 0))
		{
			//standard and vegas stats
			boolean isStandardGame = !settings.isVegas;
			
			int standardScore;
			int numStandardWins = 0;
			int numVegasWins = 0;
			
			if (isStandardGame)
			{
				//standard statistics
				standardScore = klondikeState.score;
				
				
				//bonus points!//
				if (gameWon)
				{
					standardScore += getBonusPoints();
				}

				setStatistic("numStandardGames", 1, true, statistics);
				setStatistic("totalStandardScore", standardScore, true, statistics);
				
				if (gameWon)
				{
					numStandardWins = getStatistic("numStandardWins", statistics);
					setStatistic("numStandardWins", 1, true, statistics);
					setStatistic("totalWinStandardScore", standardScore, true, statistics);
					
					int highestStandardScore = getStatistic("highestStandardScore", statistics);
					// The win count is read before its increment, so zero means this is the first
					// win and the record is set outright rather than compared with a stored value.
					if (standardScore > highestStandardScore || numStandardWins == 0)
					{
						setStatistic("highestStandardScore", standardScore, false, statistics);
					}
					int lowestStandardScore = getStatistic("lowestStandardScore", statistics);
					if (standardScore < lowestStandardScore || numStandardWins == 0)
					{
						setStatistic("lowestStandardScore", standardScore, false, statistics);
					}
				}
				
				int streakType = gameWon ? 1 : 0;
				// streakType 1 is a win and 0 a loss. The same type as last time extends the
				// streak; a change restarts it at 1. Only standard games keep a streak.
				if (streakType != this.getStatistic("streakType", statistics))
				{
					//the streak is ending
					setStatistic("streakStandard", 1, false, statistics);
				}
				else
				{
					setStatistic("streakStandard", 1, true, statistics);
				}
				setStatistic("streakType", streakType, false, statistics);
			}
			else //vegas game
			{
				setStatistic("numVegasGames", 1, true, statistics);
				setStatistic("totalVegasScore", klondikeState.vegasScore, true, statistics);
				
				if (gameWon)
				{
					numVegasWins = getStatistic("numVegasWins", statistics);
					setStatistic("numVegasWins", 1, true, statistics);
					setStatistic("totalWinVegasScore", klondikeState.vegasScore, true, statistics);
					
					int highestVegasScore = getStatistic("highestVegasScore", statistics);
					if (klondikeState.vegasScore > highestVegasScore || numVegasWins == 0)
					{
						setStatistic("highestVegasScore", klondikeState.vegasScore, false, statistics);
					}
					int lowestVegasScore = getStatistic("lowestVegasScore", statistics);
					if (klondikeState.vegasScore < lowestVegasScore || numVegasWins == 0)
					{
						setStatistic("lowestVegasScore", klondikeState.vegasScore, false, statistics);
					}
				}
			}
			
			setStatistic("totalMoves", klondikeState.moves, true, statistics);
			setStatistic("totalTime", klondikeState.time, true, statistics);
			
			if (gameWon)
			{
				// Only the current mode's earlier wins were read, and the other count stays 0.
				int numGamesWon = numStandardWins + numVegasWins;
				
				setStatistic("totalWinMoves", klondikeState.moves, true, statistics);
				setStatistic("totalWinTime", klondikeState.time, true, statistics);
				
				int fewestMoves = getStatistic("fewestMoves", statistics);
				if (klondikeState.moves < fewestMoves || numGamesWon == 0)
				{
					setStatistic("fewestMoves", klondikeState.moves, false, statistics);
				}
				int mostMoves = getStatistic("mostMoves", statistics);
				if (klondikeState.moves > mostMoves || numGamesWon == 0)
				{
					setStatistic("mostMoves", klondikeState.moves, false, statistics);
				}
				int shortestTime = getStatistic("shortestTime", statistics);
				if (klondikeState.time < shortestTime || numGamesWon == 0)
				{
					setStatistic("shortestTime", klondikeState.time, false, statistics);
				}
				int longestTime = getStatistic("longestTime", statistics);
				if (klondikeState.time > longestTime || numGamesWon == 0)
				{
					setStatistic("longestTime", klondikeState.time, false, statistics);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, super.getResources().getString(R.string.toggle_buttons)); //toggle button region//
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
    	{
    		case Menu.NONE:
    			isHidingButtons = !isHidingButtons;
    			//the buttons live in the cached board layer, so it must be redrawn
    			getSurface().useAnimationCache = false;
    			synchronized(surfaceMonitor)
    			{
    				surfaceMonitor.notify();
    			}
    			break;
    	}
		return true;
	}
	
	/**
	 * Integer bonus, only past BONUS_TIME_LIMIT seconds. For example, 100 s gives 700000 / 100 =
	 * 7000, and 30 s or less gives 0.
	 */
	public int getBonusPoints()
	{
		//Bonus points method//
		int bonusPoints = 0;
		if (klondikeState.time > BONUS_TIME_LIMIT)
		{
			bonusPoints = BONUS_TIME_DIVISOR / klondikeState.time;
		}
		return bonusPoints;
	}
	
	/**
	 * Utility method that sets statistics.
	 * @param statName - The statistic type.
	 * @param value - The value of the statistic.
	 * @param add - If true values will be added, otherwise they will be replaced.
	 */
	public void setStatistic(String statName, int value, boolean add, Hashtable<String, Integer> stats)
	{
		if (stats != null && statName != null)
		{
			if (add)
			{
				stats.put(statName, stats.get(statName) + value);
			}
			else
			{
				stats.put(statName, value);
			}
		}
	}
	/**
	 * Utility method to retrieve the statistic.
	 * @param statName - The statistic type.
	 * @return	- The statistic value.
	 */
	public int getStatistic(String statName, Hashtable<String, Integer> stats)
	{
		if (stats != null && statName != null)
		{
			Integer value = stats.get(statName);
			// A missing key or a null map reads as 0.
			return value != null ? value : 0;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Any suit other than clubs or spades counts as red. Returns true when the colours differ.
	 */
	public boolean isAlternatingSuit(char suit1, char suit2)
	{
		boolean suit1IsBlack = (suit1 == KlondikeState.CLUBS || suit1 == KlondikeState.SPADES);
		boolean suit2IsBlack = (suit2 == KlondikeState.CLUBS || suit2 == KlondikeState.SPADES);
		return (suit1IsBlack && !suit2IsBlack || !suit1IsBlack && suit2IsBlack);
	}
	
	/**
	 * First child of the container, or null before setupViews has added the surface.
	 */
	public GameSurface getSurface()
	{
		RelativeLayout surfaceContainer = (RelativeLayout)findViewById(R.id.game_surface_container);
		return (GameSurface)surfaceContainer.getChildAt(0);
	}
	
	/**
	 * Utility method for scaling a size given for the reference screen to the actual screen.
	 * @param value - The size on the reference screen.
	 * @param dimensionType - X or Y, defines which dimension of the screen is used for scaling.
	 * @return - The scaled value in pixels, or 0 for an unknown dimension.
	 */
	public static int toPx(float value, int dimensionType, float screenWidth, float screenHeight)
	{
		int finalValue = 0;
		
		if (dimensionType == X)
		{
			// Scales from the reference screen and truncates. For example, 100 on a 480 reference
			// at 720 px gives 150. The reference sizes are static and set in setupViews.
			finalValue = (int)((value * screenWidth / referenceScreenWidth));
		}
		else if (dimensionType == Y)
		{
			finalValue = (int)((value * screenHeight / referenceScreenHeight));
		}
		
		return finalValue;
	}
	
	public static GameState loadGameState(Object lock, Context context, int wasteSizeDefault)
	{
		GameState gs;
		
		synchronized(lock)
		{
			//restore game information (score, time etc.)
			try
			{
				FileInputStream fis = context.openFileInput(gameStateFile);
				ObjectInputStream ois = new ObjectInputStream(fis);
				gs = (GameState)ois.readObject();
				ois.close();
				fis.close();
			}
			catch (Exception e)
			{
				// Any failure to read, including no file on first run, starts a fresh GameState.
				gs = new GameState(wasteSizeDefault);
			}
		}
		
		return gs;
	}
	
	/**
	 * Shares MainMenu.lock with loadGameState so reads and writes do not interleave. Failures are
	 * dropped.
	 */
	public static void saveGameState(Object lock, Context context, GameState gs)
	{
		synchronized(lock)
		{
			//save game information (score, time etc.)
			try
			{
				FileOutputStream fos = context.openFileOutput(gameStateFile, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(gs);
				oos.flush();
				oos.close();
				fos.close();
			}
			catch (Exception e)
			{
				//do nothing
			}
		}
	}
	
	public void destroyViews()
	{
		//release reduntant objects
		
		if (popup != null && popup.isShowing())
		{
			popup.cancel();
		}
		popup = null;
		soundManager = null;
		popupHandler = null;
		MainMenu.destroyAds(this);
		fullscreenAd = null;
		
		if (getSurface() != null)
		{
			getSurface().setOnTouchListener(null);
			getSurface().setOnClickListener(null);
			getSurface().destroySurface();
		}
		
		gestureListener = null;
		detector = null;
		
		klondike.destroy();
	}
}
