package com.ixsanor.sol2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements a custom popup dialog.
 */
public class GameDialog extends Dialog {
	/** 
	 * The type of dialog that is shown when the player is congratulated for completing a game of solitaire. 
	 */
	public static int POPUP_GAME_OVER = 1;
	
	/** 
	 * The type of dialog that is shown when the player changes the game type from the settings menu. 
	 */
	public static int POPUP_GAME_TYPE_CHANGE = 2;
	
	/** 
	 * The type of dialog that is shown when the player confirms the deletion of game statistics. 
	 */
	public static int POPUP_CONFIRM_RESET = 3;
	
	/** 
	 * The type of dialog that is shown when the player requests a new game. 
	 */
	public static int POPUP_CONFIRM_NEW = 4;
	
	/** 
	 * The type of dialog that is shown when the player is asked to rate the game. 
	 */
	public static int POPUP_RATING = 5;
	
	/** 
	 * The type of dialog that is shown when the player is asked to submit their email address. 
	 */
	public static int POPUP_EMAIL = 6;
	
	/** 
	 * The type of dialog that is shown when the player switches between the long and short fonts for the game. 
	 */
	public static int POPUP_FONT_CHANGE = 7;
	
	/** 
	 * Constant used to indicate the owning activity of this dialog. 
	 */
	public static final int OWNER_GAME = 1;
	
	/** 
	 * Constant used to indicate the owning activity of this dialog. 
	 */
	public static final int OWNER_MAIN_MENU = 2;
	
	/** 
	 * Constant used to indicate the owning activity of this dialog. 
	 */
	public static final int OWNER_STATISTICS = 3;
	
	/** 
	 * Constant used to indicate the owning activity of this dialog. 
	 */
	public static final int OWNER_SETTINGS = 4;
	
	/** WeakReference to the Context of the creating activity. **/
	private WeakReference<Context> contextReference;
	
	/** The type of dialog popup. */
	private int type;
	
	private int owner;
	
	public static String ratingLink = "market://details?id=com.ixsanor.sol2";
	public static String emailerLink = "https://www.games-site.example/sol2_emailer.php";
	
	public static final int META_TEXT_COLOR = 0xFFCCCCCC;
	public static final int PROMPT_TEXT_COLOR = 0xFFCCCCCC;
	public static final int BUTTON_TEXT_COLOR = 0xFFF7F7B5;
	public static final int BUTTON_SHADOW_COLOR = 0xFF390C00;
	
	public static final float META_TEXT_SIZE = 20f;
	public static final float PROMPT_TEXT_SIZE = 24f;
	public static final float EDIT_TEXT_SIZE = 20f;
	public static final float BUTTON_TEXT_SIZE = 22f;
	public static final float BUTTON_SHADOW_OFFSET = 2.5f;
	
	public static final float BUTTON_PADDING_RIGHT = 7f;
	public static final float BUTTON_PADDING_BOTTOM = 10f;
	public static final float TEXT_PADDING_BOTTOM = 10f;
	public static final float POPUP_WIDTH = 350f;
	public static final float POPUP_HEIGHT = 350f;
	
	public static final float POPUP_MAGNIFICATION_FACTOR = 1.1f;
	
	/**
	 * Creates a new instance of GameDialog
	 * 
	 * @param context The context of the creating activity.
	 */
	public GameDialog(Context context, int type, final int owner, boolean enlarge) {
		super(context, R.style.Theme_GameDialog);
		
		// Must come before setContentView; Android throws if a window feature is requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		// Back presses do not close the dialog, so every close goes through a button that calls
		// cancel(). That call still fires the cancel listener below.
		setCancelable(false);
		setContentView(R.layout.game_popup);		
				
		// set size of dialog window
		DisplayMetrics metrics = new DisplayMetrics();		
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		float screenWidth = metrics.widthPixels;  
		float screenHeight = metrics.heightPixels;
			
		// Portrait screens use a 480x800 reference and landscape screens 800x480. These shared
		// statics are set here, before the first toPx call in this dialog or stylePopup.
		if(screenWidth < screenHeight) {
			Game.referenceScreenWidth = Game.REFERENCE_SCREEN_WIDTH_PORTRAIT;
			Game.referenceScreenHeight = Game.REFERENCE_SCREEN_HEIGHT_PORTRAIT;
		} else {
			Game.referenceScreenWidth = Game.REFERENCE_SCREEN_WIDTH_LANDSCAPE;
			Game.referenceScreenHeight = Game.REFERENCE_SCREEN_HEIGHT_LANDSCAPE;
		}
		
		int width = Game.toPx(POPUP_WIDTH, Game.X, screenWidth, screenHeight); 
		int height = Game.toPx(POPUP_HEIGHT, Game.Y, screenWidth, screenHeight);
				
		getWindow().setLayout(width, height);
		
		this.type = type;
		this.owner = owner;
		
		// The context is held weakly so a dialog that outlives its activity does not keep it in
		// memory. Every get() below assumes the activity is still alive.
		contextReference = new WeakReference<Context>(context);
		
		stylePopup(context, enlarge, screenWidth, screenHeight);				
						
		// This runs on every cancel(), including the explicit calls from the buttons. Each close
		// therefore releases view references in destroy() and clears the owner's isShowingDialog
		// flag. OWNER_GAME has no flag to clear.
		setOnCancelListener(new OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			destroy();

			if(owner == OWNER_MAIN_MENU) {
				MainMenu.isShowingDialog = false;
			}
			
			if(owner == OWNER_STATISTICS) {
				StatisticsMenu.isShowingDialog = false;
			}
			
			if(owner == OWNER_SETTINGS) {
				SettingsMenu.isShowingDialog = false;
			}
			
		}});
						
		// dialog UI elements
		final TextView prompt = (TextView)findViewById(R.id.prompt);
		final TextView meta = (TextView)findViewById(R.id.meta);
		final EditText emailAddress = (EditText)findViewById(R.id.email_address);
		TextView okButton = (TextView)findViewById(R.id.ok_button);
		TextView yesButton = (TextView)findViewById(R.id.yes_button);
		TextView noButton = (TextView)findViewById(R.id.no_button);
		
		// button sets (only one button set is visible at a time, depending on the type of dialog)
		final LinearLayout buttonSetOk = (LinearLayout)findViewById(R.id.button_set_ok);
		final LinearLayout buttonSetYesNo = (LinearLayout)findViewById(R.id.button_set_yes_no);
		
		// cancel button is present on all dialogs
		noButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			playButtonSound();
			cancel();
								
		}});
									
		// initialize the dialog UI (buttons and prompt text)			
		if(this.type == POPUP_GAME_OVER) {
			// Precondition: GAME_OVER and CONFIRM_NEW dialogs must be created with a Game context,
			// or this cast throws ClassCastException.
			final Game game = (Game)context;
			prompt.setText(context.getString(R.string.win_prompt));
			//bonus points are awarded under standard scoring only
			if (!game.settings.isVegas) {
				meta.setText(game.bonusString);
				meta.setVisibility(View.VISIBLE);
			}
						
			okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				game.newGame();
				playButtonSound();
				cancel();
				
			}});
			buttonSetOk.setVisibility(View.VISIBLE);
			buttonSetYesNo.setVisibility(View.GONE);
		}
		
		if(this.type == POPUP_GAME_TYPE_CHANGE) {
			prompt.setText(context.getString(R.string.settings_next_game_effect));
			okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playButtonSound();
				cancel();
				
			}});
			buttonSetOk.setVisibility(View.VISIBLE);
			buttonSetYesNo.setVisibility(View.GONE);
		}

		if(this.type == POPUP_FONT_CHANGE) {
			prompt.setText(context.getString(R.string.settings_font_change));
			okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playButtonSound();
				cancel();
				
			}});
			buttonSetOk.setVisibility(View.VISIBLE);
			buttonSetYesNo.setVisibility(View.GONE);
		}

		if(this.type == POPUP_CONFIRM_RESET) {
			prompt.setText(context.getString(R.string.statistics_reset_prompt));
			yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playButtonSound();
				cancel();
				
				// This runs after cancel() and relies only on the captured context, which
				// destroy() leaves alone. It resets, saves, then rebuilds the display, so the
				// context must be a StatisticsMenu.
				MainMenu.initializeStatistics(StatisticsMenu.statistics);
				MainMenu.saveStatistics(context, StatisticsMenu.statistics);
				((StatisticsMenu)context).buildStatistics();
				
			}});
		}
		
		if(this.type == POPUP_CONFIRM_NEW) {
			final Game game = (Game)context;
			prompt.setText(context.getString(R.string.new_game_prompt));
			yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// recordStatistics(false) runs before newGame(), while the current game is still
				// in place.
				cancel();
				game.recordStatistics(false);
				game.newGame();
				playButtonSound();
				
			}});		
		}
		
		if(this.type == POPUP_RATING) {
			prompt.setText(context.getString(R.string.main_rating));
			yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
				
				playButtonSound();
					
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(ratingLink));
				// The intent is started from the application context rather than an Activity, and
				// Android rejects that without FLAG_ACTIVITY_NEW_TASK.
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				((Activity)context).getApplicationContext().startActivity(goToMarket);
				
			}});		
		}
    
		if(this.type == POPUP_EMAIL) {
			prompt.setText(context.getString(R.string.main_email));
			yesButton.setText(context.getString(R.string.button_send));
			noButton.setText(context.getString(R.string.button_cancel));
			emailAddress.setVisibility(View.VISIBLE);
						
			yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
										
				final String emailAddressValue = emailAddress.getText().toString();
												
				// validate email address
				Pattern p = Pattern.compile("^[\\w\\-]([\\.\\w\\-+])*[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(emailAddressValue);				
				
				boolean valid = m.matches();
				
				if(!valid) {
					// Precondition: the EMAIL dialog must belong to a MainMenu.
					MainMenu mainMenu = (MainMenu)contextReference.get();
					mainMenu.soundManager.playSound(SoundManager.SFX_BAD_MOVE, mainMenu.getApplicationContext(), MainMenu.settings);
				} else {
					
					// send the player's email address to the server
					MainMenu mainMenu = (MainMenu)contextReference.get();
					mainMenu.soundManager.playSound(SoundManager.SFX_POPUP, mainMenu.getApplicationContext(), MainMenu.settings);
					
					// The success text and OK button appear at once, before the request is sent
					// and whatever its result.
					prompt.setText(context.getString(R.string.main_email_success));
					emailAddress.setVisibility(View.GONE);
					
					buttonSetOk.setVisibility(View.VISIBLE);
					buttonSetYesNo.setVisibility(View.GONE);
					
					// The POST runs off the UI thread because Android forbids network calls on the
					// main thread. Connect and read timeouts are 5000 ms each. Any failure,
					// timeout included, is swallowed without notice.
					Thread emailThread = new Thread() {
					public void run() {
														
					    try {
					    									    	
					    	// The analytics event is logged only when settings are loaded and
					    	// error reporting is not switched off.
					    	if(MainMenu.settings != null && !MainMenu.settings.errorReportingOff) {
							    FlurryAgent.logEvent("email");
							}
								 
							ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();    
							params.add(new BasicNameValuePair("to_email", emailAddressValue));
												
							HttpPost post_location = new HttpPost(emailerLink);				
							UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");					
							post_location.setEntity(ent);
	
							HttpParams httpParameters = new BasicHttpParams();
							// Set the timeout in milliseconds until a connection is established.
							int timeoutConnection = 5000;
							HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
							// Set the default socket timeout (SO_TIMEOUT) 
							// in milliseconds which is the timeout for waiting for data.
							int timeoutSocket = 5000;
							HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

							HttpClient http_client = new DefaultHttpClient(httpParameters);
							http_client.execute(post_location);
								    
						} catch (Exception e) { /* Fail silently */ }
	
					}
					};
					emailThread.start();
				}
				
			}});
			
			okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playButtonSound();
				cancel();
				
			}});			
		}
		    
	}
			
	/**
	 * The cast must match the owner constant. Any owner other than GAME or MAIN_MENU must be a
	 * GenericMenu.
	 */
	private void playButtonSound() {
		if(owner == OWNER_GAME) {
			Game game = (Game)contextReference.get();
			game.soundManager.playSound(SoundManager.SFX_BUTTON, game.getApplicationContext(), game.settings);
		} else if(owner == OWNER_MAIN_MENU) {
			MainMenu mainMenu = (MainMenu)contextReference.get();
			mainMenu.soundManager.playSound(SoundManager.SFX_BUTTON, mainMenu.getApplicationContext(), MainMenu.settings);			
		} else {
			GenericMenu menu = (GenericMenu)contextReference.get();
			// Only this branch tolerates a missing sound manager.
			if(GenericMenu.soundManager != null) {
				GenericMenu.soundManager.playSound(SoundManager.SFX_BUTTON, menu.getApplicationContext(), GenericMenu.settings);
			}
		}
	}
	
	/**
	 * Assigns styles to objects on the popup.
	 * 
	 * @param context The context of the creating activity.
	 */
	private void stylePopup(Context context, boolean enlarge, float screenWidth, float screenHeight) {		
		Typeface font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "tpb.ttf");
		
		int paddingBottom = Game.toPx(TEXT_PADDING_BOTTOM, Game.Y, screenWidth, screenHeight);
		int offset = Game.toPx(BUTTON_SHADOW_OFFSET, Game.X, screenWidth, screenHeight);
		
		// Enlargement applies to prompt and meta text only; the email field and buttons keep their
		// base size. Example: a prompt converting to 40 px becomes 44 px when enlarged.
		float magnificationFactor;
		if(enlarge) {
			// Magnify the prompt and meta text
			magnificationFactor = POPUP_MAGNIFICATION_FACTOR;
		} else {
			magnificationFactor = 1.0f;
		}
		
		TextView promptText = (TextView)findViewById(R.id.prompt);
		promptText.setTypeface(font);
		promptText.setTextColor(PROMPT_TEXT_COLOR);
		promptText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(PROMPT_TEXT_SIZE, Game.Y, screenWidth, screenHeight)*magnificationFactor);
		promptText.setPadding(0, 0, 0, paddingBottom);
		
		TextView metaText = (TextView)findViewById(R.id.meta);
		metaText.setTypeface(font);
		metaText.setTextColor(META_TEXT_COLOR);
		metaText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(META_TEXT_SIZE, Game.Y, screenWidth, screenHeight)*magnificationFactor);
		metaText.setPadding(0, 0, 0, paddingBottom);

		EditText emailEditText = (EditText)findViewById(R.id.email_address);
		emailEditText.setTypeface(font);
		emailEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(EDIT_TEXT_SIZE, Game.Y, screenWidth, screenHeight));

		int[] buttonIds = {R.id.ok_button, R.id.yes_button, R.id.no_button};
		
		for(int i = 0; i < buttonIds.length; i++) {
			int paddingRight = Game.toPx(BUTTON_PADDING_RIGHT, Game.X, screenWidth, screenHeight);
			// paddingBottom is reused here. Prompt and meta already took the TEXT_PADDING_BOTTOM
			// value, and buttons get BUTTON_PADDING_BOTTOM.
			paddingBottom = Game.toPx(BUTTON_PADDING_BOTTOM, Game.Y, screenWidth, screenHeight);
			
			TextView button = (TextView)findViewById(buttonIds[i]);
			button.setTypeface(font);
			button.setTextColor(BUTTON_TEXT_COLOR);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(BUTTON_TEXT_SIZE, Game.Y, screenWidth, screenHeight));
			// The shadow uses the same scaled offset on both axes.
			button.setShadowLayer(1.0f, offset, offset, BUTTON_SHADOW_COLOR);
			
			button.setPadding(0, 0, paddingRight, paddingBottom);
		}

	}
	
	/**
	 * Releases resources held by this object.
	 */
	private void destroy() {
		// Drawables keep a callback to their view. Clearing callbacks, backgrounds, typefaces,
		// text and listeners drops references from these views so the dialog and its activity can
		// be collected.
		View dialogWindow = getWindow().getDecorView();		
		if(dialogWindow.getBackground() != null) {
			dialogWindow.getBackground().setCallback(null);
		}
		
		dialogWindow.setBackgroundDrawable(null);
		dialogWindow.setBackgroundResource(0);

		int[] buttonIds = {R.id.prompt, R.id.meta, R.id.ok_button, R.id.yes_button, R.id.no_button};
		
		for(int i = 0; i < buttonIds.length; i++) {
			TextView button = (TextView)findViewById(buttonIds[i]);
			if(button != null) {
				if(button.getBackground() != null) {
					button.getBackground().setCallback(null);
				}
				button.setBackgroundResource(0);
				button.setTypeface(null);
				button.setText(null);
				button.setOnClickListener(null);
			}
		}

		EditText emailEditText = (EditText)findViewById(R.id.email_address);
		emailEditText.setTypeface(null);
		emailEditText.setText(null);
		emailEditText.setOnClickListener(null);
				
	}
	
}
