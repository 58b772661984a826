package com.ralrorix.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with a key derived from the library's own secret and a random IV, so the same text
 * encrypts differently each time. The output, IV first, is URL-safe Base64 with no padding, so
 * it can stand in a query string as it is.
 */
public class Crypto {
	private static final String SECRET = "ralrorix.url.query";

	public static String encrypt(String text) {
		try {
			byte[] key = MessageDigest.getInstance("MD5").digest(SECRET.getBytes(StandardCharsets.UTF_8));
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException("encryption failed", e);
		}
	}
}
