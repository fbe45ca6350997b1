/*
 * Drives KHJMediaPlayer on the sample MP4. Every listener event is queued as {what, arg1, arg2},
 * so the tests can wait on open, playback to completion at two rates, reset, seeking and refusals
 * in order.
 */
package com.pritarel;

import static org.junit.Assert.*;

import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KHJMediaPlayerTest {
	final BlockingQueue<int[]> events = new LinkedBlockingQueue<>();
	final KHJMediaPlayer player = new KHJMediaPlayer();
	{
		player.setEventListener((mp, what, arg1, arg2) -> events.add(new int[] {what, arg1, arg2}));
	}

	/**
	 * Waits up to ten seconds for MSG_COMPLETED and returns the elapsed milliseconds. isPlaying
	 * must go from true to false around playback.
	 */
	long playToEnd() throws Exception {
		long t = System.nanoTime();
		player.play();
		assertTrue(player.isPlaying());
		assertEquals(KHJMediaPlayer.MSG_COMPLETED, events.poll(10, TimeUnit.SECONDS)[0]);
		assertFalse(player.isPlaying());
		return (System.nanoTime() - t) / 1000000;
	}

	@Test
	public void opensAndPlaysAtTwoRates() throws Exception {
		assertEquals(0, player.open(Samples.MP4));
		assertArrayEquals(new int[] {KHJMediaPlayer.MSG_READY, 160, 120}, events.take());
		assertEquals(2000, player.getDuration(), 100);
		long normal = playToEnd();
		// The final position is exactly 1900 ms, below the roughly 2000 ms duration.
		assertEquals(1900, player.getCurrentDuration());
		player.reset();
		assertEquals(KHJMediaPlayer.MSG_FLUSH, events.take()[0]);
		player.setPlayRate(2);
		long twice = playToEnd();
		assertTrue(normal + " " + twice, normal >= 1800 && normal < 2600 && twice >= 850 && twice < 1400);
		player.release();
		player.release();
	}

	@Test
	public void seeksAndRefuses() throws Exception {
		player.open(Samples.MP4);
		events.take();
		assertEquals(0, player.seek(1000));
		assertArrayEquals(new int[] {KHJMediaPlayer.MSG_SEEK_COMPLETED, 1000, 0}, events.take());
		assertEquals(1000, player.getCurrentDuration(), 100);
		// Seeking past the end and a 45-degree rotation are refused. A failed open both returns -1
		// and emits MSG_OPEN_FILE_FAILED.
		assertEquals(-1, player.seek(5000));
		assertFalse(player.setRotate(45));
		assertEquals(-1, player.open("/nonexistent.mp4"));
		assertEquals(KHJMediaPlayer.MSG_OPEN_FILE_FAILED, events.take()[0]);
	}
}
