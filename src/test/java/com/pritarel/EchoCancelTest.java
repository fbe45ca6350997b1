/*
 * Runs an echoCancel instance on a pure echo. Each random far-end frame goes to playback and comes
 * back three frames later as the microphone input to capture.
 */
package com.pritarel;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EchoCancelTest {
	@Test
	public void removesEcho() {
		echoCancel ec = new echoCancel();
		// A frame size of zero is refused with -1. 160 samples of 16 bits are the 320 bytes used
		// for every buffer below.
		assertEquals(-1, ec.init(8000, 0, 100));
		assertEquals(0, ec.init(8000, 160, 100));
		Random r = new Random(1);
		ArrayDeque<byte[]> delay = new ArrayDeque<>(List.of(new byte[320], new byte[320], new byte[320]));
		double in = 0, out = 0;
		for (int i = 0; i < 300; i++) {
			byte[] far = new byte[320];
			r.nextBytes(far);
			for (int s = 1; s < 320; s += 2)
				far[s] >>= 3;
			ec.playback(far);
			delay.add(far);
			byte[] mic = delay.poll(), clean = ec.capture(mic);
			// Energy counts only after 250 frames of adaptation, and only odd bytes, the high
			// halves of the samples.
			for (int s = 1; i >= 250 && s < 320; s += 2) {
				in += mic[s] * mic[s];
				out += clean[s] * clean[s];
			}
		}
		assertTrue(out + " vs " + in, out < in / 10);
		ec.release();
		ec.release();
	}
}
