/*
 * Drives the app's list screens end to end under Robolectric against a local BackendServer: the
 * category-list screen, the clip list and its fragment, the generic list activity and fragment,
 * the feature-clip grid and the shared menu manager. Each test starts an activity from intent
 * extras, or hosts a bare fragment with arguments. It then waits for the adapter to reach an
 * expected row count and clicks rows, context items or options items. Finally it checks the
 * started intents, toasts, dialogs, clipboard and history table. Every wait passes a 15000 ms
 * limit.
 */
package com.lorravik.mx2video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.lorravik.common.BaseMenuManager;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.ui.BaseFeatureClipFragment;
import com.lorravik.mx2video.ui.BaseListActivity;
import com.lorravik.mx2video.ui.BaseListFragment;
import com.lorravik.mx2video.ui.BaseVideoPlayerActivity;
import com.lorravik.mx2video.ui.old.BaseClipHistoryFragment;
import com.lorravik.mx2video.ui.old.BaseClipListActivity;
import com.lorravik.mx2video.ui.old.BaseClipListFragment;
import com.lorravik.stubs.BackendServer;
import com.lorravik.test.Wait;
import com.lorravik.vdownload.VDApp;
import com.lorravik.vdownload.ui.AllListActivity;
import com.lorravik.vdownload.ui.WebViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

	/**
	 * Started once for the class; every list, link and media file the tests read comes from this
	 * server.
	 */
	@BeforeClass
	public static void backend() {
		BackendServer.start();
	}

	@Before
	public void noOutsideImages() {
		// Keeps the image loader from fetching thumbnails over the network, so row views render
		// without outside requests.
		ImageLoader.getInstance().denyNetworkDownloads(true);
	}

	/** BaseListActivity with paging and sort switched on, as a subclass sets them before onCreate. */
	public static class PagedListActivity extends BaseListActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			enablePage = true;
			enableSort = true;
			super.onCreate(savedInstanceState);
		}
	}

	/**
	 * Builds the intent from alternating key and value strings: start(X, "mode", "anime", "sort",
	 * "") puts mode=anime and sort="". An odd count throws ArrayIndexOutOfBoundsException on the
	 * missing value. setup() takes the activity through create, start and resume, so its first
	 * load has begun when this returns.
	 */
	static <T extends Activity> T start(Class<T> c, String... extras) {
		Intent i = new Intent(VDOApp.context, c);
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Hosts a fragment in an empty SherlockFragmentActivity under the content view. The arguments
	 * are set before the add. executePendingTransactions runs the commit at once, so the
	 * fragment's view and list exist when this returns. With commit alone, the transaction would
	 * only run later on the main looper.
	 */
	static SherlockFragmentActivity host(Fragment f, Bundle args) {
		SherlockFragmentActivity act = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		f.setArguments(args);
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		act.getSupportFragmentManager().executePendingTransactions();
		return act;
	}

	/**
	 * Assumes a SherlockFragmentActivity whose R.id.simple_fragment slot holds a support
	 * ListFragment; any other activity or an empty slot makes the casts or getListView throw.
	 */
	static ListView listOf(Activity act) {
		return ((android.support.v4.app.ListFragment) ((SherlockFragmentActivity) act).getSupportFragmentManager()
				.findFragmentById(R.id.simple_fragment)).getListView();
	}

	/**
	 * Rows are expected to be ListEntry objects; any other row type throws ClassCastException
	 * here.
	 */
	static String title(ListView l, int pos) {
		return ((ListEntry) l.getItemAtPosition(pos)).getS("title");
	}

	/**
	 * True once an adapter is set and the list holds exactly n rows within 15000 ms. The null
	 * check keeps getCount from being read before the fragment attaches its adapter. Because the
	 * match is exact, a list that overshoots n also returns false.
	 */
	static boolean rows(ListView l, int n) {
		return Wait.until(() -> l.getAdapter() != null && l.getCount() == n, 15000);
	}

	/** Lays the list out scrolled to its end, as a user scrolling down does. */
	static void scrollToEnd(ListView l) {
		// The list needs a real size before it lays out any child, and 480 by 800 gives it one.
		// setSelection only records the target row, so the second layout is what actually places
		// the last row in view.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 800);
		l.setSelection(l.getCount() - 1);
		l.layout(0, 0, 480, 800);
	}

	/** The options menu the action bar would show, built through the activity and its fragments. */
	static Menu optionsMenu(Activity act) {
		// onCreatePanelMenu lets the activity and its fragments add their items, and
		// onPreparePanel then runs their prepare step. The returned menu holds what both passes
		// leave. No panel view exists, so null is passed.
		MenuBuilder m = new MenuBuilder(act);
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		act.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	static MenuItem item(Menu m, String title) {
		// Linear search on title text; a missing title ends the test with an AssertionError naming
		// it, rather than returning null.
		for (int i = 0; i < m.size(); i++) if (title.equals(m.getItem(i).getTitle().toString())) return m.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	static void enter(MenuItem searchItem, String text) {
		// The search item's action view must be an EditText. Only an ENTER key-down is dispatched,
		// and each search in these tests is started by it.
		EditText et = (EditText) searchItem.getActionView();
		et.setText(text);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static ContextMenuBuilder contextMenu(Fragment f, ListView l, int pos) {
		ContextMenuBuilder m = new ContextMenuBuilder(l.getContext());
		// The menu info has no target view and uses pos as both position and id, so a fragment's
		// handler can rely only on the position.
		f.onCreateContextMenu(m, l, new AdapterView.AdapterContextMenuInfo(null, pos, pos));
		return m;
	}

	static String str(int id) {
		return VDOApp._l(id);
	}

	static String clipboard() {
		// Reads the clipboard as plain text; it must hold text, or getText() is null and
		// toString() throws.
		return ((ClipboardManager) VDOApp.context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	static int historyRows(String code) {
		// Counts history rows for one video code straight from the database, independent of any
		// list on screen.
		return VDOApp.db.getReadableDatabase().rawQuery("SELECT id FROM history WHERE video_id = ?", new String[] {code}).getCount();
	}

	// ---- 1. AllListActivity: category_list of a mode ----

	@Test
	public void allListShowsModeRowsAndOpensClipList() {
		// Mode anime with function category_list lists two series. A row tap must start
		// BaseClipListActivity with function category and the row's slug and title as keyword and
		// header. Building an activity from that very intent then shows the series' two chapters.
		AllListActivity act = start(AllListActivity.class, "header", "Series", "mode", "anime", "function", "category_list",
				"keyword", "", "sort", "");
		ListView l = act.getFragment().getListView();
		assertTrue(rows(l, 2));
		assertEquals("Sea Tales", title(l, 0));
		assertEquals("Series", act.getSupportActionBar().getTitle());
		shadowOf(l).performItemClick(0);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(BaseClipListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("category", i.getStringExtra("function"));
		assertEquals("sea-tales", i.getStringExtra("keyword"));
		assertEquals("Sea Tales", i.getStringExtra("header"));
		// the list it opens holds the series' chapters
		ListView chapters = listOf(Robolectric.buildActivity(BaseClipListActivity.class, i).setup().get());
		assertTrue(rows(chapters, 2));
		assertEquals("Sea Tales 1", title(chapters, 0));
		assertEquals("Sea Tales 2", title(chapters, 1));
	}

	@Test
	public void allListVideoRowMenuOpensDownloadsAndOpensExternally() {
		// Context ids on a video row: 6 starts the player with the row's code, 7 asks for a
		// download quality, and 8 hands the media file to another app through ACTION_VIEW.
		AllListActivity act = start(AllListActivity.class, "header", "Clips", "mode", "mthai", "function", "category_list",
				"keyword", "", "sort", "");
		ListView l = act.getFragment().getListView();
		assertTrue(rows(l, 11));
		assertEquals("Harbour at dawn", title(l, 0));
		contextMenu(act.getFragment(), l, 0).performIdentifierAction(6, 0);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(BaseVideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("c1", i.getStringExtra("code"));

		// Clears earlier dialogs so getLatestAlertDialog can only return the one item 7 opens. The
		// wait allows for its list appearing only after the tap has returned.
		ShadowAlertDialog.reset();
		contextMenu(act.getFragment(), l, 0).performIdentifierAction(7, 0);
		assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 15000));
		android.widget.ListAdapter offer = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals("HD SD", offer.getItem(0) + " " + offer.getItem(1));
		assertFalse(VDApp.f.progressDialogHide());

		contextMenu(act.getFragment(), l, 0).performIdentifierAction(8, 0);
		final Intent[] view = new Intent[1];
		// The array lets the lambda keep the intent it dequeued; getNextStartedActivity removes
		// it, so a second call would return null.
		assertTrue(Wait.until(() -> (view[0] = shadowOf(act).getNextStartedActivity()) != null, 15000));
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals(BackendServer.BASE_URL + "media/clip1.mp4", view[0].getDataString());
		assertFalse(VDApp.f.progressDialogHide());
	}

	@Test
	public void allListPagesReloadsFromMenuAndClosesOnOtherFunctions() {
		// Mode ads gives 11 rows: 10 clips plus a trailing row whose custom value is nextpage.
		AllListActivity act = start(AllListActivity.class, "header", "Ads", "mode", "ads", "function", "category_list",
				"keyword", "", "sort", "");
		ListView l = act.getFragment().getListView();
		assertTrue(rows(l, 11));
		assertEquals("nextpage", ((ListEntry) l.getItemAtPosition(10)).getS("custom"));
		// A reload keeps the count at 11, so only a new object at row 0 shows that the list was
		// rebuilt.
		final Object before = l.getItemAtPosition(0);
		optionsMenu(act).performIdentifierAction(10, 0);
		assertEquals(str(R.string.reloading), ShadowToast.getTextOfLatestToast());
		assertTrue(Wait.until(() -> l.getCount() == 11 && l.getItemAtPosition(0) != before, 15000));
		scrollToEnd(l);
		// page 2 holds the last 8 clips; fewer than a page, yet over 5, so a next-page row follows again
		assertTrue(rows(l, 19));
		// The 18 clips fill indexes 0 to 17 and the new next-page row takes index 18, so index 17
		// holds the last clip.
		assertEquals("Kitchen lesson 12", title(l, 17));

		// other functions close the screen in onCreate (the host then runs no further lifecycle step)
		for (String fn : new String[] {"search", "other"}) {
			Intent i = new Intent(act, AllListActivity.class).putExtra("header", "x").putExtra("mode", "ads")
					.putExtra("function", fn).putExtra("keyword", "k").putExtra("sort", "");
			// Only category_list keeps this screen open; both search and an unknown function
			// finish it.
			assertTrue(Robolectric.buildActivity(AllListActivity.class, i).create().get().isFinishing());
		}
	}

	// ---- 2. BaseClipListActivity with BaseClipListFragment ----

	@Test
	public void clipListCategoryPagesSortsAndContextMenu() {
		// Cooking category in relate order: page 1 is 10 clips plus a next-page row, with lesson
		// 12 first.
		BaseClipListActivity act = start(BaseClipListActivity.class, "header", "Cooking", "function", "category",
				"keyword", "cooking", "sort", "relate");
		ListView l = listOf(act);
		assertTrue(rows(l, 11));
		assertEquals("Kitchen lesson 12", title(l, 0));
		// the next-page row's view, reused for a clip, shows the clip again
		View reused = l.getAdapter().getView(0, l.getAdapter().getView(10, null, l), l);
		assertEquals("Kitchen lesson 12", ((TextView) reused.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.thumbnail).getVisibility());
		// a tap plays the row's code, again on a second tap
		for (int k = 0; k < 2; k++) {
			shadowOf(l).performItemClick(0);
			Intent play = shadowOf(act).getNextStartedActivity();
			assertEquals(BaseVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
			assertEquals("k12", play.getStringExtra("code"));
		}
		// Page 2 brings the last 2 clips and no further next-page row: 10 + 2 = 12 rows, ending
		// with lesson 1.
		scrollToEnd(l);
		assertTrue(rows(l, 12));
		assertEquals("Kitchen lesson 1", title(l, 11));

		// the sort list in the action bar: "Most viewed"
		assertEquals(3, act.getSupportActionBar().getNavigationItemCount());
		// Index 1 is the most-viewed order, which puts lesson 1 first. Calling the handler again
		// with the index already selected returns false.
		act.getSupportActionBar().setSelectedNavigationItem(1);
		assertTrue(Wait.until(() -> "Kitchen lesson 1".equals(title(l, 0)), 15000));
		assertFalse(act.onNavigationItemSelected(1, 1));

		// The context menu comes from the fragment in the activity's slot: 1 plays, 2 shares title
		// plus page link, 3 copies the link, and 4 saves to history.
		Fragment f = act.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
		assertTrue(f instanceof BaseClipListFragment);
		contextMenu(f, l, 0).performIdentifierAction(1, 0);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(BaseVideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("k1", i.getStringExtra("code"));
		contextMenu(f, l, 0).performIdentifierAction(2, 0);
		i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertTrue(((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("Kitchen lesson 1 http://www.clips.example/movie/k1M0"));
		contextMenu(f, l, 0).performIdentifierAction(3, 0);
		assertEquals("http://www.clips.example/movie/k1M0", clipboard());
		contextMenu(f, l, 0).performIdentifierAction(4, 0);
		assertEquals(str(R.string.save_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, historyRows("k1"));

		// history rows offer removal instead
		BaseClipHistoryFragment h = new BaseClipHistoryFragment();
		Bundle b = new Bundle();
		// The history fragment is hosted bare with id 3 in its arguments; its rows come from the
		// history table that item 4 just wrote to.
		b.putInt("id", 3);
		host(h, b);
		ListView hl = h.getListView();
		assertTrue(Wait.until(() -> hl.getCount() > 0, 15000));
		// Scans for the k1 row rather than assuming its position in the history list.
		int pos = 0;
		while (!"k1".equals(((com.lorravik.mx2video.ui.old.list.BaseClipHistoryListEntry) hl.getItemAtPosition(pos)).getVideoId())) pos++;
		ContextMenuBuilder m = contextMenu(h, hl, pos);
		// Id 4, which saves in the clip list, is titled and acts as removal in the history list.
		assertEquals(str(R.string.clip_deletefromhistory), m.findItem(4).getTitle().toString());
		m.performIdentifierAction(4, 0);
		assertEquals(0, historyRows("k1"));
		assertEquals(str(R.string.delete_completed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clipListSortsAfterRotation() {
		// recreate() tears the activity down and builds a new one from saved state, so the sort
		// selection must reach the new instance's fragment.
		Intent i = new Intent(VDOApp.context, BaseClipListActivity.class).putExtra("header", "Cooking")
				.putExtra("function", "category").putExtra("keyword", "cooking").putExtra("sort", "relate");
		BaseClipListActivity act = Robolectric.buildActivity(BaseClipListActivity.class, i).setup().recreate().get();
		ListView l = listOf(act);
		assertTrue(rows(l, 11));
		act.getSupportActionBar().setSelectedNavigationItem(1);
		assertTrue(Wait.until(() -> "Kitchen lesson 1".equals(title(l, 0)), 15000));
	}

	@Test
	public void clipListSearchGoogleRowAndSearchInPlace() {
		// A search list opens with a googlesearch row, then the 3 results: 4 rows. Tapping that
		// row opens WebViewActivity with a query built from the keyword.
		BaseClipListActivity act = start(BaseClipListActivity.class, "header", "Search", "function", "search",
				"keyword", "travel", "sort", "");
		ListView l = listOf(act);
		assertTrue(rows(l, 4));
		assertEquals("googlesearch", ((ListEntry) l.getItemAtPosition(0)).getS("custom"));
		assertEquals("Harbour at dawn", title(l, 1));
		shadowOf(l).performItemClick(0);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("url").startsWith("https://www.google.com/xhtml/search?q=travel+"));

		// From the options menu, a two-letter term is refused with a dialog. The term rain reloads
		// this same list, so no activity starts, leaving the googlesearch row plus one result.
		MenuItem search = item(optionsMenu(act), str(R.string.search));
		enter(search, "ab");
		assertEquals(str(R.string.search_enter_more_keyword), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		enter(search, "rain");
		assertTrue(Wait.until(() -> l.getCount() == 2 && "Mountain rain".equals(title(l, 1)), 15000));
		assertNull(shadowOf(act).getNextStartedActivity());
		// page 2 keeps the one Google row on top
		enter(search, "kitchen");
		// kitchen gives 1 googlesearch row + 10 clips + next-page row = 12. Page 2's 2 clips
		// replace the next-page row for 1 + 12 = 13; a repeated googlesearch row would make 14.
		assertTrue(rows(l, 12));
		scrollToEnd(l);
		assertTrue(rows(l, 13));
		int google = 0;
		for (int k = 0; k < l.getCount(); k++) if ("googlesearch".equals(((ListEntry) l.getItemAtPosition(k)).getS("custom"))) google++;
		assertEquals(1, google);
	}

	@Test
	public void clipListPlaylistThroughReturnId() {
		// A playlist keyword lists its three clips. The action bar stays in navigation mode 0, the
		// standard mode, so no sort list is shown.
		BaseClipListActivity act = start(BaseClipListActivity.class, "header", "Travel picks", "function", "playlist",
				"keyword", "pl1", "sort", "");
		ListView l = listOf(act);
		assertTrue(rows(l, 3));
		assertEquals("Mountain rain", title(l, 0));
		assertEquals(0, act.getSupportActionBar().getNavigationMode());
	}

	// ---- 3. BaseListActivity with BaseListFragment ----

	@Test
	public void baseListSearchAndCategoryStartedDirectly() {
		BaseListActivity act = start(BaseListActivity.class, "header", "Search", "function", "search", "keyword", "rain", "sort", "");
		ListView l = act.getFragment().getListView();
		assertTrue(rows(l, 1));
		assertEquals("Mountain rain", title(l, 0));
		// a second search from this page opens a clip list search
		enter(item(optionsMenu(act), str(R.string.search)), "piano");
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(BaseClipListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("piano", i.getStringExtra("keyword"));
		// The same class started straight on a category lists that category's two rows.
		act = start(BaseListActivity.class, "header", "Music", "function", "category", "keyword", "music", "sort", "");
		ListView m = act.getFragment().getListView();
		assertTrue(rows(m, 2));
		assertEquals("Piano in the park", title(m, 0));
	}

	@Test
	public void baseListPagesAndSorts() {
		// PagedListActivity turns paging and the sort list on, so the cooking category now loads
		// as 10 clips plus a next-page row.
		PagedListActivity act = start(PagedListActivity.class, "header", "Cooking", "function", "category", "keyword", "cooking", "sort", "");
		ListView l = act.getFragment().getListView();
		assertTrue(rows(l, 11));
		assertEquals("Kitchen lesson 12", title(l, 0));
		// "Most viewed" in the action bar's sort list
		assertEquals(3, act.getSupportActionBar().getNavigationItemCount());
		// Index 1 is most viewed, which puts lesson 1 first. Page 2 adds its 2 clips after the
		// first 10, so index 11 is lesson 12.
		act.getSupportActionBar().setSelectedNavigationItem(1);
		assertTrue(Wait.until(() -> l.getCount() == 11 && "Kitchen lesson 1".equals(title(l, 0)), 15000));
		scrollToEnd(l);
		assertTrue(rows(l, 12));
		assertEquals("Kitchen lesson 12", title(l, 11));
		// the category's default order "new" is what the fragment loads with
		assertEquals("new", act.getFragment().getArguments().getBundle("params").getString("sort"));
	}

	@Test
	public void baseListOpensWithTheSortItWasGiven() {
		PagedListActivity act = start(PagedListActivity.class, "header", "Cooking", "function", "category", "keyword", "cooking", "sort", "view");
		// Given sort view, the activity has selected index 1 before any user action.
		assertEquals(1, act.getSupportActionBar().getSelectedNavigationIndex());
		ListView l = act.getFragment().getListView();
		assertTrue(Wait.until(() -> l.getCount() == 11 && "Kitchen lesson 1".equals(title(l, 0)), 15000));
		// A condition that never holds makes this a plain 500 ms pause. The row must still be
		// lesson 1 afterwards, so no later load has swapped in another order.
		Wait.until(() -> false, 500);
		assertEquals("Kitchen lesson 1", title(l, 0));
	}

	@Test
	public void baseListSearchesInPlaceAfterRotation() {
		Intent i = new Intent(VDOApp.context, BaseListActivity.class).putExtra("header", "Search")
				.putExtra("function", "search").putExtra("keyword", "piano").putExtra("sort", "");
		// Set up and then recreated, so the search below goes through the rebuilt instance.
		BaseListActivity act = Robolectric.buildActivity(BaseListActivity.class, i).setup().recreate().get();
		ListView l = act.getFragment().getListView();
		assertTrue(rows(l, 1));
		// a quote in the query is dropped, as when the page is opened
		act.forceSearch("rain'");
		assertTrue(Wait.until(() -> l.getCount() == 1 && "Mountain rain".equals(title(l, 0)), 15000));
	}

	@Test
	public void baseListGoogleRowOnFirstPageOnly() {
		// The arguments supply the keyword params, paging, the googlesearch subtype and the jsRun
		// call the fragment loads with.
		BaseListFragment f = new BaseListFragment();
		Bundle b = new Bundle(), p = new Bundle();
		p.putString("keyword", "kitchen");
		b.putBundle("params", p);
		b.putBoolean("enableParam", true);
		b.putBoolean("enablePage", true);
		b.putString("subtype", "googlesearch");
		b.putString("jsRun", "api_search('#keyword#','#page#','relate')");
		host(f, b);
		ListView l = f.getListView();
		// First page: 1 googlesearch row + 10 clips + next-page row = 12. Page 2's 2 clips replace
		// the next-page row for 13; a second googlesearch row would make 14.
		assertTrue(rows(l, 12));
		assertEquals("googlesearch", ((ListEntry) l.getItemAtPosition(0)).getS("custom"));
		scrollToEnd(l);
		assertTrue(rows(l, 13));
		assertEquals("Kitchen lesson 11", title(l, 11));
	}

	// ---- 4. BaseFeatureClipFragment ----

	@Test
	public void featureClipsFillClickAndMenus() {
		// A front-page feature fragment, hosted bare, whose slots fill once api_frontpage has
		// returned.
		BaseFeatureClipFragment f = new BaseFeatureClipFragment();
		Bundle b = new Bundle();
		b.putInt("id", 1);
		b.putString("type", "clip");
		b.putString("jsRun", "api_frontpage()");
		SherlockFragmentActivity act = host(f, b);
		final TextView first = (TextView) f.getView().findViewById(R.id.feature_1_txt);
		assertTrue(Wait.until(() -> "Mountain rain".equals(first.getText().toString()), 15000));
		ImageView img = (ImageView) f.getView().findViewById(R.id.feature_2_img);
		assertEquals("Harbour at dawn", ((ListEntry) img.getTag()).getS("title"));
		// 18 clips: the fourth row holds three, its last two slots stay blank
		ViewGroup rowsOf = (ViewGroup) first.getParent().getParent().getParent();
		assertEquals(View.INVISIBLE, rowsOf.getChildAt(3).findViewById(R.id.feature_4_txt).getVisibility());
		img.performClick();
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(BaseVideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("c1", i.getStringExtra("code"));

		// The image's own context menu has five items: 6 plays in the background, 3 copies the
		// link, 2 shares, and 4 saves to history.
		ContextMenuBuilder m = new ContextMenuBuilder(act);
		img.createContextMenu(m);
		assertEquals(5, m.size());
		m.performIdentifierAction(6, 0);
		i = shadowOf(act).getNextStartedActivity();
		assertTrue(i.getBooleanExtra("playInBackground", false));
		assertEquals("c1", i.getStringExtra("code"));
		m.performIdentifierAction(3, 0);
		assertEquals("http://www.clips.example/movie/c1M0", clipboard());
		m.performIdentifierAction(2, 0);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).getNextStartedActivity().getAction());
		m.performIdentifierAction(4, 0);
		assertEquals(1, historyRows("c1"));

		// Id 10 reloads. The search field here opens a clip list search rather than filtering this
		// grid.
		Menu menu = optionsMenu(act);
		menu.performIdentifierAction(10, 0);
		assertEquals(str(R.string.reloading), ShadowToast.getTextOfLatestToast());
		enter(item(menu, str(R.string.search)), "piano");
		i = shadowOf(act).getNextStartedActivity();
		assertEquals(BaseClipListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("search", i.getStringExtra("function"));
		assertEquals("piano", i.getStringExtra("keyword"));
	}

	// ---- 5. BaseMenuManager on a list screen ----

	@Test
	public void menuManagerReloadAndFilterOnListScreen() {
		AllListActivity act = start(AllListActivity.class, "header", "Series", "mode", "anime", "function", "category_list",
				"keyword", "", "sort", "");
		ListView l = act.getFragment().getListView();
		assertTrue(rows(l, 2));
		final Object before = l.getItemAtPosition(0);
		// menuCreate is driven on a wrapped bare menu, outside the activity's own options menu.
		MenuWrapper menu = new MenuWrapper(new MenuBuilder(act));
		assertNotNull(VDApp.f.menu.menuCreate(act, menu, BaseMenuManager.OPTION_REFRESH));
		menu.performIdentifierAction(BaseMenuManager.OPTION_REFRESH, 0);
		assertEquals(str(R.string.reloading), ShadowToast.getTextOfLatestToast());
		// Refresh keeps two rows, so the object at row 0 shows the list was fetched again.
		assertTrue(Wait.until(() -> l.getCount() == 2 && l.getItemAtPosition(0) != before, 15000));

		com.actionbarsherlock.view.MenuItem filter = VDApp.f.menu.menuCreate(act, menu, BaseMenuManager.OPTION_SEARCH_FILTER);
		// Asking for the filter twice returns the same item, and the menu holds only refresh and
		// filter, so menuCreate adds no duplicate.
		assertSame(filter, VDApp.f.menu.menuCreate(act, menu, BaseMenuManager.OPTION_SEARCH_FILTER));
		assertEquals(2, menu.size());
		EditText et = (EditText) filter.getActionView();
		et.setText("city");
		// The filter reacts to a key-up event that is not ENTER; city narrows the list to one row.
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Y));
		assertTrue(Wait.until(() -> l.getCount() == 1, 15000));
		assertEquals("City Lights", title(l, 0));
	}
}
