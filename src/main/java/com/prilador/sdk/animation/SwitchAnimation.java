/*
 * Base of the ad switch effects: subclasses build in and out animations for an ad size.
 */
package com.prilador.sdk.animation;

import android.view.animation.Animation;

/**
 * 广告切换动画: 进入与退出
 */
public abstract class SwitchAnimation {

	public abstract Animation getInAnimation(int adSize);

	public abstract Animation getOutAnimation(int adSize);

	/**
	 * 开屏广告的进入动画
	 */
	public Animation getAnimation(int adSize) {
		return getInAnimation(adSize);
	}

	Animation timed(Animation animation) {
		// Every subclass routes its animations through here, so all share
		// SwitchAnimeFactory.DURATION_MS.
		animation.setDuration(SwitchAnimeFactory.DURATION_MS);
		return animation;
	}
}
