package com.norneVio;

/**
 * One ad network account from the ad config: the network's app id (ADManager keeps it under its agent name).
 */
public class ADSourceParam {
	private String appId;

	public ADSourceParam(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}
}
