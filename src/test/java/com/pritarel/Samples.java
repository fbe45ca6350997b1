/*
 * Loads the shared test media from src/test/resources, relative to the working directory.
 */
package com.pritarel;

import java.nio.file.*;
import java.util.*;

/** The test media: sample.mp4, and sample.h264 split into access units at 00 00 00 01 09. */
class Samples {
	static final String MP4 = Path.of("src/test/resources/sample.mp4").toAbsolutePath().toString();

	static List<byte[]> frames() throws Exception {
		byte[] b = Files.readAllBytes(Path.of("src/test/resources/sample.h264"));
		List<byte[]> out = new ArrayList<>();
		// Starting at index 4 keeps the leading start code inside the first frame. Each cut leaves
		// the next start code at the head of the following frame.
		for (int start = 0, i = 4; i <= b.length; i++)
			if (i == b.length || b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1 && b[i + 4] == 9)
				out.add(Arrays.copyOfRange(b, start, start = i));
		return out;
	}
}
