/*
 * Main screen that hosts two tabs, favourites and history, and wires in theming, ads and the
 * options menu. onCreate starts VDApp.f.alertFetch. setupTab adds the tabs and then applies ads
 * and the theme to the root view, and onResume reapplies the theme.
 */
package com.lorravik.vdownload.ui;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.appbrain.AppBrain;
import com.lorravik.common.MxApp;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseMainActivity;
import com.lorravik.vdownload.R;
import com.lorravik.vdownload.MenuManager;
import com.lorravik.vdownload.VDApp;

public class MainActivity extends BaseMainActivity {
	private BaseMainActivity me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		
		VDApp.f.alertFetch(this);
	}
	
	@Override
	protected void setupTab() {
		Log.d("MxLog", "setupTab start");
		
		Bundle b;
		
		b = new Bundle();
		// Each tab gets a bundle with its own id: 3 for favourites and 4 for history.
		b.putInt("id", 3);
		mTabsAdapter.addTab("favourite" , MxApp._l(R.string.favourite) , FavoriteFragment.class, b);
		
		b = new Bundle();
		b.putInt("id", 4);
		// The history tab uses the fragment class held in VDApp.f.bClipHistoryFragment rather than
		// HistoryFragment from this package.
		mTabsAdapter.addTab("history" , MxApp._l(R.string.history) , VDApp.f.bClipHistoryFragment, b);

		Log.d("MxLog", "setupTab end");
		
		VDOApp.f.adsProcess(this, R.id.root);
		
		VDApp.f.setTheme(this, getSupportActionBar() , R.id.root);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		VDApp.f.setTheme(this, getSupportActionBar() , R.id.root);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the options menu from the shared menu helper, with the downloader and setting items.
		VDApp.f.menu.menuCreate(this, menu, new int[] {MenuManager.OPTION_DOWNLOADER, MenuManager.OPTION_SETTING} );
		
		return true;
    }
	
	public void onBackPressed() {
		// An interstitial may be shown unless ad-free is enabled, and TEST_MODE shows it even
		// then. The activity then finishes directly instead of calling super.onBackPressed.
		if( !MxApp.getB("adFreeEnable") || MxApp.getB("TEST_MODE")) {
			AppBrain.getAds().maybeShowInterstitial(this);
		}
		this.finish();
	}
}
