/*
 * Exercises the app's download screens under Robolectric against a local stub backend: the page
 * viewer that offers links found in a page, the new-download form, the download queue and the
 * tabbed downloads screen. Each test builds an activity from an intent and acts through its views,
 * menus, dialogs and the main looper. It then checks started intents, toasts, stored rows and the
 * files written on disk. Setup waits for the app and its script engine, starts the download
 * service by hand, and gives each test its own folder. Helpers find views, click and idle, read
 * menus and dialog choices, and fetch pager pages by tag.
 */
package com.lorravik.vdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.downloader.DownloadService;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.stubs.BackendServer;
import com.lorravik.test.Wait;
import com.lorravik.vdownload.ui.DownloadNewActivity;
import com.lorravik.vdownload.ui.WebViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	/**
	 * Prefix of every stub URL used below, so expected links are built the same way as the ones
	 * handed to the screens.
	 */
	static final String BASE = BackendServer.BASE_URL;

	@BeforeClass
	public static void backend() {
		// Runs once per class; ready calls start again before every test.
		BackendServer.start();
	}

	/**
	 * Per-test download folder ending in a slash, so a file's path is built as dir + name.
	 */
	String dir;

	@Before
	public void ready() {
		// Keeps thumbnail requests from reaching the network while screens load their images.
		ImageLoader.getInstance().denyNetworkDownloads(true);
		BackendServer.start();
		// Fails the test if the app's start or its script engine is not ready within 15 s; page
		// parsing and the jsRun link below depend on the engine.
		assertTrue(Wait.until(() -> BaseApplication.app.inited && BaseApplication.app.jsEngine != null, 15000));
		// the host creates the service the queue starts; Robolectric does not
		Robolectric.buildService(DownloadService.class, new Intent()).create().startCommand(0, 1);
		// The nanoTime suffix gives every test a fresh folder, so files and sizes from an earlier
		// test are never counted.
		dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "dl" + System.nanoTime()).getPath() + "/";
	}

	/**
	 * Depth-first search that returns the first view, the root included, that is an instance of c,
	 * or null when there is none; used to reach the WebView inside the decor view.
	 */
	static View find(View v, Class<?> c) {
		if (c.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Idles the main looper after the click, so posted work such as toasts, finish and dialogs has
	 * run before the caller asserts.
	 */
	static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String text(Activity act, int id) {
		return ((android.widget.TextView) act.findViewById(id)).getText().toString();
	}

	static void setText(Activity act, int id, String t) {
		((android.widget.TextView) act.findViewById(id)).setText(t);
	}

	/**
	 * Extras the form reads; save_path is always empty here, so the form falls back to its default
	 * or remembered folder.
	 */
	static Intent form(String url, String name, String jsRun) {
		return new Intent().putExtra("url", url).putExtra("file_name", name).putExtra("save_path", "")
				.putExtra("thumbnail", "").putExtra("jsRun", jsRun);
	}

	/** The options menu as the host builds it: its own menu handed to the screen's panel. */
	static Menu menu(Activity act) {
		// The menu is built here and passed to onCreatePanelMenu, which must return true for the
		// menu to be shown.
		Menu m = new com.android.internal.view.menu.MenuBuilder(act);
		assertTrue(act.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m));
		return m;
	}

	/**
	 * Compares with contentEquals because getTitle returns a CharSequence; a missing title fails
	 * the test with that title in the message.
	 */
	static MenuItem item(Menu m, String title) {
		for (int i = 0; i < m.size(); i++)
			if (title.contentEquals(m.getItem(i).getTitle()))
				return m.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Option labels in display order; an index into this array is the position that clickOnItem
	 * expects.
	 */
	static String[] choices(AlertDialog d) {
		android.widget.ListAdapter a = d.getListView().getAdapter();
		String[] s = new String[a.getCount()];
		for (int i = 0; i < s.length; i++)
			s[i] = a.getItem(i).toString();
		return s;
	}

	@Test
	public void pageUrlOffersLinksAndRecordsHistory() {
		String url = BASE + "pages/c1.html";
		WebViewActivity act = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("url", url).putExtra("header", "Clip")).setup().get();
		// The condition never holds, so this simply waits 300 ms for the page load and link
		// extraction to raise the offer dialog; the result is ignored.
		Wait.until(() -> false, 300);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertEquals("[HD, SD]", java.util.Arrays.toString(choices(d)));
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size()); // one offer for one load
		// The history row is keyed by the page URL in video_id.
		assertEquals(1, DbEntry.DbFunc.count(DbHistory.class, "video_id = ?", new String[] { url }));
		// Position 1 is SD in the [HD, SD] list above; the form must then open with that link and
		// the page's title as file name.
		shadowOf(d).clickOnItem(1);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(DownloadNewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(BASE + "media/clip1.mp4", next.getStringExtra("url"));
		assertEquals("Harbour at dawn.mp4", next.getStringExtra("file_name"));
	}

	@Test
	public void downloadActionParsesPageHtml() {
		String url = BASE + "pages/links.html";
		WebViewActivity act = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra(Intent.EXTRA_TEXT, url)).setup().get();
		// Drops dialogs raised while loading, so the latest dialog is the one from the Download
		// action.
		ShadowAlertDialog.reset();
		Menu m = menu(act);
		m.performIdentifierAction(item(m, "Download").getItemId(), 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertEquals("[clip2.mp4, Mountain rain, clip1.mp4]", java.util.Arrays.toString(choices(d)));
		assertEquals(1, DbEntry.DbFunc.count(DbHistory.class, "video_id = ?", new String[] { url }));
		// Position 2 is clip1.mp4, whose link goes through the norange path.
		shadowOf(d).clickOnItem(2);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(BASE + "norange/media/clip1.mp4", next.getStringExtra("url"));
		assertEquals("Clips to download.mp4", next.getStringExtra("file_name"));
		// a direct veoh mp4 link opens a new download instead of the page
		WebView wv = (WebView) find(act.getWindow().getDecorView(), WebView.class);
		// True means the WebView does not load the link itself; the activity starts the form with
		// it instead.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://content.veoh.com/f/v1.mp4?ct=1"));
		next = shadowOf(act).getNextStartedActivity();
		assertEquals(DownloadNewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://content.veoh.com/f/v1.mp4?ct=1", next.getStringExtra("url"));
	}

	@Test
	public void htmlContentWithoutVideoShowsNoVideoDialog() {
		WebViewActivity act = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("content", "<html><body><p>Nothing to see</p></body></html>")).setup().get();
		ShadowAlertDialog.reset();
		Menu m = menu(act);
		m.performIdentifierAction(item(m, "Download").getItemId(), 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(VDOApp._l(R.string.no_video_data), shadowOf(d).getMessage().toString());
		// "1 = 1" counts every row: a page with no video records no history.
		assertEquals(0, DbEntry.DbFunc.count(DbHistory.class, "1 = 1", null));
	}

	@Test
	public void sendWithoutTextClosesCleanly() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Only a subject");
		// Only create is run, because the activity finishes in onCreate when the share has no text
		// to open.
		org.robolectric.android.controller.ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class, send).create();
		assertTrue(c.get().isFinishing());
		// the host throws SuperNotCalledException when onDestroy does not reach Activity.onDestroy
		org.robolectric.util.ReflectionHelpers.setField(c.get(), "mCalled", false);
		c.destroy();
		assertTrue((Boolean) org.robolectric.util.ReflectionHelpers.getField(c.get(), "mCalled"));
	}

	@Test
	public void formAddsToQueueDownloadsNowAndRemembersFolder() {
		Activity act = Robolectric.buildActivity(DownloadNewActivity.class,
				form(BASE + "media/clip2.mp4", "Street drummers.mp4", "")).setup().get();
		assertEquals(BASE + "media/clip2.mp4", text(act, R.id.edt_url));
		assertEquals("Street drummers.mp4", text(act, R.id.edt_filename));
		assertEquals(DownloadEntry.DEFAULT_PATH, text(act, R.id.edt_path));
		setText(act, R.id.edt_path, dir);
		click(act, R.id.btn_add);
		// Adding shows a toast, finishes the form and stores the folder under downloadFolder.
		assertEquals(VDOApp._l(R.string.download_added), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
		assertEquals(dir, MxApp.prefs.getString("downloadFolder", ""));
		// History gets the entry once its download completes; the stub serves 8000 bytes for
		// clip2.
		assertTrue(Wait.until(() -> VDOApp.f.queue.mHistory.size() == 1, 15000));
		assertEquals(8000, new java.io.File(dir + "Street drummers.mp4").length());
		// Status 2 marks finished rows.
		assertEquals(1, new DownloadEntry().dbGet("status = ?", new String[] { "2" }).size());
		// A second form with an empty name takes the name from the URL's last path segment and the
		// path from the remembered folder.
		Activity again = Robolectric.buildActivity(DownloadNewActivity.class, form(BASE + "media/clip3.mp4", "", "")).setup().get();
		assertEquals(dir, text(again, R.id.edt_path));
		assertEquals("clip3.mp4", text(again, R.id.edt_filename));
	}

	@Test
	public void formRefusedAtQueueLimitAndCancelOpensTheLink() {
		Activity act = Robolectric.buildActivity(DownloadNewActivity.class,
				form(BASE + "media/clip3.mp4", "", "api_video('c2').video_link_sd")).setup().get();
		// Five queued entries reach the limit of 5 shown in the queue header, so the form's add is
		// refused and the form stays open.
		for (int i = 0; i < 5; i++)
			VDOApp.f.queue.addToQueue(BASE + "media/clip3.mp4", dir, "q" + i + ".mp4", "", "");
		click(act, R.id.btn_add);
		assertEquals(VDOApp._l(R.string.download_queue_limit_exceed), ShadowToast.getTextOfLatestToast());
		assertTrue(!act.isFinishing());
		assertEquals(5, VDOApp.f.queue.mDownloadQueue.size());
		click(act, R.id.btn_cancel);
		// Cancel opens the form's link through the intent's data.
		assertEquals(BASE + "media/clip3.mp4", shadowOf(act).getNextStartedActivity().getDataString());
		// an empty link is first computed from jsRun
		setText(act, R.id.edt_url, "");
		// With the field empty, jsRun api_video('c2').video_link_sd yields the clip2 link.
		click(act, R.id.btn_cancel);
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(BASE + "media/clip2.mp4", view.getDataString());
	}

	@Test
	public void frameworkFormQueuesWithoutStarting() {
		// The downloader package's form, which has a chk_download box.
		Activity act = Robolectric.buildActivity(com.lorravik.downloader.ui.DownloadNewActivity.class,
				form(BASE + "media/clip3.mp4", "", "")).setup().get();
		assertEquals("clip3.mp4", text(act, R.id.edt_filename));
		setText(act, R.id.edt_path, dir);
		((android.widget.CheckBox) act.findViewById(R.id.chk_download)).setChecked(false);
		// With the box unchecked the entry is queued with status 0 and nothing is made the current
		// download.
		click(act, R.id.btn_add);
		assertTrue(act.isFinishing());
		assertEquals(1, VDOApp.f.queue.mDownloadQueue.size());
		assertEquals(null, VDOApp.f.queue.mCurrentDownload);
		assertEquals(0, VDOApp.f.queue.mDownloadQueue.get(0)._status);
		click(act, R.id.btn_cancel);
		// This form's Cancel starts no activity.
		assertEquals(null, shadowOf(act).getNextStartedActivity());
	}

	/**
	 * FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; the lookup
	 * gives null for a page not yet created, and the unchecked cast takes the caller's expected
	 * type.
	 */
	static <T> T page(android.support.v4.app.FragmentActivity act, int i) {
		@SuppressWarnings("unchecked")
		T f = (T) act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
		return f;
	}

	/** The context menu of a list row, as a long press shows it; picks the item of that title. */
	static void contextPick(android.widget.ListView list, int pos, String title) {
		// Lays out the rows so getChildAt(pos) returns a view.
		shadowOf(list).populateItems();
		ShadowAlertDialog.reset();
		list.showContextMenuForChild(list.getChildAt(pos));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("context menu", menu);
		// Picks by title, so the test does not depend on where the item sits in the menu.
		shadowOf(menu).clickOnItem(java.util.Arrays.asList(choices(menu)).indexOf(title));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Status is set before dbAdd so the row is stored with it: 0 waits in the queue, 2 is
	 * finished.
	 */
	DownloadEntry stored(String name, int status) {
		DownloadEntry d = new DownloadEntry(BASE + "media/" + name, dir, name, "", "");
		d._status = status;
		d.dbAdd();
		return d;
	}

	@Test
	public void downloadsScreenTabsButtonAndMenus() throws Exception {
		stored("clip3.mp4", 0);
		DownloadEntry done = stored("clip2.mp4", 2);
		new java.io.File(dir).mkdirs();
		// 8000 bytes is the stub's clip2 size, so the finished entry has a whole file.
		java.nio.file.Files.write(new java.io.File(dir + "clip2.mp4").toPath(), new byte[8000]);
		com.lorravik.vdownload.ui.DownloaderActivity act = Robolectric.buildActivity(com.lorravik.vdownload.ui.DownloaderActivity.class).setup().get();
		ActionBar bar = act.getSupportActionBar();
		// The tabs appear asynchronously; the test waits up to 15 s for all three.
		assertTrue(Wait.until(() -> bar.getTabCount() == 3, 15000));
		assertEquals("Download Queue Downloaded", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText() + " " + bar.getTabAt(2).getText());
		com.lorravik.vdownload.ui.DownloadEntryFragment queue = page(act, 1);
		android.widget.ListView list = queue.getListView();
		// Position 0 of the queue list is a header entry whose custom text shows the limit of 5;
		// queue rows start at position 1.
		assertEquals(VDOApp._l(R.string.download_queue_limit) + " : 5", ((DownloadEntry) list.getItemAtPosition(0)).custom);
		// the header row's view, recycled for a queue row, shows the row's details again
		View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.url).getVisibility());
		// a queue row's click shows its menu
		shadowOf(list).populateItems();
		ShadowAlertDialog.reset();
		// A plain click shows the same options as the long-press context menu picked from next.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("[Resume, Open in browser, Restart, Remove]", java.util.Arrays.toString(choices(ShadowAlertDialog.getLatestAlertDialog())));
		contextPick(list, 1, "Open in browser");
		assertEquals(BASE + "media/clip3.mp4", shadowOf(act).getNextStartedActivity().getDataString());
		// the current tab resumes the queue head
		com.lorravik.vdownload.ui.CurrentDownloadFragment current = page(act, 0);
		android.widget.Button b = (android.widget.Button) current.getView().findViewById(R.id.button);
		assertEquals("Resume", b.getText().toString());
		// Resume downloads clip3, the queue head: history grows to 2, the file reaches the stub's
		// 5000 bytes and the button turns to Open file.
		b.performClick();
		assertTrue(Wait.until(() -> VDOApp.f.queue.mHistory.size() == 2, 15000));
		assertEquals(5000, new java.io.File(dir + "clip3.mp4").length());
		assertEquals("Open file", b.getText().toString());
		// history: remove without the file
		bar.selectTab(bar.getTabAt(2));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		com.lorravik.vdownload.ui.DownloadEntryFragment history = page(act, 2);
		// Newest first: clip3 sits at index 0 of history, so the row at position 1 is the stored
		// clip2.
		assertEquals("clip3.mp4", VDOApp.f.queue.mHistory.get(0)._save_file_name);
		contextPick(history.getListView(), 1, "Remove");
		// The negative button removes the entry but keeps its file, as the checks on clip2.mp4 and
		// its row show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(VDOApp._l(R.string.history_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(1, VDOApp.f.queue.mHistory.size());
		assertTrue(new java.io.File(dir + "clip2.mp4").exists());
		assertEquals(0, new DownloadEntry().dbGet("id = ?", new String[] { "" + done._id }).size());
	}

	@Test
	public void queueKeepsRunningDownloadWhenFormReloadsIt() {
		DownloadEntry first = new DownloadEntry(BASE + "media/clip3.mp4", dir, "clip3.mp4", "", "");
		// One minute older, so this entry orders ahead of clip1_hd in the queue.
		first._time -= 60000;
		first.dbAdd();
		stored("clip1_hd.mp4", 0);
		com.lorravik.vdownload.ui.DownloaderActivity act = Robolectric.buildActivity(com.lorravik.vdownload.ui.DownloaderActivity.class).setup().get();
		assertTrue(Wait.until(() -> act.getSupportActionBar().getTabCount() == 3, 15000));
		android.widget.ListView list = ((com.lorravik.vdownload.ui.DownloadEntryFragment) page(act, 1)).getListView();
		// Resume on the second queue row; the main looper is not run again until the form has added
		shadowOf(list).populateItems();
		// Row 2 is clip1_hd, after the header and clip3; item 0 of the menu is Resume.
		list.showContextMenuForChild(list.getChildAt(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("clip1_hd.mp4", VDOApp.f.queue.mCurrentDownload._save_file_name);
		// Only created, so the form is not resumed while the queue keeps running.
		Activity form = Robolectric.buildActivity(DownloadNewActivity.class, form(BASE + "media/clip2.mp4", "", "")).create().get();
		// Status 1 shows clip1_hd is still downloading when the form adds clip2.
		assertEquals(1, VDOApp.f.queue.mCurrentDownload._status);
		setText(form, R.id.edt_path, dir);
		form.findViewById(R.id.btn_add).performClick();
		assertTrue(Wait.until(() -> {
			// Each check idles one second of the main looper, so posted work runs; the wait ends
			// when all three are finished and the queue is empty.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			return VDOApp.f.queue.mHistory.size() == 3 && VDOApp.f.queue.mDownloadQueue.isEmpty();
		}, 20000));
		// each file once and whole, the waiting one included
		String[] files = new java.io.File(dir).list();
		java.util.Arrays.sort(files);
		assertEquals("[clip1_hd.mp4, clip2.mp4, clip3.mp4]", java.util.Arrays.toString(files));
		// Sizes match what the stub serves for each clip, showing each file was written whole and
		// only once.
		assertEquals(12000, new java.io.File(dir + "clip1_hd.mp4").length());
		assertEquals(8000, new java.io.File(dir + "clip2.mp4").length());
		assertEquals(5000, new java.io.File(dir + "clip3.mp4").length());
	}

	@Test
	public void frameworkDownloadsScreenOpensLastFileAndDownloadsAgain() throws Exception {
		// A single finished entry with its file on disk makes the current tab offer Open file.
		stored("clip2.mp4", 2);
		new java.io.File(dir).mkdirs();
		java.nio.file.Files.write(new java.io.File(dir + "clip2.mp4").toPath(), new byte[10]);
		com.lorravik.downloader.ui.DownloaderActivity act = Robolectric.buildActivity(com.lorravik.downloader.ui.DownloaderActivity.class).setup().get();
		ActionBar bar = act.getSupportActionBar();
		assertTrue(Wait.until(() -> bar.getTabCount() == 3, 15000));
		com.lorravik.downloader.ui.CurrentDownloadFragment current = page(act, 0);
		android.widget.Button b = (android.widget.Button) current.getView().findViewById(R.id.button);
		assertEquals("Open file", b.getText().toString());
		b.performClick();
		Intent open = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(dir + "clip2.mp4", open.getData().getPath());
		bar.selectTab(bar.getTabAt(2));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		com.lorravik.downloader.ui.DownloadEntryFragment history = page(act, 2);
		// Download again takes the entry out of history, puts it back in the queue and deletes its
		// old file.
		contextPick(history.getListView(), 0, "Download again");
		assertEquals(0, VDOApp.f.queue.mHistory.size());
		assertEquals(1, VDOApp.f.queue.mDownloadQueue.size());
		assertEquals("clip2.mp4", VDOApp.f.queue.mDownloadQueue.get(0)._save_file_name);
		assertTrue(!new java.io.File(dir + "clip2.mp4").exists());
		// queue menu: remove
		bar.selectTab(bar.getTabAt(1));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		com.lorravik.downloader.ui.DownloadEntryFragment queue = page(act, 1);
		// Queue position 1 is the first row after the header.
		contextPick(queue.getListView(), 1, "Remove");
		assertEquals(0, VDOApp.f.queue.mDownloadQueue.size());
		// Removing leaves no DownloadEntry rows in the database.
		assertEquals(0, new DownloadEntry().dbGetAll().size());
	}
}
