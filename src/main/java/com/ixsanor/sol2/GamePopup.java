/*
 * Shows a non-cancelable dialog whose buttons depend on mode: an OK button for notices, yes/no
 * buttons for confirmations and links, or an address field with send and close buttons for the
 * email form. Each click plays a sound using the static settings of the screen that matches the
 * mode. Some modes cast the context to the activity they expect (KlondikeGame, StatisticsMenu), so
 * they must be built from that screen. A valid email address is posted from a background thread
 * while the success dialog is shown at once.
 */
package com.ixsanor.sol2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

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

public class GamePopup extends Dialog
{
	/**
	 * Mode codes; the constructor wires up one button group per code.
	 */
	public static int POPUP_GAME_OVER = 1;
	public static int POPUP_GAME_TYPE_CHANGE = 2;
	public static int POPUP_CONFIRM_RESET = 3;
	public static int POPUP_CONFIRM_NEW = 4;
	public static int POPUP_RATING = 5;
	public static int POPUP_FACEBOOK = 6;
	public static int POPUP_EMAIL = 7;
	
	public static int POPUP_EMAIL_SUCCESS = 8;
	
	/**
	 * Opened with ACTION_VIEW when yes is pressed in the rating popup.
	 */
	public static String ratingLink = "market://details?id=com.ixsanor.sol2";
	
	public int popupType;
	
	public GamePopup(final Context context, String strPrompt, String strMeta, Typeface tf, final int mode)
	{
		super(context, R.style.Theme_Dialog_Translucent);
		
		//Save mode
		popupType = mode;
		
		//initialize
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The back key cannot dismiss it, so it closes only through its own buttons.
		this.setCancelable(false);
		setContentView(R.layout.game_popup);
		
		//get screen resolution
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// The window is a square scaled by density over the 160 dpi baseline; e.g.
		// game_popup_size_int 200 on a 240 dpi screen gives 300 px per side.
		float dpiClassification = dm.densityDpi;
		float scaleFactor = dpiClassification / DisplayMetrics.DENSITY_DEFAULT;
		 
		int popupSize = (int)(scaleFactor * context.getApplicationContext().getResources().getInteger(R.integer.game_popup_size_int));
		getWindow().setLayout(popupSize, popupSize);
		
		//Set prompt
		TextView prompt = (TextView)findViewById(R.id.prompt);
		prompt.setTypeface(tf);
		prompt.setText(strPrompt);
		
		//Set meta
		TextView meta = (TextView)findViewById(R.id.meta);
		meta.setTypeface(tf);
		meta.setText(strMeta);
		
		// Meta text is made visible and centered only when it is non-empty.
		if (!strMeta.equalsIgnoreCase(""))
		{
			meta.setVisibility(View.VISIBLE);
			meta.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		}
		
		//Set proper buttons
		if ((mode == POPUP_GAME_OVER) || (mode == POPUP_GAME_TYPE_CHANGE) || (mode == POPUP_EMAIL_SUCCESS))
		{
			ImageView button = (ImageView)findViewById(R.id.ok_button);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Sound settings come from the screen that shows each notice: KlondikeGame for
					// game over, MainMenu for email success, SettingsMenu otherwise.
					SettingsInfo settings = (mode == POPUP_GAME_OVER) ? KlondikeGame.settings : SettingsMenu.settings;
					settings = (mode == POPUP_EMAIL_SUCCESS) ? MainMenu.settings : settings;
					
					KlondikeGame.playSound(KlondikeGame.SFX_BUTTON_PRESS, context.getApplicationContext(), settings);
					
					GamePopup.this.dismiss();
					
					//If 'game over' type, make new game
					if (mode == POPUP_GAME_OVER)
					{
						// Game over is only shown from KlondikeGame, which is cast back here to
						// start a new game after the dialog closes.
						KlondikeGame game = (KlondikeGame)context;
						game.newGame();
						//Request garbage collection, since we want memory free
						System.gc();
					}
				}
			});
		}
		
		if ((mode == POPUP_CONFIRM_RESET) || (mode == POPUP_CONFIRM_NEW) || (mode == POPUP_RATING) || (mode == POPUP_FACEBOOK))
		{
			// Confirmation and link modes replace the single OK button with the yes/no pair.
			LinearLayout confirmButtons = (LinearLayout)findViewById(R.id.confirm_buttons);
			confirmButtons.setVisibility(View.VISIBLE);
			
			ImageView button = (ImageView)findViewById(R.id.ok_button);
			button.setVisibility(View.GONE);
			
			//get settings for sound
			final SettingsInfo popupSettings = (mode == POPUP_CONFIRM_RESET) ? StatisticsMenu.settings : (
					(mode == POPUP_CONFIRM_NEW) ? KlondikeGame.settings : MainMenu.settings
					);
			
			// Sounds use StatisticsMenu settings for reset, KlondikeGame for a new game, and
			// MainMenu for the rating and page links, matching the screen each is opened from.
			button = (ImageView)findViewById(R.id.yes_button);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					KlondikeGame.playSound(KlondikeGame.SFX_BUTTON_PRESS, context.getApplicationContext(), popupSettings);
					
					if (mode == POPUP_CONFIRM_RESET)
					{
						// Resets, saves and redisplays the shared statistics; the context must be
						// the StatisticsMenu.
						MainMenu.initializeStatistics(StatisticsMenu.statistics);
						MainMenu.saveStatistics(context, StatisticsMenu.statistics);
						((StatisticsMenu)context).buildStatistics();
					}
					
					if (mode == POPUP_CONFIRM_NEW)
					{
						KlondikeGame game = (KlondikeGame)context;
						// The current game's statistics are recorded with false before newGame
						// replaces it.
						game.recordStatistics(false);
						game.newGame();
						//Request garbage collection, since we want memory free
						System.gc();
					}
					
					GamePopup.this.dismiss();
					
					//If rating link, open market
					if (mode == POPUP_RATING)
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ratingLink)); 
						// Needed because the activity is started from the application context
						// rather than from the activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);												
						((Activity)context).getApplicationContext().startActivity(i);  
					}
					
					//If facebook link, open facebook (or your web browser otherwise)
					if (mode == POPUP_FACEBOOK)
					{
						//Open the fb page.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/pages/example-page/0000000000")); 
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);												
						((Activity)context).getApplicationContext().startActivity(i);  
					}
				}
			});
			
			button = (ImageView)findViewById(R.id.no_button);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					KlondikeGame.playSound(KlondikeGame.SFX_CARD_TOUCH, context.getApplicationContext(), popupSettings);
					
					GamePopup.this.dismiss();
				}
			});
		}
		
		// Email mode shows the address field, on a translucent dark background with white text,
		// and send and close buttons in place of OK; its sounds use MainMenu settings.
		if (mode == POPUP_EMAIL)
		{
			LinearLayout emailButtons = (LinearLayout)findViewById(R.id.email_buttons);
			emailButtons.setVisibility(View.VISIBLE);
			
			final EditText emailAddress = (EditText)findViewById(R.id.email_address);
			emailAddress.setTypeface(tf);
			emailAddress.setVisibility(View.VISIBLE);
			emailAddress.setBackgroundColor(0x44000000);
			emailAddress.setTextColor(0xFFFFFFFF);
			
			ImageView button = (ImageView)findViewById(R.id.ok_button);
			button.setVisibility(View.GONE);
			
			final SettingsInfo settings = MainMenu.settings;
			
			button = (ImageView)findViewById(R.id.send_button);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					//Get email address entered
					final String emailAddressValue = emailAddress.getText().toString();
					
					//Validate email
					Pattern p = Pattern.compile("^[\\w\\-]([\\.\\w\\-+])*[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
			        // Accepts one word or hyphen character, then word characters, dots, hyphens or
			        // plus signs ending in a word character before the @. After the @ it needs one
			        // or more labels, each followed by a dot, and a final run of at least two
			        // letters, in any case.
			        Matcher m = p.matcher(emailAddressValue);
			        
			        //If invalid email
			        if (!m.matches())
			        {
			        	// An invalid address only plays the error sound and leaves the dialog open
			        	// for another try.
			        	KlondikeGame.playSound(KlondikeGame.SFX_BAD_MOVE, context.getApplicationContext(), settings);
			        }
			        //Otherwise we're valid
			        else
			        {
			        	// A valid address closes the form and shows the success dialog before the
			        	// post is even sent, so the result of the request is never shown.
			        	KlondikeGame.playSound(KlondikeGame.SFX_POPUP, context.getApplicationContext(), settings);
			        	
			        	//Dismiss popup
			        	GamePopup.this.dismiss();
			        	
			        	//Show success message
			        	MainMenu.showEmailSuccessDialog(context);
			        	
			        	//Send email
						Thread emailThread = new Thread()
						{
							@Override
							public void run()
							{
								// The post blocks, so it runs on its own thread; the address goes
								// as the UTF-8 encoded form field to_email.
								try
								{
									//Send analytics message to Flurry
									if (settings != null && !settings.errorReportingOff)
									{
										// The analytics event is logged only when settings exist
										// and error reporting is not switched off.
										FlurryAgent.logEvent("email");
									}

									//Create url params list
							        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
							        //Add user data to the param array
							        params.add(new BasicNameValuePair("to_email", emailAddressValue));
							        
							        //Create post
									HttpPost post_location = new HttpPost("http://mailer.example/emailer.php");
									//Encode params properly
									UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
									//Add params to post
						        	post_location.setEntity(ent);
						        	
						        	//Create http params for timeout
									HttpParams httpParameters = new BasicHttpParams();
									// Set the timeout in milliseconds until a connection is established.
									HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
									// Set the default socket timeout (SO_TIMEOUT) 
									// in milliseconds which is the timeout for waiting for data.
									HttpConnectionParams.setSoTimeout(httpParameters, 5000);
							        //Create http client
						            HttpClient http_client = new DefaultHttpClient(httpParameters);
						            //Execute post
						            http_client.execute(post_location);
								}
								catch (Exception e)
								{
									//If there is an exception, well that's just too bad. No emails for you!
								}
							}
						};
						emailThread.start();
			        }
				}
			});
			
			button = (ImageView)findViewById(R.id.close_button);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Close plays the touch sound and dismisses without sending.
					KlondikeGame.playSound(KlondikeGame.SFX_CARD_TOUCH, context.getApplicationContext(), settings);
					
					GamePopup.this.dismiss();
				}
			});
		}
	}
}
