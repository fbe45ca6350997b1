package com.pritarel;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlVideoDecodec2Test {
	final List<Long> drawn = new ArrayList<>();

	glVideoDecodec2 decoder() {
		glVideoDecodec2 d = new glVideoDecodec2();
		d.videoDecodecCreateSurface(new Surface(new SurfaceTexture(0)));
		d.setRenderPts(drawn::add);
		return d;
	}

	long feed(glVideoDecodec2 d) throws Exception {
		long t = System.nanoTime(), pts = 0;
		for (byte[] f : Samples.frames())
			assertEquals(0, d.videoDecodec(f, (pts += 100) - 100));
		return (System.nanoTime() - t) / 1000000;
	}

	@Test
	public void drawsInOrderAndSyncsAudio() throws Exception {
		glVideoDecodec2 d = decoder();
		List<byte[]> audio = new ArrayList<>();
		assertEquals(-1, d.writeAudio(new byte[2], 0));
		d.enableAudio(audio::add);
		d.setSync(true);
		assertEquals(0, d.writeAudio(new byte[] {1}, 0));
		assertEquals(0, d.writeAudio(new byte[] {2}, 150));
		List<byte[]> frames = Samples.frames();
		d.videoDecodec(frames.get(0), 0);
		assertEquals(1, audio.size());
		d.videoDecodec(frames.get(1), 100);
		assertEquals(1, audio.size());
		d.videoDecodec(frames.get(2), 200);
		assertEquals(2, audio.get(1)[0]);
		assertEquals(List.of(0L, 100L, 200L), drawn);
		d.setSync(false);
		d.writeAudio(new byte[] {3}, 999);
		assertEquals(3, audio.size());
		assertEquals(-1, d.setDisplayMode(12));
		d.release();
		d.release();
	}

	@Test
	public void pacesWhenNotLiveAndPauses() throws Exception {
		glVideoDecodec2 d = decoder();
		d.setLive(false);
		long normal = feed(d);
		d.setSpeed(20);
		long twice = feed(d);
		assertTrue(normal + " ms", normal >= 1900);
		assertTrue(twice + " ms", twice >= 900 && twice < 1400);
		drawn.clear();
		d.setPause(true);
		feed(d);
		assertTrue(drawn.isEmpty());
	}

	@Test
	public void takesJpeg() throws Exception {
		glVideoDecodec2 d = decoder();
		List<String> calls = new ArrayList<>();
		String path = File.createTempFile("snap2", ".jpg").getPath();
		feed(d);
		assertEquals(0, d.takeJpeg(path, (p, err) -> calls.add(p + err)));
		d.cleanCache();
		assertEquals(-1, d.takeJpeg(path, (p, err) -> calls.add(p + err)));
		assertEquals(List.of(path + false, path + true), calls);
		assertTrue(new File(path).length() > 0);
	}
}
