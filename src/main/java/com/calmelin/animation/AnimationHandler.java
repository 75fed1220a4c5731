/*
 * Receives start, end and repeat events that AnimationMaker forwards, without the Animation.
 */
package com.calmelin.animation;

public interface AnimationHandler {
	public void onAnimationStart();
	public void onAnimationEnd();
	public void onAnimationRepeat();
}
