package com.pritarel;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AesTest {
	static final String KEY1 = "pritarel-aes-k1!", KEY2 = "pritarel-aes-k2!", KEY3 = "pritarel-aes-k3!";

	@Test
	public void roundTrips() {
		for (String s : new String[] {"hello", "一段较长的中文文本，超过十六个字节"}) {
			String c = Aes.aesEncrypt(s);
			assertNotEquals(s, c);
			assertEquals(s, Aes.aesDecrypt(c));
			assertEquals(s, Aes.aesDecrypt1(Aes.aesEncryptKey(s, KEY1)));
			assertEquals(s, Aes.aesDecryptKey(Aes.aesEncrypt2(s), KEY2));
			assertEquals(s, Aes.aesDecrypt3(Aes.aesEncryptKey(s, KEY3)));
			String k32 = "0123456789abcdef0123456789abcdef";
			assertEquals(s, Aes.aesDecryptKey(Aes.aesEncryptKey(s, k32), k32));
		}
	}

	@Test
	public void badKeyOrCiphertextGivesNull() {
		assertNull(Aes.aesEncryptKey("hello", "short"));
		assertNull(Aes.aesDecrypt("not base64 !"));
		assertNull(Aes.aesDecrypt("AAAA"));
	}

	@Test
	public void signatureIsLogged() {
		Aes.signature(RuntimeEnvironment.getApplication());
		assertFalse(ShadowLog.getLogsForTag("Aes").isEmpty());
	}
}
