package com.ixsanor.sol2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Random;

/**
 * Main menu activity. Its static helpers take a Context or Activity, so they depend on no instance
 * of this class.
 */
public class MainMenu extends Activity {
	public static GameDialog popup; //used for both rating and email dialogs
	
	//links used on the main menu
	public static final String facebookLink = "http://www.facebook.com/pages/Example-Studio/100000000000000";
	public static final String moreGamesLink = "market://search?q=pub:\"Example Studio\"";

	//shared lock object
	public static Object lock = new Object();
	
	//flag for whether a dialog is currently being displayed. enforces that only one dialog is displayed at any one time
	public static boolean isShowingDialog = false;

	//the current user settings
	public static SettingsInfo settings;
	
	//the solvable game files which we extract games from
	public static final String solvableGames1 = "s1.sol";
	public static final String solvableGames3 = "s3.sol";
	
	//save files for user settings and statistics
	public static final String saveFileSettings = "settings.dat";
	public static final String saveFileStatistics = "statistics.dat";
	
	//number of games in the 1-draw and 3-draw solvable game files
	public static final int SOLVABLE_GAMES_1 = 500;
	public static final int SOLVABLE_GAMES_3 = 375;
	/**
	 * Every line must end in CR LF. A file with LF-only endings would shift each computed offset
	 * by one character per earlier line.
	 */
	public static final int LINE_BREAK_LENGTH = 2; //used to take into account CR LF linebreaks
	
	//length of one line of a solvable game file, used as the number of characters to skip over when extracting a solvable game
	//this works because each solvable game is on a separate line, all the same length 
	public static final int SOLVABLE_GAME_LENGTH = KlondikeState.CARD_FORMAT_SIZE*52 + LINE_BREAK_LENGTH;
	
	public SoundManager soundManager;
	
	/**
	 * Builds the menu and wires its buttons. Android requires requestWindowFeature to run before
	 * setContentView, so those two calls must keep their order.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//call super
		super.onCreate(savedInstanceState);

		//make the window fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//take away the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//get sound manager instance
		soundManager = SoundManager.getInstance(getApplicationContext());

		//set the view from the xml layout
		setContentView(R.layout.main_menu);
    
		//get the screen dimensions
		DisplayMetrics dm = new DisplayMetrics();
	    getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    float screenWidth = dm.widthPixels;
	    float screenHeight = dm.heightPixels;

		//set the reference screen dimensions
		Game.referenceScreenWidth = Game.REFERENCE_SCREEN_WIDTH_PORTRAIT;
		Game.referenceScreenHeight = Game.REFERENCE_SCREEN_HEIGHT_PORTRAIT;
		
	    //set the font
	    Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(),"tpb.ttf"); 
	    
	    //set title properties
	    int[] styleTitleIDs = new int[] {R.id.button_play, R.id.button_statistics, R.id.button_settings, R.id.button_help};
	    for (int i = 0; i < styleTitleIDs.length; i++) {
		// All four menu buttons share one title style, scaled from the measured screen size.
		GenericMenu.styleTitle((TextView)findViewById(styleTitleIDs[i]), typeface, screenWidth, screenHeight);
	    }
    
	    TextView tv;
	    
	    //create play button
	    tv = (TextView)findViewById(R.id.button_play);
	    //create click listener for play button
		tv.setOnClickListener(new OnClickListener() {	
			//when clicked opens the game menu
			@Override
			public void onClick(View v) {
				//play click sound
				soundManager.playSound(SoundManager.SFX_NAVIGATE, getApplicationContext(), settings);
				
				//go to the game activity
				Intent myIntent = new Intent(getApplicationContext(), Game.class);
				startActivity(myIntent);
			}
		});
    
		//create view statistics button
	    tv = (TextView)findViewById(R.id.button_statistics);
		//create click listener for view statistics button
		tv.setOnClickListener(new OnClickListener() {	
			//when clicked opens the statistics menu
			@Override
			public void onClick(View v) {
				//play click sound
				soundManager.playSound(SoundManager.SFX_NAVIGATE, getApplicationContext(), settings);
				
				//go to the statistics activity
				Intent myIntent = new Intent(getApplicationContext(), StatisticsMenu.class);
				startActivity(myIntent);
			}
		});
    
		//create settings button
	    tv = (TextView)findViewById(R.id.button_settings);
		//create click listener for settings button
		tv.setOnClickListener(new OnClickListener() {	
			//when clicked opens the settings menu
			@Override
			public void onClick(View v) {
				//play click sound
				soundManager.playSound(SoundManager.SFX_NAVIGATE, getApplicationContext(), settings);
				
				//go to the settings activity
				Intent myIntent = new Intent(getApplicationContext(), SettingsMenu.class);
				startActivity(myIntent);
			}
		});
		
		//create help button
	    tv = (TextView)findViewById(R.id.button_help);
		//create click listener for the help button
		tv.setOnClickListener(new OnClickListener() {
			//when clicked opens the help menu
			@Override
			public void onClick(View v) {
				//play the click sound
				soundManager.playSound(SoundManager.SFX_NAVIGATE, getApplicationContext(), settings);
				
				//go to the help activity
				Intent myIntent = new Intent(getApplicationContext(), HelpMenu.class);
				startActivity(myIntent);
			}
		});
		
	    ImageView iv;

	    //set up Facebook click listener
	    iv = (ImageView)findViewById(R.id.facebook);
	    iv.setOnClickListener(new OnClickListener() {
	    	//when clicked opens the Facebook link
			@Override
			public void onClick(View v) {
				//play click sound
				soundManager.playSound(SoundManager.SFX_POPUP, getApplicationContext(), settings);
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookLink));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	    
	    //set up rating click listener
	    iv = (ImageView)findViewById(R.id.rating);
	    iv.setOnClickListener(new OnClickListener() {
	    	//when clicked opens the rating dialog
			@Override
			public void onClick(View v) {
				// This flag makes rating and email clicks ignored while set. It is set here and is
				// not cleared anywhere in this class.
				if (!isShowingDialog) {
					isShowingDialog = true;
					
					//play click sound
					soundManager.playSound(SoundManager.SFX_POPUP, getApplicationContext(), settings);
					
					//show rating dialog
					popup = new GameDialog(MainMenu.this, GameDialog.POPUP_RATING, GameDialog.OWNER_MAIN_MENU, settings.useLargeFont);
					popup.show();
				}
			}
		});
	    
	    //set up email support click listener
	    iv = (ImageView)findViewById(R.id.email);
	    iv.setOnClickListener(new OnClickListener() {
	    	//when clicked opens the email dialog
			@Override
			public void onClick(View v) {
				if (!isShowingDialog) {
					isShowingDialog = true;
					
					//play click sound
					soundManager.playSound(SoundManager.SFX_POPUP, getApplicationContext(), settings);
					
					//show email dialog
					popup = new GameDialog(MainMenu.this, GameDialog.POPUP_EMAIL, GameDialog.OWNER_MAIN_MENU, settings.useLargeFont);
					popup.show();
				}
			}
		});
	    
	    //set up More Games button click listener
	    iv = (ImageView)findViewById(R.id.logo);
	    iv.setOnClickListener(new OnClickListener() {
	    	//when clicked opens the publisher's games in the market
			@Override
			public void onClick(View v) {
				//play click sound
				soundManager.playSound(SoundManager.SFX_POPUP, getApplicationContext(), settings);
				
				//log the view website event
				if (settings != null && !settings.errorReportingOff) {
					// The event is logged only when settings are loaded and error reporting is on.
					FlurryAgent.logEvent("viewedWebsite");
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreGamesLink));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

	    //let the volume keys control the music stream
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    //start Flurry (settings are read here too, since onResume runs after onCreate)
	    settings = loadSettings(getApplicationContext());
	    if (settings != null && !settings.errorReportingOff) {
	    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    }
	}
	
	@Override
	public void onDestroy() {
		//stop Flurry
		if (settings != null && !settings.errorReportingOff) {
			// This must run before settings is cleared below, because the check reads it.
			FlurryAgent.onEndSession(this);
		}
		
		//get rid of settings
		settings = null;
		
		//stop the sound player and get rid of it
		if (soundManager != null) {
			soundManager.unload();
			soundManager = null;
		}

		//cancel popup dialog and get rid of it
    	if (popup != null && popup.isShowing()) {
    		// popup is static, so it is cancelled and cleared to stop it holding this activity
    		// after destruction.
    		popup.cancel();
    	}
		popup = null;
		
	    //remove the background
	    RelativeLayout RL = (RelativeLayout)findViewById(R.id.root_layout);
	    if (RL.getBackground() != null) {
	    	// Detaching the drawable callback breaks the drawable's reference back to the view.
	    	RL.getBackground().setCallback(null);
	    }
	    RL.setBackgroundResource(0);

	    //remove the menu title background
	    ImageView IV = (ImageView)findViewById(R.id.menu_title_bg);
	    if (IV.getDrawable() != null) {
	    	IV.getDrawable().setCallback(null);
	    }
	    IV.setImageResource(0);

	    //remove the menu buttons
		int[] TVs = new int[] {R.id.button_play, R.id.button_statistics, R.id.button_settings, R.id.button_help};
		int i;
		for (i = 0; i < TVs.length; i++) {
			
			TextView TV = (TextView)findViewById(TVs[i]);
			TV.setText(null);
			TV.setTypeface(null);
			TV.setOnClickListener(null);
		}
		
	    //remove the small icons
		int[] IVs = new int[] {R.id.facebook, R.id.rating, R.id.email, R.id.logo, R.id.sol2_logo};
		for (i = 0; i < IVs.length; i++) {
			
			IV = (ImageView)findViewById(IVs[i]);
			if (IV.getDrawable() != null) {
				IV.getDrawable().setCallback(null);
			}
		    IV.setImageResource(0);
		    IV.setOnClickListener(null);
		}
		
		//destroy the ad view
		destroyAds(this);
		
    	//hint to the system to do garbage collection
    	System.gc();

		//call super
		super.onDestroy();		
	}
	
	//when we pause the game, cancel any dialogs
	@Override
	public void onPause() {
		//cancel any dialogs
    	if (popup != null && popup.isShowing()) {
    		popup.cancel();
    	}
    	
    	//hint to the system to do garbage collection
    	System.gc();

    	//call super
    	super.onPause();
	}
	
	//when we resume the game, see if we need to show ads
	@Override
	public void onResume() {
		//get the settings information
		settings = loadSettings(getApplicationContext());

		//hint to the system to do garbage collection
		System.gc();

		//call super
		super.onResume();
		
		//this will check whether to show ads, in place of the banner of an earlier resume
		destroyAds(this);
		((RelativeLayout)findViewById(R.id.ad)).removeAllViews();
		toggleAds(this, settings);
	}
	
	/**
	 * Shows a banner when showAds is set. The banner goes into the ad layout, or into
	 * game_surface_container when the ad layout is absent. If neither exists, nothing happens.
	 */
	public static void toggleAds(Activity activityContext, SettingsInfo predefinedSettings) {
		//declarations
		RelativeLayout RL;
		RelativeLayout RL2;
		
		//get ad layout or game surface layout
		RL = (RelativeLayout)activityContext.findViewById(R.id.ad);
		RL2 = (RelativeLayout)activityContext.findViewById(R.id.game_surface_container);
		
		//continue only if one of them exists
		if (RL != null || RL2 != null) {
			//if there is no ad layout, use the game surface layout
			if (RL == null && RL2 != null) {
				RL = RL2;
			}
			RL.bringToFront();
			
			//check if we need to show ads
			if (predefinedSettings != null && predefinedSettings.showAds) {
				RL.setVisibility(View.VISIBLE);
				//set the ad layout parameters
				LayoutParams adLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				
				//create ad view
				AdView adView = new AdView(activityContext);
		        adView.setAdUnitId("YOUR_AD_UNIT_ID");
		        adView.setAdSize(AdSize.BANNER);
		        
		        //add the view to our relative layout
		        RL.addView(adView, adLayoutParams);
		        
		        //set up a generic request
		        AdRequest adRequest = new AdRequest.Builder().build();
		        
				//load an ad
		        adView.loadAd(adRequest);
			
			} else {
				// With ads off or no settings, the chosen layout is hidden. This is the game
				// surface container when no ad layout exists.
				RL.setVisibility(View.GONE);
			}
		}
	}
	
	//shows the email success popup that GamePopup's email dialog opens after sending
	public static void showEmailSuccessDialog(Context context) {
		Typeface typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "tpb.ttf");
		new GamePopup(context, context.getString(R.string.main_email_success), "", typeface, GamePopup.POPUP_EMAIL_SUCCESS).show();
	}
	
	public static void destroyAds(Activity activityContext) {
		RelativeLayout RL = (RelativeLayout)activityContext.findViewById(R.id.ad);
		if (RL != null && RL.getChildCount() > 0) {
			// This assumes the first child of the ad layout is the AdView added by toggleAds. Any
			// other first child would fail the cast.
			AdView av = (AdView)RL.getChildAt(0);
			if (av != null) {
				av.destroy();
			}
		}
	}
	
	//serialization methods
	public static SettingsInfo loadSettings(Context context) {
		SettingsInfo si;
		
		//load saved settings
		try {
			FileInputStream fis = context.openFileInput(saveFileSettings);
			ObjectInputStream ois = new ObjectInputStream(fis);
			si = (SettingsInfo)ois.readObject();
			ois.close();
			fis.close();

		//if anything happens initialize the settings
		} catch (Exception e) {
			// Any failure, such as a missing file on first run or a class that no longer
			// deserializes, falls back to defaults. The defaults are written back so the next load
			// finds a file.
			si = new SettingsInfo();
			initializeSettings(si);
			saveSettings(context.getApplicationContext(), si);
		}
		
		return si;
	}
	
	public static void initializeSettings(SettingsInfo si) {
		si.type = 1;
		si.showAds = true;
		si.isTapMode = true;
		si.hideTimer = false;
		si.isVegas = false;
		si.hideButtons = false;
		si.playSfx = true;
		si.errorReportingOff = false;
		si.deckColor = 0;
		si.useLargeFont = false;
		si.solvable = false;
	}
	
	public static void saveSettings(Context context, SettingsInfo si) {
		//save settings
		try {
			// openFileOutput truncates the file. Errors are swallowed, so a partly written file
			// makes the next load reset to defaults.
			FileOutputStream fos = context.openFileOutput(saveFileSettings, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(si);
			oos.flush();
			oos.close();
			fos.close();
		} catch (Exception e) {}
	}
	
	public static Hashtable<String, Integer> loadStatistics(Context context) {
		Hashtable<String, Integer> statistics;
		
		//load saved statistics
		try {
			FileInputStream fis = context.openFileInput(saveFileStatistics);
			ObjectInputStream ois = new ObjectInputStream(fis);
			// This cast is unchecked. A file holding another type fails on first use of an entry,
			// not here.
			statistics = (Hashtable<String, Integer>)ois.readObject();
			ois.close();
			fis.close();

		//if anything happens initialize the statistics
		} catch (Exception e) {
			statistics = new Hashtable<String, Integer>();
			initializeStatistics(statistics);
			saveStatistics(context.getApplicationContext(), statistics);
		}
		
		return statistics;
	}
	
	public static void initializeStatistics(Hashtable<String, Integer> statistics) {
		statistics.put("numStandardGames", 0);
		statistics.put("numVegasGames", 0);
		statistics.put("numStandardWins", 0);
		statistics.put("numVegasWins", 0);
		statistics.put("streakStandard", 0);
		// streakType starts at -1, while every other entry starts at 0.
		statistics.put("streakType", -1);
		statistics.put("totalMoves", 0);
		statistics.put("totalWinMoves", 0);
		statistics.put("fewestMoves", 0);
		statistics.put("mostMoves", 0);
		statistics.put("totalTime", 0);
		statistics.put("totalWinTime", 0);
		statistics.put("shortestTime", 0);
		statistics.put("longestTime", 0);
		statistics.put("highestStandardScore", 0);
		statistics.put("lowestStandardScore", 0);
		statistics.put("totalStandardScore", 0);
		statistics.put("totalWinStandardScore", 0);
		statistics.put("highestVegasScore", 0);
		statistics.put("lowestVegasScore", 0);
		statistics.put("totalVegasScore", 0);
		statistics.put("totalWinVegasScore", 0);
	}
	
	public static void saveStatistics(Context context, Hashtable<String, Integer> statistics) {
		//save statistics
		try {
			FileOutputStream fos = context.openFileOutput(saveFileStatistics, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(statistics);
			oos.flush();
			oos.close();
			fos.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Returns one random deal from the 1-draw file when type is 1. Any other type reads the 3-draw
	 * file. Returns null on read errors or on a malformed line.
	 */
	public static String getSolvableGame(Context context, int type) {
		String fileName;
		if (type == 1) {
			fileName = solvableGames1;
		} else {
			fileName = solvableGames3;
		}
		
		//generate random number
		Random r = new Random(System.currentTimeMillis());
		// The generator is seeded with the clock, so two calls in the same millisecond pick the
		// same deal. The index is in [0, count).
		int randNum = r.nextInt(type == 1 ? SOLVABLE_GAMES_1 : SOLVABLE_GAMES_3);
		String solvableGameString;
		
		//open the file and retrieve the game
		try {
			InputStream is = context.getAssets().open(fileName);
			InputStreamReader isr = new InputStreamReader(is, "UTF8");
			BufferedReader br = new BufferedReader(isr);
			// Lines have a fixed length, so line n starts at n*SOLVABLE_GAME_LENGTH chars. For
			// example, index 2 skips two full lines including their CR LF.
			br.skip(SOLVABLE_GAME_LENGTH*randNum);
			
			// readLine drops the CR LF, so a complete deal is SOLVABLE_GAME_LENGTH -
			// LINE_BREAK_LENGTH chars. A blank, short or missing line yields null.
			solvableGameString = br.readLine();
			br.close();
			is.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		//return the game
		if (solvableGameString != null && !solvableGameString.trim().equalsIgnoreCase("") && solvableGameString.length() == SOLVABLE_GAME_LENGTH - LINE_BREAK_LENGTH) {
			return solvableGameString;
			
		} else {
			return null;
		}
	}
}
