/*
 * A list fragment that shows clips, playlists or categories produced by a BaseClipListLoader, and
 * handles taps, long-press clip actions, paging, reload and search. init reads the "id", "type"
 * and "paramPageEnable" arguments, starts the loader and, when paging is enabled, installs a
 * scroll listener that calls loadNextPage once the last row is a "nextpage" marker. loadNextPage
 * advances the loader's page and forceLoad resets it to page 1; both record the first visible row
 * before loading. onLoadFinished replaces the adapter data, clears the paging flag and scrolls
 * back to that row. mType decides what taps and the context menu do.
 */
package com.lorravik.mx2video.ui.old;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.gson.JsonArray;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListFragment;
import com.lorravik.mx2video.BaseDbHandler;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.old.list.BaseClipHistoryListEntry;
import com.lorravik.mx2video.ui.old.list.BaseClipListEntry;

import java.util.List;

public class BaseClipListFragment extends ListFragment   {
	/**
	 * Starts as "clip" and is replaced by the "type" argument in init; on tap, "clip" opens
	 * videos, "playlist" opens a playlist clip list and any other value opens a category list.
	 */
	protected String mType="clip";
	/**
	 * First visible row, recorded before each load and restored in onLoadFinished so that
	 * appending a page does not throw the list back to the top.
	 */
	protected int listPosition=0;
	/**
	 * Set by loadNextPage and cleared by onLoadFinished, so the many scroll callbacks fired while
	 * the last row stays visible start only one page load.
	 */
	protected boolean mLoadingNextPage=false;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this registration, a long press would never reach onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Declared final so the menu listeners below can capture the pressed entry and the
        // activity.
        final BaseClipListEntry entry = (BaseClipListEntry) getListView().getItemAtPosition(info.position);
        final Activity act=getActivity();
        // The menu is built only for clip lists; a long press on a playlist or category row adds
        // no items.
        if (mType.equals("clip")) {
	        menu.add(Menu.FIRST, 1, 1, VDOApp._l(R.string.clip_view)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					VDOApp.f.startVideoView(entry, act);
					return true;
				}
	        });
	        menu.add(Menu.FIRST, 2, 2, VDOApp._l(R.string.clip_share)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					VDOApp.f.shareClip(entry.getS("title"), entry.getS("code"),act);
					return true;
				}
	        });
	        menu.add(Menu.FIRST, 3, 3, VDOApp._l(R.string.clip_copyurl)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					VDOApp.f.copyClipUrl(entry.getS("code"));
					return true;
				}
	        });
	        // History rows are BaseClipHistoryListEntry instances and get "delete" instead of
	        // "add"; both use item id 4 because only one of the two is ever added.
	        if (!BaseClipHistoryListEntry.class.isInstance(entry)) {
	        menu.add(Menu.FIRST, 4, 4, VDOApp._l(R.string.clip_addtohistory)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	        	@Override
				public boolean onMenuItemClick(MenuItem item) {
	        		// A new history record starts with a saved position of 0.
	        		BaseDbHandler.History h = new BaseDbHandler.History(entry.getS("code"),entry.getLabel(),entry.getImgUrl(),0L);
	        		VDOApp.db.addHistory(h);
	        		MxUtil.showToast(VDOApp._l(R.string.save_completed), act);
					return true;
				}
	        });
	        } else {
	        	menu.add(Menu.FIRST, 4, 4, VDOApp._l(R.string.clip_deletefromhistory)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		        	@Override
					public boolean onMenuItemClick(MenuItem item) {
		        		// Deletes every history row whose video_id matches this entry's video id.
		        		VDOApp.db.deleteHistory("video_id = ?",new String[]{""+((BaseClipHistoryListEntry) entry).getVideoId()});
		        		MxUtil.showToast(VDOApp._l(R.string.delete_completed), act);
						return true;
					}
		         });
	        }
        }
	}
	
	public void init() {
		setEmptyText(VDOApp._l(R.string.no_data));
		setHasOptionsMenu(true);
		
		// The adapter is attached before the loader starts, so onLoadFinished always has an
		// adapter to fill.
		mAdapter=new BaseClipListEntry.BaseClipListAdapter(getActivity());
		setListAdapter(mAdapter);

		// Keeps the list hidden until the first result arrives in onLoadFinished.
		setListShown(false);
		
		Bundle b = getArguments();
		// getArguments must not be null here; "id" keys the loader in the LoaderManager.
		int id = b.getInt("id");
		// A loader kept across a configuration change skips onCreateLoader, so it is taken from here.
		mLoader = (BaseClipListEntry.BaseClipListLoader) getLoaderManager().initLoader(id, b, this);
		mType=b.getString("type");
		
		if (b.getBoolean("paramPageEnable")) {
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			        // The listener fires at the bottom: for example, first 5 + visible 7 == total
			        // 12; totalItemCount > 0 keeps an empty list from matching.
			        if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0 ) {
			        	// Below 10 rows a trailing "nextpage" marker is removed rather than
			        	// followed; at 10 rows or more it starts the next page.
			        	if (totalItemCount<10) {
			        		if (mAdapter.getItem(mAdapter.getCount()-1).getS("custom")=="nextpage") mAdapter.remove(mAdapter.getItem(mAdapter.getCount()-1));
			        	} else {
			        		if (mAdapter.getItem(mAdapter.getCount()-1).getS("custom")=="nextpage") loadNextPage();
			        	}
			        }
			    }

			    @Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
			});
		}
		
		listPosition=getListView().getFirstVisiblePosition();
	}
	
	@Override
	public Loader<List<ListEntry>> onCreateLoader(int id, Bundle args) {
		// A loader that already exists is reused and flagged as surviving a configuration change;
		// otherwise one is built from the loader arguments.
		if (mLoader != null) {
			mLoader.configChanged = true;
		} else {
			mLoader = new BaseClipListEntry.BaseClipListLoader(getActivity(), args);
		}
		return mLoader;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("LoaderCustom", "Item clicked: " + id);
		
		ListEntry entry = (ListEntry) l.getItemAtPosition(position);
		
		//Special Actions
		if (entry.getS("custom")=="googlesearch") {
			// The search row runs a search for the fragment's "keyword" argument.
			String query=getArguments().getString("keyword");
			VDOApp.f.startGoogleSearch(query, getActivity());
			return;
		} else if (entry.getS("custom")=="nextpage") {
			// Do nothing
			return;
		} else {
		
			if (mType.equals("clip")) {
				JsonArray codes = entry.getA("code");
				// A clip without a "code" array opens the same menu as a long press; any exception
				// from that is ignored.
				if (codes == null) {
					try {
						l.showContextMenuForChild(v);
					} catch (Exception te) {
						
					}
				} else {
					if (codes.size() == 1) {
						// The JSON is deep-copied before "code" is replaced with a single string,
						// so the row's own entry keeps its array.
						ListEntry e = new ListEntry(entry.mInfo.deepCopy());
						e.mInfo.addProperty("code", codes.get(0).getAsString());
						VDOApp.f.startVideoView(e, getActivity());
					} else {
						// Each code starts its own video view, from last to first: codes [a, b, c]
						// start c, then b, then a.
						for (int i = codes.size() - 1; i >= 0; i--) {
							ListEntry e = new ListEntry(entry.mInfo.deepCopy());
							e.mInfo.addProperty("code", codes.get(i).getAsString());
							VDOApp.f.startVideoView(e, getActivity());
						}
					}
			
				}
			} else if (mType.equals("playlist")) {
				// A playlist row records a page view for its "id", then opens a clip list titled
				// by "name".
				VDOApp.f.trackPageView("playlist/get/"+entry.getS("id"));
				VDOApp.f.startClipList(entry.getS("name"),"playlist", entry.getS("id"), getActivity());
			} else {
				// Any other type opens a category list titled by "title" for "cat_id".
				VDOApp.f.startClipList(entry.getS("title"),"category", entry.getS("cat_id"), getActivity());
			}
		}
	}
	
	public void loadNextPage() {
		// Does nothing while a page is loading, or when there is no loader or it has not started.
		if (mLoadingNextPage || mLoader==null || !mLoader.isStarted()) return;
		mLoadingNextPage=true;
		((SherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		((BaseClipListEntry.BaseClipListLoader) mLoader).nextPage();
		listPosition=getListView().getFirstVisiblePosition();
		mLoader.forceLoad();
	}
	
	public void forceLoad() {
		if (mLoader!=null) {
			setListShown(false);
			setListShownNoAnimation(false);
			((BaseClipListEntry.BaseClipListLoader) mLoader).resetPage();
			listPosition=getListView().getFirstVisiblePosition();
			mLoader.forceLoad();
		}
	}
	
	private void searchQuery(String query) {
		VDOApp.f.startSearch(query, getArguments(), getActivity());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, 10, 0, VDOApp._l(R.string.reload)).setIcon(R.drawable.ic_refresh_inverse).setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				MxUtil.showToast(VDOApp._l(R.string.reloading), getActivity());
				forceLoad();
				return false;
			}
        }).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		com.actionbarsherlock.view.MenuItem item = menu.add(VDOApp._l(R.string.search));
		item.setIcon(R.drawable.ic_search_inverse);
		EditText txt = (EditText) item.setActionView(R.layout.collapsible_edittext)
				.getActionView();
		txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Searches only for IME_NULL with a key-down event; returning true consumes every
				// editor action, the key-up included.
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					searchQuery(v.getText().toString());
				}
				return true;
			}
		});
		item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS|com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}
	
	public void onLoadFinished(Loader<List<ListEntry>> loader, List<ListEntry> data) {
		mLoadingNextPage=false;
		((SherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		
		// The loader has already merged earlier pages, so the adapter's whole data set is
		// replaced.
		mAdapter.setData(data);

		// The list is shown with an animation only while the fragment is resumed.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		
		// Restores the row that loadNextPage, forceLoad or init recorded.
		getListView().setSelection(listPosition);
	}
}
