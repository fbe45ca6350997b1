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
		assertTrue(a.RecordStart());
		assertFalse(a.RecordStart());
		assertTrue(a.PlayStart());
		assertTrue(a.RecordIsStarted() && a.PlayIsStarted());
		assertEquals(0, a.Read(new byte[4], 4));
		assertEquals(3, a.Write(new byte[] {1, 2, 3}));
		assertEquals(2, a.Write(new byte[] {4, 5}));
		byte[] got = new byte[8];
		assertEquals(4, a.Read(got, 4));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 0, 0, 0, 0}, got);
		assertEquals(1, a.Read(got, 8));
		assertEquals(5, got[0]);
		assertTrue(a.RecordStop());
		assertFalse(a.RecordIsStarted());
		a.Release();
	}
}
