/*
 * A list screen that hosts a BaseListFragment, whose class is taken from `mFragmentClass`. It
 * turns intent extras (header, function, keyword, sort) into loader arguments through
 * `generateArgument`, which reads and writes the shared fields `mTitle`, `mFunction`, `mKeyword`
 * and `mSort`. When `enableSort` is set, an action-bar spinner picks the sort order. Changing the
 * sort, reloading or searching rebuilds the arguments, passes them to the fragment with
 * `setLoaderArgument`, and then calls `forceLoad`.
 */
package com.lorravik.mx2video.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.util.Arrays;

public class BaseListActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener {
	/**
	 * These run in parallel: `mSortArr` holds the sort values and `mSortShowArr` their labels, and
	 * a spinner position indexes both.
	 */
	protected String[] mSortArr, mSortShowArr;
	protected String mTitle = "", mFunction = "", mKeyword = "", mSort = "relate";
	protected int mPageNow = 1;	
	protected Class<?> mFragmentClass = BaseListFragment.class;
	protected BaseListFragment mFragment;
	protected Bundle mBundle;
	/**
	 * `enableSort` gates both the spinner setup and the navigation handling; `enablePage` is
	 * copied into the loader arguments.
	 */
	protected boolean enablePage = false, enableSort = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.fragment);
		if(mFragment == null) {
			try {
				// `newInstance` needs a public no-argument constructor; if it fails, the activity
				// finishes without building its UI.
				mFragment = (BaseListFragment) mFragmentClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
				return;
			}
		}
		// The fragment is added only on first creation. On re-creation the restored fragment is
		// taken back and mBundle is rebuilt, from the saved state if it has "header", otherwise
		// from the intent.
		if(savedInstanceState == null) {
			mBundle = this.generateArgument(getIntent().getExtras()); 
			mFragment.setArguments(mBundle);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.simple_fragment, mFragment).commit();
		} else {
			// The restored fragment is found again through the container it was added to.
			mFragment = (BaseListFragment) getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
			if (savedInstanceState.containsKey("header"))
				mBundle = this.generateArgument(savedInstanceState);
			else 
				mBundle = this.generateArgument(getIntent().getExtras());
		}	
		setUpActionBar();
		// Logs a page path such as "search/rock", built from the function and keyword.
		VDOApp.f.trackPageView(mFunction + "/" + mKeyword);
		VDOApp.f.setTheme(this, this.getSupportActionBar(), R.id.root);
	}
	@Override
	public void onResume() {
		super.onResume();
		VDOApp.f.setTheme(this, this.getSupportActionBar(), R.id.root);
		VDOApp.f.adsProcess(this, R.id.root);
	}
	
	/**
	 * When `extra` is null, the current field values are reused; this is how sort changes and
	 * searches rebuild the arguments after updating the fields. A non-null `extra` must carry
	 * "keyword", because `replace` is called on it directly, and `mFunction` must be non-null for
	 * `compareTo`.
	 */
	protected Bundle generateArgument(Bundle extra) {
		if(extra != null) {
			mTitle = extra.getString("header");
			mFunction = extra.getString("function");
			mKeyword = extra.getString("keyword").replace("'", "");
			mSort = extra.getString("sort");
		}
		// A missing or empty sort falls back to "relate". Apostrophes are stripped because the
		// values go inside single-quoted arguments in the `jsRun` template.
		if(mSort == null || mSort.length() == 0) mSort = "relate"; else mSort = mSort.replace("'", "");
		String func;
		// Example: function "search" with keyword "rock 'n' roll" gives keyword "rock n roll" and
		// selects the `api_search` template.
		if(mFunction.compareTo("search") == 0)
			func = "api_search('#keyword#','#page#','#sort#')";
		else
			func = "api_category_list('#keyword#','#page#','#sort#')";
		Bundle args = new Bundle();
		args.putBoolean("enableParam", true);
		Bundle b = new Bundle();
		b.putString("keyword", mKeyword);
		b.putString("sort", mSort);
		args.putBundle("params", b);		
		args.putBoolean("enablePage", enablePage);
		args.putString("jsRun", func);
		args.putInt("id", 4);
		args.putString("type", "clip");
		args.putString("page", mFunction);
		args.putString("keyword", mKeyword);	
		return args;
	}
	/**
	 * Must run after `mBundle` is set, because the category branch writes the new sort into the
	 * "params" bundle.
	 */
	protected void setUpActionBar(){
		Context context = getSupportActionBar().getThemedContext();
        
        ActionBar ac = this.getSupportActionBar();         
        if(enableSort) {
        	int sortShowArrayId;
        	if(mFunction.equals("category")) {
            	// Category pages replace the default "relate" order with "new", in the fragment's
            	// arguments as well.
            	if(mSort.equals("relate")) {
            		mSort = "new";
            		mBundle.getBundle("params").putString("sort", mSort);
            	}
            	mSortArr = getResources().getStringArray(R.array.sort_category);
            	mSortShowArr = getResources().getStringArray(R.array.sort_category_show);
            	sortShowArrayId = R.array.sort_category_show;
            } else {
            	mSortArr = getResources().getStringArray(R.array.sort_search);
            	mSortShowArr = getResources().getStringArray(R.array.sort_search_show);
            	sortShowArrayId = R.array.sort_search_show;
            }
	        ArrayAdapter<CharSequence> list = 
		            ArrayAdapter.createFromResource(context, sortShowArrayId, R.layout.sherlock_spinner_item);
    		    list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
    		    ac.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);	    
    	        ac.setListNavigationCallbacks(list, this);
    	        // The list shows the sort the page opened with.
    	        int sortPos = Arrays.asList(mSortArr).indexOf(mSort);
    	        // A position of 0 is already the spinner's initial selection. An `indexOf` result
    	        // of -1 (sort not in the list) leaves the first entry shown.
    	        if(sortPos > 0) ac.setSelectedNavigationItem(sortPos);
        }
		ac.setTitle(mTitle);
		ac.setHomeButtonEnabled(true);
        ac.setDisplayHomeAsUpEnabled(true);        
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:	// this is for action bar LOGO click
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
	/**
	 * Choosing the sort that is already active returns false and does not reload, and nothing
	 * happens until `mBundle` exists.
	 */
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		boolean res = false;
		if(mBundle != null && enableSort) {
			String newSort = mSortArr[itemPosition];
			if(!mSort.equals(newSort)) {
				mSort = newSort;
				mBundle = this.generateArgument(null);
				mFragment.setLoaderArgument(mBundle);				
				mFragment.forceLoad();
				res = true;
			}
		}		
		return res;
	}
	public void forceReload(Bundle bundle) {
		// A null bundle rebuilds the arguments from the current fields, as in `generateArgument`.
		mBundle = this.generateArgument(bundle);
		mFragment.setLoaderArgument(mBundle);				
		mFragment.forceLoad();		
	}
	/**
	 * Switches to search mode with the new keyword while keeping the current sort.
	 */
	public void forceSearch(String query) {
		mFunction = "search";
		mKeyword = query.replace("'", "");
		mBundle = this.generateArgument(null);
		mFragment.setLoaderArgument(mBundle);				
		mFragment.forceLoad();		
	}
	public BaseListFragment getFragment() {
		return mFragment;
	}
}
