package com.pritarel;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuxingTest {
	@Test
	public void muxesVideoAndAudio() throws Exception {
		File out = File.createTempFile("mux", ".mp4");
		Muxing m = new Muxing();
		m.open(out.getPath(), true);
		List<byte[]> frames = Samples.frames();
		for (int i = 0; i < frames.size(); i++) {
			byte[] pcm = new byte[1600];
			for (int s = 0; s < 800; s++) {
				short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * 800 + s) / 8000));
				pcm[2 * s] = (byte) v;
				pcm[2 * s + 1] = (byte) (v >> 8);
			}
			m.write(frames.get(i), false, i * 100);
			m.write(pcm, true, i * 100);
		}
		m.close();
		assertEquals(1900, Thumbnail.getVideoFileTotalTime(out.getPath()), 200);
		Bitmap b = Thumbnail.getThumbnail(out.getPath(), 160, 120);
		assertEquals(160, b.getWidth());
		assertEquals(120, b.getHeight());
	}

	@Test
	public void missingFolderIsHarmless() throws Exception {
		Muxing m = new Muxing();
		m.open("/nonexistent/dir/x.mp4", true);
		m.write(Samples.frames().get(0), false, 0);
		m.close();
		assertFalse(new File("/nonexistent/dir/x.mp4").exists());
	}
}
