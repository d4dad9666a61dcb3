/*
 * Checks the settings screen under Robolectric: which entries it shows, what each entry's click
 * starts or changes, and the toasts it shows. Before each test it waits for the app's store
 * object, and after each it restores storeEnable and downloaderEnable, so a test that flips them
 * leaves the next one unaffected. click finds the list row holding a preference by identity,
 * performs an item click and idles the main looper; next fails when no activity was started. Data
 * effects are read straight from the app's database through count.
 */
package com.lorravik.vdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorravik.common.MxApp;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.mx2video.BaseStoreUtil;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.stubs.BackendServer;
import com.lorravik.test.Wait;
import com.lorravik.vdownload.ui.PreferenceActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@BeforeClass
	public static void backend() throws Exception {
		// The stub backend serves the script calls and thumbnails some tests use.
		BackendServer.start();
	}

	@Before
	public void appStarted() {
		// the app makes its store once its start has run on the main looper
		assertTrue(Wait.until(() -> VDApp.f.store != null, 15000));
	}

	@After
	public void settingsBack() {
		// Puts back the values that store and downloader tests change.
		VDOApp.set("storeEnable", false);
		VDOApp.set("downloaderEnable", true);
	}

	static PreferenceActivity open() {
		return Robolectric.buildActivity(PreferenceActivity.class).setup().get();
	}

	/** Clicks the entry's row in the settings list. */
	static void click(PreferenceActivity act, String key) {
		// Rows are matched by identity with the screen's own Preference objects; an entry removed
		// from the screen has no row and fails the test.
		Preference p = act.findPreference(key);
		ListView lv = act.getListView();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) == p) {
				lv.performItemClick(null, i, a.getItemId(i));
				// Idling lets the click's posted work, such as dialogs and toasts, run before the
				// caller checks.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	static Intent next(PreferenceActivity act) {
		Intent i = shadowOf(act).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	/**
	 * Reads the first column of the first row; meant for COUNT(*) queries, which always return one
	 * row.
	 */
	static int count(String sql) {
		Cursor c = MxApp.db.getReadableDatabase().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void opensWithoutNotificationOrStoreAndFillsThemeLists() {
		PreferenceActivity act = open();
		assertNotNull(act.findPreference("history_clear"));
		assertNull(act.findPreference("notification_cat"));
		assertNull(act.findPreference("enableNotification"));
		assertNull(act.findPreference("store_cat"));

		BaseStoreUtil s = VDApp.f.store;
		ListPreference bar = (ListPreference) act.findPreference("currentThemeActionBar");
		// One entry per theme plus a leading None entry with an empty value.
		assertEquals(s.themeActionbar.size() + 1, bar.getEntries().length);
		assertEquals("None", bar.getEntries()[0]);
		assertEquals("", bar.getEntryValues()[0]);
		for (int i = 1; i < bar.getEntries().length; i++)
			assertEquals(s.themeActionbar.get(bar.getEntryValues()[i].toString()).title, bar.getEntries()[i]);
		ListPreference bg = (ListPreference) act.findPreference("currentThemeBackground");
		assertEquals(s.themeBackground.size() + 1, bg.getEntryValues().length);
		for (int i = 1; i < bg.getEntries().length; i++)
			assertEquals(s.themeBackground.get(bg.getEntryValues()[i].toString()).title, bg.getEntries()[i]);
	}

	@Test
	public void aboutRateAndVitamioOpenTheMarket() {
		PreferenceActivity act = open();
		click(act, "about");
		Intent i = next(act);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://search?q=Lorravik", i.getDataString());

		click(act, "rate");
		assertEquals("market://details?id=com.lorravik.vdownload", next(act).getDataString());

		// the plug-in is not installed: its compatible package is offered
		click(act, "vitamio_install");
		i = next(act);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=io.vov.vitamio", i.getDataString());
	}

	@Test
	public void feedbackShowsReportDialogThenEmail() {
		PreferenceActivity act = open();
		click(act, "feedback");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("Help", shadowOf(dlg).getTitle().toString());
		// Nothing is started until a dialog button is pressed.
		assertNull(shadowOf(act).getNextStartedActivity());

		// The negative button leads to the mail chooser.
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = next(act);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[Feedback] VDownload", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void shareOpensChooserAndTellsStoreAfterAMinute() {
		final String[] action = new String[1];
		// Replaces the store so the reported action name can be read.
		VDApp.f.store = new BaseStoreUtil() {
			@Override
			public void userAction(String a, String data) {
				action[0] = a;
			}
		};
		PreferenceActivity act = open();
		click(act, "share");
		Intent chooser = next(act);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());

		// The report is delayed by a minute: nothing after 59 s, the share action at 60 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(action[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("share", action[0]);
	}

	@Test
	public void historyClearEmptiesHistory() {
		new DbHistory("web", "c1", "Clip one", "http://127.0.0.1:18765/pages/one.html", "http://127.0.0.1:18765/thumbs/c1.png").insertOrUpdate();
		assertEquals(1, count("SELECT COUNT(*) FROM history"));
		PreferenceActivity act = open();
		click(act, "history_clear");
		assertEquals(0, count("SELECT COUNT(*) FROM history"));
		assertEquals("History deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadHistoryClearDropsFinishedRowsAndQueueHistory() {
		// One finished entry and one pending; downloadQueueInit loads them, putting only the
		// finished one in history.
		DownloadEntry done = new DownloadEntry("http://127.0.0.1:18765/media/clip1.mp4", "", "one.mp4");
		done._status = 2;
		done.dbAdd();
		new DownloadEntry("http://127.0.0.1:18765/media/clip2.mp4", "", "two.mp4").dbAdd();
		VDApp.f.downloadQueueInit();
		assertEquals(1, VDApp.f.queue.mHistory.size());

		PreferenceActivity act = open();
		click(act, "download_history_clear");
		// Only finished rows are deleted; the pending row stays.
		assertEquals(0, count("SELECT COUNT(*) FROM " + DownloadEntry.TABLE_NAME + " WHERE status = 2"));
		assertEquals(1, count("SELECT COUNT(*) FROM " + DownloadEntry.TABLE_NAME));
		assertTrue(VDApp.f.queue.mHistory.isEmpty());
		assertEquals("History deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadHistoryEntryGoneWhenDownloaderOff() {
		VDOApp.set("downloaderEnable", false);
		PreferenceActivity act = open();
		// The entry is removed from the screen while the downloader is off.
		assertNull(act.findPreference("download_history_clear"));
	}

	@Test
	public void cacheClearEmptiesScriptAndImageCaches() throws Exception {
		final BaseApplication app = BaseApplication.app;
		// The script engine must be ready before jsRun.
		Wait.offMain(() -> {
			app.waitJsReady();
			return null;
		}, 15000);
		app.jsRun("api_frontpage()", true);
		// Counts the keys of lawn.cache; the frontpage call leaves exactly one.
		String size = "(function(){var n=0;for(var k in lawn.cache)n++;return n;})()";
		assertEquals(1, app.jsRun(size, true).get("data").getAsInt());
		ImageLoader il = ImageLoader.getInstance();
		// Fills both image caches, so the clear can be seen in memory and on disk.
		il.getMemoryCache().put("thumb", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		il.getDiskCache().save("http://127.0.0.1:18765/thumbs/c1.png", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
		File cached = il.getDiskCache().get("http://127.0.0.1:18765/thumbs/c1.png");
		assertTrue(cached.exists());

		PreferenceActivity act = open();
		click(act, "cache_clear");
		assertEquals(0, app.jsRun(size, true).get("data").getAsInt());
		assertNull(il.getMemoryCache().get("thumb"));
		assertFalse(cached.exists());
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupImportRestoresWhatExportWrote() {
		// Values are saved, exported, changed and history deleted; import must then bring back the
		// saved ones.
		MxApp.prefs.edit().putString("currentThemeActionBar", "actionbar_blue").putInt("app_open_count", 7).commit();
		new DbHistory("web", "c1", "Clip one", "http://127.0.0.1:18765/pages/one.html", "http://127.0.0.1:18765/thumbs/c1.png").insertOrUpdate();
		PreferenceActivity act = open();
		click(act, "backup_export");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		MxApp.prefs.edit().putString("currentThemeActionBar", "").putInt("app_open_count", 9).commit();
		VDOApp.db.deleteAllHistory();
		// Reset so the toast checked next is the one from import.
		ShadowToast.reset();
		click(act, "backup_import");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("actionbar_blue", MxApp.prefs.getString("currentThemeActionBar", null));
		assertEquals(7, MxApp.prefs.getInt("app_open_count", 0));
		assertEquals(1, count("SELECT COUNT(*) FROM history"));
	}

	@Test
	public void backupImportWithNothingSavedShowsError() {
		// No export has run in this test, so import has nothing to read and shows Error.
		PreferenceActivity act = open();
		click(act, "backup_import");
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeSectionShowsGoldAndRefreshesUnpaid() {
		VDOApp.set("storeEnable", true);
		PreferenceActivity act = open();
		Preference gold = act.findPreference("store_gold");
		// Before a refresh the title reads "Gold :0"; after store_refresh it becomes "Your Gold :
		// 0".
		assertEquals("Gold :0", gold.getTitle().toString());
		// donate is removed in this app
		assertNull(act.findPreference("store_donate"));

		click(act, "store_open");
		assertEquals("Gold : 0", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Opening the store and getting gold both show the current balance as a toast.
		click(act, "store_get_gold");
		assertEquals("Gold : 0", ShadowToast.getTextOfLatestToast());

		click(act, "store_refresh");
		assertEquals("Data updated", ShadowToast.getTextOfLatestToast());
		assertEquals("Your Gold : 0", act.findPreference("store_gold").getTitle().toString());
	}
}
