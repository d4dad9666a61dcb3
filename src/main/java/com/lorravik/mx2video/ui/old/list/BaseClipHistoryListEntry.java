/*
 * Lists recently viewed clips from the local history database. The loader reads up to 50 History
 * records and wraps each one in an entry that holds the record instead of JSON. Label, thumbnail
 * and video id come from that record, and BaseClipListFragment recognises these entries by their
 * type, so it offers removal from history rather than adding to it.
 */
package com.lorravik.mx2video.ui.old.list;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.google.gson.JsonObject;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.BaseDbHandler;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.util.ArrayList;
import java.util.List;

public class BaseClipHistoryListEntry extends BaseClipListEntry {
	/**
	 * Hides the inherited JSON mInfo; methods inherited from BaseClipListEntry still read the
	 * parent field, which super(loader, null) sets to null.
	 */
	protected BaseDbHandler.History mInfo;
	protected BaseClipHistoryListLoader mLoader;

	public BaseClipHistoryListEntry(BaseClipHistoryListLoader loader,BaseDbHandler.History data) {
		super(loader,null);
		// init(History) overloads init(JsonObject) rather than overriding it, so the super
		// constructor never reaches it and it has to be called here.
		init(data);
		this.mLoader=loader;
	}
	
	public void init(BaseDbHandler.History data) {
		mInfo=data;
		mLabel=mInfo.getTitle();
	}
	
	public String getVideoId() {
		return mInfo._video_id;
	}
	
	public String getThumbnail() {
		return mInfo.getThumbnail();
	}
	
	public long getPosition() {
		return mInfo._current_position;
	}

	@Override
	public void getView(View view,int position) {
		AQuery aq = new AQuery(view);
		
		aq.id(R.id.title).text(getLabel());
		// History records carry no category or view count, so the description is left blank.
		aq.id(R.id.description).text("");
		VDOApp.f.loadImageUrl(aq, R.id.thumbnail, mInfo.getThumbnail());
		
	}

	public static class BaseClipHistoryListAdapter extends ListAdapter {
	    public BaseClipHistoryListAdapter(Context context) {
			super(context,android.R.layout.simple_list_item_2,R.layout.list_item_clip);
		}
	    
	    public BaseClipHistoryListAdapter(Context context,int listLayout,int listItemLayout) {
			super(context,listLayout,listItemLayout);
		}
	}

	public static class BaseClipHistoryListLoader extends BaseClipListLoader {
		protected JsonObject tmp;
		
		public BaseClipHistoryListLoader(Context context,Bundle args) {
			super(context,args);
		}
		
		@Override
		public List<ListEntry>loadInBackground() {
			// Reads at most 50 history records; each one becomes one entry, with no marker rows
			// and no paging.
			List<BaseDbHandler.History> data = VDOApp.db.getHistorys(50);
			
			List<ListEntry> entries=new ArrayList<ListEntry>(data.size());
			for (int i=0;i<data.size();i++) {
				BaseClipHistoryListEntry entry = new BaseClipHistoryListEntry(this,data.get(i));
				entries.add(entry);
			}
			return entries;
		}
		
		@Override
		protected void onStartLoading() {
			// Any cached list is shown at once, and a fresh read always follows, so history
			// changes appear whenever loading starts.
			if (mEntry != null) {
				deliverResult(mEntry);
	        }
	        forceLoad();
	    }
	}
}
