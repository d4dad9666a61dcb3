/*
 * Exercises the two video players, background playback, the download choice dialogs and the in-app
 * web view under Robolectric, against a local BackendServer and the app's JavaScript engine.
 * Before each test, the server is started and the application must report init done with an engine
 * present. The test then waits off the main thread for that engine to be ready. Helpers find the
 * first VideoView or WebView in an activity's content tree and compare the VideoView shadow's URI
 * to an expected media URL. Player menu items are clicked by the ids declared at the top.
 */
package com.lorravik.mx2video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.db.BaseDbHistory;
import com.lorravik.mx2video.ui.BaseVideoPlayerActivity;
import com.lorravik.mx2video.ui.BaseWebViewActivity;
import com.lorravik.mx2video.ui.old.BasePlayerActivity;
import com.lorravik.stubs.BackendServer;
import com.lorravik.test.Wait;
import com.lorravik.vdownload.ui.DownloadNewActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
	/**
	 * Media URLs are checked as this base plus a path such as media/clip1.mp4.
	 */
	static final String BASE = BackendServer.BASE_URL;
	// menu ids of the players
	static final int COPYURL = 0, RELOAD = 1, SHARE = 2, EXIT = 3, HD = 4, NEXT = 6;

	@BeforeClass
	public static void backend() {
		BackendServer.start();
	}

	@Before
	public void engineReady() {
		BackendServer.start();
		// Both the init flag and the engine must be present before any player asks the engine for
		// a link.
		assertTrue(Wait.until(() -> BaseApplication.app.inited && BaseApplication.app.jsEngine != null, 15000));
		// Calls waitJsReady away from the main thread with a 15 s limit; the lambda returns true,
		// so the wait ends once that call has returned.
		Wait.offMain(() -> {
			BaseApplication.app.waitJsReady();
			return true;
		}, 15000);
	}

	static Intent player(Class<?> c) {
		return new Intent(MxApp.context, c);
	}

	static VideoView videoOf(Activity act) {
		// Searches the content view only, so only the activity's own layout is seen.
		return find((ViewGroup) act.findViewById(android.R.id.content), VideoView.class);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(ViewGroup g, Class<T> c) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (c.isInstance(v)) return (T) v;
			if (v instanceof ViewGroup) {
				T t = find((ViewGroup) v, c);
				if (t != null) return t;
			}
		}
		return null;
	}

	static boolean playing(Activity act, String url) {
		// A missing VideoView counts as not playing instead of throwing, so waits may start before
		// the layout exists.
		VideoView v = videoOf(act);
		return v != null && url.equals(shadowOf(v).getVideoURIString());
	}

	@Test
	public void playerPlaysCodeAndItsMenuItemsAct() {
		// Code c1 with a header; the player first resolves it to the SD media file.
		Intent i = player(BaseVideoPlayerActivity.class).putExtra("header", "Harbour").putExtra("code", "c1").putExtra("thumbnail", "");
		ActivityController<BaseVideoPlayerActivity> c = Robolectric.buildActivity(BaseVideoPlayerActivity.class, i).setup();
		BaseVideoPlayerActivity act = c.get();
		assertTrue(Wait.until(() -> playing(act, BASE + "media/clip1.mp4"), 15000));
		VideoView vv = videoOf(act);
		// The shadow never prepares by itself, so onPrepared is called by hand, as a real player
		// would after loading.
		shadowOf(vv).getOnPreparedListener().onPrepared(new MediaPlayer());

		// HD toggles on with a toast and switches to the _hd file; the later replay keeps HD.
		assertTrue(shadowOf(act).clickMenuItem(HD));
		assertEquals(MxApp._l(R.string.player_menu_hd_on_desc), ShadowToast.getTextOfLatestToast());
		assertTrue(Wait.until(() -> playing(act, BASE + "media/clip1_hd.mp4"), 15000));

		assertTrue(shadowOf(act).clickMenuItem(RELOAD));
		assertEquals(MxApp._l(R.string.reloading), ShadowToast.getTextOfLatestToast());

		assertTrue(shadowOf(act).clickMenuItem(SHARE));
		Intent share = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text leads with the header, then the page URL that getUrlFromCode derives
		// from the code.
		assertTrue(text, text.startsWith("Harbour " + VDOApp.f.getUrlFromCode("c1")));

		assertTrue(shadowOf(act).clickMenuItem(COPYURL));
		ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(VDOApp.f.getUrlFromCode("c1"), cb.getPrimaryClip().getItemAt(0).getText().toString());

		// played to the end: the play-again button shows, and replays the clip
		shadowOf(vv).getOnCompletionListener().onCompletion(new MediaPlayer());
		Button again = find((ViewGroup) act.findViewById(android.R.id.content), Button.class);
		assertEquals(View.VISIBLE, ((View) again.getParent()).getVisibility());
		// Pointing the view at a dummy URI first means the wait below passes only if the button
		// sets the HD file again, not because it was still set.
		vv.setVideoURI(Uri.parse("none"));
		again.performClick();
		assertEquals(View.GONE, ((View) again.getParent()).getVisibility());
		assertTrue(Wait.until(() -> playing(act, BASE + "media/clip1_hd.mp4"), 15000));

		// the watched position goes to history when the player closes
		shadowOf(vv).setDuration(60000);
		// With a 60 s duration, the seek to 7 s is the position the exit must store. The row is
		// read after pause, stop and destroy have all run.
		vv.seekTo(7000);
		assertTrue(shadowOf(act).clickMenuItem(EXIT));
		assertTrue(act.isFinishing());
		c.pause().stop().destroy();
		// Fetches the single c1 history row through DbEntry.DbFunc; both the position and the
		// header title must match.
		BaseDbHistory h = (BaseDbHistory) DbEntry.DbFunc.get1(BaseDbHistory.class, "video_id = ?", new String[] { "c1" });
		assertNotNull(h);
		assertEquals(7000, h._current_position);
		assertEquals("Harbour", h._title);
	}

	@Test
	public void playerHistoryKeepsTwoVideosOfOneTitle() {
		// Two codes are played under one header. History keeps a row per video, so the title count
		// is 2, not 1.
		for (String n : new String[] { "1", "2" }) {
			ActivityController<BaseVideoPlayerActivity> c = Robolectric.buildActivity(BaseVideoPlayerActivity.class,
					player(BaseVideoPlayerActivity.class).putExtra("header", "Same").putExtra("code", "c" + n).putExtra("thumbnail", "")).setup();
			assertTrue(Wait.until(() -> playing(c.get(), BASE + "media/clip" + n + ".mp4"), 15000));
			assertTrue(shadowOf(c.get()).clickMenuItem(EXIT));
			c.pause().stop().destroy();
		}
		assertEquals(2, DbEntry.DbFunc.count(BaseDbHistory.class, "title = ?", new String[] { "Same" }));
	}

	@Test
	public void playerPlaysTaggedPlaylistAndNextPartWrapsAtTheEnd() {
		// A two-entry playlist, c2 then c3, is passed with setTag under the key playlist. The
		// intent only flags that a playlist is in use.
		JsonArray entries = new JsonArray();
		for (String code : new String[] { "c2", "c3" }) {
			JsonObject o = new JsonObject();
			o.addProperty("code", code);
			o.addProperty("label", "clip");
			entries.add(o);
		}
		BasePlaylist pl = new BasePlaylist("Picks", "picks", "", entries);
		MxApp.f.setTag("playlist", pl);
		BaseVideoPlayerActivity act = Robolectric.buildActivity(BaseVideoPlayerActivity.class,
				player(BaseVideoPlayerActivity.class).putExtra("playlist", true)).setup().get();
		assertTrue(Wait.until(() -> playing(act, BASE + "media/clip2.mp4"), 15000));
		// Waits for entry 2's SD link lookup to finish before its links are cleared below, so that
		// lookup cannot refill them afterwards.
		assertTrue(Wait.until(() -> pl.mPlaylist.get(1).mVideoUrlSD.length() > 0, 15000));
		// the next entry's link is not known yet: it is asked for on the way
		pl.mPlaylist.get(1).mVideoUrlSD = pl.mPlaylist.get(1).mVideoUrlHD = "";

		// NEXT toasts the next clip's title and plays clip3 once its link has been fetched.
		assertTrue(shadowOf(act).clickMenuItem(NEXT));
		assertTrue(ShadowToast.showedToast("Mountain rain"));
		assertTrue(Wait.until(() -> playing(act, BASE + "media/clip3.mp4"), 15000));

		// From the last entry, NEXT toasts last_part, resets the index to 0 and plays clip2 again.
		assertTrue(shadowOf(act).clickMenuItem(NEXT));
		assertTrue(ShadowToast.showedToast(MxApp._l(R.string.last_part)));
		assertEquals(0, pl.mPlaylistIndex);
		assertTrue(Wait.until(() -> playing(act, BASE + "media/clip2.mp4"), 15000));
	}

	@Test
	public void playerPlaysDirectMediaUrlButClosesOnAPage() {
		String media = BASE + "media/clip3.mp4";
		// notes a request made on the main thread, where the platform refuses the network
		final boolean[] onMain = { false };
		// URLConnection consults the default ResponseCache on each request, so get() sees every
		// request both players make while starting. Returning null lets each request go on to the
		// network.
		java.net.ResponseCache.setDefault(new java.net.ResponseCache() {
			public java.net.CacheResponse get(java.net.URI u, String m, java.util.Map<String, java.util.List<String>> h) {
				onMain[0] |= Looper.myLooper() == Looper.getMainLooper();
				return null;
			}

			public java.net.CacheRequest put(java.net.URI u, java.net.URLConnection c) {
				return null;
			}
		});
		ActivityController<BaseVideoPlayerActivity> c = Robolectric.buildActivity(BaseVideoPlayerActivity.class,
				player(BaseVideoPlayerActivity.class).setData(Uri.parse(media))).setup();
		BasePlayerActivity old = Robolectric.buildActivity(BasePlayerActivity.class, player(BasePlayerActivity.class).setData(Uri.parse(media))).setup().get();
		// The hook is removed before any assertion, so a failing check cannot leave it installed.
		java.net.ResponseCache.setDefault(null);
		assertFalse(onMain[0]);
		// Both players play the given media URL as it is.
		assertTrue(Wait.until(() -> playing(c.get(), media) && playing(old, media), 15000));
		assertFalse(c.get().isFinishing());
		c.pause().stop().destroy();
		// a directly played link is not history
		assertEquals(0, DbEntry.DbFunc.count(BaseDbHistory.class, "1", null));

		// A data URI that points at an HTML page is not media, and the player finishes itself.
		BaseVideoPlayerActivity page = Robolectric.buildActivity(BaseVideoPlayerActivity.class,
				player(BaseVideoPlayerActivity.class).setData(Uri.parse(BASE + "pages/index.html"))).setup().get();
		assertTrue(Wait.until(() -> page.isFinishing(), 15000));
	}

	@Test
	public void playInBackgroundUsesMediaPlayerAndNotifies() {
		String media = BASE + "media/clip2.mp4";
		// the stream takes 20 s to buffer
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(5000, 20000));
		long t0 = android.os.SystemClock.uptimeMillis();
		ActivityController<BaseVideoPlayerActivity> c = Robolectric.buildActivity(BaseVideoPlayerActivity.class,
				player(BaseVideoPlayerActivity.class).putExtra("header", "Drums").putExtra("code", "c2")
						.putExtra("playInBackground", true)).setup();
		assertTrue(Wait.until(() -> ReflectionHelpers.getField(c.get(), "mediaPlayer") != null, 15000));
		// the main thread did not wait out the buffering
		assertTrue(android.os.SystemClock.uptimeMillis() - t0 < 20000);
		MediaPlayer first = ReflectionHelpers.getField(c.get(), "mediaPlayer");
		// Advancing the main looper 20 s lets the prepare delay elapse; the player then starts and
		// posts notification 1.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
		NotificationManager nm = (NotificationManager) MxApp.context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Wait.until(() -> shadowOf(nm).getNotification(1) != null, 15000));
		assertEquals("Now Playing...", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());
		assertEquals("Drums", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		// the platform view got nothing to play
		assertNull(shadowOf(videoOf(c.get())).getVideoURIString());
		// a reload lets the first player go, and closing lets the second go
		assertTrue(shadowOf(c.get()).clickMenuItem(RELOAD));
		// A reload swaps in a new MediaPlayer and releases the old one to END. The second player
		// also needs 20 s of looper time to prepare.
		assertTrue(Wait.until(() -> ReflectionHelpers.getField(c.get(), "mediaPlayer") != first, 15000));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
		MediaPlayer second = ReflectionHelpers.getField(c.get(), "mediaPlayer");
		// Destroy cancels notification 1 and releases the second player too.
		c.pause().stop().destroy();
		assertNull(shadowOf(nm).getNotification(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	@Test
	public void oldPlayerPlaysCodeAndSavesHistory() {
		// Older player: code c3 plays clip3, and HD toggles with the same toast. A 3 s seek and
		// exit then leave one c3 history row.
		ActivityController<BasePlayerActivity> c = Robolectric.buildActivity(BasePlayerActivity.class,
				player(BasePlayerActivity.class).putExtra("header", "Rain").putExtra("code", "c3").putExtra("thumbnail", "")).setup();
		BasePlayerActivity act = c.get();
		assertTrue(Wait.until(() -> playing(act, BASE + "media/clip3.mp4"), 15000));
		assertTrue(shadowOf(act).clickMenuItem(HD));
		assertEquals(MxApp._l(R.string.player_menu_hd_on_desc), ShadowToast.getTextOfLatestToast());
		VideoView vv = videoOf(act);
		vv.seekTo(3000);
		assertTrue(shadowOf(act).clickMenuItem(EXIT));
		c.pause().stop().destroy();
		assertEquals(1, VDOApp.db.getReadableDatabase().rawQuery("SELECT * FROM history WHERE video_id = ?", new String[] { "c3" }).getCount());
	}

	@Test
	public void oldPlayerPlaysExternalLinksOrHandsThemOff() {
		// Swaps api_video in the engine for a stub that returns no SD or HD link and gives the
		// code itself as the external link. The original is kept in keptVideo, and the finally
		// block restores it so later tests see the real function.
		Wait.offMain(() -> BaseApplication.app.jsRun("keptVideo = api_video; api_video = function(c) { return {title: c,"
				+ " video_link_sd: '', video_link_hd: '', video_link_external: c, error: 0}; }; 1", true), 15000);
		try {
			// a link the video-info service converts plays, also after a reload
			ActivityController<BasePlayerActivity> c = Robolectric.buildActivity(BasePlayerActivity.class,
					player(BasePlayerActivity.class).putExtra("header", "Ext").putExtra("code", "yt2")).setup();
			assertTrue(Wait.until(() -> playing(c.get(), BASE + "media/clip3.mp4"), 15000));
			assertTrue(shadowOf(c.get()).clickMenuItem(RELOAD));
			// idle() runs the reload's posted work before checking that the same media file is set
			// again.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(playing(c.get(), BASE + "media/clip3.mp4"));
			c.pause().stop().destroy();
			// one it cannot convert opens in another app
			String link = "http://www.clips.example/watch?v=none";
			BasePlayerActivity act = Robolectric.buildActivity(BasePlayerActivity.class,
					player(BasePlayerActivity.class).putExtra("code", link)).setup().get();
			// The array lets the lambda keep the dequeued intent; the link must go out unchanged
			// as that intent's data.
			Intent[] view = new Intent[1];
			assertTrue(Wait.until(() -> (view[0] = shadowOf(act).getNextStartedActivity()) != null, 15000));
			assertEquals(link, view[0].getDataString());
		} finally {
			Wait.offMain(() -> BaseApplication.app.jsRun("api_video = keptVideo; 1", true), 15000);
		}
	}

	@Test
	public void oldPlayerInBackgroundPreparesASlowStreamWithoutHoldingTheScreen() {
		// A 60 s prepare delay on clip2; the loading text must show well before that delay ends.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "media/clip2.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 60000));
		long start = android.os.SystemClock.uptimeMillis();
		ActivityController<BasePlayerActivity> c = Robolectric.buildActivity(BasePlayerActivity.class,
				player(BasePlayerActivity.class).putExtra("header", "Drums").putExtra("code", "c2").putExtra("playInBackground", true)).setup();
		// View id 6 is the text view that the old player writes its loading message to.
		android.widget.TextView msg = (android.widget.TextView) c.get().findViewById(6);
		assertTrue(Wait.until(() -> msg.getText().toString().startsWith("Video loading"), 15000));
		assertTrue(android.os.SystemClock.uptimeMillis() - start < 60000);
		// once the stream is prepared it plays and is notified
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
		NotificationManager nm = (NotificationManager) MxApp.context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Wait.until(() -> shadowOf(nm).getNotification(1) != null, 15000));
		// a reload lets the first player go
		MediaPlayer first = ReflectionHelpers.getField(c.get(), "mediaPlayer");
		// Menu id 1 is RELOAD.
		assertTrue(shadowOf(c.get()).clickMenuItem(1));
		assertTrue(Wait.until(() -> ReflectionHelpers.getField(c.get(), "mediaPlayer") != first, 15000));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		c.pause().stop().destroy();
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void downloadClipHdSdAndMoreOpenTheNewDownloadForm() {
		// A plain Activity is enough to host the dialogs and record the started intents.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		JsonObject o = new JsonObject();
		o.addProperty("code", "c1");
		o.addProperty("title", "Harbour");
		o.addProperty("thumbnail", "t.png");
		ListEntry entry = new ListEntry(o);

		// In the choice dialog, positive picks HD and negative picks SD. idle() runs the work each
		// click posts before the started intent is read. The file name is the title plus .mp4.
		VDOApp.f.startNewDownloadClip(entry, act);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent hd = shadowOf(act).getNextStartedActivity();
		assertEquals(DownloadNewActivity.class.getName(), hd.getComponent().getClassName());
		assertEquals(BASE + "media/clip1_hd.mp4", hd.getStringExtra("url"));
		assertEquals("Harbour.mp4", hd.getStringExtra("file_name"));

		VDOApp.f.startNewDownloadClip(entry, act);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BASE + "media/clip1.mp4", shadowOf(act).getNextStartedActivity().getStringExtra("url"));

		VDOApp.f.startNewDownloadClip(entry, act);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button opens a second dialog listing 2 formats; the second, MP4 720p,
		// resolves to the HD file.
		choose.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog qualities = ShadowDialog.getLatestDialog();
		// Compared by identity, so the second dialog is inspected and not the first.
		assertTrue(qualities != choose);
		ListView list = (ListView) qualities.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("MP4 720p", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		Intent more = shadowOf(act).getNextStartedActivity();
		assertEquals(DownloadNewActivity.class.getName(), more.getComponent().getClassName());
		assertEquals(BASE + "media/clip1_hd.mp4", more.getStringExtra("url"));
		assertEquals("Harbour.mp4", more.getStringExtra("file_name"));

		// an unknown clip has no link: nothing opens
		o.addProperty("code", "nope");
		// For code nope with quality sd, no link is found: the call returns false and nothing
		// starts.
		assertFalse(VDOApp.f.startNewDownloadClip(new ListEntry(o), "sd", act));
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	static WebView webOf(Activity act) {
		return find((ViewGroup) act.findViewById(android.R.id.content), WebView.class);
	}

	@Test
	public void webViewKeepsSameHostOpensPlayerAndSendsOtherHostsOut() {
		String page = BASE + "pages/index.html";
		BaseWebViewActivity act = Robolectric.buildActivity(BaseWebViewActivity.class,
				new Intent(MxApp.context, BaseWebViewActivity.class).putExtra("url", page)).setup().get();
		WebView wv = webOf(act);
		// The activity loads the url extra at once.
		assertEquals(page, shadowOf(wv).getLastLoadedUrl());
		android.webkit.WebViewClient client = shadowOf(wv).getWebViewClient();

		// A same-host page returns false, so the WebView loads it itself and nothing starts.
		assertFalse(client.shouldOverrideUrlLoading(wv, BASE + "pages/c1.html"));
		assertNull(shadowOf(act).getNextStartedActivity());

		String player = "http://video.mthai.com/player.php?id=1Mc1M0";
		// The player URL starts the class held in bPlayerActivity, with that URL as data.
		assertTrue(client.shouldOverrideUrlLoading(wv, player));
		Intent p = shadowOf(act).getNextStartedActivity();
		assertEquals(VDOApp.f.bPlayerActivity.getName(), p.getComponent().getClassName());
		assertEquals(player, p.getDataString());

		// Any other host leaves through ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://other.example/x"));
		Intent out = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://other.example/x", out.getDataString());
		// a foreign page that merely names this host goes out too
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://other.example/x?from=127.0.0.1"));
		assertEquals("http://other.example/x?from=127.0.0.1", shadowOf(act).getNextStartedActivity().getDataString());
	}

	@Test
	public void webViewShowsContentOrClosesWithNeither() {
		BaseWebViewActivity act = Robolectric.buildActivity(BaseWebViewActivity.class,
				new Intent(MxApp.context, BaseWebViewActivity.class).putExtra("content", "<b>hi</b>")).setup().get();
		// A content extra is loaded as data and keeps the activity open.
		assertEquals("<b>hi</b>", shadowOf(webOf(act)).getLastLoadData().data);
		assertFalse(act.isFinishing());

		BaseWebViewActivity none = Robolectric.buildActivity(BaseWebViewActivity.class,
				new Intent(MxApp.context, BaseWebViewActivity.class).putExtra("x", "")).create().get();
		// With neither url nor content, create() alone finishes the activity.
		assertTrue(none.isFinishing());
	}
}
