/*
 * Starts the main screen against the loopback backend and checks the start-up state. It checks the
 * application and database classes, the database name and the history fragment class, then that
 * two action bar tabs appear. It also checks that the splash dialog was shown and has closed, and
 * that the seeded favourites fill the list. Network image downloads are refused first, so list
 * icons are not fetched from outside.
 */
package com.lorravik.vdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.stubs.BackendServer;
import com.lorravik.test.Wait;
import com.lorravik.vdownload.ui.FavoriteFragment;
import com.lorravik.vdownload.ui.HistoryFragment;
import com.lorravik.vdownload.ui.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@BeforeClass
	public static void backend() throws Exception {
		BackendServer.start();
	}

	@Test
	public void startShowsTabsAndSeededFavourites() {
		ImageLoader.getInstance().denyNetworkDownloads(true);
		assertTrue(BaseApplication.app instanceof MyApplication);
		assertTrue(MxApp.db instanceof DbHandler);
		assertEquals("TVTH", MxApp.db.getDatabaseName());
		assertEquals(HistoryFragment.class, VDApp.f.bClipHistoryFragment);

		final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ActionBar bar = act.getSupportActionBar();
		// Tabs are added asynchronously, so the test idles until both exist.
		assertTrue(Wait.until(() -> bar.getTabCount() == 2, 15000));
		assertEquals("Favourites", bar.getTabAt(0).getText().toString());
		assertEquals("History", bar.getTabAt(1).getText().toString());
		// the splash (the one plain dialog; alerts are AlertDialogs) is gone
		int splash = 0;
		// ShadowDialog keeps every dialog shown so far, including dismissed ones; exactly one of
		// them is not an AlertDialog, and it must be hidden now.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!(d instanceof AlertDialog)) {
				splash++;
				assertFalse(d.isShowing());
			}
		}
		assertEquals(1, splash);

		// The tag android:switcher:<pager id>:0 names the fragment at the pager's first position.
		final FavoriteFragment fav = (FavoriteFragment) act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + com.lorravik.vdownload.R.id.pager + ":0");
		assertTrue(Wait.until(() -> fav.getListView().getCount() > 0, 15000));
		ListView list = fav.getListView();
		// 40 seeded favourites are expected, with Dailymotion at row 1, and seeding leaves
		// dbVersion stored as 2.
		assertEquals(40, list.getCount());
		assertEquals("Dailymotion", ((DbFavorite) ((ListEntry) list.getItemAtPosition(1)).getTag())._title);
		assertEquals(2, MxApp.prefs.getInt("dbVersion", 0));
	}
}
