/*
 * Implements RC4 as static methods. encrypt and decrypt both call crypt, which rebuilds the
 * 256-entry state from the key on every call, so applying the same key twice returns the original
 * bytes. Null data, or a null or empty key, throws BladeCryptoException.
 */
package jp.co.evbelio.wol.util;

/**
 * RC4 ストリーム暗号。鍵全体で状態を初期化し、呼び出しごとに新しい状態から始める。
 * 暗号化と復号は同じ処理で、出力は入力と同じ長さになる。
 */
public class RC4 {

	public static byte[] encrypt(byte[] data, byte[] key) throws BladeCryptoException {
		return crypt(data, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws BladeCryptoException {
		return crypt(data, key);
	}

	private static byte[] crypt(byte[] data, byte[] key) throws BladeCryptoException {
		// The shared key is null until the first certify has succeeded.
		if (key == null || key.length == 0) {
			throw new BladeCryptoException("RC4 key is empty");
		}
		if (data == null) {
			throw new BladeCryptoException("RC4 data is null");
		}
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		int j = 0;
		// Key scheduling cycles through the key bytes: a 5-byte key is read as key[0..4] repeated
		// over the 256 steps. The & 0xFF makes signed bytes count as 0..255.
		for (int i = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		int i = 0;
		j = 0;
		// Empty data gives an empty array. Each output byte is the input byte XORed with the next
		// keystream byte.
		for (int n = 0; n < data.length; n++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
		}
		return out;
	}
}
