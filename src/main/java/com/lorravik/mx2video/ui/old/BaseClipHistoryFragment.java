/*
 * List fragment for viewing history entries, built on BaseClipListFragment's loader plumbing. init
 * sets up the adapter and starts or restarts the loader whose id comes from the fragment's "id"
 * argument, passing all arguments on to BaseClipHistoryListLoader. Tapping an entry opens the
 * configured player activity at the saved position. The action bar search field filters the list
 * locally as keys are pressed, or starts a full search on Enter.
 */
package com.lorravik.mx2video.ui.old;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.old.list.BaseClipHistoryListEntry;

import java.util.List;

public class BaseClipHistoryFragment extends BaseClipListFragment{
	@Override
	public void init() {	
		MxApp.f.trackPageView("history");
		setEmptyText(VDOApp._l(R.string.no_data));
		setHasOptionsMenu(true);
		mAdapter = new BaseClipHistoryListEntry.BaseClipHistoryListAdapter(getActivity());
		setListAdapter(mAdapter);
		// Keeps the list hidden behind its progress indicator until the loader delivers data.
		setListShown(false);
		
		Bundle b = getArguments();
		int id = b.getInt("id");
		LoaderManager loaderManager = getLoaderManager();
		Loader<List<ListEntry>> l =  loaderManager.getLoader(id);
		if (l == null) {
			loaderManager.initLoader(id, b, this);
		}        
		else {
			loaderManager.restartLoader(id, b, this);
		}
	}
	
	@Override
	public Loader<List<ListEntry>> onCreateLoader(int id, Bundle args) {
		// The loader is also kept in mLoader so the base class can reach it after creation.
		mLoader = new BaseClipHistoryListEntry.BaseClipHistoryListLoader(getActivity(), args);
		return mLoader;
	}	
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(getActivity(), VDOApp.f.bPlayerActivity);
        BaseClipHistoryListEntry entry = (BaseClipHistoryListEntry)l.getItemAtPosition(position);

		VDOApp.f.trackPageView("video/" + entry.getVideoId() + "?from=history");
        i.putExtra("header", entry.getLabel());
        i.putExtra("code", entry.getVideoId());
        i.putExtra("thumbnail", entry.getThumbnail());
        // The entry's position is narrowed to int, so the player has to read this extra as an int.
        i.putExtra("position", (int) entry.getPosition());
        startActivity(i);        
    }
	
	@Override 	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	   	MenuItem item = menu.add(VDOApp._l(R.string.search));
	   	item.setIcon(R.drawable.ic_search_inverse);
	   	
	   	final EditText text = (EditText)item.setActionView(R.layout.collapsible_edittext).getActionView();
	   	
	   	text.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Empty text clears the filter by passing null, so the adapter shows all entries
				// again.
				mCurFilter = TextUtils.isEmpty(text.getText().toString()) ? null : text.getText().toString();
				mAdapter.getFilter().filter(mCurFilter);
				// Returning false lets the EditText still handle the key itself.
				return false;
			}	   		
	   	});
	   	
	   	text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL with a key-down event is the Enter key; this listener consumes every
				// editor action by returning true.
				if(actionId==EditorInfo.IME_NULL && event.getAction()==KeyEvent.ACTION_DOWN){
					searchQuery(v.getText().toString());
				}
				
				return true;
			}	   		
	   	});
	   	
	   	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}	 
	
	private void searchQuery(String query) {
		// The fragment's own arguments go along with the query to VDOApp.f.startSearch.
		VDOApp.f.startSearch(query, getArguments(), getActivity());	
	}	
}
