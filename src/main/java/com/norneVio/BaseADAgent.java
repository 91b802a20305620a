package com.norneVio;

import android.app.Activity;

/**
 * Base of one ad network's agent. ADManager creates it by class name and calls init with the game
 * activity; onInitFinish tells ADManager that the agent is ready for its ad source and positions.
 */
public abstract class BaseADAgent {
	protected Activity mActivity;

	public boolean init(Activity activity) {
		mActivity = activity;
		return true;
	}

	protected void onInitFinish() {
		ADManager.getInstance().onAgentInitFinish(this);
	}

	public abstract String getAgentName();

	public abstract void loadAdSource(ADSourceParam adSourceParam);

	public abstract void loadSplash(ADParam adParam);

	public abstract void openSplash(ADParam adParam);

	public abstract void loadIntersitial(ADParam adParam);

	public abstract void openIntersitial(ADParam adParam);

	public abstract void closeIntersitial(ADParam adParam);

	public abstract void loadBanner(ADParam adParam);

	public abstract void openBanner(ADParam adParam);

	public abstract void closeBanner(ADParam adParam);

	public abstract void loadVideo(ADParam adParam);

	public abstract void openVideo(ADParam adParam);

	public abstract void closeVideo(ADParam adParam);

	public abstract void loadOfferWall(ADParam adParam);

	public abstract void openOfferWall(ADParam adParam);
}
