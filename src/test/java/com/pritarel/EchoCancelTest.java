package com.pritarel;

import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EchoCancelTest {
	static double energy(byte[] b) {
		double e = 0;
		for (int i = 0; i < b.length; i += 2)
			e += Math.pow((short) ((b[i] & 0xFF) | (b[i + 1] << 8)), 2);
		return e;
	}

	@Test
	public void removesEcho() {
		echoCancel ec = new echoCancel();
		assertEquals(-1, ec.init(8000, 0, 100));
		assertEquals(0, ec.init(8000, 160, 100));
		Random r = new Random(1);
		ArrayDeque<byte[]> delay = new ArrayDeque<>();
		double in = 0, out = 0;
		for (int i = 0; i < 300; i++) {
			byte[] far = new byte[320];
			r.nextBytes(far);
			for (int s = 1; s < far.length; s += 2)
				far[s] >>= 3;
			ec.playback(far);
			delay.add(far);
			byte[] mic = delay.size() > 3 ? delay.poll() : new byte[320];
			byte[] clean = ec.capture(mic);
			if (i >= 250) {
				in += energy(mic);
				out += energy(clean);
			}
		}
		assertTrue(out + " vs " + in, out < in / 10);
		ec.release();
		ec.release();
	}
}
