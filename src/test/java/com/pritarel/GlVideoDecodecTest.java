package com.pritarel;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlVideoDecodecTest {
	@Test
	public void decodesAndTakesJpeg() throws Exception {
		glVideoDecodec d = new glVideoDecodec();
		List<Boolean> errs = new ArrayList<>();
		File out = File.createTempFile("snap", ".jpg");
		assertEquals(-1, d.takeJpeg(out.getPath(), errs::add));
		assertTrue(d.videoDecodec(Samples.frames().get(0), 0) < 0);
		assertEquals(0, d.videoDecodecStart(new Surface(new SurfaceTexture(0))));
		for (byte[] f : Samples.frames())
			assertEquals(0, d.videoDecodec(f, 0));
		assertEquals(0, d.takeJpeg(out.getPath(), errs::add));
		assertEquals(List.of(true, false), errs);
		assertEquals((byte) 0xFF, Files.readAllBytes(out.toPath())[0]);
		d.videoDecodecStop();
		d.release();
		d.release();
	}
}
