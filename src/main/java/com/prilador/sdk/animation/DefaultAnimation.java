/*
 * Vertical switch: the new ad rises from one ad height below its place, and the old one leaves
 * upward by that height.
 */
package com.prilador.sdk.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.prilador.sdk.AdSize;

/**
 * 默认: 垂直滑入滑出
 */
public class DefaultAnimation extends SwitchAnimation {

	@Override
	public Animation getInAnimation(int adSize) {
		return timed(new TranslateAnimation(0f, 0f, AdSize.getHeight(adSize), 0f));
	}

	@Override
	public Animation getOutAnimation(int adSize) {
		return timed(new TranslateAnimation(0f, 0f, 0f, -AdSize.getHeight(adSize)));
	}
}
