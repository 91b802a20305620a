/*
 * Horizontal switch: the new ad enters from one ad width to the right, and the old one exits left
 * by that width.
 */
package com.prilador.sdk.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.prilador.sdk.AdSize;

/**
 * 水平滑入滑出
 */
public class SlideAnimation extends SwitchAnimation {

	@Override
	public Animation getInAnimation(int adSize) {
		return timed(new TranslateAnimation(AdSize.getWidth(adSize), 0f, 0f, 0f));
	}

	@Override
	public Animation getOutAnimation(int adSize) {
		return timed(new TranslateAnimation(0f, -AdSize.getWidth(adSize), 0f, 0f));
	}
}
