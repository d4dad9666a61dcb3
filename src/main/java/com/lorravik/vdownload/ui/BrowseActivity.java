/*
 * A secondary main screen with two tabs, favourites and history, and an up button in the action
 * bar that closes it. Its menu holds a collapsible text field: entering an address there and
 * pressing send or enter opens it in the web view. The theme is applied once the tabs are set up
 * and again on every resume.
 */
package com.lorravik.vdownload.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorravik.common.MxApp;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseMainActivity;
import com.lorravik.vdownload.R;
import com.lorravik.vdownload.MenuManager;
import com.lorravik.vdownload.VDApp;

public class BrowseActivity extends BaseMainActivity {

	private BaseMainActivity me;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base activity's setup already sees it.
		mainInit = false;
		super.onCreate(savedInstanceState);
		// Kept so the anonymous editor listener can pass this activity to the web view call.
		me = this;
		ActionBar ac = getSupportActionBar();
		ac.setHomeButtonEnabled(true);
		ac.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override 
	protected void setupTab(){
		Log.d("MxLog", "setupTab start");
		Bundle b;
		b = new Bundle();
		b.putInt("id", 3);
		mTabsAdapter.addTab("favourite", MxApp._l(R.string.favourite), FavoriteFragment.class, b);
		b = new Bundle();
		b.putInt("id", 4);
		// The history tab's fragment class comes from the shared VDApp object, not from a class
		// named here.
		mTabsAdapter.addTab("history", MxApp._l(R.string.history), VDApp.f.bClipHistoryFragment, b);
		
		Log.d("MxLog", "setupTab end");
		
		VDOApp.f.adsProcess(this, R.id.root);
		VDApp.f.setTheme(this, getSupportActionBar(), R.id.root);
	}
	
	public void onResume()
	{
		super.onResume();
		VDApp.f.setTheme(this, getSupportActionBar(), R.id.root);
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, VDOApp._l(R.string.gotourl));
		item.setIcon(R.drawable.ic_web)
        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        EditText keyEdit;
		MenuItem v = item.setActionView(R.layout.collapsible_edittext);
        keyEdit = (EditText) v.getActionView();
        // The collapse flag lets the text field fold into the menu icon until it is opened.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        keyEdit.setHint(VDOApp._l(R.string.gotourl));
        keyEdit.setSingleLine(true);
        keyEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        keyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    		
    		@Override
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware enter key arrives as IME_NULL, and only its key-down starts loading,
                // so one press does not open the page twice. The send action from the soft
                // keyboard is accepted directly.
                if (
                		(actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) || 
                		actionId == EditorInfo.IME_ACTION_SEND) {
                	String url = v.getText().toString();
                	VDOApp.f.startWebView(url, me);
                	
                }
                // Returning true consumes every editor action, including the ones that were
                // ignored.
                return true;
    		}
    	});
		
        VDApp.f.menu.menuCreate(this, menu, new int[] {MenuManager.OPTION_SETTING});
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home/up item is handled here, and every other item returns false.
		boolean r = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				r = true;
				break;
			default:
				break;
		}
		return r;
	}
	
}
