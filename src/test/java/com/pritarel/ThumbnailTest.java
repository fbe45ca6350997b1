/*
 * Checks Thumbnail's static helpers on the sample MP4: its length, a scaled RGB_565 bitmap and a
 * JPEG file, plus the failure results for a missing video.
 */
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
	@Test
	public void lengthPictureAndJpegOrFailure() throws Exception {
		assertEquals(2000, Thumbnail.getVideoFileTotalTime(Samples.MP4), 100);
		Bitmap b = Thumbnail.getThumbnail(Samples.MP4, 80, 60);
		assertEquals("80x60", b.getWidth() + "x" + b.getHeight());
		assertEquals(Bitmap.Config.RGB_565, b.getConfig());
		// Two distant pixels that differ show that a real frame was decoded, not a blank fill.
		assertNotEquals(b.getPixel(5, 5), b.getPixel(70, 50));
		File out = File.createTempFile("thumb", ".jpg");
		assertEquals(0, Thumbnail.getThumbnail(Samples.MP4, out.getPath(), 80, 60));
		byte[] jpeg = Files.readAllBytes(out.toPath());
		// A JPEG file starts with the SOI marker FF D8.
		assertArrayEquals(new byte[] {-1, (byte) 0xD8}, new byte[] {jpeg[0], jpeg[1]});
		assertEquals(-1, Thumbnail.getVideoFileTotalTime("/nonexistent.mp4"));
		assertNull(Thumbnail.getThumbnail("/nonexistent.mp4", 80, 60));
		assertTrue(Thumbnail.getThumbnail("/nonexistent.mp4", "/tmp/x.jpg", 80, 60) < 0);
	}
}
