/*
 * Round-trips a 40-entry app list through RSACipherStrategy with a fresh 2048-bit key pair,
 * checking both the ciphertext's length and that decryption restores the original text.
 */
package com.prilador.sdk.utils.rsa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class RSACipherStrategyTest {

	@Test
	public void encryptThenDecryptGivesTheTextBack() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		String publicKey = Base64Utils.encode(pair.getPublic().getEncoded());
		RSACipherStrategy rsa = new RSACipherStrategy();
		// the key as UniplayAdAPI holds it: wrapped with line breaks
		rsa.setPublicKey(publicKey.substring(0, 64) + "\n" + publicKey.substring(64));
		rsa.setPrivateKey(Base64Utils.encode(pair.getPrivate().getEncoded()));
		StringBuilder apps = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			// Builds entries such as com.example.app0:Y and com.example.app1:N joined by
			// semicolons, long enough to need several blocks.
			apps.append(i > 0 ? ";" : "").append("com.example.app").append(i).append(i % 2 == 0 ? ":Y" : ":N");
		}

		String cipherText = rsa.encrypt(apps.toString());

		// longer than one block: encrypted in 245-byte pieces of 256 bytes each
		int length = apps.length();
		// The number of blocks is length / 245 rounded up, times 256 bytes; for example, 700 ASCII
		// characters give (700 + 244) / 245 = 3 blocks, which is 768 bytes.
		assertEquals((length + 244) / 245 * 256, Base64Utils.decode(cipherText).length);
		assertEquals(apps.toString(), rsa.decrypt(cipherText));
	}
}
