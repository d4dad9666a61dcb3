/*
 * Builds the argument bundle that the base list activity hands to its list fragment, from the
 * extras the activity was started with. Only the "category_list" function produces a usable
 * bundle: a script call template, the row type and the JSON array field all depend on the mode.
 * Sort and paging are switched off for the activity before the base onCreate runs.
 */
package com.lorravik.vdownload.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.lorravik.mx2video.ui.BaseListActivity;
import com.lorravik.vdownload.MenuManager;
import com.lorravik.vdownload.VDApp;

public class AllListActivity extends BaseListActivity{
	protected String			mMode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// These flags are set before super.onCreate so they are already in place when the base
		// class's onCreate runs.
		mFragmentClass = AllListFragment.class;
		enableSort = false;
		enablePage = false;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Bundle generateArgument(Bundle b)
	{
		String jsRun = "", jsRunArrayField = "";
		String type = "chapter";
		
		if (b != null)
		{
			mTitle = b.getString("header");
			mMode = b.getString("mode");
			mFunction = b.getString("function");
			// Single quotes are stripped from the keyword and the sort because the script template
			// wraps its arguments in single quotes.
			mKeyword = b.getString("keyword").replace("'", "");
			mSort = b.getString("sort");
		}
		// A missing or empty sort falls back to "date".
		if ((mSort == null) || (mSort.length() == 0))
			mSort = "date";
		else
			mSort = mSort.replace("'","");
		
		b = new Bundle();
		// The search functions close the activity, but unlike the last branch they do not return,
		// so a bundle is still built and returned.
		if (mFunction.equals("search") || mFunction.equals("chapter_search"))
			finish();

		else if (mFunction.equals("category_list"))
		{	
			// For mode "ads" this gives "api_ads.category_list('#keyword#','#page#')" with type
			// video and array field "videos". Mode "mthai" gives type video and no array field,
			// and any other mode gives type serie with field "series".
			jsRun = "api_"+mMode+".category_list('#keyword#','#page#')";
			type = "serie";
			jsRunArrayField = "series";
			if (mMode.equals("ads"))
			{
				type = "video";
				jsRunArrayField = "videos";
			}
			else if(mMode.equals("mthai"))
			{
				jsRunArrayField = "";
				type = "video";
			}
			
			b.putString("subtype","list");
			// The array field key is only added when a field was chosen.
			if (!jsRunArrayField.equals(""))
				b.putString("jsRunArrayField", jsRunArrayField);
			b.putBoolean("enablePage", true);
		}
		else
		{
			finish();
			return null;
		}
		
		b.putBoolean("enableParam", true);
		
		Bundle p = new Bundle();
		p.putString("keyword", mKeyword);
		p.putString("sort", mSort);
		b.putBundle("params",p);	

		b.putString("jsRun", jsRun);
		b.putBoolean("jsRunWaitCallback", false);
		b.putInt("id",4);
		b.putString("type", type);
		b.putString("page", mFunction );	
		b.putString("keyword", mKeyword);
		b.putString("mode", mMode);
		
		return b;
	}

	@Override
	public void forceSearch(String keyword)
	{
		mFunction = "search";
		mKeyword = keyword;
		mTitle = "Search : "+keyword;
		// Passing null keeps the fields set just above instead of reading them again from the
		// extras.
		mBundle = generateArgument(null);
		mFragment.forceLoad(mBundle);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	
		VDApp.f.menu.menuCreate(this, menu, new int[] {MenuManager.OPTION_SETTING});
		return true;
	}
	
}
