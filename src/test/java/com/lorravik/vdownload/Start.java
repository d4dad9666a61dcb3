package com.lorravik.vdownload;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.lorravik.common.ui.fragment.list.ListFragment;
import com.lorravik.stubs.BackendServer;
import com.lorravik.test.Wait;
import com.lorravik.vdownload.ui.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does (MyApplication, then the launcher MainActivity) with the
 * backend of stubs/ on this machine, and prints what the screen shows. Run it with the README's
 * start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		BackendServer.start();
		// the seeded favourites' icons live on outside hosts, which this machine does not reach
		ImageLoader.getInstance().denyNetworkDownloads(true);
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ActionBar bar = act.getSupportActionBar();
		Wait.until(() -> bar.getTabCount() > 0, 15000);
		System.out.println("== " + bar.getTitle());
		for (int t = 0; t < bar.getTabCount(); t++) {
			bar.setSelectedNavigationItem(t);
			System.out.println("-- tab: " + bar.getTabAt(t).getText());
			// Pages are found by the tag FragmentPagerAdapter gives them, which is the pager id
			// followed by the position; for example, position 1 ends in ":1".
			final ListFragment page = (ListFragment) act.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + t);
			Wait.until(() -> page.getListView().getCount() > 0, 5000);
			ListView list = page.getListView();
			for (int i = 0; i < list.getCount(); i++) {
				// A null convertView makes the adapter build a fresh row, so every row is printed
				// whether or not the ListView has laid it out.
				System.out.println("   " + text(list.getAdapter().getView(i, null, list)));
			}
		}
	}

	/**
	 * Returns a TextView's text, or for a ViewGroup the non-empty texts of its children, depth
	 * first, joined by " | "; any other view gives "". For example, children "A", "" and a group
	 * holding "B" give "A | B".
	 */
	static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = text(g.getChildAt(i));
				if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		}
		return sb.toString();
	}
}
