/*
 * Returns the MD5 of the password's UTF-8 bytes as 32 lowercase hex digits; a null password throws
 * NullPointerException.
 */
package com.solvovex.rsmc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes a password as the hex of its MD5.
 */
public class Md5PwdEncoder {

	public String encodePassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					password.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff gives 0..255 and %02x pads to two digits, so 10 becomes 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
