/*
 * Encrypts a byte array for the holder of an RSA private key. A public key must be set through
 * loadPublicKey or setPublicKey before encrypt is called. Short input is RSA-encrypted directly;
 * longer input is encrypted under a fresh AES session key, with the RSA-encrypted key placed in
 * front. One leading control byte marks which of the two schemes was used.
 */
package com.zalrolia.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HybridCipher {

	/**
	 * Every AES encryption uses this same IV through ivSpec.
	 */
	private static final byte[] IV_BYTES = { -42, 86, 61, -4, -126, 120, 88,
			-78, -91, -38, 90, -57, -35, -80, -16, -75 };

	private final int RSA_BLOCK_SIZE = 256; // bytes
	private final int AES_KEY_BYTES = 128 / 8; // bytes
	private RSAPublicKey publicKey;
	private final IvParameterSpec ivSpec;

	public HybridCipher() {
		ivSpec = new IvParameterSpec(IV_BYTES);
	}

	public boolean loadPublicKey(byte[] publicKeyBytes)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Expects X.509-encoded bytes; bytes that do not decode as an RSA key throw
		// InvalidKeySpecException.
		KeyFactory kf = KeyFactory.getInstance("RSA");
		RSAPublicKey publicKey = (RSAPublicKey) kf
				.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
		return setPublicKey(publicKey);
	}

	public boolean setPublicKey(RSAPublicKey publicKey) {
		this.publicKey = publicKey;
		// Returns false for a null key, and publicKey is left null.
		return this.publicKey != null;
	}

	// data size limited
	// max bytes to be ciphered with RSA in one pass
	// = ( RSA_BLOCK_SIZE - 11 )
	// = 245

	// output payload structure
	// 1 byte - control data
	// n bytes - data set
	//
	// ## control data
	// ## 1 bit - is hybrid cipher ( 1 = yes / 0 = no )
	// ## 7 bits - unused
	//
	// ## data set
	// ## hybrid cipher
	// ### 1 byte - keylen in bytes / 32
	// ### n bytes - key
	// ### n bytes - aes stream
	//
	// ## rsa cipher
	// ### n bytes - rsa stream

	public byte[] encrypt(byte[] data)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		byte controlData;
		byte[] dataSet;

		// Input of up to 244 bytes goes straight to RSA with control byte 0x00; 245 bytes or more
		// take the hybrid path with control byte 0x80, the top bit.
		if (data.length < 255 - 10) {
			controlData = (byte) 0x00;
			dataSet = encryptRsa(data);
		} else {
			controlData = (byte) 0x80;
			// A new 16-byte AES key is made on each call, and only its RSA-encrypted form leaves
			// this method.
			byte[] keyData = generateSessionKey();
			byte[] encKeyData = encryptRsa(keyData);
			byte[] encData = encryptAes(keyData, data);
			dataSet = new byte[1 + encKeyData.length + encData.length];
			// The encrypted key's length is stored divided by 32: a 2048-bit key yields 256
			// encrypted bytes, stored as 8.
			dataSet[0] = (byte) (encKeyData.length >> 5);
			System.arraycopy(encKeyData, 0, dataSet, 1, encKeyData.length);
			System.arraycopy(encData, 0, dataSet, 1 + encKeyData.length,
					encData.length);
		}

		// For 300 bytes under a 2048-bit key, the result is 1 control byte, 1 length byte, 256 key
		// bytes and 304 padded AES bytes, 562 bytes in all.
		byte[] result = new byte[dataSet.length + 1];
		result[0] = controlData;
		System.arraycopy(dataSet, 0, result, 1, dataSet.length);
		return result;
	}

	private byte[] encryptRsa(byte[] data) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
		rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return rsaCipher.doFinal(data);
	}

	private byte[] generateSessionKey() throws NoSuchAlgorithmException {
		return generateAesKey(AES_KEY_BYTES);
	}

	private byte[] generateAesKey(int keyBytes) throws NoSuchAlgorithmException {
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		// Converts bytes to bits: 16 << 3 = 128.
		keyGen.init(keyBytes << 3);
		return keyGen.generateKey().getEncoded();
	}

	private byte[] encryptAes(byte[] keyData, byte[] data)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");
		Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aesCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
		// PKCS5 padding always adds 1 to 16 bytes, so 300 bytes of input come out as 304.
		return aesCipher.doFinal(data);
	}

}
