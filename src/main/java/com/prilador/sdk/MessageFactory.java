/*
 * Builds a pooled android Message that carries a what code and an object.
 */
package com.prilador.sdk;

import android.os.Message;

public class MessageFactory {

	public static Message obtain(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}
}
