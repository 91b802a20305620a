/*
 * Base class for string ciphers: subclasses supply encrypt and decrypt, and can use the shared
 * Base64 helpers to turn cipher bytes into text and back.
 */
package com.prilador.sdk.utils.rsa;

/**
 * Crypto 的加密策略。
 */
public abstract class CipherStrategy {
	public static final String CHARSET_NAME = "UTF-8";

	public abstract String encrypt(String data);
	public abstract String decrypt(String cipherText);

	protected byte[] decodeBase64(String cipherText) {
		return Base64Utils.decode(cipherText);
	}

	protected String encodeBase64(byte[] cipherText) {
		return Base64Utils.encode(cipherText);
	}
}
