/*
 * A local HttpServer answers each path with the path repeated 500 times. The test checks that
 * KhjDownLoad fetches a URL list in order, appends every body to one file and reports each item
 * through the progress callback.
 */
package com.pritarel;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KhjDownLoadTest {
	@Test
	public void joinsBodiesAndReportsErrors() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] b = x.getRequestURI().getPath().repeat(500).getBytes();
			// Two-character paths give 1000-byte bodies with status 200. "/missing" gives 4000
			// bytes, so its status is 404.
			x.sendResponseHeaders(b.length > 2000 ? 404 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort(), out = File.createTempFile("down", ".bin").getPath();
		BlockingQueue<List<Long>> done = new LinkedBlockingQueue<>();
		KhjDownLoad d = new KhjDownLoad();
		// Only calls with a non-zero second argument are queued. Each finished URL gives its
		// index, 1, and the total and read counts. An HTTP failure gives the negated status.
		KhjDownLoad.downloadProgress p = (n, err, total, read) -> {
			if (err != 0)
				done.add(List.of((long) n, (long) err, total, read));
		};
		assertEquals(-1, d.start(new ArrayList<>(), out, p));
		assertEquals(0, d.start(new ArrayList<>(List.of(url + "/a", url + "/b")), out, p));
		assertEquals(List.of(0L, 1L, 1000L, 1000L), done.poll(5, SECONDS));
		assertEquals(List.of(1L, 1L, 1000L, 1000L), done.poll(5, SECONDS));
		assertEquals("/a".repeat(500) + "/b".repeat(500), Files.readString(Path.of(out)));
		assertEquals(0, d.start(new ArrayList<>(List.of(url + "/missing")), out, p));
		assertEquals(-404L, (long) done.poll(5, SECONDS).get(1));
		d.release();
		d.release();
		server.stop(0);
	}
}
