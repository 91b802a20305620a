/*
 * Zoom switch about the view's center: the new ad grows from nothing to full size, and the old one
 * shrinks to nothing, over the shared duration.
 */
package com.prilador.sdk.animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ZoomAnimation extends SwitchAnimation {

	@Override
	public Animation getInAnimation(int adSize) {
		return timed(new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
	}

	@Override
	public Animation getOutAnimation(int adSize) {
		return timed(new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
	}
}
