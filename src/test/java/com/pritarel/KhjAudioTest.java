/*
 * Checks KhjAudio as a loopback. Read and Write return -1 before start, Read returns 0 when
 * nothing is buffered, and written bytes come back in write order.
 */
package com.pritarel;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KhjAudioTest {
	@Test
	public void loopsBackInOrder() {
		KhjAudio a = new KhjAudio(8000, 1);
		assertEquals(-1, a.Read(new byte[4], 4));
		assertEquals(-1, a.Write(new byte[4]));
		assertTrue(a.RecordStart() && a.PlayStart());
		assertFalse(a.RecordStart());
		assertEquals(0, a.Read(new byte[4], 4));
		a.Write(new byte[] {1, 2, 3});
		a.Write(new byte[] {4, 5});
		byte[] got = new byte[8];
		// The 3- and 2-byte writes read back as four bytes, then one. The second Read fills only
		// slot 0, leaving 5,2,3,4 and untouched zeros.
		assertEquals(4, a.Read(got, 4));
		assertEquals(1, a.Read(got, 8));
		assertArrayEquals(new byte[] {5, 2, 3, 4, 0, 0, 0, 0}, got);
		a.Release();
	}
}
