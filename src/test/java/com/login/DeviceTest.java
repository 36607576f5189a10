/*
 * Robolectric tests of Device's DES helpers. One test writes an encrypted record to app-private
 * storage and reads it back the way the login code does. The other checks that a different key
 * does not recover the text.
 */
package com.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	// A record written as MainActivity writes it and read back as verificateLogin reads it
	// (256-byte chunks, each trimmed) splits into its five lines again.
	@Test
	public void recordSurvivesFileRoundTrip() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String[] lines = { "1234567890", "0123456789abcdef", "0", "wol", "1" };
		FileOutputStream writer = context.openFileOutput("log", Context.MODE_PRIVATE);
		// The cipher text is written using the platform default charset.
		writer.write(Device.encryptDES(String.join("\n", lines), "12345678").getBytes());
		writer.close();

		String content = "";
		byte[] buff = new byte[256];
		FileInputStream reader = context.openFileInput("log");
		// Each 256-byte chunk is trimmed on its own. The round trip therefore holds only if no
		// chunk of the cipher text begins or ends with whitespace.
		int count;
		while ((count = reader.read(buff)) != -1) content += new String(buff, 0, count).trim();
		reader.close();
		String[] read = Device.decryptDES(content, "12345678").split("\n");
		assertArrayEquals(lines, read);
	}

	@Test
	public void otherKeyDoesNotDecrypt() throws Exception {
		String text = Device.encryptDES("google", "12345678");
		assertEquals("google", Device.decryptDES(text, "12345678"));
		String other;
		// A wrong key may either throw or yield other text. A throw is recorded as null, and both
		// outcomes pass.
		try {
			other = Device.decryptDES(text, "YOUR_DES_KEY");
		} catch (Exception e) {
			other = null;
		}
		assertNotEquals("google", other);
	}
}
