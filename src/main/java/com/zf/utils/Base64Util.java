package com.zf.utils;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Util {

	/**
	 * Base64 of the UTF-8 bytes on one line, as an HTTP header value needs it: "user:pass" gives
	 * "dXNlcjpwYXNz".
	 */
	public static String encodeString(String text) {
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
