package com.pritarel;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
	static final String SAMPLE = Samples.MP4;

	@Test
	public void lengthPictureAndJpeg() throws Exception {
		assertEquals(2000, Thumbnail.getVideoFileTotalTime(SAMPLE), 100);
		Bitmap b = Thumbnail.getThumbnail(SAMPLE, 80, 60);
		assertEquals(80, b.getWidth());
		assertEquals(60, b.getHeight());
		assertEquals(Bitmap.Config.RGB_565, b.getConfig());
		assertNotEquals(b.getPixel(5, 5), b.getPixel(70, 50));
		File out = File.createTempFile("thumb", ".jpg");
		assertEquals(0, Thumbnail.getThumbnail(SAMPLE, out.getPath(), 80, 60));
		byte[] jpeg = Files.readAllBytes(out.toPath());
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void missingFile() {
		assertEquals(-1, Thumbnail.getVideoFileTotalTime("/nonexistent.mp4"));
		assertNull(Thumbnail.getThumbnail("/nonexistent.mp4", 80, 60));
		assertTrue(Thumbnail.getThumbnail("/nonexistent.mp4", "/tmp/x.jpg", 80, 60) < 0);
	}
}
