package com.zalrolia.util;

import android.util.Base64;

/**
 * Turns the cipher bytes of FlightUtils.encodeQuery into text for the "q" query parameter.
 * Plain Base64 on one line: Uri.Builder.appendQueryParameter URL-encodes "+", "/" and "=".
 */
public class ByteEncoder {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
