package com.solnelio.android.connect.compat;

/**
 * Base64 for the Connect client's stored values, on the platform's codec (one line, no wrapping).
 */
public class Base64 {
	public static String encodeToString(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
