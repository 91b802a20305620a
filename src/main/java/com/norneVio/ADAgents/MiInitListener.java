package com.norneVio.ADAgents;

/**
 * Result of the one-time Mimo SDK init (MiInitUtil).
 */
public interface MiInitListener {
	void initSuccess();

	void initFail(String msg);
}
