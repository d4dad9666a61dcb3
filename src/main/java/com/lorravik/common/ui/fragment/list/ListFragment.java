/*
 * A list fragment that, once its activity exists, creates a ListEntry.ListAdapter, hides the list
 * behind the progress view and starts loader 0 with the fragment's arguments. The loader manager
 * calls onCreateLoader, which keeps the ListLoader in mLoader so that forceLoad and
 * setLoaderArgument can reach it. onLoadFinished hands the rows to the adapter and shows the list;
 * onLoaderReset empties it.
 */
package com.lorravik.common.ui.fragment.list;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.List;

/**
 * List fragment fed by a ListLoader. Subclasses build the adapter and start the loader in init(),
 * which runs once the activity is created.
 */
public class ListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<ListEntry>> {

	public ListEntry.ListAdapter mAdapter;

	public ListLoader mLoader;

	public String mCurFilter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init runs here rather than earlier because setListAdapter and setListShown need the
		// fragment's list view to exist.
		init();
	}

	public void init() {
		mAdapter = new ListEntry.ListAdapter(getActivity());
		setListAdapter(mAdapter);
		setListShown(false);
		// Loader id 0 is the only one this fragment uses.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	public void forceLoad() {
		// Before the loader exists these calls do nothing.
		if (mLoader != null) {
			mLoader.forceLoad();
		}
	}

	public void setLoaderArgument(Bundle args) {
		if (mLoader != null) {
			mLoader.setArgument(args);
		}
	}

	public ListLoader getLoader() {
		return mLoader;
	}

	public ListEntry.ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public Loader<List<ListEntry>> onCreateLoader(int id, Bundle args) {
		mLoader = new ListLoader(getActivity(), args);
		return mLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<ListEntry>> loader, List<ListEntry> data) {
		mAdapter.setData(data);
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<List<ListEntry>> loader) {
		mAdapter.setData(null);
	}
}
