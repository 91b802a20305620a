/*
 * Rotates about the view's center: the new ad turns from -90 to 0 degrees and the old one from 0
 * to 90.
 */
package com.prilador.sdk.animation;

import android.view.animation.Animation;

/**
 * 绕中心旋转
 */
public class RotateAnimation extends SwitchAnimation {

	@Override
	public Animation getInAnimation(int adSize) {
		// The full name is needed because this class hides the framework RotateAnimation.
		return timed(new android.view.animation.RotateAnimation(-90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
	}

	@Override
	public Animation getOutAnimation(int adSize) {
		return timed(new android.view.animation.RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
	}
}
