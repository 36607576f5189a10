/*
 * Static RSA helpers. generateKeyPair makes a 1024-bit pair, and decrypt undoes PKCS#1 v1.5
 * encryption with the private half. Any cipher failure, such as a wrong key or bad padding, is
 * rethrown as BladeCryptoException.
 */
package jp.co.evbelio.wol.util;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * RSA の鍵ペア生成と復号。サーバーは公開鍵 (X.509) で RSA/ECB/PKCS1Padding により暗号化する。
 */
public class Rsa {
	private static final String ALGORITHM = "RSA";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final int KEY_SIZE = 1024;

	public static KeyPair generateKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
			generator.initialize(KEY_SIZE);
			return generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			// RSA is available on every platform
			throw new IllegalStateException(e);
		}
	}

	public static byte[] decrypt(byte[] data, PrivateKey key) throws BladeCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// With a 1024-bit key the input must be a single 128-byte block, and the recovered
			// plaintext is at most 117 bytes.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new BladeCryptoException(e);
		}
	}
}
