/*
 * Encrypts text with DES in ECB mode with PKCS5 padding, both text and key taken as UTF-8, and
 * renders bytes as upper-case hex.
 */
package com.meltetra.project.oem.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for the office apps' [DES*] URL macros: the key is the app's factor (its first 8 bytes).
 */
public class CryptoUtils {

	public static byte[] encryptDES(String input, String key) throws UnsupportedEncodingException {
		try {
			// DESKeySpec uses only the first 8 key bytes and rejects a key shorter than 8 bytes.
			// That rejection surfaces as the IllegalArgumentException below.
			DESKeySpec spec = new DESKeySpec(key.getBytes("utf-8"));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
			return cipher.doFinal(input.getBytes("utf-8"));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("DES key " + key, e);
		}
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask turns a negative byte into 0..255, e.g. -1 becomes 255 and prints "FF", so
			// every byte takes exactly two characters.
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}
}
