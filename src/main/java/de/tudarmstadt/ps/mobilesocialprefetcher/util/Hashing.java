package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

import java.security.MessageDigest;

public class Hashing {
	private final static String salt = "SALT_PLACEHOLDER";

	/**
	 * Returns the MD5 of the input with the salt appended, as 32 upper-case hex digits. Changing
	 * the salt or the encoding changes every hash.
	 */
	public static String getSaltedHash(String input) {
		try {
			/* Use MD5 algorithm */
			MessageDigest md = MessageDigest.getInstance("MD5");

			/*
			 * Calculate the MD5 hash of the salted string and return it as
			 * an upper-case hexadecimal string
			 */
			byte[] byteArray = md.digest((input + salt).getBytes("UTF-8"));

			return byteToHexString(byteArray);
		} catch (Exception e) {
			Logger.log(Hashing.class.getName(), LogLevel.ERROR, e.toString());
			return e.toString();
		}
	}

	private static String byteToHexString(byte[] byteArray) {
		/* Two upper-case hex digits per byte */
		StringBuilder result = new StringBuilder();
		for (byte data : byteArray) {
			// A negative byte still prints as two digits, so -1 gives "FF".
			result.append(String.format("%02X", data));
		}
		return result.toString();
	}
}
