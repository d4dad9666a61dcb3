/*
 * Base for tabbed screens: it shows an optional splash dialog, puts the action bar into tab mode
 * and holds all tab contents as children of one ViewAnimator. A background thread blocks until the
 * shared application reports its script engine ready. It then calls the setupTab hook on the UI
 * thread, where subclasses add their tabs, and removes the splash. Selecting a tab switches the
 * ViewAnimator to the child chosen by that tab's tag.
 */
package com.lorravik.mx2video.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

public class SimpleTabActivity extends SherlockFragmentActivity implements ActionBar.TabListener{
	protected boolean splashShow = false;
	ViewAnimator viewHost;
	protected int layout_id = 0;
	protected Dialog mSplashDialog;
	private SimpleTabActivity me;
	
	final int MENU_SETTING = 5;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		
		ActionBar actionBar = getSupportActionBar();
		showSplashScreen();
		actionBar.show();
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		// A subclass may set layout_id to supply its own layout. A missing tab_root, or a cast
		// failure swallowed by the catch, leaves viewHost null, so a fresh ViewAnimator is used
		// instead.
		if(layout_id!=0) {
			setContentView(layout_id);
			try {
				viewHost = (ViewAnimator)findViewById(R.id.tab_root);
			}
			catch (Exception e) {}
		}
		if(viewHost==null) {
			viewHost = new ViewAnimator(this);
			setContentView(viewHost);
		}
				
		// Waiting for the script engine would block the main thread, so init runs on a separate
		// thread and returns to the UI thread only for the tab and splash work.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				init();				
			}			
		});
		t.start();	
	}
	
	protected void init() {
		BaseApplication.app.waitJsReady();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupTab();
				removeSplashScreen();
			}			
		});
	}
	
	protected void showSplashScreen() {		
		if(splashShow) {			
            // The splash is a non-cancelable full-screen dialog, so the user cannot dismiss it
            // before init removes it.
            mSplashDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            mSplashDialog.setContentView(R.layout.splashscreen);
            mSplashDialog.setCancelable(false);
            mSplashDialog.show();	
		}
    }
	
	protected void removeSplashScreen() {
		if(splashShow) {
			// mSplashDialog is only created in showSplashScreen, so this relies on splashShow
			// having the same value as when that ran.
			mSplashDialog.dismiss();
		}
	}
	
	protected void setupTab() {		
	}
	
	public void addTab(CharSequence label) {
		addTab(label, null, this);
	}
	
	public void addTab(CharSequence label, Integer childID) {
		addTab(label, childID, this);
	}
	
	/**
	 * The tag is the ViewAnimator child index that onTabSelected shows; a null tag means the tab's
	 * own position is used instead.
	 */
	public void addTab(CharSequence label, Integer childID, ActionBar.TabListener l) {
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setText(label);
		tab.setTabListener(l);
		tab.setTag(childID);
		getSupportActionBar().addTab(tab);		
	}	

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int index;
		// With addTab("A") then addTab("B", 2), choosing A shows child 0 from its position, and
		// choosing B shows child 2 from its tag.
		if(tab.getTag()==null) 
			index = getSupportActionBar().getSelectedNavigationIndex();
		else
			index = (Integer)tab.getTag();
		viewHost.setDisplayedChild(index);		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}	
	
	@Override
	public void onResume() {
		// Marks this activity as the application's current one on every resume, before theme and
		// ads are applied to the R.id.root view.
		BaseApplication.app.activityNow = this;
		super.onResume();
		VDOApp.f.setTheme(this, getSupportActionBar(), R.id.root);
		VDOApp.f.adsProcess(this, R.id.root);
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	
		switch (item.getItemId()) {
		case android.R.id.home:
		    // The home icon closes this screen; every other item goes to the default handling.
		    finish();			
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}		
		
		return result;
    	
    }
}
