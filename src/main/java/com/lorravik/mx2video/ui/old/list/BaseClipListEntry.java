/*
 * Defines the JSON-backed list row used for clips, playlists and categories, along with its
 * adapter and the loader that fills it. The loader runs a script string taken from its argument
 * bundle through BaseApplication.app, putting the current page number in place of "#page#". It
 * takes an array out of the result's "data" and wraps each object in an entry. For later pages it
 * appends to its previous entries after dropping the trailing marker. Rows marked "custom" =
 * "googlesearch" or "nextpage" are drawn by getView as a search prompt and as a spinner.
 */
package com.lorravik.mx2video.ui.old.list;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.util.ArrayList;
import java.util.List;

public class BaseClipListEntry extends ListEntry {
	protected BaseClipListLoader mLoader;

	public BaseClipListEntry(BaseClipListLoader loader, JsonObject data) {
		super(loader, data);
		init(data);
		this.mLoader=loader;
	}
	
	/**
	 * The label takes "title", then "name" overrides it; without "name", get returns null,
	 * getAsString throws and the catch keeps the title. {"title":"A"} gives "A",
	 * {"title":"A","name":"B"} gives "B".
	 */
	public void init(JsonObject data) {
		mInfo=data;
		
		if (data != null) {
			try {
				if (mInfo.get("title") != null) {
					mLabel=mInfo.get("title").getAsString();
				}
				mLabel=mInfo.get("name").getAsString();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * "thumbnail" is preferred, with "image" as the fallback.
	 */
	public String getImgUrl() {
		if (mInfo.get("thumbnail")!=null) return getS("thumbnail");
		return getS("image");
	}

	@Override
	public void getView(View view,int position) {
		AQuery aq = new AQuery(view);
		// Drop a spinner left over from a recycled "next page" row and show the contents it hid
		try {
			// Id 99 is the id the next-page branch below gives its spinner.
			View removesp=view.findViewById(99);

			((LinearLayout)view).removeView(removesp);
			for (int i=0;i<((LinearLayout)view).getChildCount();i++) ((LinearLayout)view).getChildAt(i).setVisibility(View.VISIBLE);
		} catch (Exception rme) {
			
		}

		if (getS("custom")=="googlesearch") {
			// The search row keeps a narrow, invisible thumbnail slot.
			aq.id(R.id.thumbnail).width(20).invisible();
			aq.id(R.id.title).text(VDOApp._l(R.string.googlesearch_title));
			aq.id(R.id.description).text(VDOApp._l(R.string.googlesearch));
		} else if (getS("custom")=="nextpage") {
			// The next-page row hides the row contents and shows a centred spinner.
			LinearLayout l=(LinearLayout) view;
			for (int i=0;i<l.getChildCount();i++) l.getChildAt(i).setVisibility(View.GONE);
			// Centres the spinner, since every other child has been hidden.
			l.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
			ProgressBar mSpinner=new ProgressBar(view.getContext());
			mSpinner.setId(99);
			mSpinner.setIndeterminate(true);
			l.addView(mSpinner);
		} else {
		
			aq.id(R.id.thumbnail).width(80).visible().image(getIcon());
			aq.id(R.id.title).visible().text(getLabel());
			// Shows "category : N views" when "view" is non-empty; for example "Music" and "120"
			// give "Music : 120 views".
			if ((""+getS("view")).length()>0) aq.id(R.id.description).visible().text(getS("category")+" : "+getS("view")+" views");
			else 
				aq.id(R.id.description).visible().text(getS("category"));
		
            VDOApp.f.loadImageUrl(aq, R.id.thumbnail, getImgUrl());
		}
	}
	

	public static class BaseClipListAdapter extends ListAdapter {
	    public BaseClipListAdapter(Context context) {
			super(context,android.R.layout.simple_list_item_2,R.layout.list_item_clip);
		}
	    
	    public BaseClipListAdapter(Context context,int listLayout,int listItemLayout) {
			super(context,listLayout,listItemLayout);
		}
	}

	public static class BaseClipListLoader extends ListLoader {
		protected int currentPage=1;
		/**
		 * The whole result of the last script run, kept alongside the array that gets extracted
		 * from it.
		 */
		public JsonObject mData=null;
		
		public BaseClipListLoader(Context context,Bundle args) {
			super(context);
			this.mBundle=args;
		}
		public JsonArray loadInBackgroundFetchData() {
			JsonArray data=null;
			JsonObject tmp = null;

			String jsRun=""; 
			try {
				jsRun=mBundle.getString("jsRun");
			} catch (Exception e) {
				Log.e("MxLog", "loadInBackground - Can't find 'jsRun' in bundle");
				// If the bundle can't be read, no data is returned and the list ends up empty.
				return data;
			}
			
			if (mBundle.getBoolean("paramPageEnable")) {
				// For example, with currentPage 3, "list(#page#)" becomes "list(3)".
				jsRun=jsRun.replace("#page#",currentPage+"");
			}
			
			BaseApplication.app.waitJsReady();
			
			// "jsRunWaitCallback" picks jsRunWaitCallback over jsRun.
			if (mBundle.getBoolean("jsRunWaitCallback")) {
				tmp = BaseApplication.app.jsRunWaitCallback(jsRun);
			} else {
				tmp = BaseApplication.app.jsRun(jsRun ,true);
			}
			
			Log.d("MxLog", "loadInBackground - run "+jsRun);
			
			mData=tmp;
			
			try {
				// Without "jsRunArrayField", "data" itself is the array; otherwise the array is
				// that field of the "data" object. Any failure leaves data null.
				if (mBundle.getString("jsRunArrayField")==null) {
					data=tmp.get("data").getAsJsonArray();
				} else {
					data = tmp.get("data").getAsJsonObject().get(mBundle.getString("jsRunArrayField")).getAsJsonArray();
				}
			} catch (Exception e) {
				Log.d("MxLog", "loadInBackground - no return data ");
			}
			
			return data;
		}
		public List<ListEntry> loadInBackgroundInsertData(JsonArray data) {
			List<ListEntry> entries;
			if (data!=null) {
				// Page 1, or a loader with no earlier entries, starts a fresh list.
				if (currentPage==1 || mEntry==null ) {
					entries= new ArrayList<ListEntry>(data.size());
				} else {
					entries=new ArrayList<ListEntry>(mEntry.size()+data.size());
					entries.addAll(mEntry);
					// The fragment requests a new page only when the last row is "nextpage", so
					// this drops that marker. For example, 10 clips + marker = 11 rows, plus 10
					// new clips and a new marker, gives 21 rows.
					entries.remove(entries.size()-1);
				}
				
				//Google Search, on the first page only
				String page=mBundle.getString("page")+"";
				if (page.equals("search") && currentPage==1) {
					JsonObject o=new JsonObject();
					o.addProperty("custom", "googlesearch");
					entries.add(new BaseClipListEntry(this, o));
				}
				
				for (int i=0;i<data.size();i++) {
					BaseClipListEntry entry = new BaseClipListEntry(this, data.get(i).getAsJsonObject());
					entries.add(entry);
				}
				
				//If >= 10 videos, inject "next page"
				if (data.size()>=10 && (mBundle.getBoolean("paramPageEnable") || page.equals("search") || page.equals("category"))) {
					JsonObject o=new JsonObject();
					o.addProperty("custom", "nextpage");
					entries.add(new BaseClipListEntry(this, o));
				}
				
			} else {
				// Without data the result is empty, so earlier pages are dropped too.
				entries = new ArrayList<ListEntry>();
			}
			return entries;
		}
		
		@Override
		public List<ListEntry>loadInBackground() {
			JsonArray data=loadInBackgroundFetchData();
			return loadInBackgroundInsertData(data);
		}
		
		public void resetPage() {
			// Called by the fragment's forceLoad, so that the next load rebuilds the list from
			// page 1.
			currentPage=1;
		}
		
		public void nextPage() {
			// Called by loadNextPage just before forceLoad.
			currentPage++;
		}
	}

}
