/*
 * Runs both decoders on the split sample H.264 stream, each drawing to a Surface over a
 * SurfaceTexture. The shared glVideoDecodec2 field adds each presentation time it draws to drawn,
 * which the tests use to check order, audio sync, pacing and pausing.
 */
package com.pritarel;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.io.File;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlVideoDecodecTest {
	final List<Long> drawn = new ArrayList<>();
	final glVideoDecodec2 d = new glVideoDecodec2();
	{
		d.videoDecodecCreateSurface(new Surface(new SurfaceTexture(0)));
		d.setRenderPts(drawn::add);
	}

	/**
	 * Feeds the first count access units stamped 0, 100, 200 and so on, and returns the wall-clock
	 * milliseconds spent, which the pacing test compares.
	 */
	long feed(int count) throws Exception {
		List<byte[]> frames = Samples.frames();
		long t = System.nanoTime();
		for (int i = 0; i < count; i++)
			assertEquals(0, d.videoDecodec(frames.get(i), i * 100));
		return (System.nanoTime() - t) / 1000000;
	}

	@Test
	public void decodesAndTakesJpeg() throws Exception {
		glVideoDecodec v = new glVideoDecodec();
		List<Boolean> errs = new ArrayList<>();
		File out = File.createTempFile("snap", ".jpg");
		assertEquals(-1, v.takeJpeg(out.getPath(), errs::add));
		assertTrue(v.videoDecodec(Samples.frames().get(0), 0) < 0);
		assertEquals(0, v.videoDecodecStart(new Surface(new SurfaceTexture(0))));
		for (byte[] f : Samples.frames())
			assertEquals(0, v.videoDecodec(f, 0));
		assertEquals(0, v.takeJpeg(out.getPath(), errs::add));
		// The callback's flag marks errors: true for the snapshot refused before start, false for
		// the successful one.
		assertEquals(List.of(true, false), errs);
		assertTrue(out.length() > 0);
		v.videoDecodecStop();
		v.release();
		v.release();
	}

	@Test
	public void drawsInOrderSyncsAudioAndTakesJpeg() throws Exception {
		List<byte[]> audio = new ArrayList<>();
		assertEquals(-1, d.writeAudio(new byte[2], 0));
		d.enableAudio(audio::add);
		d.setSync(true);
		// With sync on, audio stamped 0 is released once video reaches 0. Audio stamped 150 waits
		// until the frame stamped 200 is fed.
		d.writeAudio(new byte[] {1}, 0);
		d.writeAudio(new byte[] {2}, 150);
		feed(2);
		assertEquals(1, audio.size());
		feed(3);
		assertEquals(2, audio.get(1)[0]);
		assertEquals(List.of(0L, 100L, 0L, 100L, 200L), drawn);
		d.setSync(false);
		// With sync off, audio passes straight through whatever its stamp.
		d.writeAudio(new byte[] {3}, 999);
		assertEquals(3, audio.size());
		assertEquals(-1, d.setDisplayMode(12));
		List<String> calls = new ArrayList<>();
		String path = File.createTempFile("snap2", ".jpg").getPath();
		assertEquals(0, d.takeJpeg(path, (p, err) -> calls.add(p + err)));
		d.cleanCache();
		assertEquals(-1, d.takeJpeg(path, (p, err) -> calls.add(p + err)));
		assertEquals(List.of(path + false, path + true), calls);
		d.release();
		d.release();
	}

	@Test
	public void pacesWhenNotLiveAndPauses() throws Exception {
		d.setLive(false);
		long normal = feed(20);
		d.setSpeed(20);
		long twice = feed(20);
		// Twenty frames 100 ms apart must take at least 1.9 s. setSpeed(20) must cut that to
		// between 950 and 1400 ms.
		assertTrue(normal + " " + twice, normal >= 1900 && twice >= 950 && twice < 1400);
		drawn.clear();
		// While paused, videoDecodec still accepts frames, but none reach the render callback.
		d.setPause(true);
		feed(20);
		assertTrue(drawn.isEmpty());
	}
}
