/*
 * Turns the response body string from HttpUtil into the object stored in TaskEntity.result.
 */
package com.prilador.sdk.net;

public interface ResponseParser {
	/** data 为响应正文 */
	Object parse(Object data);
}
