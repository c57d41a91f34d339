/*
 * Creates and checks salted MD5 password strings. getEncryptedPwd draws a fresh 12-byte salt from
 * SecureRandom, passes the salt and the UTF-8 password through the shared digest helper, and
 * hex-encodes the salt followed by the digest. validPassword decodes that hex, splits it at byte
 * 12 and recomputes the digest using the stored salt.
 */
package com.evtevia.isc.ualogin.client.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * 加盐MD5密码工具：密文为 12字节随机盐 + MD5(盐 + 密码UTF-8字节) 的十六进制串
 */
public class Md5encyptUtil {

	private static final int SALT_LENGTH = 12;

	/**
	 * 生成加盐密文
	 */
	public static String getEncryptedPwd(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] salt = new byte[SALT_LENGTH];
		new SecureRandom().nextBytes(salt);
		byte[] digest = digest(salt, password);
		byte[] pwd = new byte[SALT_LENGTH + digest.length];
		System.arraycopy(salt, 0, pwd, 0, SALT_LENGTH);
		System.arraycopy(digest, 0, pwd, SALT_LENGTH, digest.length);
		StringBuilder hex = new StringBuilder();
		for (byte b : pwd) {
			// Each byte becomes exactly two lowercase hex digits, so 12 salt bytes plus a 16-byte
			// MD5 give 56 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * 校验明文密码与加盐密文是否一致
	 */
	public static boolean validPassword(String password, String passwordInDb) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// An odd-length stored string loses its last character here, and a non-hex pair makes
		// parseInt throw NumberFormatException.
		byte[] pwd = new byte[passwordInDb.length() / 2];
		for (int i = 0; i < pwd.length; i++) {
			pwd[i] = (byte) Integer.parseInt(passwordInDb.substring(2 * i, 2 * i + 2), 16);
		}
		// At least one digest byte must follow the salt, so 24 hex characters or fewer never
		// match.
		if (pwd.length <= SALT_LENGTH) {
			return false;
		}
		byte[] digest = digest(Arrays.copyOf(pwd, SALT_LENGTH), password);
		return Arrays.equals(digest, Arrays.copyOfRange(pwd, SALT_LENGTH, pwd.length));
	}

	private static byte[] digest(byte[] salt, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(salt);
		md.update(password.getBytes("UTF-8"));
		return md.digest();
	}
}
