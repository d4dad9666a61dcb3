/*
 * Keeps one list of TabInfo entries in step with both the ViewPager's pages and the action bar's
 * tabs, using the same index for both. Selecting a tab calls changePage, which moves the pager to
 * the selected index. Swiping calls onPageSelected, which selects the matching tab. Pages are
 * fragments instantiated by class name with their Bundle the first time the pager needs them.
 */
package com.lorravik.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Joins the action bar tabs with a ViewPager: selecting a tab shows its page and swiping a page
 * selects its tab. A tab added with its own listener calls changePage() itself.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private final SherlockFragmentActivity mActivity;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	/**
	 * Index i is both page i and tab i, as long as tabs are added only through addTab.
	 */
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			clss = _class;
			args = _args;
		}
	}

	public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mActionBar = activity.getSupportActionBar();
		mViewPager = pager;
		// The adapter registers itself as the pager's adapter and page listener, so the pager must
		// not be given another of either.
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addTab(String tag, String label, Class<?> clss, Bundle args) {
		addTab(tag, label, clss, args, this);
	}

	public void addTab(String tag, String label, Class<?> clss, Bundle args, ActionBar.TabListener listener) {
		ActionBar.Tab tab = mActionBar.newTab().setText(label).setTag(tag).setTabListener(listener);
		// The page is added and the pager notified before the tab joins the bar, because adding
		// the first tab may select it at once and changePage then needs the page to exist.
		mTabs.add(new TabInfo(tag, clss, args));
		notifyDataSetChanged();
		mActionBar.addTab(tab);
	}

	/**
	 * Shows the page of the selected tab.
	 */
	public void changePage() {
		int position = mActionBar.getSelectedNavigationIndex();
		// Guards against -1 when no tab is selected and against an index with no page.
		if (position >= 0 && position < mTabs.size()) {
			mViewPager.setCurrentItem(position);
		}
	}

	/**
	 * The fragment of the page shown, or null while it has not been created.
	 */
	public Fragment getCurrentFragment() {
		// Relies on the tag FragmentPagerAdapter gives its fragments, "android:switcher:" + pager
		// id + ":" + item id, where the item id is the position by default. Pager id 7 at page 2
		// gives "android:switcher:7:2".
		return mActivity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + mViewPager.getId() + ":" + mViewPager.getCurrentItem());
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// The pager calls this only when it holds no fragment for the position; args become the
		// fragment's arguments.
		return Fragment.instantiate(mActivity, info.clss.getName(), info.args);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		// Selecting the tab leads to onTabSelected and changePage, which asks for the page already
		// shown, so the two listeners do not loop.
		mActionBar.setSelectedNavigationItem(position);
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		changePage();
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
