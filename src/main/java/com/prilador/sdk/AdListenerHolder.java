package com.prilador.sdk;

/**
 * 全局的广告监听器登记处
 */
public class AdListenerHolder {
	private static final AdListenerHolder INSTANCE = new AdListenerHolder();

	public static AdListenerHolder getInstance() {
		return INSTANCE;
	}
}
