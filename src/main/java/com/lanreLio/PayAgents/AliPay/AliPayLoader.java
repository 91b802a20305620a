/*
 * Chooses an Alipay payment module at runtime and forwards payments to it. init tries the app
 * module first and falls back to the web module. Whichever module loads is kept in a static field
 * that pay uses, so a successful init must come before pay.
 */
package com.lanreLio.PayAgents.AliPay;

import android.app.Activity;

public class AliPayLoader {

	private static AliPayModuleBase mAliPayModule;
	
	public static boolean init(Activity activity) {
		mAliPayModule = initModule(activity, "com.lanreLio.PayAgents.AliPay.AliPayModuleApp");
		if(mAliPayModule != null) {
			return mAliPayModule.init();
		}
		
		mAliPayModule = initModule(activity, "com.lanreLio.PayAgents.AliPay.AliPayModuleWeb");
		if(mAliPayModule != null) {
			return mAliPayModule.init();
		}
		
		return false;
	}
	
	/**
	 * Loads the named class through the activity's class loader and creates it with its
	 * no-argument constructor. It returns null if the class is missing, is not an
	 * AliPayModuleBase, or fails to load in any way.
	 */
	private static AliPayModuleBase initModule(Activity activity, String className) {
		if(className == null) {
			return null;
		}
		
		ClassLoader classLoader = activity.getClass().getClassLoader();
		try {
			Class<?> targetClass = classLoader.loadClass(className);
			if (AliPayModuleBase.class.isAssignableFrom(targetClass)) {
				return (AliPayModuleBase) targetClass.newInstance();
			}
		} catch (Exception e) {}
		
		return null;
	}

	public static void pay(Activity activity, int payId, int payPrice, String paySubject, String payBody, String userdata, AliPayCallback callback) {
		mAliPayModule.pay(activity, payId, payPrice, paySubject, payBody, userdata, callback);
	}
}
