/*
 * Prints a video file's length and writes its thumbnail with Thumbnail's static helpers. It then
 * plays the file with KHJMediaPlayer and blocks main on a latch that the listener releases on
 * completion or on open failure.
 */
package com.pritarel;

import java.util.concurrent.CountDownLatch;

/** The library's example: a video file's length and thumbnail, then playback to the end. */
public class Example {
	public static void main(String[] args) throws Exception {
		String path = args[0], thumb = args.length > 1 ? args[1] : "target/thumbnail.jpg";
		System.out.println("length: " + Thumbnail.getVideoFileTotalTime(path) + " ms");
		System.out.println("thumbnail " + thumb + ": " + Thumbnail.getThumbnail(path, thumb, 160, 120));
		CountDownLatch done = new CountDownLatch(1);
		KHJMediaPlayer player = new KHJMediaPlayer();
		player.setEventListener((mp, what, arg1, arg2) -> {
			System.out.println("event " + what + " (" + arg1 + ", " + arg2 + ")");
			if (what == KHJMediaPlayer.MSG_COMPLETED || what == KHJMediaPlayer.MSG_OPEN_FILE_FAILED)
				done.countDown();
		});
		// A failed open must still deliver MSG_OPEN_FILE_FAILED, or await never returns.
		if (player.open(path) == 0)
			player.play();
		done.await();
		System.out.println("position: " + player.getCurrentDuration() + " ms");
	}
}
