/*
 * Muxes twenty sample frames and twenty PCM blocks, all stamped 100 ms apart, into an MP4 and
 * reads it back with Thumbnail. An unopenable path must leave no file and throw nothing.
 */
package com.pritarel;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuxingTest {
	@Test
	public void muxesVideoAndAudio() throws Exception {
		String out = File.createTempFile("mux", ".mp4").getPath();
		Muxing m = new Muxing();
		m.open(out, true);
		byte[] pcm = new byte[1600];
		for (int s = 0; s < 800; s++)
			pcm[2 * s + 1] = (byte) (30 * Math.sin(s * 0.3));
		for (int i = 0; i < 20; i++) {
			m.write(Samples.frames().get(i), false, i * 100);
			m.write(pcm, true, i * 100);
		}
		m.close();
		assertEquals(1900, Thumbnail.getVideoFileTotalTime(out), 200);
		Bitmap b = Thumbnail.getThumbnail(out, 160, 120);
		assertEquals(120, b.getHeight());
		m.open("/nonexistent/x.mp4", true);
		m.write(Samples.frames().get(0), false, 0);
		m.close();
		assertFalse(new File("/nonexistent/x.mp4").exists());
	}
}
