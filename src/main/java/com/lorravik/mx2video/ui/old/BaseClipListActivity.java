/*
 * Hosts a clip list fragment for search, category or playlist results and turns the chosen mode,
 * keyword and sort into the arguments the fragment's loader runs. State lives in mTitle,
 * mFunction, mKeyword and mSort. generateArgument reads any new values into these fields and
 * builds a fresh bundle from them. Every sort change or forced search therefore rebuilds the
 * bundle, hands it to the fragment and forces a reload. The same fields are saved when the
 * instance state is saved and read back on restore.
 */
package com.lorravik.mx2video.ui.old;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

public class BaseClipListActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener{
	protected BaseClipListFragment mFragment;
	protected String mTitle = "", mFunction = "", mKeyword = "", mSort = "relate";
	protected Bundle mBundle;
	protected int mPageNow = 1;
	protected String[] mSortArr;
	protected String[] mSortShowArr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate and setContentView, as Android requires for window
		// features.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.fragment);
		
		if(!VDOApp.f.isOnline())
			MxUtil.showToast(VDOApp._l(R.string.check_connection), this);
		
		if (savedInstanceState == null) {
	       try {
	    	   // The fragment class comes from VDOApp.f, so it is created by reflection; if that
	    	   // fails, the activity has nothing to show and closes.
	    	   mFragment = (BaseClipListFragment) VDOApp.f.bClipListFragment.newInstance();
	       } catch (Exception e) {	
	    	   e.printStackTrace();
	    	   finish();
	    	   return;
	       }
	       mBundle = generateArgument(getIntent().getExtras());
	       mFragment.setArguments(mBundle);
	       FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	       ft.add(R.id.simple_fragment, mFragment).commit();
		}
		else {
			mFragment = (BaseClipListFragment) getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
			if(mFragment==null) {
				try {
					mFragment = (BaseClipListFragment) VDOApp.f.bClipListFragment.newInstance();
				} catch (Exception e) {	
			    	   e.printStackTrace();
			    	   finish();
			    	   return;					
				}
		    }
			
			// The "header" key is written by onSaveInstanceState below, so its presence decides
			// whether the saved values or the launch intent supply the arguments.
			if(savedInstanceState.containsKey("header"))
				mBundle = generateArgument(savedInstanceState);
			else
				mBundle = generateArgument(getIntent().getExtras());
		}		
		
		VDOApp.f.trackPageView(mFunction + "/" + mKeyword);
		setUpActionBar();
	}
	
	protected void setUpActionBar() {
		Context context = getSupportActionBar().getThemedContext();
		ActionBar ac = getSupportActionBar();
		
		if(!mFunction.equals("playlist")) {
			ArrayAdapter<CharSequence> list;
			
			// For categories, the default "relate" sort is replaced by "new" before the category
			// sort arrays are loaded.
			if(mFunction.equals("category")) {
				if(mSort.equals("relate")) 
					mSort = "new";
				
				// mSortArr holds the sort values and mSortShowArr the matching labels shown by the
				// spinner, so a spinner position indexes mSortArr directly.
				mSortArr = getResources().getStringArray(R.array.sort_category);
				mSortShowArr = getResources().getStringArray(R.array.sort_category_show);
				
				list = ArrayAdapter.createFromResource(context, R.array.sort_category_show, R.layout.sherlock_spinner_item);
			}
			else {
				mSortArr = getResources().getStringArray(R.array.sort_search);
				mSortShowArr = getResources().getStringArray(R.array.sort_search_show);
				
				list = ArrayAdapter.createFromResource(context, R.array.sort_search_show, R.layout.sherlock_spinner_item);
			}
			
			list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item); 		
				
			ac.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			ac.setListNavigationCallbacks(list, this);
		}
		
		Log.d("MxLog", "title:" + mTitle);
		ac.setTitle(mTitle);
		ac.setHomeButtonEnabled(true);
		ac.setDisplayHomeAsUpEnabled(true);
	}	

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		boolean result = false;
		
		// The bounds check keeps a position outside mSortArr from throwing; picking the sort
		// already in use does nothing and returns false.
		if(mBundle!=null && mFragment!=null && itemPosition<mSortArr.length) {
			String newSort = mSortArr[itemPosition];
			if(!mSort.equals(newSort)) {
				mSort = newSort;
				// Passing null makes generateArgument keep the current fields and only rebuild the
				// bundle.
				mBundle = generateArgument(null);
				mFragment.setLoaderArgument(mBundle);
				mFragment.forceLoad();
				
				result = true;
			}
		}		
		return result;
	} 
	
	public void forceSearch(String query) {
		mFunction = "search";
		// quotes would break the generated script call
		mKeyword = query != null ? query.replace("'", "") : null;
		mBundle = generateArgument(null);
		if(mFragment!=null) {
			mFragment.setLoaderArgument(mBundle);
			mFragment.forceLoad();
		}		
	}
	
	protected Bundle generateArgument(Bundle extra) {
		if(extra!=null) {
			mTitle = extra.getString("header");
			mFunction = extra.getString("function");
			mKeyword = extra.getString("keyword").replace("'", "");
			mSort = extra.getString("sort");
		}
		
		if(mSort==null || mSort.length()==0)
			mSort = "relate";
		else
			mSort = mSort.replace("'", "");
		
		Bundle b = new Bundle();
		String jsfunc = "";
		
		// Paging stays enabled except for playlists, which turn it off below.
		b.putBoolean("paramPageEnable", true);
		
		if(mFunction.equals("search")) {
			jsfunc = "api_search";
			// For keyword "cat" and sort "relate" this builds api_search('cat','#page#','relate'),
			// with the '#page#' token left in the string as it is.
			jsfunc += "('"+ jsLiteral(mKeyword) +"','#page#','"+ jsLiteral(mSort) +"')"; 			
		}
		else if(mFunction.equals("playlist")) {
			// Playlists pass no sort; they also set "jsRunArrayField" to "videos" and
			// "jsRunWaitCallback" to true.
			jsfunc = "api_playlist_get('"+ jsLiteral(mKeyword) +"','#page#',return_id)";
			b.putBoolean("paramPageEnable", false);
			b.putString("jsRunArrayField", "videos");
			b.putBoolean("jsRunWaitCallback", true);
		}
		else {
			jsfunc = "api_category_list";
			jsfunc += "('"+ jsLiteral(mKeyword) +"','#page#','"+ jsLiteral(mSort) +"')";
		}
		
		b.putString("jsRun", jsfunc);
		// The constant 4 goes under "id", the key BaseClipHistoryFragment reads as its loader id.
		b.putInt("id", 4);
		b.putString("type", "clip");
		b.putString("page", mFunction);
		b.putString("keyword", mKeyword);
		
		return b;
	}
	
	private static String jsLiteral(String s) {
		if(s==null)
			return "null";
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if(c<0x20 || c=='\\' || c=='\'' || c=='"' || c=='%' || c=='<' || c=='>' || c=='&' || c=='\u2028' || c=='\u2029')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
	
	@Override
	protected void onResume() {
		// An interstitial ad is shown only when the application reports an existing instance of
		// the player activity.
		if(BaseApplication.app.isInstanceOf(VDOApp.f.bPlayerActivity))
			VDOApp.f.adsInter(this);
		VDOApp.f.adsProcess(this, R.id.root);
		VDOApp.f.setTheme(this, getSupportActionBar(), R.id.root);
		BaseApplication.app.activityNow = this;
		super.onResume();
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	
		switch (item.getItemId()) {
		case android.R.id.home:			
			 finish();				
			 break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}		
		
		return result;
    	
    }	
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These four keys match what generateArgument reads, so a restore rebuilds the same query.
		outState.putString("function", mFunction);
		outState.putString("keyword", mKeyword);
		outState.putString("sort", mSort);
		outState.putString("header", mTitle);
	}
}
