/*
 * Fade switch: the new ad fades in from transparent and the old one fades out, both over the
 * shared duration.
 */
package com.prilador.sdk.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class FadeAnimation extends SwitchAnimation {

	@Override
	public Animation getInAnimation(int adSize) {
		return timed(new AlphaAnimation(0f, 1f));
	}

	@Override
	public Animation getOutAnimation(int adSize) {
		return timed(new AlphaAnimation(1f, 0f));
	}
}
