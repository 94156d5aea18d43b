/*
 * Animates card moves by showing each moving group in its own PopupWindow over the table, then
 * sliding it and flipping it over a 320 ms run. Callers call add once per group and set
 * preAnimationState and postAnimationState before starting. onAnimationStart builds the popups.
 * applyTransformation swaps the table to preAnimationState on the first real frame and then moves
 * and reshapes every popup each frame. onAnimationEnd installs postAnimationState as
 * KlondikeGame.currentState. The cancelled flag turns all three callbacks into no-ops, and clear
 * releases the references and the listener.
 */
package com.ixsanor.sol2;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CardAnimation extends Animation implements Animation.AnimationListener
{
	WeakReference<Context> gameContext;
	WeakReference<KlondikeView> klondikeTableRef;
	
	public boolean isCallAnimation;
	
	View parent;
	boolean preAnimationStateDrawn;
	boolean postAnimationStateDrawn;
	public KlondikeState preAnimationState;
	public KlondikeState postAnimationState;
	boolean cancelled;

	/**
	 * Offsets of the frame layout within its parent (in landscape, of that parent LinearLayout
	 * instead), read once here and added to every start point in add.
	 */
	int parentTop;
	int parentLeft;
	
	/**
	 * One entry per queued group; numAnimations snapshots its size at start, so groups added
	 * during a run are not moved.
	 */
	ArrayList<CardAnimationInfo> animations;
	public boolean animationReady;
	int numAnimations;
	
	int DURATION = 320;
	/**
	 * Unscaled x of the flip pivot; e.g. at scalingFactor 2 the pivot sits 70 px from the card's
	 * left edge.
	 */
	float CARD_PIVOT_POINT_X = 35;
	
	public CardAnimation(Context c, KlondikeView klondikeTable)
	{
		super();
		
		//Set context and view
		gameContext = new WeakReference<Context>(c);
		klondikeTableRef = new WeakReference<KlondikeView>(klondikeTable);
		
		//Init animation info
		animations = new ArrayList<CardAnimationInfo>();
		
		//Get card and parent locations
		parent = ((KlondikeGame)c).findViewById(R.id.frame_layout);
		parentTop = parent.getTop();
		parentLeft = (KlondikeGame.isPortraitMode) ? parent.getLeft() : ((LinearLayout)parent.getParent()).getLeft();
		
		//Set animation properties
		this.setDuration(DURATION);
		this.setAnimationListener(this);
		this.setFillEnabled(true);
		
		animationReady = false;
		isCallAnimation = false;
		cancelled = false;
	}
	
	/**
	 * Only the start is shifted by parentLeft/parentTop, while the delta is a plain difference of
	 * the two rectangles. For MOVE_CARD_TABLEAU the target is first moved down one shown gap, in
	 * place in finalLocation, e.g. 30 px if shownDistance is 20 at scale 1.5. A non-tableau call
	 * with a null finalLocation leaves both deltas at 0, so the group does not travel.
	 */
	public void add(int type, RectF initialLocation, RectF finalLocation, String cards)
	{
		//Calculate actual final location (different because of card shown spacing of tableau)
		if (type == KlondikeView.MOVE_CARD_TABLEAU)
			finalLocation.offset(0, KlondikeView.shownDistance * KlondikeGame.scalingFactor);
		
		//Add card animation
		CardAnimationInfo newAnimation = new CardAnimationInfo();
		newAnimation.type = type;
		newAnimation.startX = (int)initialLocation.left + parentLeft;
		newAnimation.startY = (int)initialLocation.top + parentTop;
		newAnimation.cards = cards;
		
		if (finalLocation != null)
		{
			newAnimation.deltaX = finalLocation.left - initialLocation.left;
			newAnimation.deltaY = finalLocation.top - initialLocation.top;
		}
		
		newAnimation.isReady = true;
		
		animations.add(newAnimation);
		animationReady = true;
	}
	
	/**
	 * Releases the context, view and group list and detaches the listener; call it only after the
	 * run has ended, since every callback reads these fields.
	 */
	public void clear()
	{
		gameContext = null;
		klondikeTableRef = null;
		
		animations.clear();
		animations = null;
		this.setAnimationListener(null);
		this.setInterpolator(null);
		animationReady = false;
	}
	
	@Override
	//Called when the animation starts
	public void onAnimationStart(Animation animation)
	{
		// Builds one untouchable, unclipped popup per group at its start point, going from the
		// last group to the first.
		if (!cancelled)
		{
			KlondikeGame game = (KlondikeGame)gameContext.get();
			KlondikeView view = klondikeTableRef.get();
			
			//Reset drawing variable
			preAnimationStateDrawn = false;
			postAnimationStateDrawn = false;
			
			//Set number of animations
			numAnimations = animations.size();
			
			for (int i = numAnimations-1; i >= 0; i--)
			{
				//Initialize popups
				CardAnimationInfo currentAnimation = animations.get(i);
				currentAnimation.view = new CardAnimationView(currentAnimation.type, game, currentAnimation.cards);
				
				//Set view size
				int numCards = currentAnimation.cards.length() / KlondikeState.CARD_FORMAT_SIZE;
				// Moves grow by one shown gap per card, e.g. 3 cards with cardBaseH 100 and
				// shownDistance 20 at scale 1 give 160 px; DECK_FLIP and WASTE_FLIP get double
				// height, and WASTE_FLIP starts face up.
				int sizeX = (int)(KlondikeView.cardBaseW*KlondikeGame.scalingFactor);
				int sizeY = (int)(KlondikeView.cardBaseH*KlondikeGame.scalingFactor);
				if (currentAnimation.type == KlondikeView.MOVE_CARD_TABLEAU || currentAnimation.type == KlondikeView.MOVE_CARD)
					sizeY = (int)(sizeY + numCards*KlondikeView.shownDistance*KlondikeGame.scalingFactor);
				if (currentAnimation.type == KlondikeView.DECK_FLIP || currentAnimation.type == KlondikeView.WASTE_FLIP)
					sizeY *= 2;
				if (currentAnimation.type == KlondikeView.WASTE_FLIP)
					currentAnimation.view.useHidden = false;
				
				//Set flip scale pivot point
				currentAnimation.view.flipScalePivotX = CARD_PIVOT_POINT_X * KlondikeGame.scalingFactor;
				
				//Set popup size and show in view
				currentAnimation.popup = new PopupWindow(currentAnimation.view, sizeX, sizeY);
				currentAnimation.popup.setTouchable(false);
				currentAnimation.popup.setClippingEnabled(false);
				currentAnimation.popup.showAtLocation(parent, Gravity.NO_GRAVITY, currentAnimation.startX, currentAnimation.startY);
			}
		}
	}
	
	@Override
	//Calculates the position of the animation
	public void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Acts only while game.isAnimating. The first frame past 0.0001 swaps in preAnimationState
		// once, redraws the table and dismisses the popup of klondikeTable.t if present. Every
		// frame then moves each popup and updates its flip values.
		if (!cancelled)
		{
			KlondikeGame game = (KlondikeGame)gameContext.get();
			KlondikeView klondikeTable = klondikeTableRef.get();

			if (game.isAnimating)
			{
				if (!preAnimationStateDrawn && interpolatedTime >= 0.0001f)
				{
					//Set drawn for first frame, set drawing state to prev. game state
					KlondikeGame.currentState = preAnimationState;
					//Redraw layout
					klondikeTable.invalidate();
					//set pre-animation state is drawn
					preAnimationStateDrawn = true;
					
					//Dismiss popup if visible
					if (klondikeTable.t != null && klondikeTable.t.popup != null)
						klondikeTable.t.popup.dismiss();
				}
					
				for (int i = 0; i < numAnimations; i++)
				{
					CardAnimationInfo currentAnimation = animations.get(i);

					//translate animation, based on interpolated time and animation length
					int x = currentAnimation.startX + (int)(currentAnimation.deltaX*interpolatedTime);
					int y = currentAnimation.startY + (int)(currentAnimation.deltaY*interpolatedTime);
					
					if (currentAnimation.type == KlondikeView.FLIP_CARD)
					{	
						// 4(t-0.5)^2 is 1 at both ends and 0 at mid-run, so the card narrows to an
						// edge and widens again; e.g. t 0.25 gives 0.25. The face replaces the
						// back after 0.6.
						currentAnimation.view.flipScaleX = Math.min( 1, 4*(interpolatedTime-0.5f)*(interpolatedTime-0.5f) );
						currentAnimation.view.flipSkewY = 0;
							
						if (interpolatedTime > 0.6f)
							currentAnimation.view.useHidden = false;
					}
					else if (currentAnimation.type == KlondikeView.DECK_FLIP)
					{
						currentAnimation.view.flipScaleX = 4*(interpolatedTime-0.5f)*(interpolatedTime-0.5f);
						currentAnimation.view.flipSkewY = 0;

						if (interpolatedTime > 0.6f)
							currentAnimation.view.useHidden = false;
					}
					else if (currentAnimation.type == KlondikeView.WASTE_FLIP)
					{
						currentAnimation.view.flipScaleX = 4*(interpolatedTime-0.5f)*(interpolatedTime-0.5f);
						// The skew rises from 0 to 1 at mid-run and falls back; after 0.4 the back
						// is drawn with the skew negated, e.g. t 0.75 gives -0.75.
						currentAnimation.view.flipSkewY = -4*(interpolatedTime-0.5f)*(interpolatedTime-0.5f) + 1;

						if (interpolatedTime > 0.4f)
						{
							currentAnimation.view.useHidden = true;
							currentAnimation.view.flipSkewY = -currentAnimation.view.flipSkewY;
						}
					}
					
					//Update popup location
					currentAnimation.popup.update( x, y, -1, -1 );
					
					//Redraw view
					currentAnimation.view.invalidate();
				}

			}
		}
	}

	@Override
	//Called when the animation ends
	public void onAnimationEnd(Animation animation)
	{
		// Makes postAnimationState the drawn state, sets needsPopupDismissal on the table and
		// redraws it; the popups themselves are not dismissed here.
		if (!cancelled)
		{
			KlondikeGame game = (KlondikeGame)gameContext.get();
			KlondikeView klondikeTable = klondikeTableRef.get();
			
			//Call post-action
			KlondikeGame.currentState = postAnimationState;
			//Enable popup dismissal
			klondikeTable.needsPopupDismissal = true;
			//Redraw
			klondikeTable.invalidate();
		}
	}
	
	//Methods required by listener, but we don't need to perform any functions for them
	public void onAnimationRepeat(Animation animation) {}
}
