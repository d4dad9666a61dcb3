/*
 * Robolectric tests that drive the application's shared MxWebView engine through BaseApplication's
 * jsRun, jsRunCallbackId, jsRunWaitCallback and jsRunBreak, against the loopback backend on port
 * 18765. The backend starts once per class, and each test first waits until the application is
 * initialised and its engine exists. Blocking calls go through offMain, so the main looper keeps
 * being idled while a worker thread waits. Every result object carries its payload under "data".
 * The tests cover returned values, callbacks, waiting on return_id, a plugin call, a script added
 * by id, a quick null on errors, and releasing a stuck waiter.
 */
package com.lorravik.mxjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.stubs.BackendServer;
import com.lorravik.test.Wait;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MxWebViewTest {
	static final String BASE = "http://127.0.0.1:18765/";

	BaseApplication app;
	MxWebView engine;

	@BeforeClass
	public static void backend() {
		BackendServer.start();
	}

	@Before
	public void engineUp() {
		app = BaseApplication.app;
		// The engine may appear after application start, so this idles the main looper for up to
		// 15 s before reading app.jsEngine.
		assertTrue(Wait.until(() -> app.inited && app.jsEngine != null, 15000));
		engine = app.jsEngine;
	}

	/**
	 * A timeout throws AssertionError instead of returning, so a null from this helper comes from
	 * the call itself.
	 */
	static <T> T offMain(Callable<T> c) {
		return Wait.offMain(c, 15000);
	}

	@Test
	public void engineIsReadyWithApiLoaded() {
		long t0 = System.currentTimeMillis();
		offMain(() -> {
			app.waitJsReady();
			return null;
		});
		// waitJsReady must return well within 5 s once the engine is up.
		assertTrue(System.currentTimeMillis() - t0 < 5000);
		assertTrue(engine.jsReady);
		assertEquals(BASE + "api.html", engine.getUrl());
		// typeof yields a string, so "function" shows the API script loaded by api.html was
		// evaluated in the page.
		JsonObject o = offMain(() -> app.jsRun("typeof api_video_parse", true));
		assertEquals("function", o.get("data").getAsString());
	}

	@Test
	public void returnedValue() {
		JsonObject o = offMain(() -> app.jsRun("api_video('c1')", true));
		JsonObject v = o.get("data").getAsJsonObject();
		assertEquals(BASE + "media/clip1.mp4", v.get("video_link_sd").getAsString());
		assertEquals(BASE + "media/clip1_hd.mp4", v.get("video").getAsJsonObject().get("MP4 720p").getAsString());
		// on the main thread too
		assertEquals(3, app.jsRun("1+2", true).get("data").getAsInt());
	}

	@Test
	public void callback() {
		final JsonObject[] got = new JsonObject[1];
		app.jsRun("api_category_all()", new MxWebView.MxJsInCallBack() {
			@Override
			public void callBack(JsonObject obj) {
				got[0] = obj;
			}
		});
		// The one-element array lets the anonymous callback hand its result back; the test idles
		// the main looper until the slot is filled.
		assertTrue(Wait.until(() -> got[0] != null, 10000));
		JsonObject first = got[0].get("data").getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("travel", first.get("cat_id").getAsString());
		assertEquals("3 clips", first.get("category").getAsString());
	}

	@Test
	public void callbackId() {
		final JsonObject[] got = new JsonObject[1];
		app.jsRunCallbackId("api_favorite_update('sea-tales,unknown',callback_id)", new MxWebView.MxJsInCallBack() {
			@Override
			public void callBack(JsonObject obj) {
				got[0] = obj;
			}
		});
		assertTrue(Wait.until(() -> got[0] != null, 10000));
		JsonObject ch = got[0].get("data").getAsJsonObject().get("chapters").getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("sea-tales", ch.get("serie_stub").getAsString());
		assertEquals(2, ch.get("id").getAsInt());
		assertEquals("sea-tales-2", ch.get("stub").getAsString());
	}

	@Test
	public void returnId() {
		// jsRunWaitCallback blocks its caller until the script reports through return_id, so it
		// runs off the main thread.
		JsonObject o = offMain(() -> app.jsRunWaitCallback("api_playlist_get('pl1','1',return_id)"));
		JsonObject v = o.get("data").getAsJsonObject();
		assertEquals("Travel picks", v.get("name").getAsString());
		assertEquals(3, v.get("videos").getAsJsonArray().size());
		assertEquals("c3", v.get("videos").getAsJsonArray().get(0).getAsJsonObject().get("code").getAsString());
	}

	@Test
	public void ytPlugin() {
		JsonObject o = offMain(() -> app.jsRun("JSON.parse(android.plugin('yt', JSON.stringify(['yt1'])))", true));
		assertEquals(BASE + "media/clip2.mp4", o.get("data").getAsJsonObject().get("link").getAsString());
		o = offMain(() -> app.jsRun("api_video('yt2').video_link_sd", true));
		assertEquals(BASE + "media/clip3.mp4", o.get("data").getAsString());
	}

	@Test
	public void scriptAddReadableFromPage() {
		// The int id from jsScriptAdd is passed to api_video_parse with the page URL; the relative
		// ../media/clip2.mp4 comes back resolved against pages/x.html.
		int sid = engine.jsScriptAdd("<video src=\"../media/clip2.mp4\"></video>");
		JsonObject o = offMain(() -> app.jsRun("api_video_parse('" + BASE + "pages/x.html'," + sid + ")", true));
		assertEquals(BASE + "media/clip2.mp4", o.get("data").getAsJsonArray().get(0).getAsJsonObject().get("url").getAsString());
	}

	@Test
	public void missingFunctionOrErrorGivesNullQuickly() {
		long t0 = System.currentTimeMillis();
		// An unknown function, a syntax error and a waiter on a missing function must each give
		// null, all three within 5 s together.
		assertNull(offMain(() -> app.jsRun("api_no_such_function()", true)));
		assertNull(offMain(() -> app.jsRun("api_video(", true)));
		assertNull(offMain(() -> app.jsRunWaitCallback("api_no_such_function(return_id)")));
		assertTrue(System.currentTimeMillis() - t0 < 5000);
	}

	@Test
	public void jsRunBreakReleasesWaiter() {
		final Object[] box = new Object[2];
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// names return_id but never calls back
				box[0] = app.jsRunWaitCallback("var unused = return_id");
				box[1] = Boolean.TRUE;
			}
		});
		long t0 = System.currentTimeMillis();
		t.start();
		// A non-empty engine.waiters shows the worker is now blocked inside jsRunWaitCallback.
		assertTrue(Wait.until(() -> !engine.waiters.isEmpty(), 5000));
		// A condition that never holds just idles the main looper for 200 ms, long enough for the
		// worker to return if it were going to.
		Wait.until(() -> false, 200);
		assertTrue(box[1] == null);
		app.jsRunBreak();
		assertTrue(Wait.until(() -> box[1] != null, 5000));
		assertNull(box[0]);
		assertTrue(System.currentTimeMillis() - t0 < 5000);
	}
}
