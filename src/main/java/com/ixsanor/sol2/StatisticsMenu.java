/*
 * Shows the player's saved statistics in three sections: general, standard and Vegas. onCreate
 * inflates the layout and calls buildStatistics. buildStatistics empties each section's container,
 * then fills it with rows made by addStatLine, each row a name on the left and a value on the
 * right. onCreate then styles the section titles, padding, spacers and title, and wires a reset
 * button that opens a confirmation dialog. onPause writes the statistics back through MainMenu,
 * onResume reloads settings and statistics when they are null, and onDestroy clears text,
 * typefaces and listeners from the views.
 */
package com.ixsanor.sol2;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

public class StatisticsMenu extends GenericMenu
{	
	// Vertical padding above and below each stat line, in dp
	public static final float STAT_PADDING_VERTICAL = 3;
	
	// Text size for the statistics labels
	public static final float STAT_TEXT_SIZE = 20;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before buildStatistics and the findViewById calls below, since
		// they all look up views in it.
		setContentView(R.layout.statistics_menu);
		
		// Draw the actual statistics
		buildStatistics();
		
		// Style the section labels
		int[] sectionTitleResIds = {R.id.statistics_standard, R.id.statistics_vegas, R.id.statistics_general};
		// Loop index and view holders shared by the two styling loops.
		int i;
		TextView title;
		LinearLayout statGroup;
		
		for (i=0; i<sectionTitleResIds.length; i++)
		{
			title = (TextView)findViewById(sectionTitleResIds[i]);
			styleTextView(title,gameFont,STAT_SECTION_TITLE,STAT_SECTION_TITLE_COLOR,STAT_SECTION_TITLE_PADDING,settings.useLargeFont);
		}
		
		int[] statGroupResIds = {R.id.standard_container, R.id.vegas_container, R.id.general_container};
		
		// Give each stat group some padding
		for (i=0; i<statGroupResIds.length; i++)
		{
			statGroup = (LinearLayout)findViewById(statGroupResIds[i]);
			stylePadding(statGroup,STAT_GROUP_PADDING,settings.useLargeFont);
		}
		
		// Style the reset button
		TextView resetButton = (TextView)findViewById(R.id.reset_button);
		resetButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// The flag stops repeated taps from stacking several confirmation dialogs; this
				// class sets it but never clears it.
				if (!isShowingDialog)
				{
					isShowingDialog = true;
					soundManager.playSound(SoundManager.SFX_POPUP,getApplicationContext(),settings);
					// The dialog is built with the statistics owner and the confirm-reset kind, so
					// it is the dialog that decides what a confirmed reset does.
					popup = new GameDialog(StatisticsMenu.this,GameDialog.POPUP_CONFIRM_RESET,GameDialog.OWNER_STATISTICS,settings.useLargeFont);
					popup.show();
				}
			}
		});
		styleButton(resetButton);
		
		// Style the white spacers
		styleSpacer(findViewById(R.id.spacer_top));
		styleSpacer(findViewById(R.id.spacer_bottom));
		
		// Style the header text
		styleTitle((TextView)findViewById(R.id.menu_title));
		
		// Style the scroller
		styleScroller((LinearLayout)findViewById(R.id.scroller));
		
		// Toggle ads according to settings
		MainMenu.toggleAds(this,settings);
	}
	
	/**
	 * Each container is emptied before rows are added, so a second call replaces the lines instead
	 * of appending duplicates.
	 */
	public void buildStatistics()
	{
		// Destroy the previous statistics lines
		LinearLayout generalContainer = (LinearLayout)findViewById(R.id.general_container);
		destroyStatContainer(generalContainer);		
		LinearLayout standardContainer = (LinearLayout)findViewById(R.id.standard_container);
		destroyStatContainer(standardContainer);
		LinearLayout vegasContainer = (LinearLayout)findViewById(R.id.vegas_container);
		destroyStatContainer(vegasContainer);
		
		NumberFormat nf = NumberFormat.getInstance();
		
		// Totals combine both game modes; they pick the general-section branch and act as divisors
		// below.
		int totalGames = statistics.get("numStandardGames") + statistics.get("numVegasGames");
		int totalWins = statistics.get("numStandardWins") + statistics.get("numVegasWins");

		// With no games played, every average and extreme would divide by zero or be meaningless,
		// so each shows not-applicable except total time, which is a literal 0:00; the rows keep
		// the same order as in the other branch.
		if (totalGames==0)
		{	
			// General stats
			addStatLine(getString(R.string.average_moves_per_game),getString(R.string.not_applicable),generalContainer);
			addStatLine(getString(R.string.average_moves_per_win),getString(R.string.not_applicable),generalContainer);
			addStatLine(getString(R.string.fewest_winning_moves),getString(R.string.not_applicable),generalContainer);
			addStatLine(getString(R.string.most_winning_moves),getString(R.string.not_applicable),generalContainer);
			addStatLine(getString(R.string.total_playing_time),"0:00",generalContainer);
			addStatLine(getString(R.string.shortest_winning_time),getString(R.string.not_applicable),generalContainer);
			addStatLine(getString(R.string.longest_winning_time),getString(R.string.not_applicable),generalContainer);
			addStatLine(getString(R.string.average_winning_time),getString(R.string.not_applicable),generalContainer);
		}
		else
		{
			// Show no fractional places for moves
			nf.setMaximumFractionDigits(0);
			
			// The float cast avoids integer division: 250 moves over 3 games is 83.33, shown as
			// "83" with no fraction digits.
			float movesPerGame = (float)statistics.get("totalMoves")/totalGames;
			// With zero fraction digits, NumberFormat rounds rather than truncates, so 83.6 shows
			// as 84.
			addStatLine(getString(R.string.average_moves_per_game),nf.format(movesPerGame),generalContainer);

			// Games can exist with no wins, so the win-based move figures need their own zero
			// guard against dividing by totalWins.
			if (totalWins==0)
			{
				addStatLine(getString(R.string.average_moves_per_win),getString(R.string.not_applicable),generalContainer);
				addStatLine(getString(R.string.fewest_winning_moves),getString(R.string.not_applicable),generalContainer);
				addStatLine(getString(R.string.most_winning_moves),getString(R.string.not_applicable),generalContainer);
			}
			else
			{
				float winMovesPerGame = (float)statistics.get("totalWinMoves")/totalWins;
				addStatLine(getString(R.string.average_moves_per_win),nf.format(winMovesPerGame),generalContainer);
				addStatLine(getString(R.string.fewest_winning_moves),Integer.toString(statistics.get("fewestMoves")),generalContainer);
				addStatLine(getString(R.string.most_winning_moves),Integer.toString(statistics.get("mostMoves")),generalContainer);
			}
			
			// Total playing time counts all games, won or not, so it sits outside the win guards.
			addStatLine(getString(R.string.total_playing_time),GameSurface.getElapsedTime(statistics.get("totalTime")),generalContainer);

			if (totalWins==0)
			{
				addStatLine(getString(R.string.shortest_winning_time),getString(R.string.not_applicable),generalContainer);
				addStatLine(getString(R.string.longest_winning_time),getString(R.string.not_applicable),generalContainer);
				addStatLine(getString(R.string.average_winning_time),getString(R.string.not_applicable),generalContainer);
			}
			else
			{
				// Integer division truncates: a win time total of 125 over 2 wins gives 62, which
				// getElapsedTime then formats.
				int timePerGame = statistics.get("totalWinTime") / totalWins;
				addStatLine(getString(R.string.shortest_winning_time),GameSurface.getElapsedTime(statistics.get("shortestTime")),generalContainer);
				addStatLine(getString(R.string.longest_winning_time),GameSurface.getElapsedTime(statistics.get("longestTime")),generalContainer);
				addStatLine(getString(R.string.average_winning_time),GameSurface.getElapsedTime(timePerGame),generalContainer);
			}
		}
		
		// Standard stats
		addStatLine(getString(R.string.games_played),statistics.get("numStandardGames").toString(),standardContainer);
		// One fraction digit for percentages: 2 wins in 3 games is 66.666..., shown as "66.7".
		nf.setMaximumFractionDigits(1);
		float winPercentage = 0;
		// The 100f literal makes the product a float, and the guard leaves 0% when no standard
		// games were played instead of dividing by zero.
		if (statistics.get("numStandardGames")!=0) winPercentage = statistics.get("numStandardWins")*100f/statistics.get("numStandardGames");
		addStatLine(getString(R.string.games_won),statistics.get("numStandardWins").toString()+ " ("+nf.format(winPercentage)+"%)",standardContainer);
		
		String streak;
		// A streak type of -1 is shown as not-applicable; 1 is treated as a win streak and any
		// other value as a loss streak.
		if (statistics.get("streakType")==-1)
		{
			streak = getString(R.string.not_applicable);
		}
		else
		{
			int streakStandard = statistics.get("streakStandard");
			// The singular word is used only for a streak of exactly 1, so 3 wins reads "3" plus
			// the plural string.
			if (streakStandard==1)
			{
				if (statistics.get("streakType")==1) 
					streak = getString(R.string.win_singular);
				else 
					streak = getString(R.string.loss_singular);
			}
			else
			{
				if (statistics.get("streakType")==1) 
					streak = getString(R.string.win_plural);
				else 
					streak = getString(R.string.loss_plural);
			}
			// The count is prefixed to the word chosen above, giving text like "1 " followed by
			// the singular string.
			streak = Integer.toString(statistics.get("streakStandard"))+" "+streak;
		}
		addStatLine(getString(R.string.current_streak),streak,standardContainer);
		
		addStatLine(getString(R.string.cumulative_score),Integer.toString(statistics.get("totalStandardScore")),standardContainer);
		
		// Highest, lowest and average winning score all depend on at least one standard win, and
		// the average divides by the win count.
		if (statistics.get("numStandardWins")==0)
		{
			addStatLine(getString(R.string.highest_winning_score),getString(R.string.not_applicable),standardContainer);
			addStatLine(getString(R.string.lowest_winning_score),getString(R.string.not_applicable),standardContainer);
			addStatLine(getString(R.string.average_winning_score),getString(R.string.not_applicable),standardContainer);
		}
		else
		{
			// Integer division: a winning score total of 1000 over 3 wins gives 333.
			int averageWinScore = statistics.get("totalWinStandardScore") / statistics.get("numStandardWins");
			addStatLine(getString(R.string.highest_winning_score),Integer.toString(statistics.get("highestStandardScore")),standardContainer);
			addStatLine(getString(R.string.lowest_winning_score),Integer.toString(statistics.get("lowestStandardScore")),standardContainer);
			addStatLine(getString(R.string.average_winning_score),Integer.toString(averageWinScore),standardContainer);
		}
		
		// Vegas stats
		addStatLine(getString(R.string.games_played),statistics.get("numVegasGames").toString(),vegasContainer);
		
		nf.setMaximumFractionDigits(1);
		winPercentage = 0;
		if (statistics.get("numVegasGames")!=0) winPercentage = statistics.get("numVegasWins")*100f/statistics.get("numVegasGames");
		addStatLine(getString(R.string.games_won),statistics.get("numVegasWins").toString()+ " ("+nf.format(winPercentage)+"%)",vegasContainer);
		
		int vegasScore = statistics.get("totalVegasScore");
		// Negative totals put the sign before the dollar sign: -52 becomes "-$52" rather than
		// "$-52".
		if (vegasScore<0)
		{
			addStatLine(getString(R.string.cumulative_score),"-$"+Integer.toString(-vegasScore),vegasContainer);
		}
		else
		{
			addStatLine(getString(R.string.cumulative_score),"$"+Integer.toString(vegasScore),vegasContainer);
		}
		
		// The Vegas average divides by the Vegas win count, so zero wins shows not-applicable.
		if (statistics.get("numVegasWins")==0)
		{
			addStatLine(getString(R.string.average_winning_score),getString(R.string.not_applicable),vegasContainer);
		}
		else
		{
			int averageWinScore = statistics.get("totalWinVegasScore") / statistics.get("numVegasWins");
			addStatLine(getString(R.string.average_winning_score),"$"+Integer.toString(averageWinScore),vegasContainer);
		}
	}
	
	/**
	 * Builds one horizontal row, appended to the end of parent, so rows appear in the order they
	 * are added.
	 */
	private void addStatLine(String statName, String statValue, LinearLayout parent)
	{
		// Create a horizontal layout for the stat line
		LinearLayout statContainer = new LinearLayout(this);
		ViewGroup.LayoutParams rp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		statContainer.setLayoutParams(rp);
		statContainer.setOrientation(LinearLayout.HORIZONTAL);
		
		float fontScale = 1;
		// Large-font mode multiplies both text size and padding by the same factor, so the rows
		// grow in proportion.
		if (settings.useLargeFont) fontScale = MAGNIFICATION_FACTOR;
        
		// Stat text size, scaled for large font
		int statSize = (int)(Game.toPx(STAT_TEXT_SIZE,Game.Y,screenWidth,screenHeight) * fontScale);
		
		// Calculate stat padding
		int paddingVertical = (int)(Game.toPx(STAT_PADDING_VERTICAL,Game.Y,screenWidth,screenHeight) * fontScale);
		// Padding is vertical only; horizontal spacing comes from the group padding set in
		// onCreate.
		statContainer.setPadding(0, paddingVertical, 0, paddingVertical);
		
		// Add text view for stat name
		TextView statNameView = new TextView(this);
		LinearLayout.LayoutParams statNameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// A zero width with a weight lets LinearLayout split the row's width by weight: 75 of 100
		// parts for the name and 25 for the value.
		statNameParams.width=0;
		statNameParams.weight=75;
		statNameView.setLayoutParams(statNameParams);
		statNameView.setText(statName);
		statNameView.setTypeface(gameFont);
		// The size is already in pixels, so setting it in pixel units keeps Android from scaling
		// it a second time.
		statNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,statSize);
		statNameView.setTextColor(Color.WHITE);    			    
		statNameView.setGravity(Gravity.LEFT);
		statContainer.addView(statNameView);
				    			    
		// Add text view for stat value
		LinearLayout.LayoutParams statValueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		statValueParams.width=0;
		statValueParams.weight=25;
		TextView statValueView = new TextView(this);
		statValueView.setLayoutParams(statValueParams);
	    statValueView.setText(statValue);
		statValueView.setTypeface(gameFont);
		statValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX,statSize);
		statValueView.setTextColor(Color.WHITE);
		// Right gravity lines the values up along the right edge of every row.
		statValueView.setGravity(Gravity.RIGHT);
		statContainer.addView(statValueView);
					
	    // Add stat line to container
		parent.addView(statContainer);
	}
	
	@Override
	public void onPause()
	{
		// Any open dialog is cancelled before the activity leaves the foreground, so it is not
		// left attached to a paused window.
		if (popup!=null && popup.isShowing()) popup.cancel();
		
		// Save statistics
		MainMenu.saveStatistics(getApplicationContext(),statistics);
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		// Make sure settings and statistics are loaded
		if (settings==null) settings = MainMenu.loadSettings(getApplicationContext());
		// Loading happens only when a field is null, so values already held in memory are not
		// overwritten from storage.
		if (statistics==null) statistics = MainMenu.loadStatistics(getApplicationContext());
		
		super.onResume();
	}
	
	/**
	 * Assumes every child of container is a LinearLayout holding only TextViews, as addStatLine
	 * builds them; any other child type would fail the casts.
	 */
	private void destroyStatContainer(LinearLayout container)
	{
		// For each stat line
		LinearLayout statLine;
		TextView TV;
		
		for (int i=0; i<container.getChildCount(); i++)
		{
			statLine = (LinearLayout)container.getChildAt(i);
		
			for (int j=0; j<statLine.getChildCount(); j++)
			{
				TV = (TextView)statLine.getChildAt(j);
				// Text and typeface are cleared on each view before it is dropped, so the views
				// stop referring to them.
				TV.setText(null);
				TV.setTypeface(null);
			}
		}
		
		// Children are removed only after the loop, so the indices stay valid while iterating.
		container.removeAllViews();			
	}
	
	@Override
	public void onDestroy()
	{
		// Clean up stats
		LinearLayout generalContainer = (LinearLayout)findViewById(R.id.general_container);
		destroyStatContainer(generalContainer);		
		LinearLayout standardContainer = (LinearLayout)findViewById(R.id.standard_container);
		destroyStatContainer(standardContainer);		
		LinearLayout vegasContainer = (LinearLayout)findViewById(R.id.vegas_container);
		destroyStatContainer(vegasContainer);	
		
		// Clean up section labels
		int[] TVs = {R.id.statistics_standard, R.id.statistics_vegas, R.id.statistics_general};
		TextView TV;
		
		for (int i=0; i<TVs.length; i++)
		{
			TV = (TextView)findViewById(TVs[i]);
			TV.setText(null);
			TV.setTypeface(null);
		}
		
		// Clean up reset button	
		TextView resetButton = (TextView)findViewById(R.id.reset_button);
		// Clearing the drawable's callback detaches the background from the button before the
		// resource is reset to none.
		if (resetButton.getBackground()!=null) resetButton.getBackground().setCallback(null);
		resetButton.setBackgroundResource(0);
		resetButton.setText(null);
		resetButton.setTypeface(null);
		resetButton.setOnClickListener(null);
		
		// Called last so the views are cleaned while the activity is still valid.
		super.onDestroy();
	}
}
