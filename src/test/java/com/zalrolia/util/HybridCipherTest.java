/*
 * Checks that HybridCipher, loaded with the app's DER public key, encrypts payloads below 245
 * bytes with RSA alone and payloads of 245 bytes or more in a longer layout. It also checks that
 * StubServer's private decrypt method reads both back.
 */
package com.zalrolia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import stubserver.StubServer;

public class HybridCipherTest {

	/** What the server replacement reads from a query: its own decryption with the private key. */
	private static String serverDecrypt(byte[] cipher) throws Exception {
		StubServer.start();
		// decrypt is private, so it is reached by reflection and given the bytes Base64-encoded.
		Method decrypt = StubServer.class.getDeclaredMethod("decrypt", String.class);
		decrypt.setAccessible(true);
		return (String) decrypt.invoke(null, Base64.getEncoder().encodeToString(cipher));
	}

	@Test
	public void rsaAloneBelow245BytesHybridFromThereOnBothReadableByServer() throws Exception {
		HybridCipher cipher = new HybridCipher();
		cipher.loadPublicKey(Files.readAllBytes(Paths.get("src/main/assets/sgflight_publicKey.der")));
		// "q" is one UTF-8 byte, so n is the payload size. The longer layout pads the data to
		// 16-byte blocks, so 1000 bytes become 1008 and 245 become 256.
		for (int n : new int[] { 1, 244, 245, 1000 }) {
			char[] chars = new char[n];
			Arrays.fill(chars, 'q');
			String text = new String(chars);
			byte[] out = cipher.encrypt(text.getBytes("UTF-8"));
			if (n < 245) {
				assertEquals(0, out[0]);
				assertEquals(1 + 256, out.length);
			} else {
				assertEquals((byte) 0x80, out[0]);
				assertEquals(256 >> 5, out[1]);
				assertEquals(2 + 256 + (n / 16 + 1) * 16, out.length);
			}
			assertEquals(text, serverDecrypt(out));
		}
	}
}
