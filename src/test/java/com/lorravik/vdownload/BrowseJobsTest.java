/*
 * Robolectric tests of the browse and download screens against the loopback backend. They cover
 * favourites and history, URL entry, the web view menu, start-up alerts, the main and downloader
 * menus, the rate and like prompts, and themes from the settings. start sets up a screen and, for
 * the three tabbed screens, waits for at least two action bar tabs. tab and loaded find a pager
 * fragment and wait until its list reaches an exact count with rows laid out. Menu helpers build
 * the options menu as the window does and click items by localised title. Navigation is checked
 * through the next started intent.
 */
package com.lorravik.vdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.BaseStoreUtil;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mx2video.ui.BaseListFragment;
import com.lorravik.stubs.BackendServer;
import com.lorravik.test.Wait;
import com.lorravik.vdownload.ui.BrowseActivity;
import com.lorravik.vdownload.ui.DownloaderActivity;
import com.lorravik.vdownload.ui.MainActivity;
import com.lorravik.vdownload.ui.PreferenceActivity;
import com.lorravik.vdownload.ui.WebViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
	static final String BASE = "http://127.0.0.1:18765/";

	@BeforeClass
	public static void backend() throws Exception {
		BackendServer.start();
	}

	@Before
	public void noOutsideImages() {
		BackendServer.start(); // again: the port may have been held by another run that has ended
		ImageLoader.getInstance().denyNetworkDownloads(true);
	}

	/** The options menu as the window builds it: the screen's onCreatePanelMenu on a real menu. */
	static MenuBuilder optionsMenu(Activity act) {
		// onCreatePanelMenu and then onPreparePanel (with a null view) follow the
		// create-then-prepare order, so items set up during preparation are present.
		MenuBuilder menu = new MenuBuilder(act);
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		act.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Clicks the item titled title (inside the sub-menu anchored at subId when subId != 0). */
	static void click(MenuBuilder menu, int subId, int title) {
		android.view.Menu m = menu;
		// If several items have subId, the last one with a sub-menu wins; with subId 0 or no match
		// the top-level menu is searched.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getItemId() == subId && menu.getItem(i).hasSubMenu()) m = menu.getItem(i).getSubMenu();
		for (int i = 0; i < m.size(); i++) {
			// Titles must equal MxApp._l(title) exactly, and only the first match is clicked.
			if (m.getItem(i).getTitle().toString().equals(MxApp._l(title))) {
				((MenuBuilder) m).performItemAction(m.getItem(i), 0);
				return;
			}
		}
		throw new AssertionError("no menu item " + MxApp._l(title));
	}

	static <T extends Activity> ActivityController<T> start(Class<T> c, Intent i) {
		ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
		final T act = ctl.get();
		// Only the three tabbed screens wait for tabs; others return right after setup.
		if (act instanceof MainActivity || act instanceof BrowseActivity || act instanceof DownloaderActivity)
			assertTrue(Wait.until(() -> ((com.actionbarsherlock.app.SherlockFragmentActivity) act).getSupportActionBar().getTabCount() >= 2, 15000));
		return ctl;
	}

	static BaseListFragment tab(Activity act, int n) {
		return (BaseListFragment) ((com.actionbarsherlock.app.SherlockFragmentActivity) act).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + n);
	}

	static ListView loaded(final BaseListFragment f, final int count) {
		// Both the exact adapter count and at least one laid-out child are required, because row
		// clicks and context menus use child views.
		assertTrue(Wait.until(() -> f.getListView().getCount() == count && f.getListView().getChildCount() > 0, 15000));
		return f.getListView();
	}

	static DbEntry row(ListView l, int pos) {
		return (DbEntry) ((ListEntry) l.getItemAtPosition(pos)).getTag();
	}

	/** A long press on row pos, then the context menu's item at index. */
	static void contextMenu(ListView l, int pos, int index) {
		// Child indexes count from the first visible row; the context menu shows as the latest
		// AlertDialog, whose item at index is clicked.
		View child = l.getChildAt(pos - l.getFirstVisiblePosition());
		assertTrue(l.showContextMenuForChild(child));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
	}

	static AlertDialog dialogTitled(String title) {
		// Only AlertDialogs still showing are matched, so a dismissed dialog with the same title
		// gives null.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	static void go(EditText edt, String text) {
		edt.setText(text);
		// IME_ACTION_SEND fires the field's editor action listener, as the keyboard's send key
		// would.
		edt.onEditorAction(EditorInfo.IME_ACTION_SEND);
	}

	static String nextUrl(Activity act, Class<?> c) {
		// Takes the next started intent off the queue, so each call consumes one navigation;
		// returns null when the intent has no url extra.
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i.getStringExtra("url");
	}

	// 1. Favourites: a typed address is added on top with its site's icon; a click opens it and moves
	// it up; Remove deletes it, and a removed seed stays removed on later loads.
	@Test
	public void favouriteAddOpenRemove() {
		ActivityController<MainActivity> ctl = start(MainActivity.class, null);
		MainActivity act = ctl.get();
		BaseListFragment fav = tab(act, 0);
		ListView l = loaded(fav, 40);
		View page = fav.getView();
		((EditText) page.findViewById(R.id.edtUrl)).setText("127.0.0.1:18765/pages/c1.html");
		page.findViewById(R.id.btnUrl).performClick();
		l = loaded(fav, 41);
		DbFavorite top = (DbFavorite) row(l, 0);
		assertEquals(BASE + "pages/c1.html", top._stub);
		assertEquals("127.0.0.1", top._title);
		assertEquals(BASE + "favicon.ico", top._image);
		assertEquals("", ((EditText) page.findViewById(R.id.edtUrl)).getText().toString());

		String stub = ((DbFavorite) row(l, 5))._stub;
		// Clicking row 5 opens its address in the web view screen; after pause and resume the list
		// reloads with that favourite on top.
		l.performItemClick(l.getChildAt(5), 5, l.getItemIdAtPosition(5));
		assertEquals(stub, nextUrl(act, WebViewActivity.class));
		ctl.pause().resume();
		final ListView fl = l;
		assertTrue(Wait.until(() -> stub.equals(((DbFavorite) row(fl, 0))._stub), 15000));

		// Context item 0 on the top row removes it, and the list drops back to 40.
		contextMenu(l, 0, 0);
		assertEquals(MxApp._l(R.string.remove_favourite), ShadowToast.getTextOfLatestToast());
		l = loaded(fav, 40);
		assertFalse(DbFavorite.isFavorite(stub));
		ctl.pause().resume();
		// Idles 500 ms so the reload begun by resume has run; the removed seed must still be
		// absent.
		Wait.until(() -> false, 500); // the reload on resume runs
		assertEquals(40, loaded(fav, 40).getCount());
		assertFalse(DbFavorite.isFavorite(stub));
	}

	// The seed blocks follow the stored dbVersion (here in the browse screen's tab): 1 adds only
	// the second block, and an emptied table counts as version 0.
	@Test
	public void favouriteSeedVersionRules() {
		// One user favourite plus a stored dbVersion of 1 gives 16 rows: the user's entry and the
		// second seed block. Loading then moves dbVersion to 2.
		new DbFavorite(BASE + "pages/index.html", "Mine", "").insert();
		MxApp.prefs.edit().putInt("dbVersion", 1).commit();
		BrowseActivity act = start(BrowseActivity.class, null).get();
		ListView l = loaded(tab(act, 0), 16);
		assertEquals("Movie", ((DbFavorite) row(l, 1))._title);
		assertEquals(2, MxApp.prefs.getInt("dbVersion", 0));

		// The where clause "1" deletes every row; forceLoad then treats the empty table as version
		// 0 and seeds both blocks, 40 rows.
		DbEntry.DbFunc.delete(DbFavorite.class, "1", null);
		tab(act, 0).forceLoad();
		loaded(tab(act, 0), 40);
	}

	// 2. History: the 50 newest pages; a click opens the page; Remove deletes that row only.
	@Test
	public void historyListOpenRemove() {
		// 55 rows with times 1000 to 1054; the list shows the 50 newest, from Page 54 down to Page
		// 5.
		for (int i = 0; i < 55; i++) {
			DbHistory h = new DbHistory("", "", "Page " + i, BASE + "pages/p" + i + ".html", "");
			h._time = 1000 + i;
			h.insertOrUpdate();
		}
		MainActivity act = start(MainActivity.class, null).get();
		BaseListFragment his = tab(act, 1);
		ListView l = loaded(his, 50);
		assertEquals("Page 54", row(l, 0).getS("title"));
		assertEquals("Page 5", row(l, 49).getS("title"));

		// Row 1 is Page 53, so p53.html is the page opened.
		l.performItemClick(l.getChildAt(1), 1, l.getItemIdAtPosition(1));
		assertEquals(BASE + "pages/p53.html", nextUrl(act, WebViewActivity.class));

		// Removing row 0 (Page 54) leaves 54 stored rows, with Page 53 on top.
		contextMenu(l, 0, 0);
		assertEquals(MxApp._l(R.string.history_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(Wait.until(() -> "Page 53".equals(row(his.getListView(), 0).getS("title")), 15000));
		assertEquals(54, DbEntry.DbFunc.count(DbHistory.class, "1", null));
	}

	// 3. Browse screen: go to URL through processUrl; home closes it.
	@Test
	public void browseGoToUrlAndHome() {
		BrowseActivity act = start(BrowseActivity.class, null).get();
		EditText edt = (EditText) optionsMenu(act).findItem(1).getActionView();
		go(edt, "cat videos");
		assertEquals("http://www.google.com/search?q=cat+videos", nextUrl(act, WebViewActivity.class));
		go(edt, "127.0.0.1:18765/pages/c1.html");
		assertEquals(BASE + "pages/c1.html", nextUrl(act, WebViewActivity.class));
		assertFalse(act.isFinishing());
		// The home (up) item finishes the browse screen.
		shadowOf(act).clickMenuItem(android.R.id.home);
		assertTrue(act.isFinishing());
	}

	// 4. Web view menu: go to URL, back, forward, reload, add favourite, fullscreen and back
	// presses, open in browser, settings.
	@Test
	public void webViewMenu() {
		Intent in = new Intent().putExtra("url", BASE + "pages/index.html").putExtra("header", "Pages");
		WebViewActivity act = start(WebViewActivity.class, in.setClass(BaseApplication.app, WebViewActivity.class)).get();
		android.webkit.WebView wv = findWebView(act.getWindow().getDecorView());
		assertEquals(BASE + "pages/index.html", wv.getUrl());
		MenuBuilder menu = optionsMenu(act);
		go((EditText) menu.findItem(1).getActionView(), "127.0.0.1:18765/pages/c1.html");
		assertEquals(BASE + "pages/c1.html", wv.getUrl());
		// the host's back-forward list (Robolectric's WebView keeps none by itself)
		shadowOf(wv).pushEntryToHistory(BASE + "pages/index.html");
		shadowOf(wv).pushEntryToHistory(BASE + "pages/c1.html");

		// Menu item 2 anchors the sub-menu. With two history entries, back moves to index.html,
		// forward returns to c1.html, and reload loads c1.html again.
		click(menu, 2, R.string.back);
		assertEquals(BASE + "pages/index.html", wv.getUrl());
		click(menu, 2, R.string.forward);
		assertEquals(BASE + "pages/c1.html", wv.getUrl());
		click(menu, 2, R.string.reload);
		assertEquals(BASE + "pages/c1.html", shadowOf(wv).getLastLoadedUrl());

		click(menu, 2, R.string.add_favourite);
		assertTrue(DbFavorite.isFavorite(BASE + "pages/c1.html"));

		// Open in browser sends ACTION_VIEW with the page address; settings starts
		// PreferenceActivity with no url extra.
		click(menu, 2, R.string.open_in_browser);
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(BASE + "pages/c1.html", view.getDataString());
		click(menu, 2, R.string.setting);
		assertNull(nextUrl(act, PreferenceActivity.class));

		// Fullscreen hides the bar. The first back press brings it back (idled 1 s for the slide),
		// the second goes back in web history, and only the third finishes the screen.
		click(menu, 2, R.string.fullscreen);
		assertFalse(act.getSupportActionBar().isShowing());
		act.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the bar slides in
		assertTrue(act.getSupportActionBar().isShowing());
		act.onBackPressed();
		assertEquals(BASE + "pages/index.html", wv.getUrl());
		assertFalse(act.isFinishing());
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	/**
	 * Depth-first search of the view tree; returns the first WebView found, or null.
	 */
	static android.webkit.WebView findWebView(View v) {
		if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.webkit.WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}

	// 5. Alerts: the first start shows every alert once; a later start shows nothing new.
	@Test
	public void alertShownOnce() {
		start(MainActivity.class, null);
		// The stored alert_last_number reaching 2 means both alerts were shown, joined in one New
		// update dialog that starts with the first and contains the second.
		assertTrue(Wait.until(() -> MxApp.prefs.getInt("alert_last_number", 0) == 2, 15000));
		AlertDialog d = dialogTitled("New update");
		assertTrue(String.valueOf(shadowOf(d).getMessage()).startsWith("Welcome!"));
		assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("Downloads resume"));
		d.dismiss();

		start(MainActivity.class, null);
		// After 1.5 s of idling, the second start must show no new dialog.
		Wait.until(() -> false, 1500);
		assertNull(dialogTitled("New update"));
	}

	// The downloads screen fetches too, and shows only the alerts after the stored number.
	@Test
	public void downloaderShowsOnlyNewAlerts() {
		// With both stored numbers at 1, only alert 2 is new: the dialog starts with its text and
		// the stored number becomes 2.
		MxApp.prefs.edit().putInt("alert_number", 1).putInt("alert_last_number", 1).commit();
		start(DownloaderActivity.class, null);
		assertTrue(Wait.until(() -> dialogTitled("New update") != null, 15000));
		assertTrue(String.valueOf(shadowOf(dialogTitled("New update")).getMessage()).startsWith("Downloads resume"));
		assertEquals(2, MxApp.prefs.getInt("alert_last_number", 0));
	}

	// 6. Main menu: downloader item and the settings sub-menu; back press finishes.
	@Test
	public void mainMenuAndSubMenu() {
		MainActivity act = start(MainActivity.class, null).get();
		MenuBuilder menu = optionsMenu(act);
		// Item 12 opens the downloader package's DownloaderActivity; item 11 anchors the settings
		// sub-menu used by the clicks below.
		menu.performIdentifierAction(12, 0);
		assertEquals(com.lorravik.downloader.ui.DownloaderActivity.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		click(menu, 11, R.string.store);
		// Store reports the gold balance in a toast, 0 here.
		assertEquals("Gold : 0", ShadowToast.getTextOfLatestToast());
		click(menu, 11, R.string.setting);
		assertNull(nextUrl(act, PreferenceActivity.class));
		click(menu, 11, R.string.rateapp);
		assertEquals("market://details?id=com.lorravik.vdownload", shadowOf(act).getNextStartedActivity().getDataString());
		click(menu, 11, R.string.moreapp);
		assertEquals("market://search?q=Lorravik", shadowOf(act).getNextStartedActivity().getDataString());
		click(menu, 11, R.string.facebookpage);
		assertEquals("fb://page/318903474871606", shadowOf(act).getNextStartedActivity().getDataString());

		// Feedback first shows the FAQ dialog; its negative button leads to a chooser wrapping an
		// ACTION_SEND mail to the feedback address.
		click(menu, 11, R.string.feedback);
		AlertDialog report = dialogTitled(MxApp._l(R.string.faq));
		report.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Wait.until(() -> shadowOf(act).peekNextStartedActivity() != null, 5000));
		Intent chooser = shadowOf(act).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Home starts DownloaderActivity with no url and finishes the main screen.
		click(menu, 11, R.string.home);
		assertNull(nextUrl(act, DownloaderActivity.class));
		assertTrue(act.isFinishing());

		// A fresh main screen finishes on a single back press.
		MainActivity second = start(MainActivity.class, null).get();
		second.onBackPressed();
		assertTrue(second.isFinishing());
	}

	// The downloads screen's add item opens the browse screen; back press finishes it.
	@Test
	public void downloaderAddItemAndBack() {
		DownloaderActivity act = start(DownloaderActivity.class, null).get();
		MenuBuilder menu = optionsMenu(act);
		assertNotNull(menu.findItem(11));
		menu.performIdentifierAction(MenuManager.OPTION_DOWNLOADER_ADD, 0);
		// menuCreate asked for OPTION_FAVORITE_REMOVE must return an item with that id.
		assertEquals(MenuManager.OPTION_FAVORITE_REMOVE, VDApp.f.menu.menuCreate(act, new MenuWrapper(menu), MenuManager.OPTION_FAVORITE_REMOVE).getItemId());
		assertNull(nextUrl(act, BrowseActivity.class));
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	// The rate prompt comes at 10 opens, the like prompt at 30 (once each).
	@Test
	public void ratePromptThenLikePrompt() {
		// From a stored 9, trackStart brings the count to the 10 at which the rate prompt shows
		// and rate_us_already is stored.
		MxApp.prefs.edit().putInt("app_open_count", 9).commit();
		VDApp.f.trackStart(BaseApplication.app);
		start(MainActivity.class, null);
		assertNotNull(dialogTitled(MxApp._l(R.string.rate_alert_title)));
		assertTrue(MxApp.prefs.getBoolean("rate_us_already", false));
		dialogTitled(MxApp._l(R.string.rate_alert_title)).dismiss();

		// At 30 the like prompt uses the same title with the like_alert message and stores
		// like_us_already.
		MxApp.prefs.edit().putInt("app_open_count", 30).commit();
		start(MainActivity.class, null);
		AlertDialog like = dialogTitled(MxApp._l(R.string.rate_alert_title));
		assertEquals(MxApp._l(R.string.like_alert), String.valueOf(shadowOf(like).getMessage()));
		assertTrue(MxApp.prefs.getBoolean("like_us_already", false));
	}

	// 7. Themes picked in the settings are applied to each screen's action bar and background; a
	// screen resumed before the store exists (the engine not yet set up) gets them on a later resume.
	@Test
	public void themeFromSettings() throws Exception {
		// The store must exist before themes can be applied.
		assertTrue(Wait.until(() -> VDApp.f.store != null, 15000));
		PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		ListPreference bar = (ListPreference) pref.findPreference("currentThemeActionBar");
		ListPreference bg = (ListPreference) pref.findPreference("currentThemeBackground");
		assertEquals(3, bar.getEntryValues().length);
		// Each screen started afterwards must show a root bitmap anchored bottom-right and a bar
		// bitmap anchored top-left.
		bar.setValue("actionbar_blue");
		bg.setValue("background_sand");

		for (Class<? extends Activity> c : new Class[] { MainActivity.class, BrowseActivity.class, DownloaderActivity.class }) {
			Activity act = start(c, null).get();
			BitmapDrawable root = (BitmapDrawable) act.findViewById(R.id.root).getBackground();
			assertNotNull(root.getBitmap());
			assertEquals(Gravity.BOTTOM | Gravity.RIGHT, root.getGravity());
			BitmapDrawable top = (BitmapDrawable) barBackground(act);
			assertEquals(Gravity.TOP | Gravity.LEFT, top.getGravity());
			assertNotNull(top.getBitmap());
		}

		// With the store cleared, the screen starts without a bitmap bar; after the store is
		// restored, a pause and resume give both the bar and the root their bitmaps.
		BaseStoreUtil store = VDApp.f.store;
		VDApp.f.store = null;
		ActivityController<MainActivity> ctl = start(MainActivity.class, null);
		assertFalse(barBackground(ctl.get()) instanceof BitmapDrawable);
		VDApp.f.store = store;
		ctl.pause().resume();
		assertTrue(barBackground(ctl.get()) instanceof BitmapDrawable);
		assertTrue(ctl.get().findViewById(R.id.root).getBackground() instanceof BitmapDrawable);
	}

	/**
	 * Reads the private mBackground field of the window's action bar container by reflection;
	 * getDeclaredField looks only in the container's own class.
	 */
	static Drawable barBackground(Activity act) throws Exception {
		View c = act.getWindow().getDecorView().findViewById(com.android.internal.R.id.action_bar_container);
		Field f = c.getClass().getDeclaredField("mBackground");
		f.setAccessible(true);
		return (Drawable) f.get(c);
	}
}
