/*
 * Checks the crypto helpers against fixed vectors and round trips. RC4 must give the expected
 * bytes for the Key/Plaintext pair, reverse them, and throw BladeCryptoException for a null or
 * empty key. RsaKeyManager's public key must let an outside party seal a shared key that the
 * manager then recovers, and an unpadded ciphertext must be rejected while the earlier key is
 * kept. StringUtils.sha1 must give the standard digest of abc.
 */
package jp.co.evbelio.wol.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.tordalix.util.StringUtils;

/** RC4, RSA (as RsaKeyManager uses it) and sha1. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
	private static final byte[] KEY = "Key".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] PLAIN = "Plaintext".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void rc4MatchesKnownVectorAndRoundTrips() throws Exception {
		byte[] sealed = RC4.encrypt(PLAIN, KEY);
		assertArrayEquals(new byte[] {(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3}, sealed);
		assertArrayEquals(PLAIN, RC4.decrypt(sealed, KEY));
	}

	@Test
	public void rc4WrongOrMissingKeyFails() throws Exception {
		byte[] sealed = RC4.encrypt(PLAIN, KEY);
		// One changed key byte gives a different keystream, so decryption returns other bytes
		// instead of failing; RC4 has no check that detects a wrong key.
		assertFalse(Arrays.equals(PLAIN, RC4.decrypt(sealed, "Kez".getBytes(StandardCharsets.US_ASCII))));
		// Null and empty keys are both tried, and each must throw rather than return bytes.
		for (byte[] key : new byte[][] {null, new byte[0]}) {
			try {
				RC4.decrypt(sealed, key);
				fail("no key must throw");
			} catch (BladeCryptoException expected) {
			}
		}
	}

	@Test
	public void sharedKeyComesBackThroughRsaKeyManager() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		RsaKeyManager mgr = RsaKeyManager.getInstance();
		// what the server does: read the sent public key, seal the shared key with it
		byte[] der = Base64.getMimeDecoder().decode(mgr.getEncodedRSAPublicKey(context));
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, pub);
		byte[] shared = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		byte[] hash = rsa.doFinal(shared);

		// hash holds the RSA ciphertext of shared; setSharedKey takes it Base64-encoded and must
		// decrypt it back to the same 16 bytes.
		mgr.setSharedKey(Base64.getEncoder().encodeToString(hash), context);
		assertArrayEquals(shared, mgr.getSharedKey());

		// a hash sealed without the PKCS#1 padding fails, and the shared key stays
		Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
		raw.init(Cipher.ENCRYPT_MODE, pub);
		try {
			mgr.setSharedKey(Base64.getEncoder().encodeToString(raw.doFinal("other".getBytes(StandardCharsets.US_ASCII))), context);
			fail("an unpadded hash must not decrypt");
		} catch (BladeCryptoException expected) {
		}
		assertArrayEquals(shared, mgr.getSharedKey());
	}

	@Test
	public void sha1MatchesKnownVector() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", StringUtils.sha1("abc"));
	}
}
