/*
 * Runs telnetUpdate against a one-shot listener on local port 23. The listener sends a telnet
 * option request and records all the client writes until it closes.
 */
package com.pritarel;

import static org.junit.Assert.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelnetUpdateTest {
	@Test
	public void refusesOptionsAndSendsFileEscaped() throws Exception {
		File f = File.createTempFile("update", ".bin");
		Files.write(f.toPath(), new byte[] {1, -1, 2});
		try (ServerSocket server = new ServerSocket(23, 1, InetAddress.getByName("127.0.0.1"))) {
			CompletableFuture<byte[]> got = CompletableFuture.supplyAsync(() -> {
				try (Socket s = server.accept()) {
					s.getOutputStream().write(new byte[] {-1, (byte) 253, 24});
					return s.getInputStream().readAllBytes();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertEquals(0, telnetUpdate.TelnetUpdate("127.0.0.1", f.getPath()));
			// The client answers IAC DO with IAC WONT for the same option, then sends the file
			// with its 0xFF byte doubled, as telnet requires for data.
			assertArrayEquals(new byte[] {-1, (byte) 252, 24, 1, -1, -1, 2}, got.get());
		}
		// A missing file gives -1, and an unreachable host gives -2.
		assertEquals(-1, telnetUpdate.TelnetUpdate("127.0.0.1", "/nonexistent.bin"));
		assertEquals(-2, telnetUpdate.TelnetUpdate("127.0.0.2", f.getPath()));
	}
}
