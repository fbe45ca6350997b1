/*
 * Checks the Aes helpers. Each encrypt variant must round-trip through its matching decrypt, with
 * the fixed-key variants paired with explicit keys as these asserts show. A short key or bad
 * ciphertext must yield null.
 */
package com.pritarel;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AesTest {
	@Test
	public void roundTrips() {
		String k32 = "0123456789abcdef0123456789abcdef";
		// The second string is longer than sixteen bytes in UTF-8, so the round trips also cover
		// input past one AES block.
		for (String s : new String[] {"hello", "一段较长的中文文本，超过十六个字节"}) {
			assertNotEquals(s, Aes.aesEncrypt(s));
			assertEquals(s, Aes.aesDecrypt(Aes.aesEncrypt(s)));
			assertEquals(s, Aes.aesDecrypt1(Aes.aesEncryptKey(s, "pritarel-aes-k1!")));
			assertEquals(s, Aes.aesDecryptKey(Aes.aesEncrypt2(s), "pritarel-aes-k2!"));
			assertEquals(s, Aes.aesDecrypt3(Aes.aesEncryptKey(s, "pritarel-aes-k3!")));
			assertEquals(s, Aes.aesDecryptKey(Aes.aesEncryptKey(s, k32), k32));
		}
	}

	@Test
	public void refusesBadInputAndLogsSignature() {
		assertNull(Aes.aesEncryptKey("hello", "short"));
		assertNull(Aes.aesDecrypt("not base64 !"));
		// "AAAA" is well-formed Base64 but decodes to three bytes, too short to be ciphertext.
		assertNull(Aes.aesDecrypt("AAAA"));
		Aes.signature(RuntimeEnvironment.getApplication());
		assertFalse(ShadowLog.getLogsForTag("Aes").isEmpty());
	}
}
