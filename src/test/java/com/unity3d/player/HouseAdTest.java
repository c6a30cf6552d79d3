package com.unity3d.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** HouseAd asks api.example:3001, which stubs/hosts points at this machine. */
@RunWith(RobolectricTestRunner.class)
public class HouseAdTest {

	private Activity activity;
	private HttpServer server;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		HouseAd.HouseAdRequested = false;
	}

	@After
	public void tearDown() {
		// Stopping with delay 0 frees port 3001 at once, so the next test's serve can bind it
		// again.
		server.stop(0);
		HouseAd.HouseAdRequested = false;
	}

	/** Answers GET /getAdV2 on port 3001 with the body. */
	private void serve(String body) throws Exception {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// Binding throws if port 3001 is still taken, for example by a server that an earlier test
		// left running.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3001), 0);
		server.createContext("/getAdV2", exchange -> {
			// Giving the exact byte count sends a fixed-length body rather than a chunked one.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	/** Fetches the config and waits, at most ten seconds, for the background request to end. */
	private void fetch() throws Exception {
		HouseAd.FetchConfig(activity);
		// The request thread sits in a private static field, so reflection is the way to join it;
		// a null field means no thread was started and the asserts run at once.
		Field field = HouseAd.class.getDeclaredField("houseThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(null);
		// The join gives up silently after ten seconds, and the asserts then see whatever state
		// the thread had reached.
		if (thread != null)
			thread.join(10_000);
	}

	@Test
	public void fetchStoresTheServedSwitch() throws Exception {
		serve("{\"code\":200,\"direct_down_app\":true}");
		fetch();

		assertTrue(HouseAd.HouseAdRequested);
		assertTrue(HouseAd.GetEnableDirectDownloadTTAD(activity));
	}

	@Test
	public void anotherCodeStoresNothing() throws Exception {
		serve("{\"code\":500,\"direct_down_app\":true}");
		fetch();

		// A code other than 200 must leave both the flag and the xdrum preference untouched, even
		// though the body says true.
		assertFalse(HouseAd.HouseAdRequested);
		assertFalse(activity.getSharedPreferences("xdrum", Context.MODE_PRIVATE).contains("direct_down_app"));
	}
}
