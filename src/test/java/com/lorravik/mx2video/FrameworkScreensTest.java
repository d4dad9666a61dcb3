/*
 * Drives the shared framework's screens, download panel, notification services and favourite
 * updates under Robolectric against the local backend stub. engineReady runs before each test: it
 * starts the stub, stops the image loader from fetching over the network, and blocks until the app
 * is initialised and its script engine is ready. Fragments are attached to an activity's content
 * view through host, and panel buttons are found by their label through button. Services that an
 * activity starts are created by hand from the recorded intent, because Robolectric does not
 * create them itself. Most waits poll with a 15 s limit.
 */
package com.lorravik.mx2video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.ActionBar;
import com.lorravik.common.BaseNotifyService;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.db.DbFavorite;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.downloader.ui.DownloaderActivity;
import com.lorravik.mx2video.ui.BaseMainActivity;
import com.lorravik.mx2video.ui.BaseTabActivity;
import com.lorravik.mx2video.ui.SimpleTabActivity;
import com.lorravik.mx2video.ui.old.BaseClipHistoryFragment;
import com.lorravik.mx2video.ui.old.BasePlayerActivity;
import com.lorravik.stubs.BackendServer;
import com.lorravik.test.Wait;
import com.lorravik.vdownload.NotifyService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FrameworkScreensTest {

	@Before
	public void engineReady() {
		BackendServer.start();
		ImageLoader.getInstance().denyNetworkDownloads(true);
		assertTrue(Wait.until(() -> BaseApplication.app.inited && BaseApplication.app.jsEngine != null, 15000));
		// waitJsReady is called through Wait.offMain, also with a 15 s limit.
		Wait.offMain(() -> {
			BaseApplication.app.waitJsReady();
			return true;
		}, 15000);
	}

	static void host(FragmentActivity act, android.support.v4.app.Fragment f) {
		// Commit alone is asynchronous. Executing pending transactions makes the fragment and its
		// list exist before the test goes on.
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		act.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void clipHistoryListsOpensAndFilters() {
		// the framework's own app: BaseDbHandler's history, played by the old player
		VDOApp.init(MxApp.context);
		// Uses the old player so that the click's intent names BasePlayerActivity.
		VDOApp.f.bPlayerActivity = BasePlayerActivity.class;
		// c1 is stored with position 5000 and c2 with 0, so the position extra shows whose history
		// row was read.
		VDOApp.db.addHistory(new BaseDbHandler.History("c1", "Harbour at dawn", "", 5000));
		VDOApp.db.addHistory(new BaseDbHandler.History("c2", "Street drummers", "", 0));

		SimpleTabActivity act = Robolectric.buildActivity(SimpleTabActivity.class).setup().get();
		BaseClipHistoryFragment f = new BaseClipHistoryFragment();
		android.os.Bundle b = new android.os.Bundle();
		b.putInt("id", 3);
		f.setArguments(b);
		host(act, f);
		// The list fills asynchronously and is expected to hold exactly the two stored entries.
		assertTrue(Wait.until(() -> f.getListView().getCount() == 2, 15000));

		ListView list = f.getListView();
		// The row order is not assumed, so the row is found by its label.
		int row = "Harbour at dawn".equals(((ListEntry) list.getItemAtPosition(0)).getLabel()) ? 0 : 1;
		shadowOf(list).performItemClick(row);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(BasePlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("c1", i.getStringExtra("code"));
		assertEquals("Harbour at dawn", i.getStringExtra("header"));
		// the player reads the watched position back
		assertEquals(5000, i.getExtras().getInt("position"));

		((ListEntry.ListAdapter) f.getListAdapter()).getFilter().filter("drum");
		assertTrue(Wait.until(() -> list.getCount() == 1, 15000));
		assertEquals("Street drummers", ((ListEntry) list.getItemAtPosition(0)).getLabel());
	}

	@Test
	public void simpleTabsSwitchTheirViews() {
		SimpleTabActivity act = Robolectric.buildActivity(SimpleTabActivity.class).setup().get();
		ViewAnimator host = (ViewAnimator) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		// Two child views, so tab positions 0 and 1 map to the animator's children 0 and 1.
		host.addView(new TextView(act));
		host.addView(new TextView(act));
		act.addTab("One", 0);
		act.addTab("Two", 1);
		ActionBar bar = act.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, host.getDisplayedChild());
		bar.selectTab(bar.getTabAt(0));
		assertEquals(0, host.getDisplayedChild());
	}

	/** The main screen asks an outside version service over https; no test may reach it. */
	@Test
	public void mainAndTabScreensStartedDirectlyShowTheirTabs() {
		BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		ActionBar bar = main.getSupportActionBar();
		// The tabs arrive asynchronously; three are expected, in the order feature, category,
		// history.
		assertTrue(Wait.until(() -> bar.getTabCount() == 3, 15000));
		assertEquals(MxApp._l(R.string.feature), bar.getTabAt(0).getText());
		assertEquals(MxApp._l(R.string.category), bar.getTabAt(1).getText());
		assertEquals(MxApp._l(R.string.history), bar.getTabAt(2).getText());

		BaseTabActivity tabs = Robolectric.buildActivity(BaseTabActivity.class).setup().get();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, tabs.getSupportActionBar().getNavigationMode());
		// the splash goes once the engine is ready
		assertTrue(Wait.until(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 15000));
	}

	/**
	 * Depth-first search for the first Button whose text is exactly this string; returns null if
	 * none matches.
	 */
	static Button button(ViewGroup g, String text) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
			// A matching child group is searched twice: once to test it, once to return its match.
			if (v instanceof ViewGroup && button((ViewGroup) v, text) != null) return button((ViewGroup) v, text);
		}
		return null;
	}

	@Test
	public void downloaderTabsAndTestPanelActOnTheQueue() {
		DownloaderActivity act = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
		assertTrue(Wait.until(() -> act.getSupportActionBar().getTabCount() == 3, 15000));
		DownloaderActivity.DownloadTestFragment panel = new DownloaderActivity.DownloadTestFragment();
		host(act, panel);
		ViewGroup root = (ViewGroup) panel.getView();
		// Downloads go under the activity's cache directory, with a trailing slash for name
		// appending.
		String dir = new File(act.getCacheDir(), "dl").getPath() + "/";
		assertTrue(VDOApp.f.queue.addToQueue(PlayerJobsTest.BASE + "media/clip2.mp4", dir, "two.mp4", "", ""));

		// the host creates the download service the queue started
		Intent started = shadowOf(act.getApplication()).getNextStartedService();
		Robolectric.buildService(com.lorravik.downloader.DownloadService.class, started).create();
		button(root, "Start").performClick();
		// Each action confirms itself with a toast. Start sets a current download and Pause clears
		// it again.
		assertTrue(ShadowToast.showedToast("Start "));
		assertNotNull(VDOApp.f.queue.mCurrentDownload);
		button(root, "Pause").performClick();
		assertTrue(ShadowToast.showedToast("Stop "));
		assertNull(VDOApp.f.queue.mCurrentDownload);

		button(root, "Delete All Data").performClick();
		assertTrue(ShadowToast.showedToast("Deleted All"));
		// Delete All Data empties both the in-memory queue and the stored rows.
		assertEquals(0, VDOApp.f.queue.mDownloadQueue.size());
		assertEquals(0, new DownloadEntry().dbGet("1", null).size());

		// Delete File deletes every queued entry
		for (String n : new String[] { "2", "3" })
			assertTrue(VDOApp.f.queue.addToQueue(PlayerJobsTest.BASE + "media/clip" + n + ".mp4", dir, n + ".mp4", "", ""));
		button(root, "Delete File").performClick();
		assertEquals(0, VDOApp.f.queue.mDownloadQueue.size());
	}

	@Test
	public void notifyServiceStartsAndStops() {
		SimpleTabActivity act = Robolectric.buildActivity(SimpleTabActivity.class).setup().get();
		// Start and stop are checked only through the intents the application records.
		VDOApp.f.startNotifyService(act);
		assertEquals(NotifyService.class.getName(), shadowOf(act.getApplication()).getNextStartedService().getComponent().getClassName());
		VDOApp.f.stopNotifyService(act);
		assertEquals(NotifyService.class.getName(), shadowOf(act.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Counts updateNotification calls instead of posting notifications, so the loop's rhythm can
	 * be measured.
	 */
	public static class CountingService extends BaseNotifyService {
		static final AtomicInteger calls = new AtomicInteger();

		@Override
		public void updateNotification() {
			calls.incrementAndGet();
		}
	}

	@Test
	public void notifyLoopUpdatesAtItsIntervalOnlyWhenEnabled() throws Exception {
		CountingService.calls.set(0);
		// Sets the interval preference to the string "1" and turns notifications on; at least two
		// calls are expected within 5 s.
		MxApp.prefs.edit().putString("notificationTime", "1").putBoolean("enableNotification", true).commit();
		ServiceController<CountingService> c = Robolectric.buildService(CountingService.class).create().startCommand(0, 1);
		assertTrue(Wait.until(() -> CountingService.calls.get() >= 2, 5000));

		MxApp.prefs.edit().putBoolean("enableNotification", false).commit();
		// The 1.2 s pause lets a round already in progress finish. After that, no further call may
		// arrive within 2.2 s.
		Thread.sleep(1200);
		int n = CountingService.calls.get();
		Thread.sleep(2200);
		assertEquals(n, CountingService.calls.get());
		c.destroy();
	}

	@Test
	public void favouriteUpdateStoresNewerChaptersAndNotifies() {
		// The favourite starts at chapter 1, and the stub's data is expected to report chapter 2
		// as the newest.
		DbFavorite.addFavorite("sea-tales", "Sea Tales", "sea-tales-1", "Sea Tales 1", 1, "");
		Wait.offMain(() -> {
			DbFavorite.updateLastChapterAll();
			return true;
		}, 15000);
		// The row is looked up by its stub, and the update is asynchronous, so the test polls
		// until the last chapter id becomes 2.
		assertTrue(Wait.until(() -> ((DbFavorite) DbEntry.DbFunc.get1(DbFavorite.class, "stub = ?", new String[] { "sea-tales" }))._chapter_last_id == 2, 15000));
		DbFavorite d = (DbFavorite) DbEntry.DbFunc.get1(DbFavorite.class, "stub = ?", new String[] { "sea-tales" });
		assertEquals("sea-tales-2", d._chapter_last_stub);
		assertEquals("Sea Tales 2", d._chapter_last_title);
		NotificationManager nm = (NotificationManager) MxApp.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The new-episode notice is posted with id 1, and its text is the new chapter's title
		// followed by a space.
		assertEquals("New episode released!", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());
		assertEquals("Sea Tales 2 ", shadowOf(shadowOf(nm).getNotification(1)).getContentText());

		// nothing newer the next time: no new notice
		nm.cancelAll();
		Wait.offMain(() -> {
			DbFavorite.updateLastChapterAll();
			return true;
		}, 15000);
		// The condition is never true, so this just waits a full second in which a late notice
		// could still be posted.
		Wait.until(() -> false, 1000);
		assertFalse(shadowOf(nm).getAllNotifications().size() > 0);
	}
}
