/*
 * Lists the 50 most recent DbHistory rows, newest first, so they can be reopened or deleted. There
 * is no fetch step: loadInBackgroundInsertData wraps each row in a ListEntry, and getView shows
 * its thumbnail, title and url. A tap opens the url in the web view, while the context menu
 * deletes the row by id and calls forceLoad, as every resume also does.
 */
package com.lorravik.vdownload.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.google.gson.JsonElement;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseListFragment;
import com.lorravik.vdownload.DbHistory;
import com.lorravik.vdownload.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseListFragment {
	
	public void init() {
		enableSearch = false;
		super.init();
	}

	@Override
	public void onResume() {
		super.onResume();
		forceLoad();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("LoaderCustom", "Item clicked: " + id);
		
		// The row's tag is the DbHistory stored in loadInBackgroundInsertData, and its url column
		// is the address opened.
		DbHistory entry = (DbHistory) ((ListEntry) l.getItemAtPosition(position)).getTag();
		VDOApp.f.startWebView(entry.getS("url"), getActivity());
	}
	
	@Override
	public JsonElement loadInBackgroundFetchData(List<ListEntry> mEntry, Bundle args) {
		return null;
	}

	@Override
	public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry, Bundle args, JsonElement result) {
		// LIMIT 50 caps the list, so rows beyond the 50 newest stay in the table but are not
		// shown.
		List<DbEntry> arr = DbEntry.DbFunc.get(DbHistory.class, " 1 ORDER BY time DESC LIMIT 50", null);
		
		List<ListEntry> entrys = new ArrayList<ListEntry>(arr.size());
		
		for (int i = 0; i < arr.size(); i++) {
			entrys.add(new ListEntry(arr.get(i)));
		}
		
		return entrys;
	}
	
	@Override
	public void getView(ListEntry entry, View v, int position) {
		DbHistory vItem = (DbHistory) entry.getTag();
		AQuery aq = new AQuery(v);
		
		VDOApp.f.loadImageUrl(aq.id(R.id.thumbnail).getImageView(), vItem.getS("thumbnail"));

		// Title and url are each forced onto a single line so that long values do not wrap.
		aq	.id(R.id.title).text(vItem.getS("title")).getTextView().setSingleLine(true);
		aq	.id(R.id.description).text(vItem.getS("url")).getTextView().setSingleLine(true);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListView l = getListView();
		ListEntry entry = (ListEntry) l.getItemAtPosition(info.position); 
		final DbHistory vItem = (DbHistory) entry.getTag();
		
		menu.add(1, 13, 10, "Remove")
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Deletes only this row, matched by its _id, then confirms with a toast and
					// reloads the list.
					DbEntry.DbFunc.delete(DbHistory.class, "id = ?", new String[]{vItem._id+""});
					MxUtil.showToast(MxApp._l(R.string.history_deleted), me.getActivity());

					forceLoad();

					return true;
				}
			});
	}
	
}
