/*
 * Shows download entries as a list, either the live download queue or the download history, picked
 * by the fragment's "type" argument. setData rebuilds the adapter from the queue manager's lists:
 * for "queue" it copies the queue and puts an extra row at the top, built from a label string,
 * that shows the queue limit; for anything else it shows the history list. Taps and context menus
 * branch on the same argument: queue rows offer resume, open in browser, restart and remove, while
 * history rows offer open, download again and a remove that asks first. Rows with a negative _id
 * are not downloads and get no actions. Each menu action ends by calling setData, so the list
 * tracks the queue manager's state.
 */
package com.lorravik.vdownload.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;
import com.lorravik.common.MxUtil;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.downloader.QueueManager;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.vdownload.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike setData, the tap and context-menu handlers call
 * getArguments().getString("type").equals(...) with no null check, so for real rows this fragment
 * needs a "type" argument.
 */
public class DownloadEntryFragment extends SherlockListFragment {

	//This is the Adapter being used to display the list's data
	public DownloadEntryAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//add ContextMenu for ListView elements
		registerForContextMenu(this.getListView());

		// The adapter must exist before setData runs, because setData does nothing while mAdapter
		// is null, for example when a tab listener calls it before this method.
		mAdapter = new DownloadEntryAdapter(getActivity());
		setEmptyText(VDOApp._l(R.string.no_data));

		//add Adapter
		setListAdapter(mAdapter);
		setData();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null bundle is replaced so the superclass always receives one to write into.
		outState = outState == null ? new Bundle() : outState;
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("LoaderCustom", "Item clicked: " + id);
		// The item comes from the list view, so in the queue list position 0 is the limit row, not
		// a download.
		final DownloadEntry entry = (DownloadEntry) l.getItemAtPosition(position);
		//ignore Sample
		if(entry._id < 0){
			//store ads
			if(VDOApp.getB("storeEnable")){
				VDOApp.f.store.startStore();
			}
		}
		//queue
		else if(getArguments().getString("type").equals("queue")){
			// A tap on a queue row opens the same context menu that a long press would.
			l.showContextMenuForChild(v);

		} else {
			// The path is a plain concatenation, so it only names the file if _save_path ends with
			// a separator.
			VDOApp.f.startOpenFile(entry._save_path+entry._save_file_name,getActivity());
		}

	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The cast holds because the context menu was registered on this ListView in
		// onActivityCreated.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final DownloadEntry entry = (DownloadEntry ) getListView().getItemAtPosition(info.position);

		// The activity is captured now because the listeners below run later, when the menu item
		// is chosen.
		final Activity act = getActivity();
		
		
		// No items are added for these rows.
		if(entry._id < 0){
			//its Sample / item for Ads
		} else {
			if(getArguments().getString("type").equals("queue")){
	
				menu.add(1, 1, 0, VDOApp._l(R.string.download_resume)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// The download starts only when setCurrentDownload accepts the entry, but
						// the list is refreshed either way.
						if(VDOApp.f.queue.setCurrentDownload(entry)){
							VDOApp.f.queue.startDownload();
							MxUtil.showToast("Start download "+entry._save_file_name+" .", act);
						}
						setData();
						return true;
					}
				});
				menu.add(1, 4, 1, VDOApp._l(R.string.open_in_browser)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						VDOApp.f.startView(entry._url_file,act);
						return true;
					}
				});
				menu.add(1, 2, 2, VDOApp._l(R.string.download_restart)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// The same entry object is reused: it is deleted with the true flag, its
						// status is reset to STATUS_PAUSED, and it is queued again.
						VDOApp.f.queue.deleteDownload(entry, true);
						entry._status = DownloadEntry.STATUS_PAUSED;
						VDOApp.f.queue.addToQueue(entry);
						setData();
						MxUtil.showToast("Restart "+entry._save_file_name+" .", act);

						return true;
					}
				});
				menu.add(1, 3, 3, VDOApp._l(R.string.remove)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// This uses the false flag, which is also what the history dialog's No
						// button passes.
						VDOApp.f.queue.deleteDownload(entry, false);
						setData();
						MxUtil.showToast(VDOApp._l(R.string.delete_completed), act);
	
						return true;
					}
				});

			} else {
				menu.add(1, 1, 1, VDOApp._l(R.string.download_open)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						VDOApp.f.startOpenFile(entry._save_path+entry._save_file_name,act);
		
						return true;
					}
				});
				menu.add(1, 2, 2, VDOApp._l(R.string.download_again)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						VDOApp.f.queue.deleteDownload(entry, true);
						entry._status = DownloadEntry.STATUS_PAUSED;
						VDOApp.f.queue.addToQueue(entry);
						setData();
						MxUtil.showToast("Add "+entry._save_file_name+" to download queue.", act);
		
						return true;
					}
				});
				menu.add(1, 3, 3, VDOApp._l(R.string.remove)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// A dialog chooses the flag: Yes deletes with true, No deletes with false,
						// and both refresh the list; closing the dialog any other way deletes
						// nothing.
						AlertDialog.Builder builder = new AlertDialog.Builder(act);
						builder.setTitle("Alert");
						builder.setMessage(VDOApp._l(R.string.alert_delete_file));
						builder.setPositiveButton(VDOApp._l(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								VDOApp.f.queue.deleteDownload(entry, true);
								setData();
								MxUtil.showToast("Delete "+entry._save_file_name+".", act);
							}
						});
						builder.setNegativeButton(VDOApp._l(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								VDOApp.f.queue.deleteDownload(entry, false);
								setData();
								MxUtil.showToast(VDOApp._l(R.string.history_deleted), act);	
							}
						});
						builder.show();
						return true;
					}
				});
	
			}	
		}
	}



	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Rebuilds the adapter contents for this tab's type, and does nothing until onActivityCreated
	 * has made the adapter.
	 */
	public void setData(){
		if(mAdapter != null){

			List<DownloadEntry> tmp = new ArrayList<DownloadEntry>();
			Bundle b = getArguments();
			if(b != null && b.getString("type") != null && b.getString("type").equals("queue")){
				if(VDOApp.f.queue != null && VDOApp.f.queue.mDownloadQueue != null)
					tmp.addAll(VDOApp.f.queue.mDownloadQueue);

				// A limit of 0 is shown as "Unlimit"; a limit of 3 is shown as the label followed
				// by " : 3".
				if(QueueManager.queue_limit == 0){
					// The row is inserted after the queue is copied, so it always ends up at index
					// 0.
					tmp.add(0,new DownloadEntry(VDOApp._l(R.string.download_queue_limit)+" : Unlimit"));
				} else {
					tmp.add(0,new DownloadEntry(VDOApp._l(R.string.download_queue_limit)+" : "+QueueManager.queue_limit));
				}


			}
			else if(VDOApp.f.queue != null)
				tmp = VDOApp.f.queue.mHistory;

			//update here
			mAdapter.setData(tmp);
			mAdapter.notifyDataSetChanged();	


		}
	}

	/**
	 * This is the standard array adapter used in android.
	 * Just override the data setter and getView() to show the download entries
	 */
	public class DownloadEntryAdapter extends ArrayAdapter<DownloadEntry> {

		protected final LayoutInflater mInflater;
		protected  int mListLayout;
		protected  int mListItemLayout;

		public DownloadEntryAdapter(Context context) {
			// The layout passed to the superclass is not used for rows, because getView inflates
			// mListItemLayout instead.
			super(context, android.R.layout.simple_list_item_2);

			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mListLayout = android.R.layout.simple_list_item_2;
			mListItemLayout = R.layout.list_item_download;
		}

		public DownloadEntryAdapter(Context context, int listLayoutId, int listItemLayoutId) {

			super(context, listLayoutId);

			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mListLayout = listLayoutId;
			mListItemLayout = listItemLayoutId;
		}

		/**
		 * Used for setting the data in a nice way
		 * @param data
		 */
		public void setData(List<DownloadEntry> data) {
			// clear() and add() act on the adapter's own list, made by the superclass constructor
			// called without items, so the caller's list (such as the history list) is never
			// changed; null data leaves the adapter empty.
			clear();
			if (data != null) {
				for(DownloadEntry entry : data) {
					add(entry);
				}
			}
		}

		/**
		 * Populate new items in the list.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Rows are recycled, so each branch below must set the margin and the visibility of
			// every view it uses.
			if (convertView == null) {
				view = mInflater.inflate(mListItemLayout, parent, false);
			} else {
				view = convertView;
			}

			DownloadEntry item = getItem(position);
			AQuery aq = new AQuery(view);

			// Non-download rows show their custom text with an inset margin and hide the URL,
			// status and thumbnail.
			if(item._id < 0){
				aq.id(R.id.title).text(item.custom).margin(10, 15, 0, 10);
				aq.id(R.id.url).gone();
				aq.id(R.id.status).gone();
				aq.id(R.id.thumbnail).gone();

				
			} else{
				// A recycled header row gets its margin and hidden views back.
				aq.id(R.id.title).text(item._save_file_name).margin(0, 0, 0, 0);
				// Only the host part of the download URL is shown.
				aq.id(R.id.url).text(Uri.parse(item._url_file).getHost()).visible();
				aq.id(R.id.status).visible();
				//add status here
				if(item._status == DownloadEntry.STATUS_COMPLETED){
					// Completed entries show the done label plus the file size, downloading ones
					// show the downloading label, and every other status shows the in-queue label.
					aq.id(R.id.status).text(VDOApp._l(R.string.download_done)+" ("+item.getFileSize()+")");
				} else if(item._status == DownloadEntry.STATUS_DOWNLOADING) {
					aq.id(R.id.status).text(VDOApp._l(R.string.downloading));
				} else {
					aq.id(R.id.status).text(VDOApp._l(R.string.download_in_queue));
				}
				// The thumbnail is made visible again before loading, because a recycled
				// non-download row may have hidden it.
				VDOApp.f.loadImageUrl(aq.id(R.id.thumbnail).visible().getImageView(),item.getImgUrl());

			}
			return view;
		}

	}
}
