/*
 * Runs one Klondike solitaire screen: on resume it loads the saved undo history, settings and
 * statistics, scales the card and suit bitmaps to the display, wires the buttons and touch
 * gestures to KlondikeView, and starts a one-second timer thread that posts status refreshes to
 * the UI thread through a Handler. Game state is kept in public static fields (currentState,
 * history, settings, statistics, the bitmaps and the sound pool) so other classes can reach them
 * without an instance. The lifecycle order matters: onResume calls setupGame, which loads storage,
 * resources and sounds before setContentView and setupViews. onPause saves the history and then
 * nulls most of that shared state, and onDestroy recycles the bitmaps.
 */
package com.ixsanor.sol2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.greystripe.android.sdk.GSSDK;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class KlondikeGame extends Activity {
	
	// File constant strings (data persistence)
	public static String saveFileKlondike				= "klondike.dat";
	public static String saveFileSettings				= "settings.dat";
	public static String saveFileStatistics				= "statistics.dat";

	// Scaling factors
	public static float scalingFactor					= 1f;
	
	// Static variables to be accessed by Klondike sub-layout classes such as KlondikeView
	public static Bitmap cardHilite						= null;
	/**
	 * Scaled bitmaps created by loadResources only while they are null, so they are decoded once
	 * per process; onDestroy recycles and nulls them, which makes the next loadResources decode
	 * them again.
	 */
	public static Bitmap cardHolder						= null;
	public static Bitmap cardHidden						= null;
	public static Bitmap cardBase						= null;
	public static Bitmap suitClub						= null;
	public static Bitmap suitSmallClub					= null;
	public static Bitmap suitDiamond					= null;
	public static Bitmap suitSmallDiamond				= null;
	public static Bitmap suitHeart						= null;
	public static Bitmap suitSmallHeart					= null;
	public static Bitmap suitSpade						= null;
	public static Bitmap suitSmallSpade					= null;
	/**
	 * Both typefaces come from assets in loadResources; cardFont is also applied to the status
	 * labels and passed to every GamePopup.
	 */
	public static Typeface cardFont						= null;
	public static Typeface statusFont					= null;
	
	// Popups
	public static GamePopup popup						= null;

	// Data holders needed for updating the cards during gameplay
	public static KlondikeState currentState			= null;
	/**
	 * Undo stack of board states: index 0 is the deal that newGame created, and the last element
	 * is the state shown. popState never removes index 0. Serialized as a whole to
	 * saveFileKlondike.
	 */
	public static ArrayList<KlondikeState> history		= null;
	public static SettingsInfo settings					= null;
	/**
	 * Counters keyed by name; setStatistic with adjust reads the old value before adding, so every
	 * key it adjusts must already be present.
	 */
	public static Hashtable<String, Integer> statistics	= null;
	/**
	 * Recomputed on every setupGame; it decides the scaling divisor and whether the options menu
	 * toggle does anything.
	 */
	public static boolean isPortraitMode				= false;
	
	// GreyStripe
	public static GSSDK fullScreenAds					= null;
	
	// Timer
	public Handler statusUpdater						= null;
	/**
	 * A fresh thread is created on each onResume; it ends after its next one-second sleep once
	 * timerRunning turns false.
	 */
	public Thread timerThread							= null;
	public static boolean timerRunning					= false;
	/**
	 * While true, the timer thread still wakes each second but neither advances time nor applies
	 * the time penalty.
	 */
	public static boolean timerPaused					= false;
	/**
	 * Written by the timer thread from timerThread's id; the loop keeps running only while the two
	 * match.
	 */
	public static long timerThreadId					= 0L;
	
	// Sounds
	public static SoundPool soundPool					= null;
	/**
	 * Maps the SFX_ constants to the sample ids returned by SoundPool.load; playSound ignores any
	 * constant that is not a key here.
	 */
	public static HashMap<Integer, Integer> soundPoolMap= null;	
	
	// Undo penalties
	public static int UNDO_STANDARD_PENALTY_FACTOR		= 2;
	/**
	 * Each undo halves a non-negative standard score (45 becomes 22 with integer division) and
	 * takes 5 from the Vegas score.
	 */
	public static int UNDO_VEGAS_PENALTY				= 5;
	
	// Bonus creation variables
	public static int BONUS_TIME_LIMIT					= 30;
	/**
	 * getBonusPoints gives 700000 divided by the elapsed seconds once more than 30 seconds have
	 * passed: 100 seconds gives 7000, and 30 seconds or less gives 0.
	 */
	public static int BONUS_TIME_DIVISOR				= 700000;
	
	/**
	 * newGame shows an ad when this count modulo AD_DISPLAYS_AFTER is 1 and then increments it, so
	 * counts 1, 6 and 11 trigger one; a win resets it to 1 so the next deal qualifies.
	 */
	public static int adDisplayCount					= 0;
	
	// Ad display variables
	public static int AD_DISPLAYS_AFTER					= 5;
	
	// Timer penalty
	public static int TIMER_PENALTY_TIME				= 10;
	/**
	 * Every 10 elapsed seconds the standard score loses 2 unless the timer is hidden, so after 60
	 * seconds it has lost 12.
	 */
	public static int TIMER_PENALTY						= 2;

	// Sound effect constants
	public static int SFX_FOUNDATION_PLACED				= 1;
	/**
	 * Keys into soundPoolMap; loadSounds binds each to one raw resource.
	 */
	public static int SFX_BUTTON_PRESS					= 2;
	public static int SFX_CARD_PLACED					= 3;
	public static int SFX_CARD_TOUCH					= 4;
	public static int SFX_BAD_MOVE						= 5;
	public static int SFX_WIN							= 6;
	public static int SFX_POPUP							= 7;
	
	
	// Input handling and animation state
	public KlondikeInputListener inputListener			= null;
	public GestureDetector detector					= null;
	/**
	 * Set while cards animate; every button handler and gesture callback checks it and does
	 * nothing while it is true.
	 */
	public boolean isAnimating							= false;
	/**
	 * True while a card drag is in progress; it switches onScroll from starting a drag to updating
	 * it, and makes ACTION_UP end the drag.
	 */
	public boolean isScrolling							= false;
	/**
	 * GestureDetector delivers onDoubleTap before the onDown for the same second touch; this flag
	 * makes that onDown skip its single-tap handling once.
	 */
	public boolean isDoubleTapping						= false;
	
	
	/**
	 * onCreate():  -- Sets the current Window layout flags
	 * 				-- Sets the current Window features
	 *				-- Sets the volume control stream
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Window setup only; the layout and game state are built in onResume through setupGame.
        super.onCreate(savedInstanceState);
        
        // Fullscreen hides the status bar so the table gets the whole display height used in
        // scalingFactor.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before any setContentView, which here happens later in
        // setupGame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Makes the hardware volume keys adjust the music stream, the same stream the SoundPool
        // plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        }
	
	/**
	 * Frees the shared bitmaps when the activity is destroyed; the fields stay static, so they
	 * must be nulled for loadResources to rebuild them.
	 */
	@Override
	public void onDestroy() 
	{
		popup = null;
		
		// recycle releases the pixel memory right away; it expects loadResources to have filled
		// every one of these fields.
		cardHilite.recycle();
		cardHolder.recycle();
		cardHidden.recycle();
		cardBase.recycle();
		suitClub.recycle();
		suitSmallClub.recycle();
		suitDiamond.recycle();
		suitSmallDiamond.recycle();
		suitHeart.recycle();
		suitSmallHeart.recycle();
		suitSpade.recycle();
		suitSmallSpade.recycle();
		
		System.gc();
		
		// Nulling after recycling stops later code from drawing a recycled bitmap and makes the
		// null checks in loadResources load fresh copies.
		cardHilite = null;
		cardHolder = null;
		cardHidden = null;
		cardBase = null;
		statusFont = null;
		cardFont = null;
		suitSmallSpade = null;
		suitSpade = null;
		suitSmallHeart = null;
		suitHeart = null;
		suitSmallDiamond = null;
		suitDiamond = null;
		suitSmallClub = null;
		suitClub = null;
		
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * onResume():	-- Refreshes the application data
	 */
	@Override
    public void onResume() {
    	System.gc();
    	super.onResume();
    	// Loads storage, scales resources and builds the views before the timer starts, so
    	// currentState and settings exist when the thread first reads them.
    	setupGame();
    	// Must be set before checkGameOver and updateStatus, because updateStatus draws nothing
    	// unless timerRunning is true.
    	timerRunning = true;
    	// Sets timerPaused: paused on a finished game or an untouched deal (no moves and no time),
    	// running otherwise.
    	checkGameOver();
    	
    	// The Handler is created on the UI thread, so handleMessage and its updateStatus run there
    	// even though the timer thread sends the message.
    	if (statusUpdater == null)
    		statusUpdater = new Handler() {
    	        @Override
    	        public void handleMessage(Message msg) {
    	        	updateStatus();
    	        }
    	    };

    	updateStatus();
    	timerThread = new Thread() {        	
        	@Override
        	public void run() {
        		try {
        			// Each thread records the id of the thread held in timerThread when it begins;
        			// the loop condition compares the two on every pass.
        			timerThreadId = timerThread.getId();
        			while (timerRunning && (timerThreadId == timerThread.getId())) {
        				sleep(1000);
        				if ( !timerPaused && timerRunning ) {
	        				// One second has passed. For example, time going from 59 to 60 is a
	        				// multiple of 10, so the score drops by 2.
	        				currentState.time++;
	        				if (currentState.time % TIMER_PENALTY_TIME == 0 && currentState.time > 0 &&
	        						!settings.hideTimer)
	        					currentState.score -= TIMER_PENALTY;
	        				
	        				// onPause nulls statusUpdater; the check keeps a thread that is still
	        				// sleeping from posting after that.
	        				if (statusUpdater != null)
	        					statusUpdater.sendEmptyMessage(0);//Posts a status refresh to the UI thread
    					}
    				}
    			}
    			catch (InterruptedException e) { } 
        	}
        };
        if (timerThread != null)
        {
        	if (timerThread != null && !timerThread.isAlive())
        		timerThread.start();
        }
	}
	
	/**
	 * onPause():	-- Saves necessary data to persistent file storage
	 * 				-- Resets listeners to prevent memory leaks
	 * 				-- Dismisses any popup Dialog boxes
	 */
	@Override
	public void onPause() {
		// A pending game-over popup is dismissed and a new deal is started, so the finished game
		// is not the one saved below.
		if (popup != null) {
			if (popup.isShowing()) {
				popup.dismiss();
				if (popup.popupType == GamePopup.POPUP_GAME_OVER)
					newGame();
			}
		}
		
		// Stops the timer loop after its current sleep and makes updateStatus a no-op until the
		// next onResume.
		timerRunning = false;
		
		// Saving must come before history is cleared and nulled further down.
		savePersistentStorage();
		
		// Clearing the listeners drops the anonymous classes that refer back to this activity.
		ImageView newButton = (ImageView)findViewById(R.id.button_new);
        newButton.setOnClickListener(null);

        ImageView callButton = (ImageView)findViewById(R.id.button_call);
        callButton.setOnClickListener(null);
        
        ImageView undoButton = (ImageView)findViewById(R.id.button_undo);
        undoButton.setOnClickListener(null);
        
        KlondikeView klondikeTable = (KlondikeView)findViewById(R.id.klondike_table);
        klondikeTable.setOnTouchListener(null);
        
        inputListener = null;
		detector = null;
		
		// Marks any running card animation as cancelled and dismisses popups owned by its
		// animation entries, so none outlive the pause.
		if (klondikeTable.animation != null) {
			if (klondikeTable.animation.animations != null) {
				klondikeTable.animation.cancelled = true;
				
				for (int a = 0; a < klondikeTable.animation.animations.size(); a++) {
					CardAnimationInfo currentAnimation = klondikeTable.animation.animations.get(a);
					if (currentAnimation.popup != null)
						if (currentAnimation.popup.isShowing())
							currentAnimation.popup.dismiss();	
				}	
			}
		}
		
		// Released here and nulled, so loadSounds creates and loads a new pool on the next resume.
		if (soundPool != null)
			soundPool.release();
		
		soundPool = null;
		soundPoolMap = null;
		
    	// All game data is dropped; loadPersistentStorage rebuilds it from the file on the next
    	// resume.
    	history.clear();
		history = null;
		currentState = null;
		settings = null;
		statistics = null;
    	statusUpdater = null;
		
		System.gc();
    	
		super.onPause();
	}

	/**
	 * setupGame():	-- Performs necessary initializations and then calls setupViews()
	 */
	public void setupGame() {
		// Must run first: it fills settings, statistics, history and currentState. On a load
		// failure it calls newGame before any layout is set, which is why newGame checks for a
		// null table view.
		loadPersistentStorage();
		
		isPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		float w = displayMetrics.widthPixels;
		float h = displayMetrics.heightPixels;
		
		// Base divisor is 480 pixels on the short side. Portrait 480x800 gives 1.0, and landscape
		// 800x480 (ratio 0.6, under 2/3) also keeps 480, giving 1.0. Landscape 1024x768 (ratio
		// 0.75) falls to the else branch: 768/533 is about 1.44.
		scalingFactor = Math.min(w, h) / 480f;
		
		if (isPortraitMode || (h / w < 0.6666667f)) {
		}
		else {
			scalingFactor = Math.min(w, h) / 533f;
		}
		
		// Bitmaps are scaled using scalingFactor, so that value has to be set first.
		loadResources(displayMetrics.density);
		
		loadSounds(this.getApplicationContext());
		
		// The layout is inflated only after the bitmaps and fonts exist, since its views use them.
		setContentView(R.layout.klondike);
        
        setupViews();
	}
	
	/**
	 * setupViews():-- Performs view-specific initializations
	 */
	private void setupViews()
	{
		// Applies the ad setting, then the button visibility from settings, then fills the status
		// labels.
		MainMenu.toggleAds(this, settings);
		
		toggleGameplayButtons(!settings.hideButtons);
		
		updateStatus();
		
		final KlondikeView klondikeTable = (KlondikeView)findViewById(R.id.klondike_table);
		
		inputListener = new KlondikeInputListener(klondikeTable);
		detector = new GestureDetector(this, inputListener);
		
		ImageView newButton = (ImageView)findViewById(R.id.button_new);
        newButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// An untouched deal (score 0, Vegas score -52, no time, no moves) is replaced at
            	// once; recordStatistics records nothing for it because its condition needs a
            	// change or a win. Any other state asks for confirmation through a GamePopup of
            	// type POPUP_CONFIRM_NEW.
            	if (!isAnimating) {
            		if (currentState.score == 0 && currentState.vegasScore == -52 &&
            				currentState.time == 0 && currentState.moves == 0)
            		{
            			playSound(SFX_BUTTON_PRESS, getApplicationContext(), settings);
            			recordStatistics(false);
            			newGame();
            		}
            		else
            		{
            			playSound(SFX_POPUP, getApplicationContext(), settings);
            			popup = new GamePopup(KlondikeGame.this, getString(R.string.new_game_prompt), "", cardFont,
    							GamePopup.POPUP_CONFIRM_NEW);
            			popup.show();
            		}
            	}
        	}
        });
        
        ImageView undoButton = (ImageView)findViewById(R.id.button_undo);
        undoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (!isAnimating) {
            		playSound(SFX_BUTTON_PRESS, getApplicationContext(), settings);
            		// Undo restores the previous board and applies the undo penalties; see
            		// popState.
            		popState();
            	}
        	}
        });

        ImageView callButton = (ImageView)findViewById(R.id.button_call);
        callButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (!isAnimating) {
            		playSound(SFX_BUTTON_PRESS, getApplicationContext(), settings);
            		klondikeTable.call();	
            	}
        	}
        });
        
        if (isPortraitMode)
        	toggleGameplayButtons(!settings.hideButtons);
        
        // INVISIBLE rather than GONE keeps the tray's space, so the other status fields do not
        // shift.
        if (settings.hideTimer) {
        	LinearLayout timerTray = (LinearLayout)findViewById(R.id.timer);
        	timerTray.setVisibility(View.INVISIBLE);
        }
        
        Context context = getApplicationContext();
        // The size comes from an integer resource and is applied as scaled pixels, so it follows
        // the user's font-size preference.
        float statusTextSize = context.getResources().getInteger(R.integer.status_text_size);
        
        TextView scoreLabel = (TextView)findViewById(R.id.score_label);
        scoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, statusTextSize);
        scoreLabel.setTypeface(cardFont);
        TextView score = (TextView)findViewById(R.id.score);
        score.setTextSize(TypedValue.COMPLEX_UNIT_SP, statusTextSize);
        score.setTypeface(cardFont);
        
        TextView timeLabel = (TextView)findViewById(R.id.time_label);
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, statusTextSize);
        timeLabel.setTypeface(cardFont);
        TextView time = (TextView)findViewById(R.id.time);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, statusTextSize);
        time.setTypeface(cardFont);
        
        TextView movesLabel = (TextView)findViewById(R.id.moves_label);
        movesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, statusTextSize);
        movesLabel.setTypeface(cardFont);
        TextView moves = (TextView)findViewById(R.id.moves);
        moves.setTextSize(TypedValue.COMPLEX_UNIT_SP, statusTextSize);
        moves.setTypeface(cardFont);
        
        klondikeTable.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        	}
        });

		// Tap mode gives every event to the GestureDetector. Drag mode does too, except an
		// ACTION_UP during an active drag, which goes to klondikeTable.release because
		// GestureDetector has no callback for the end of a scroll.
		klondikeTable.setOnTouchListener(new OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		boolean result = false;

        		if (settings.isTapMode)
        			result = detector.onTouchEvent(event);
        		else if (!settings.isTapMode) {
        			if (event.getAction() == MotionEvent.ACTION_UP) {
        				if (!isAnimating && isScrolling) {
        					klondikeTable.release(event.getX(), event.getY());
        					result = true;
        				} else {
        					result = detector.onTouchEvent(event);
        				}
        			} else {
        				result = detector.onTouchEvent(event);
        			}
        		} else {
        			result = true;
        		}
        		
        		return result;
        	}
		});
	}
	
	/**
	 * newGame():  	-- starts a new game with a random table layout
	 */
	public void newGame() {
		// The undo history restarts with only the new deal, so undo cannot reach the previous
		// game.
		if (history.size() > 0)
			history.clear();
		
		// The clock waits until it is unpaused, for example by checkGameOver once moves or time
		// are non-zero.
		timerPaused = true;
		
		// Settings and statistics are written at every new deal, including the ones recorded just
		// before it.
		MainMenu.saveSettings(getApplicationContext(), settings);
		
		MainMenu.saveStatistics(getApplicationContext(), statistics);
		
		KlondikeState gameState = new KlondikeState(true);
		// The draw setting takes effect only at a new deal. maxWasteSize keeps the running game's
		// rule.
		gameState.maxWasteSize = settings.type;
		// The new state is both history index 0 and currentState; later moves are pushed after it.
		history.add(gameState);
		currentState = history.get(0);
		
		KlondikeView klondikeTable = (KlondikeView)findViewById(R.id.klondike_table);
		if (klondikeTable != null) {
			klondikeTable.invalidate();
			updateStatus();
		}
		
		// Displays a full-screen ad only when the count condition holds, ads are enabled in
		// settings and the ad SDK object exists.
		if (adDisplayCount % AD_DISPLAYS_AFTER == 1)
			if (settings.showAds)
				if (fullScreenAds != null) {
					fullScreenAds.displayAd(this);
				}
		adDisplayCount++;
	}
	
	/**
	 * checkGameOver(): 	-- Checks whether every foundation is topped by a king (game complete)
	 */
	public void checkGameOver() {
		// Complete only when each of the four foundations holds cards and its top card has value
		// 13; an empty foundation fails the check at once.
		boolean isComplete = true;
		for (int f = 0; f < 4; f++) {
			StringBuffer foundation = currentState.foundations[f];
			int numCards = currentState.getNumCards(foundation);
			if (numCards != 0) {
				if (numCards > 0) {
					String topCard = currentState.getLastCard(foundation);
					if (KlondikeState.getCardValue(topCard.charAt(0)) != 13)
						isComplete = false;
				}
			}
			else {
				isComplete = false;
			}
		}
		
		// On a win the clock stops, standard mode shows a bonus line, the win is recorded, and the
		// game-over popup is shown; onPause turns that popup into a new deal.
		if (isComplete) {
			timerPaused = true;
			updateStatus();
			
			StringBuffer bonusString = new StringBuffer("");
			
			if (!settings.isVegas) {
				bonusString.append(getString(R.string.bonus_points) + "\n");
				bonusString.append(Integer.toString(getBonusPoints()));
			}
			
			recordStatistics(true);
			
			String winMessage = getString(R.string.win_prompt);
			popup = new GamePopup(this, winMessage, bonusString.toString(), cardFont,
					GamePopup.POPUP_GAME_OVER);
			
			popup.show();
			
			adDisplayCount = 1;
			
			playSound(SFX_WIN, getApplicationContext(), settings);
		}
		else {
			// Resuming a game that has started keeps the clock running; an untouched deal keeps it
			// paused.
			if (currentState.moves > 0 || currentState.time > 0) {
				timerPaused = false;
			}
			else {
				timerPaused = true;
			}
		}
	}
	
	/**
	 * pushState(): 	-- Pushes the given game state onto the board state buffer
	 */
	public void pushState(KlondikeState state) {
		history.add(state);
	}
	
	/**
	 * popState():	-- Pops the top board state back off the game state buffer
	 */
	public void popState() {
		// Removes states from the end until one differs from currentState, never removing index 0,
		// then makes it current and pushes it back so it stays last. Example: [A, B, C] with C
		// current removes C, then B, and leaves [A, B] with B current. With only [A], A is reused
		// and pushed again.
		KlondikeState state;
		// The elapsed time is carried over, so undo never winds the clock back.
		int timeElapsed = currentState.time;
		do {
			int stateIndex = history.size() - 1;
			if (stateIndex == 0) {
				state = history.get(stateIndex);
				break;
			}
			state = history.remove(stateIndex);
		} while (state.equals(currentState));
		currentState = state;
		currentState.time = timeElapsed;
		// Only a non-negative standard score is halved; the Vegas score loses 5 on every undo,
		// even when nothing could be undone.
		if (currentState.score >= 0)
			currentState.score = currentState.score / UNDO_STANDARD_PENALTY_FACTOR;
		currentState.vegasScore -= UNDO_VEGAS_PENALTY;
		pushState(state);
		KlondikeView klondikeTable = (KlondikeView)findViewById(R.id.klondike_table);
		klondikeTable.invalidate();
		updateStatus();
	}

	/////////////////////////////////
	// Persistent storage operations
	/////////////////////////////////
	
	/**
	 * loadPersistentStorage():  -- Retrieves the buffer contents from the klondike data file
	 */
	@SuppressWarnings("unchecked")
	private void loadPersistentStorage() {
		// Any exception during the read, such as a missing file on first launch or an empty saved
		// list (get(-1)), starts a fresh deal and writes it straight away.
		settings = MainMenu.loadSettings(getApplicationContext());
		statistics = MainMenu.loadStatistics(getApplicationContext());
		
		try {
		    FileInputStream fis = getApplicationContext().openFileInput(saveFileKlondike);
		    ObjectInputStream ois = new ObjectInputStream(fis);
		    history = (ArrayList<KlondikeState>)ois.readObject();
		    currentState = history.get(history.size() - 1);
		    ois.close();
		    fis.close();
		} catch (Exception e) {
			history = new ArrayList<KlondikeState>();
			newGame();
			
			savePersistentStorage();
	     }
	} 
	
	/**
	 * savePersistentStorage():	-- Saves the current buffer contents to the klondike data file
	 */
	private void savePersistentStorage() {
	    // Writes the whole history list; any failure is caught and not reported.
	    try {
		    FileOutputStream fos = getApplicationContext().openFileOutput(saveFileKlondike, Context.MODE_PRIVATE);
		    ObjectOutputStream oos = new ObjectOutputStream(fos);
		    oos.writeObject(history);
		    oos.flush();
		    oos.close();
		    fos.close();
		   } catch (Exception e) {
		     }
	}
	
	/**
	 * Records a game only when it was won or the deal was touched. Win records such as the highest
	 * and lowest score are overwritten on the first win in a mode, whatever they held before.
	 * Standard mode also tracks a streak: streakType is 1 after a win and 0 after a loss, so win,
	 * win, loss gives streaks of 1, 2 and then 1.
	 */
	public void recordStatistics(boolean gameOver) {
		if (gameOver || (currentState.score != 0 || currentState.vegasScore != -52 || currentState.time != 0 ||
				currentState.moves != 0)) {
			boolean isScoreBased = !settings.isVegas;
			
			// Regardless of outcome:
			int priorStandardWins = 0;
			int priorVegasWins = 0;
			if (isScoreBased) { // Standard game score
				int resultingScore = currentState.score;
				if (gameOver)
					resultingScore += getBonusPoints();
				setStatistic("numStandardGames", 1, true, statistics);
				setStatistic("totalStandardScore", resultingScore, true, statistics);
				if (gameOver) {
					priorStandardWins = statistics.get("numStandardWins");
					setStatistic("numStandardWins", 1, true, statistics);
					setStatistic("totalWinStandardScore", resultingScore, true, statistics);
					int resultingScoreHigh = statistics.get("highestStandardScore");
					if (resultingScore > resultingScoreHigh || priorStandardWins == 0)
						setStatistic("highestStandardScore", resultingScore, false, statistics);
					int resultingScoreLow = statistics.get("lowestStandardScore");
					if (resultingScore < resultingScoreLow || priorStandardWins == 0)
						setStatistic("lowestStandardScore", resultingScore, false, statistics);
				}
				
				int streak = (gameOver) ? 1 : 0;
				int streakType = statistics.get("streakType");
				if (streak != streakType) {
					setStatistic("streakStandard", 1, false, statistics);
				} else {
					setStatistic("streakStandard", 1, true, statistics);
				}
				setStatistic("streakType", streak, false, statistics);
			} else { // Vegas game score
				setStatistic("numVegasGames", 1, true, statistics);
				setStatistic("totalVegasScore", currentState.vegasScore, true, statistics);
				if (gameOver) {
					priorVegasWins = statistics.get("numVegasWins");
					setStatistic("numVegasWins", 1, true, statistics);
					setStatistic("totalWinVegasScore", currentState.vegasScore, true, statistics);
					int resultingScoreHigh = statistics.get("highestVegasScore");
					if (currentState.vegasScore > resultingScoreHigh || priorVegasWins == 0)
						setStatistic("highestVegasScore", currentState.vegasScore, false, statistics);
					int resultingScoreLow = statistics.get("lowestVegasScore");
					if (currentState.vegasScore < resultingScoreLow || priorVegasWins == 0)
						setStatistic("lowestVegasScore", currentState.vegasScore, false, statistics);
				}
			}
			setStatistic("totalMoves", currentState.moves, true, statistics);
			setStatistic("totalTime", currentState.time, true, statistics);
			// Game win was achieved:
			if (gameOver) {
				// Only the mode being played contributes here, since the other prior count stays
				// 0. The first win in that mode therefore overwrites all four moves and time
				// records.
				int priorWins = priorStandardWins + priorVegasWins;
				setStatistic("totalWinMoves", currentState.moves, true, statistics);
				setStatistic("totalWinTime", currentState.time, true, statistics);
				int resultingMoves = statistics.get("fewestMoves");
				if (currentState.moves < resultingMoves || priorWins == 0)
					setStatistic("fewestMoves", currentState.moves, false, statistics);
				resultingMoves = statistics.get("mostMoves");
				if (currentState.moves > resultingMoves || priorWins == 0)
					setStatistic("mostMoves", currentState.moves, false, statistics);
				int resultingTime = statistics.get("shortestTime");
				if (currentState.time < resultingTime || priorWins == 0)
					setStatistic("shortestTime", currentState.time, false, statistics);
				resultingTime = statistics.get("longestTime");
				if (currentState.time > resultingTime || priorWins == 0)
					setStatistic("longestTime", currentState.time, false, statistics);
			}
		}
	}
	
	///////////////////////////
	// Sound-related functions
	///////////////////////////
	
	/**
	 * loadSounds():  -- Creates the sound pool for the sound effects used in this game
	 */
	public static void loadSounds(Context context) {
        // Builds the pool once, allowing up to 4 sounds at a time on the music stream; later calls
        // do nothing until onPause releases and nulls the pool.
        if (soundPool == null) {
	        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	        soundPoolMap = new HashMap<Integer, Integer>();
	        
	 		soundPoolMap.put(SFX_FOUNDATION_PLACED, soundPool.load(context, R.raw.acepileding, 1));
	 		soundPoolMap.put(SFX_BUTTON_PRESS, soundPool.load(context, R.raw.buttonpress, 1));
	 		soundPoolMap.put(SFX_CARD_PLACED, soundPool.load(context, R.raw.cardplaced, 1));
	 		soundPoolMap.put(SFX_CARD_TOUCH, soundPool.load(context, R.raw.place_tile_6, 1));
	 		soundPoolMap.put(SFX_BAD_MOVE, soundPool.load(context, R.raw.badmove, 1));
	 		soundPoolMap.put(SFX_WIN, soundPool.load(context, R.raw.win, 1));
	 		soundPoolMap.put(SFX_POPUP, soundPool.load(context, R.raw.timer_tick, 1));
        }
	}
	
	/**
	 * playSound():	-- plays one of the loaded sound effects if sound effects are enabled
	 */
	public static void playSound(int soundId, Context context, SettingsInfo settings) {
		if (settings != null) {
			if (settings.playSfx) {
				if (soundPool != null) {
					if (soundPoolMap != null) {
						if (soundPoolMap.containsKey(soundId)) {
							AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
							float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
					        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					        // Plays at the music stream's current volume as a fraction of its
					        // maximum, for example 7 of 15 gives about 0.47 on both channels.
					        final float volume = streamVolumeCurrent / streamVolumeMax;
					        
					        // Priority 1, no loop and normal playback rate.
					        soundPool.play(soundPoolMap.get(soundId), volume, volume, 1, 0, 1f);
						 }
					}
				}
			}
		}
	}
	
	/////////////////////////////////////
	// Resource-loading-related functions
	/////////////////////////////////////
	
	/**
	 * loadResources():  -- Loads in all of the necessary images related to the dynamic layout
	 */
	private void loadResources(float density) {
		Context context = getApplicationContext();
		Resources resources = context.getResources();
		
		// Decoding bounds only reads the resource's width without allocating pixels. The scale
		// makes card_base end up cardBaseW * scalingFactor / density pixels wide; when
		// scalingFactor equals density, that is cardBaseW.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, R.drawable.card_base, options);
		float scale = KlondikeView.cardBaseW * scalingFactor / density / options.outWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// The hidden, holder and highlight images reuse the factor measured on card_base, so they
		// match its width only if their source widths match.
		if (cardBase == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.card_base);
			cardBase = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		if (cardHidden == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.card_hidden);
			cardHidden = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		if (cardHolder == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.card_holder);
			cardHolder = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		if (cardHilite == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.card_hilite);
			cardHilite = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		
		// The suit bitmaps are scaled by a factor measured on suit_club against
		// KlondikeView.suitW; the small suits below use suit_small_club and suitSmallW in the same
		// way.
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, R.drawable.suit_club, options);
		scale = KlondikeView.suitW * scalingFactor / density / options.outWidth;
		matrix = new Matrix();
		matrix.postScale(scale, scale);
		if (suitClub == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.suit_club);
			suitClub = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		if (suitDiamond == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.suit_diamond);
			suitDiamond = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		if (suitHeart == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.suit_heart);
			suitHeart = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		if (suitSpade == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.suit_spade);
			suitSpade = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, R.drawable.suit_small_club, options);
		scale = KlondikeView.suitSmallW * scalingFactor / density / options.outWidth;
		matrix = new Matrix();
		matrix.postScale(scale, scale);
		if (suitSmallClub == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.suit_small_club);
			suitSmallClub = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		if (suitSmallDiamond == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.suit_small_diamond);
			suitSmallDiamond = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		if (suitSmallHeart == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.suit_small_heart);
			suitSmallHeart = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		if (suitSmallSpade == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.suit_small_spade);
			suitSmallSpade = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		
		// Fonts are loaded from asset files once and kept until onDestroy nulls them.
		if (cardFont == null)
			cardFont = Typeface.createFromAsset(getApplicationContext().getAssets(),"tpb.ttf");
		if (statusFont == null)
			statusFont = Typeface.createFromAsset(getApplicationContext().getAssets(),"hnb.ttf");
	}
	
	/////////////////////////////////////
	// Optionsmenu-related functions
	/////////////////////////////////////
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Item id 0 is the only one added and the only one handled below.
        menu.add(0, 0, 0, "Toggle Buttons");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        case 0:
        	// The toggle works only in portrait; it switches both the button and bevel containers
        	// between VISIBLE and INVISIBLE together.
        	if (isPortraitMode)
        	{
	        	final LinearLayout buttonContainer = (LinearLayout)findViewById(R.id.button_container);
	        	final LinearLayout bevelContainer = (LinearLayout)findViewById(R.id.bevel_container);
	        	
	        	if (buttonContainer.getVisibility() == View.VISIBLE)
	        	{
	        		buttonContainer.setVisibility(View.INVISIBLE);
	        		bevelContainer.setVisibility(View.INVISIBLE);
	        	}
	        	else
	        	{
	        		buttonContainer.setVisibility(View.VISIBLE);
	        		bevelContainer.setVisibility(View.VISIBLE);
	        	}
        	}
        	break;
        }

        // Returns true for every item, so the selection is always reported as handled.
        return true;
    }
    
    /**
     * GONE removes the container from the layout, unlike the INVISIBLE used by the menu toggle;
     * nothing happens if the current layout has no such view.
     */
    public void toggleGameplayButtons(boolean showButtons) {
    	LinearLayout buttonContainer = (LinearLayout)findViewById(R.id.button_container);
    	if (buttonContainer != null)
    		buttonContainer.setVisibility(showButtons ? View.VISIBLE : View.GONE);
    }
    
	/////////////////////////////////////
	// Helper functions
	/////////////////////////////////////
	
    /**
     * KlondikeInputListener is a gesture-detecting class instantiated as
     * a listener for the touch events
     */
    public class KlondikeInputListener extends GestureDetector.SimpleOnGestureListener {
    	/**
    	 * Held weakly so the listener does not keep the table view alive; each callback fetches it
    	 * again with get().
    	 */
    	WeakReference<KlondikeView> klondikeTableReference;
    	
    	public KlondikeInputListener(KlondikeView klondikeTable) {
    		klondikeTableReference = new WeakReference<KlondikeView>(klondikeTable);
    	}
    	
        @Override
        public boolean onDown(MotionEvent event) { 
        	// Returning true makes onTouch return true for ACTION_DOWN, so the view keeps
        	// receiving the move and up events that scroll and double-tap detection need.
        	final KlondikeView klondikeTable = klondikeTableReference.get();
        	
        	if (isDoubleTapping)
        		isDoubleTapping = false;
        	else {
	        	// Tap mode selects at the touch point and processes the tap at once; drag mode
	        	// only touches the deck, and only when no drag is active.
	        	if (settings.isTapMode) {
	        		if (!isAnimating) {
	        			klondikeTable.tap(event.getX(), event.getY());
	        			klondikeTable.processTap();
	        		}
	        	}
	        	if (!settings.isTapMode) {
	        		if (!isAnimating && !isScrolling)
	        			klondikeTable.touchDeck(event.getX(), event.getY());
	        	}
        	}
        	
            return true;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent event) {
        	final KlondikeView klondikeTable = klondikeTableReference.get();

        	isDoubleTapping = true;
        	
        	if (settings.isTapMode ) {
        		if (!isAnimating)
        			klondikeTable.doubleTap(event.getX(), event.getY());
        	} else if (!settings.isTapMode) {
        		if (!isAnimating) {
        			klondikeTable.touch(event.getX(), event.getY());
        			klondikeTable.doubleTouch(event.getX(), event.getY());
        		}
        	}
            return true;
        }
        
        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent event, float distanceX, float distanceY) {
        	if (!settings.isTapMode) {
        		final KlondikeView klondikeTable = klondikeTableReference.get();
        		if (!isAnimating && !isScrolling) {
        			klondikeTable.touch(e1.getX(), e1.getY());
        			klondikeTable.drag(event.getX(), event.getY());
        		} else if (!isAnimating && isScrolling) {
        			klondikeTable.updateDrag(event.getX(), event.getY());
        		}
        	}
        	return true;
        }

    }
	/**
	 * Example: 100 seconds gives 700000 / 100 = 7000, and any time of 30 seconds or less gives 0,
	 * which also avoids dividing by zero.
	 */
	public int getBonusPoints() {
		int bonusFactor = 0;
		if (currentState.time > BONUS_TIME_LIMIT)
			bonusFactor = BONUS_TIME_DIVISOR / currentState.time;
		return bonusFactor;
	}
	
	/**
	 * With adjust the value is added to the stored one; without it the stored value is replaced. A
	 * null map or key does nothing.
	 */
	public void setStatistic(String key, int value, boolean adjust, Hashtable<String, Integer> stats) {
		if (stats != null && key != null) {
			if (adjust)
				stats.put(key, stats.get(key) + value);
			else
				stats.put(key, value);
		}
	}
	
	/**
	 * Formats seconds as M:SS, or H:MM:SS from one hour up: 75 gives "1:15", 5 gives "0:05", and
	 * 3725 gives "1:02:05".
	 */
	public static String getElapsedTime(int timeInSeconds) {
		StringBuffer string = new StringBuffer("");
		boolean hours = false;
		int hoursCount = timeInSeconds / 3600;
		if (hoursCount > 0)
			hours = true;
		if (hours) {
			string.append(hoursCount).append(':');
		}
		int remainder = timeInSeconds - (3600 * hoursCount);
		int minutes = remainder / 60;
		if (minutes < 10 && hours)
			string.append('0');
		string.append(minutes).append(':');
		remainder = remainder - (minutes * 60);
		if (remainder < 10)
			string.append('0');
		string.append(remainder);
		return string.toString();
	}
	
	/**
	 * Skipped while cards animate or while the timer is stopped. The Vegas score is shown in
	 * dollars with the sign first, so -52 shows as "-$52".
	 */
	public void updateStatus() {
		if (!isAnimating && timerRunning) {
			TextView score = (TextView)findViewById(R.id.score);
			if (score != null) {
				if (!settings.isVegas)
					score.setText(Integer.toString(currentState.score));
				else
					score.setText(currentState.vegasScore < 0 ? "-$" + Integer.toString(-currentState.vegasScore) :
						"$" + Integer.toString(currentState.vegasScore));
			}
			
			TextView time = (TextView)findViewById(R.id.time);
			if (time != null) {
				time.setText(getElapsedTime(currentState.time));
			}
			TextView moves = (TextView)findViewById(R.id.moves);
			if (moves != null) {
				moves.setText(Integer.toString(currentState.moves));
			}
		}
	}
}
