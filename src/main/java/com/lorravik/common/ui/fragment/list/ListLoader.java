/*
 * Background loader for ListEntry lists that caches its last result in mEntry and follows the
 * AsyncTaskLoader lifecycle. On start it delivers the cache or forces a load, on stop it cancels,
 * and on reset it drops the cache. The base loadInBackground returns an empty list. configChanged
 * forces one fresh load on the next start.
 */
package com.lorravik.common.ui.fragment.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ListLoader extends AsyncTaskLoader<List<ListEntry>> {
	
	protected List<ListEntry> mEntry;
	
	protected Bundle mBundle;
	
	public Boolean configChanged = false;

	/**
	 * Orders entries by label with a locale-aware Collator rather than plain string comparison.
	 */
	public static final Comparator<ListEntry> ALPHA_COMPARATOR = new Comparator<ListEntry>() {
	    private final Collator sCollator = Collator.getInstance();
	    @Override
	    public int compare(ListEntry object1, ListEntry object2) {
	        return sCollator.compare(object1.getLabel(), object2.getLabel());
	    }
	};
	
	public ListLoader(Context context) {
		super(context);
	}
	
	public ListLoader(Context context,Bundle args){
		super(context);
		this.mBundle=args;
	}
	
	public void setArgument(Bundle args){
		this.mBundle=args;
	}
	
	public Bundle getArgument(){
		return this.mBundle;
	}

	@Override
	public List<ListEntry> loadInBackground() {
		List<ListEntry> entries = new ArrayList<ListEntry>(1);
		
		return entries;
	}

	@Override
	public void deliverResult(List<ListEntry> entries) {
		// After reset, results are released and discarded instead of being cached or delivered.
		if (isReset()) {
			if (entries != null) {
				onReleaseResources(entries);
			}
			return;
		}
		List<ListEntry> oldEntries = mEntry;
		mEntry = entries;

		if (isStarted()) {
			super.deliverResult(entries);
		}

		// The previous list is released only after the new one is delivered, and never when the
		// same list is delivered again.
		if (oldEntries != null && oldEntries != entries) {
			onReleaseResources(oldEntries);
		}
	}
	
	@Override
	protected void onStartLoading() {
		// With configChanged set, the cached list is not redelivered; a load is forced and the
		// flag is cleared, so only the next start is affected.
		if (mEntry != null&&!configChanged) {
			deliverResult(mEntry);
		}

		if (takeContentChanged() || mEntry == null||configChanged) {
			forceLoad();
			configChanged = false;
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
	
	@Override
	public void onCanceled(List<ListEntry> entries) {
		super.onCanceled(entries);
		onReleaseResources(entries);
	}
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();
		
		if (mEntry != null) {
			onReleaseResources(mEntry);
			mEntry = null;
		}
	}
	
	protected void onReleaseResources(List<ListEntry> entries) {
		// For a simple List<> there is nothing to do. For something
		// like a Cursor,
		// we would close it here.
	}
}
