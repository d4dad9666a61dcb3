/*
 * Lists either the download queue or the download history, chosen by the "type" argument: "queue"
 * selects the queue, and any other value, or no arguments, selects history. setData copies the
 * chosen list from the shared queue manager into the adapter; for the queue it first puts a header
 * row, marked by a negative `_id`, that shows the queue limit. Taps and the long-press context
 * menu act on the chosen entry through the queue manager and then call setData again to redraw the
 * list. Tapping the header opens the store when the "storeEnable" flag is on.
 */
package com.lorravik.downloader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.util.ArrayList;
import java.util.List;

public class DownloadEntryFragment extends SherlockListFragment {

    /**
     * Created in onActivityCreated; setData does nothing while it is still null.
     */
    public DownloadEntryAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registration lets long presses, and showContextMenuForChild in onListItemClick, open the
        // menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        
        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new DownloadEntryAdapter(getActivity());

        setEmptyText(VDOApp._l(R.string.no_data));
        setListAdapter(mAdapter);
        setData();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState == null ? new Bundle() : outState);
        setUserVisibleHint(true);
    }

    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("LoaderCustom", "Item clicked: " + id);
        DownloadEntry download = (DownloadEntry) l.getItemAtPosition(position);
        // A negative id marks the queue-limit header row, which has no file behind it.
        if (download._id < 0) {
        	if (VDOApp.getB("storeEnable")) VDOApp.f.store.startStore();
        	return;
        }
        // Reads the "type" argument, so the fragment must be created with arguments holding it; a
        // tap on a queued row opens the context menu, and a tap on a history row opens the saved
        // file.
        if (getArguments().getString("type").equals("queue")) {
			l.showContextMenuForChild(v);
		} else {
			VDOApp.f.startOpenFile(download._save_path + download._save_file_name, getActivity());
		}
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListView list_view = getListView();
		final DownloadEntry entry = (DownloadEntry) list_view.getItemAtPosition(info.position);
		final Activity act = getActivity();

		// The header row gets no menu items.
		if (entry._id < 0) return;
	    if (getArguments().getString("type").equals("queue")) {
			// The fourth argument of menu.add sets the display order, so the items read resume,
			// open in browser, restart, remove even though their ids are 1, 4, 2, 3.
			menu.add(Menu.FIRST, 1, 0, VDOApp._l(R.string.download_resume)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// The download starts only if the queue manager accepts this entry as the
					// current download; the list is redrawn either way.
					if (VDOApp.f.queue.setCurrentDownload(entry)) {
						VDOApp.f.queue.startDownload();
						MxUtil.showToast("Start download " + entry._save_file_name + " .", act);
					}
					setData();
					return true;
				} 
			});

			
			menu.add(Menu.FIRST, 4, 1, VDOApp._l(R.string.open_in_browser)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			    public boolean onMenuItemClick(MenuItem item) {
				    VDOApp.f.startView(entry._url_file, act);
					return true;
				} 
			});
			
			menu.add(Menu.FIRST, 2, 2, VDOApp._l(R.string.download_restart)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Restart deletes the entry with the flag true, marks it paused and queues it
					// again, so it comes back into the queue in the paused state.
					VDOApp.f.queue.deleteDownload(entry, true);
					entry._status = DownloadEntry.STATUS_PAUSED;
					VDOApp.f.queue.addToQueue(entry);
					setData();
					MxUtil.showToast("Restart " + entry._save_file_name + " .", act);
					return true;
				} 
			});
			
			menu.add(Menu.FIRST, 3, 3, VDOApp._l(R.string.remove)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Removal from the queue passes false to deleteDownload, unlike restart.
					VDOApp.f.queue.deleteDownload(entry, false);
					setData();
					MxUtil.showToast(VDOApp._l(R.string.delete_completed), act);
					return true;
				} 
			});
	    
	    } else {
	    	menu.add(Menu.FIRST, 1, 1, VDOApp._l(R.string.download_open)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	    		public boolean onMenuItemClick(MenuItem item) {
	 	    	   VDOApp.f.startOpenFile(entry._save_path + entry._save_file_name, act);
	 	    	   return true;
	 	    	} 
	    	});
	    	
	    	// Same delete, pause and re-add sequence as restart in the queue menu, moving a
	    	// history entry back into the queue.
	    	menu.add(Menu.FIRST, 2, 2, VDOApp._l(R.string.download_again)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	    		public boolean onMenuItemClick(MenuItem item) {
					VDOApp.f.queue.deleteDownload(entry, true);
					entry._status = DownloadEntry.STATUS_PAUSED;
					VDOApp.f.queue.addToQueue(entry);
					setData();
					MxUtil.showToast("Add " + entry._save_file_name + " to download queue.", act);
	 	    	   return true;
	 	    	} 
	    	});
			
			menu.add(Menu.FIRST, 3, 3, VDOApp._l(R.string.remove)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
				    // Both dialog answers call deleteDownload: "yes" passes true and "no" passes
				    // false, each followed by a redraw and a toast.
				    AlertDialog.Builder builder = new AlertDialog.Builder(act);
				    builder.setTitle("Alert");
				    builder.setMessage(VDOApp._l(R.string.alert_delete_file));
				    builder.setPositiveButton(VDOApp._l(R.string.yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							VDOApp.f.queue.deleteDownload(entry, true);
							setData();
							MxUtil.showToast("Delete " + entry._save_file_name + ".", act);
						}								    	
				    });

				    builder.setNegativeButton(VDOApp._l(R.string.no), new DialogInterface.OnClickListener() {

						@Override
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
    
    public void onResume() {
    	super.onResume();
    }

    /**
     * For history the manager's own list is handed over and the adapter copies it item by item;
     * for the queue a new list is filled, so inserting the header leaves the manager's queue
     * unchanged.
     */
    public void setData() {
    	if (mAdapter != null) {
    		List<DownloadEntry> tmp = new ArrayList<DownloadEntry>();
    		Bundle b = getArguments();
    		if (b == null || b.getString("type") == null || !b.getString("type").equals("queue")) {
    			tmp = VDOApp.f.queue.mHistory;
		    } else {
		        if (VDOApp.f.queue != null && VDOApp.f.queue.mDownloadQueue != null)
		        		tmp.addAll(VDOApp.f.queue.mDownloadQueue);
		        
		        // A limit of 0 is shown as "Unlimit"; a limit of 3 gives the header text ending in
		        // " : 3".
		        if (QueueManager.queue_limit == 0) {
					tmp.add(0, new DownloadEntry(VDOApp._l(R.string.download_queue_limit)+ " : Unlimit"));
				} else {
					tmp.add(0, new DownloadEntry(VDOApp._l(R.string.download_queue_limit)+ " : " + QueueManager.queue_limit));
				}
		    }
    		mAdapter.setData(tmp);
    		mAdapter.notifyDataSetChanged();
    	}
    }

    /**
     * Array adapter over download entries; getView inflates every row from mListItemLayout itself
     * instead of calling the superclass, so the layout passed to super is not what draws the rows.
     */
    public class DownloadEntryAdapter extends ArrayAdapter<DownloadEntry> {
        protected final LayoutInflater mInflater;
        protected int mListLayout;
        protected int mListItemLayout;

        public DownloadEntryAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mListLayout = android.R.layout.simple_list_item_2;
            mListItemLayout = R.layout.list_item_download;
        }
        
        public DownloadEntryAdapter(Context context, int listLayout, int listItemLayout) {
            super(context,listLayout);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mListLayout = listLayout;
            mListItemLayout = listItemLayout;
        }

        /**
         * Clears first, so the adapter holds exactly the given entries in their order; null leaves
         * it empty.
         */
        public void setData(List<DownloadEntry> data) {
            clear();
            if (data != null) {
                for (DownloadEntry appEntry : data) {
                    add(appEntry);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // Recycled rows are reused, and since a recycled view can have been either a header or
            // a normal row, each branch below sets every view it touches.
            if (convertView == null) {
                view = mInflater.inflate(mListItemLayout, parent, false);
            } else {
                view = convertView;
            }

            DownloadEntry item = getItem(position);
            AQuery aq = new AQuery(view);
            // The header row shows only its custom text, with extra margins, and hides the other
            // views.
            if (item._id < 0) {
            	aq.id(R.id.title).text(item.custom).margin(10, 15, 0, 10);
                aq.id(R.id.url).gone();
                aq.id(R.id.status).gone();
                aq.id(R.id.thumbnail).gone();
            } else {
	            // A reused header row gets its margin and hidden views back.
	            aq.id(R.id.title).text(item._save_file_name).margin(0, 0, 0, 0);
	            aq.id(R.id.url).text(Uri.parse(item._url_file).getHost()).visible();
	            aq.id(R.id.status).visible();
	            // Completed entries show their size; downloading ones a progress label; every
	            // other status shows as waiting in the queue.
	            if (item._status == DownloadEntry.STATUS_COMPLETED) {
	            	aq.id(R.id.status).text(VDOApp._l(R.string.download_done) + " (" + item.getFileSize() + ")");
	            } else if (item._status == DownloadEntry.STATUS_DOWNLOADING) {
	            	aq.id(R.id.status).text(VDOApp._l(R.string.downloading));
	            } else {
	            	aq.id(R.id.status).text(VDOApp._l(R.string.download_in_queue));
	            }
	            VDOApp.f.loadImageUrl(aq.id(R.id.thumbnail).visible().getImageView(), item.getImgUrl());
            }
            
            return view;
        }
    }
}
