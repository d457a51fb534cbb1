/*
 * Tests GGNetwork's GET and POST against a local HttpServer on a free port, checking the
 * httpCompleteCallback each request gives the engine. The server answers /level.dat with fixed
 * bytes, /missing with 404, and any other path with an echo of the request body and its
 * Content-Type, so a test can see what was sent. Callback arguments are the URL, the body bytes, a
 * code of 0 for success or 1 for failure, and a message.
 */
package com.talnera.ggengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GGNetworkTest {
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		TestGame.reset();
		// Port 0 lets the system pick a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/level.dat")
					? "level data".getBytes(StandardCharsets.UTF_8)
					: ("got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
							+ " as " + exchange.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
			// /missing still sends a body, so failure is decided by the status code alone.
			int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Robolectric.buildActivity(GGActivity.class).setup();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void getGivesTheBodyAndOK() throws Exception {
		GGNetwork.GetDataFromURL(base + "/level.dat");
		ShadowGGLib.Call call = Host.await("httpCompleteCallback");
		assertEquals(base + "/level.dat", call.args.get(0));
		assertArrayEquals("level data".getBytes(StandardCharsets.UTF_8), (byte[]) call.args.get(1));
		assertEquals(0, call.args.get(2));
		assertEquals("OK", call.args.get(3));
	}

	@Test
	public void failedGetGivesCode1AndTheError() throws Exception {
		GGNetwork.GetDataFromURL(base + "/missing");
		ShadowGGLib.Call call = Host.await("httpCompleteCallback");
		assertNull(call.args.get(1));
		assertEquals(1, call.args.get(2));
		// A failed GET's message states the HTTP status the server returned.
		assertEquals("Server returned HTTP 404 Not Found", call.args.get(3));
	}

	@Test
	public void postSendsTheFormAndGivesTheBodyTextOrAnError() throws Exception {
		GGNetwork.PostToURL(base + "/score", "name=Ada&score=10");
		ShadowGGLib.Call call = Host.await("httpCompleteCallback");
		assertEquals(0, call.args.get(2));
		// A successful POST's message is the response body as text, ending with a newline, and
		// shows that the form was sent URL-encoded.
		assertEquals("got name=Ada&score=10 as application/x-www-form-urlencoded\n", call.args.get(3));

		// The log is cleared so await returns the second request's callback, not the first.
		ShadowGGLib.clear();
		GGNetwork.PostToURL(base + "/missing", "name=Ada");
		call = Host.await("httpCompleteCallback");
		assertNull(call.args.get(1));
		assertEquals(1, call.args.get(2));
		// A failed POST reports only "ERROR", unlike the status text a failed GET gives.
		assertEquals("ERROR", call.args.get(3));
	}
}
