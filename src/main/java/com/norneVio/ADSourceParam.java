package com.norneVio;

/**
 * One ad network account from the ad config: the agent name and the network's app id.
 */
public class ADSourceParam {
	private String agentName;
	private String appId;

	public ADSourceParam(String agentName, String appId) {
		this.agentName = agentName;
		this.appId = appId;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getAppId() {
		return appId;
	}
}
