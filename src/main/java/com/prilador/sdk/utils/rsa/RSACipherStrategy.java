/*
 * Encrypts strings with an RSA public key and decrypts them with a private key, passing the
 * ciphertext around as Base64 text. Keys are parsed by RSAUtils from a string or a stream. Each
 * key must be set before its matching call, or encrypt or decrypt throws NullPointerException.
 */
package com.prilador.sdk.utils.rsa;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Crypto RSA 加密策略。
 */
public class RSACipherStrategy extends CipherStrategy {

	private PublicKey publicKey;
	private PrivateKey privateKey;

	public void setPublicKey(String key) {
		try {
			// If parsing throws, the exception is printed and publicKey keeps its previous value,
			// which may still be null; the other three setters behave the same way.
			this.publicKey = RSAUtils.getPublicKey(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPublicKey(InputStream in) {
		try {
			this.publicKey = RSAUtils.loadPublicKey(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPrivateKey(String key) {
		try {
			this.privateKey = RSAUtils.getPrivateKey(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPrivateKey(InputStream in) {
		try {
			this.privateKey = RSAUtils.loadPrivateKey(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String encrypt(String data) {

		if (publicKey == null) {
			throw new NullPointerException("PublicKey is null, please init it first");
		}

		byte[] bytes = data.getBytes();

		bytes = RSAUtils.encryptData(bytes, publicKey);

		return encodeBase64(bytes);
	}

	@Override
	public String decrypt(String cipherText) {

		if (privateKey == null) {
			throw new NullPointerException("PrivateKey is null, please init it first");
		}

		byte[] plainBytes = decodeBase64(cipherText);

		plainBytes = RSAUtils.decryptData(plainBytes, privateKey);

		return new String(plainBytes);
	}

}
