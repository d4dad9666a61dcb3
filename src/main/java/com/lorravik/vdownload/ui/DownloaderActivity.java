/*
 * The main downloader screen, with three tabs: the current download, the queue and the history.
 * The last two share DownloadEntryFragment, which tells them apart by its "type" argument. Each
 * tab's listener switches the page and calls setData on the fragment now shown, so a selected tab
 * always shows fresh data. The activity also fetches alerts and runs ads. On back it may show an
 * interstitial ad, then always finishes.
 */
package com.lorravik.vdownload.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.appbrain.AppBrain;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseMainActivity;
import com.lorravik.vdownload.R;
import com.lorravik.vdownload.MenuManager;
import com.lorravik.vdownload.VDApp;

public class DownloaderActivity extends BaseMainActivity {
	private BaseMainActivity me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		me = this;
		super.onCreate(savedInstanceState);

		VDApp.f.alertFetch(this);
		VDApp.f.adsOffer(this.getApplication());

	}

	@Override
	protected void onResume(){
		//get Ads
		VDOApp.f.adsProcess(this, R.id.root);
		super.onResume();
	}

	@Override
	protected void setupTab(){
		// The tabs' fragments read the download queue, so setupTab waits for app init and queue
		// init before adding them.
		BaseApplication.app.waitInit();
		VDOApp.f.downloadQueueInit();

		// Create a tab for each page; each tab gets its own listener
		// that refreshes the selected fragment's data.
		mTabsAdapter.addTab("download",
				VDOApp._l(R.string.download),
				CurrentDownloadFragment.class,
				null,
				new ActionBar.TabListener() {

			/** Called when a tab enters the selected state. */
			public void onTabSelected(ActionBar.Tab tab,FragmentTransaction ft) {
				mTabsAdapter.changePage();
				// The cast relies on this listener belonging to the tab that holds a
				// CurrentDownloadFragment; the null check covers the case where the fragment does
				// not exist yet.
				CurrentDownloadFragment f = (CurrentDownloadFragment) mTabsAdapter.getCurrentFragment();
				if(f != null)
					f.setData();
			}
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){}
			public void onTabUnselected(ActionBar.Tab tab,FragmentTransaction ft){	} 
		});

		Bundle b = new Bundle();
		// This value must be exactly "queue", since DownloadEntryFragment compares against that
		// string.
		b.putString("type", "queue");
		mTabsAdapter.addTab("queue",
				VDOApp._l(R.string.download_queue),
				DownloadEntryFragment.class,
				b,
				new ActionBar.TabListener() {

			/** Called when a tab enters the selected state. */
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft){
				mTabsAdapter.changePage();
				DownloadEntryFragment f = (DownloadEntryFragment) mTabsAdapter.getCurrentFragment();
				if(f != null)
					f.setData();
			}
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){}
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft){} });

		Bundle b1 = new Bundle();
		// Any type other than "queue" makes DownloadEntryFragment show the history list.
		b1.putString("type", "history");
		mTabsAdapter.addTab("history",
				VDOApp._l(R.string.download_history),
				DownloadEntryFragment.class,
				b1,
				new ActionBar.TabListener() {
			/** Called when a tab enters the selected state. */
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft){
				mTabsAdapter.changePage();
				DownloadEntryFragment f = (DownloadEntryFragment) mTabsAdapter.getCurrentFragment();
				if(f != null)
					f.setData();
			}
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){}
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft){}});

		//get Ads
		VDOApp.f.adsProcess(this, R.id.root);
		
		setSupportProgressBarIndeterminateVisibility(false);

	}



	/*****  action Bar menu *****/
	//menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
					VDApp.f.menu.menuCreate(this, menu, new int[]{
							MenuManager.OPTION_DOWNLOADER_ADD,
							MenuManager.OPTION_SETTING
					});
		// Returning true lets the menu be displayed.
		return true;
	}


	@Override
	public void onBackPressed(){
		// The interstitial is shown unless "adFreeEnable" is set, and "TEST_MODE" shows it anyway.
		if(!MxApp.getB("adFreeEnable") || MxApp.getB("TEST_MODE")){
			AppBrain.getAds().maybeShowInterstitial(this);
		}
		// finish() is called directly in place of the default back handling, whether or not an ad
		// was shown.
		finish();
	}


}
