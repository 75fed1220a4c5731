/*
 * Builds alpha, rotate, scale, translate and combined view animations, and registers itself as the
 * listener on each one it returns. It forwards every start, end and repeat event to the optional
 * AnimationHandler and drops the Animation argument, so one handler hears events from every
 * animation this instance built and cannot tell them apart. Call SetAnimationHandler before the
 * animations start for their events to reach it.
 */
package com.calmelin.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

public class AnimationMaker implements Animation.AnimationListener  {
	public byte ANIMATION_ALPHA = 1;
	public AnimationHandler mAnimationHandler;
	
	public AnimationMaker() {
		
	}
	/**
	 * Alpha runs from fromAlpha to toAlpha, where 0 is fully transparent and 1 fully opaque;
	 * duration is in milliseconds.
	 */
	public Animation AnimationAlpha(float fromAlpha, float toAlpha, long duration) {
		Animation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		alphaAnimation.setDuration(duration); //Animation time duration.
		alphaAnimation.setAnimationListener(this);
		return alphaAnimation;
	}
	
	public AnimationSet AnimationMix(ArrayList<Animation> animationList, long duration) {
		//Combination animation. The first parameter represents the animation by sharing, False means not by sharing.
		AnimationSet animationSet = new AnimationSet(false);
		// With false, the children keep their own interpolators; they are added in list order.
		for (int i = 0; i < animationList.size(); i++) {
			animationSet.addAnimation(animationList.get(i));
		}
		// The set reports to this maker, so the handler sees the set's own start and end.
		animationSet.setAnimationListener(this);
		
		return animationSet;
	}
	
	/**
	 * Angles are in degrees, and the pivot is in absolute pixels within the view, as this
	 * RotateAnimation constructor uses.
	 */
	public Animation AnimationRotate(float fromDegress, float toDegress, float pivotX, float pivotY, long duration) {
		Animation rotateAnimation = new RotateAnimation(fromDegress, toDegress, pivotX, pivotY);
		rotateAnimation.setDuration(duration); //Animation time duration.
		rotateAnimation.setAnimationListener(this);
		return rotateAnimation;
	}
	
	public Animation AnimationScale(float fromX, float toX, float fromY, float toY, 
			float fixedX, float fixedY, 
			long duration) {
		// The pivot is in absolute pixels; a factor of 1 is the original size, so going from 1 to
		// 2 doubles that axis.
		Animation scaleAnimation = new ScaleAnimation(
				fromX,
				toX, //X reference. How many times horizontally enlarged.
				fromY,
				toY, //Y reference. How many times perpendicularly enlarged.
				fixedX, //from fixedX point to calculate the zoom ratio.
				fixedY);
		scaleAnimation.setDuration(duration);
		scaleAnimation.setAnimationListener(this);
		return scaleAnimation;
	}
	
	/**
	 * Deltas are pixel offsets from the view's own position.
	 */
	public Animation AnimationTranslate(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, long duration) {
		Animation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		translateAnimation.setDuration(duration);
		translateAnimation.setAnimationListener(this);
		return translateAnimation;
	}
	
	public void SetAnimationHandler(AnimationHandler handler){
		mAnimationHandler = handler;
	}

	@Override
	public void onAnimationEnd(Animation animation){
		// Events that arrive while no handler is set are discarded, here and in the two methods
		// below.
		if(mAnimationHandler != null)
			mAnimationHandler.onAnimationEnd();
	}

	@Override
	public void onAnimationRepeat(Animation animation){
		if(mAnimationHandler != null)
			mAnimationHandler.onAnimationRepeat();
	}

	@Override
	public void onAnimationStart(Animation animation){
		if(mAnimationHandler != null)
			mAnimationHandler.onAnimationStart();
	}
}
