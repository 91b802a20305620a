/*
 * Turns Base64 key text into RSA key objects and runs RSA/ECB/PKCS1Padding over inputs of any
 * length by splitting them into blocks. Stream input first goes through readKey, which drops lines
 * starting with five dashes and joins the rest. The string getters then strip all whitespace
 * before decoding into an X.509 public or PKCS#8 private key. encryptData and decryptData size
 * each block from the key's modulus and pass it to doFinal, which makes one cipher call per block
 * and joins the outputs.
 */
package com.prilador.sdk.utils.rsa;

import com.prilador.sdk.net.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 工具：X.509 公钥、PKCS#8 私钥（Base64），RSA/ECB/PKCS1Padding 分段加解密
 */
public class RSAUtils {
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public static PublicKey getPublicKey(String key) throws Exception {
		// Whitespace is removed first, so keys pasted across several lines still decode.
		byte[] bytes = Base64Utils.decode(key.replaceAll("\\s", ""));
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
	}

	public static PrivateKey getPrivateKey(String key) throws Exception {
		byte[] bytes = Base64Utils.decode(key.replaceAll("\\s", ""));
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes));
	}

	public static PublicKey loadPublicKey(InputStream in) throws Exception {
		return getPublicKey(readKey(in));
	}

	public static PrivateKey loadPrivateKey(InputStream in) throws Exception {
		return getPrivateKey(readKey(in));
	}

	public static byte[] encryptData(byte[] data, PublicKey publicKey) {
		// The block size is the modulus length in bytes minus the 11 bytes PKCS#1 v1.5 padding
		// needs. A 2048-bit key gives 256 - 11 = 245, so 600 bytes go in as 245, 245 and 110, and
		// each block yields 256 bytes of ciphertext.
		int block = ((RSAKey) publicKey).getModulus().bitLength() / 8;
		return doFinal(Cipher.ENCRYPT_MODE, publicKey, data, block - 11);
	}

	public static byte[] decryptData(byte[] data, PrivateKey privateKey) {
		int block = ((RSAKey) privateKey).getModulus().bitLength() / 8;
		// Ciphertext is read in whole modulus-sized blocks, 256 bytes for a 2048-bit key, matching
		// what encryptData writes per block.
		return doFinal(Cipher.DECRYPT_MODE, privateKey, data, block);
	}

	private static byte[] doFinal(int mode, java.security.Key key, byte[] data, int block) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Each block is its own doFinal call, which resets the cipher for the next one. Empty
			// data skips the loop and returns an empty array.
			for (int off = 0; off < data.length; off += block) {
				out.write(cipher.doFinal(data, off, Math.min(block, data.length - off)));
			}
			return out.toByteArray();
		} catch (Exception e) {
			// Any failure, checked or not, is rethrown unchecked with the mode named, so
			// encryptData and decryptData declare no exceptions.
			throw new IllegalStateException("RSA " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
		}
	}

	/** 读取密钥文本，忽略 "-----" 开头的行 */
	private static String readKey(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Lines are split on \n only; the trim on each line also drops a trailing \r from CRLF
		// text.
		for (String line : new String(HttpUtil.readBytes(in), "UTF-8").split("\n")) {
			if (!line.startsWith("-----")) {
				sb.append(line.trim());
			}
		}
		return sb.toString();
	}
}
