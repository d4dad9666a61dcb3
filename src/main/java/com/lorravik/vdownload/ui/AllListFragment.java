/*
 * Fills list rows from ListEntry items and handles taps and long presses on them. Rows whose
 * "custom" value is googlesearch, nextpage or ads get special layouts, and all other rows show a
 * title, a category and an image. A long press on a video or chapter row offers playing it,
 * downloading it and opening it in an outside player. When the downloader is enabled, the last two
 * fetch the row's links on a worker thread and return to the UI thread to act on them. After the
 * base class parses loaded data, an ads row is placed at the top when the bundle names one.
 */
package com.lorravik.vdownload.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.androidquery.AQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseListFragment;
import com.lorravik.mxjs.MxWebView;
import com.lorravik.vdownload.R;
import com.lorravik.vdownload.MenuManager;
import com.lorravik.vdownload.VDApp;

import java.util.List;

public class AllListFragment extends BaseListFragment{

	protected String			mMode;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// Set before super.onActivityCreated, and it is what makes onCreateOptionsMenu add the
		// reload item.
		enableReload = true;
		
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	protected void bundleSetup(){
		super.bundleSetup();
		// The mode comes from the bundle built by the activity and is passed on to each link
		// lookup in the context menu.
		mMode = mBundle.getString("mode");	
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		@SuppressWarnings("unchecked")
		final ListEntry entry = (ListEntry) getListView().getItemAtPosition(info.position);
		final Activity act = getActivity();
		// Context actions are offered only for video and chapter rows. The first item plays the
		// row.
		if(mType.equals("video") || mType.equals("chapter")){
			menu.add(Menu.FIRST, 6, Menu.NONE, "เปิด")
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
	        {
	          public boolean onMenuItemClick(MenuItem item)
	          {
	        	  VDApp.f.startVideoView(entry, act);
	        	  return true;
	          }
	        });
	        menu.add(Menu.FIRST, 7, 1, "ดาวน์โหลด...")
	        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
	         {
	           public boolean onMenuItemClick(MenuItem item)
	           {
			    	  // With the downloader enabled, a progress dialog is shown. A worker thread
			    	  // asks for the row's links, then hides it again and offers them through
			    	  // runOnUiThread, because dialogs must be touched on the UI thread.
			    	  if (MxApp.getB("downloaderEnable")){	      
				    	  VDApp.f.progressDialogShow(act);
				    	  Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								VDApp.f.getVideoLinkMThai(act, entry.getS("code"), entry.getS("type"), mMode, new MxWebView.MxJsInCallBack() {
									public void callBack(final JsonObject result) {
										act.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												VDApp.f.progressDialogHide();
												VDApp.f.downloadAlert(result, entry.getS("title"), act);
											}
										});
									}
								});
							}
						});
				    	  t.start();
			    	  }else{
			    		  // Without the downloader, the store object is created on first use and
			    		  // then started.
			    		  if(VDApp.f.store == null)
			    			  VDApp.f.storeInit();
			    		  VDApp.f.store.startStore();
			    	  }
			          return true;

	           }
	          });
	        menu.add(Menu.FIRST, 8, 2, "เปิดโปรแกรมภายนอก...")
	        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
	         {
	           public boolean onMenuItemClick(MenuItem item)
	           {
	        	   if (MxApp.getB("downloaderEnable")){
		        	   VDApp.f.progressDialogShow(act);
			    	   Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								VDApp.f.getVideoLinkMThai(act, entry.getS("code"), entry.getS("type"), mMode, new MxWebView.MxJsInCallBack() {
									public void callBack(final JsonObject result) {
										act.runOnUiThread(new Runnable() {
											public void run() {
												VDApp.f.progressDialogHide();
												// the playable link, as the players hand to an outside player
												String link = result == null ? null : MxUtil.jsonString(result.get("video_link_sd"));
												// If no link comes back, or it is empty, the dialog
												// is only hidden and nothing opens.
												if (link != null && link.length() > 0) VDApp.f.startView(link, act);
											}
										});
									}
								});
							}
						});
			    	   t.start();
	        	   }
 	        	   else{
 	        		  if(VDApp.f.store == null)
    	    			  VDApp.f.storeInit();
    	    		  VDApp.f.store.startStore();
 	        	   }
		           return true;
		           
	           }
	          });
		}
	}
	
	/**
	 * Left empty, so search queries do nothing in this list.
	 */
	@Override
	protected void searchQuery(String word){
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Log.i("LoaderCustom",  "Item clicked: " + id);
		
	    ListEntry entry = (ListEntry) l.getItemAtPosition(position);
	    // Next-page rows only show a spinner, so tapping one does nothing.
	    if (entry.getS("custom") == "nextpage")return;
	    if (entry.getS("custom") == "ads"){
	    	// Ad rows keep an app key in their tag. Each known key starts that app or its store
	    	// page, and an unknown key does nothing.
	    	String ads = entry.getTag()+"";
	    	if (ads != null){
		    	if (ads.equals("mthai")){
	    			VDApp.f.startApplicationOrMarket("com.lorravik.mthaivideo","com.lorravik.mthaivideo.ui.MainActivity",getActivity());
		    	}else if (ads.equals("wwanime")){
	    	    	VDApp.f.startApplicationOrMarket("com.watchwhat.anime","com.throwatroll.watchwhat.ui.MainActivity",getActivity());
	    		}else if (ads.equals("wwasian")){
		    	    VDApp.f.startApplicationOrMarket("com.watchwhat.asiandrama","com.throwatroll.watchwhat.ui.MainActivity",getActivity());
		    	}
	    	}
	    	return;
	    }
		// Chapter rows do nothing on a tap and act only through the context menu.
		if (mType.equals("chapter")){
			return;
			}
		else{
			Bundle b = new Bundle();
			// Any other row opens a clip list in "category" mode, keyed by the row's stub.
			VDApp.f.startClipList(entry.getS("title"), "category", entry.getS("stub") , b, getActivity() );
		}
		
		return;
		
	}	
	
	@Override
	public void getView(ListEntry entry, View view, int pos)
	{	
	   
		// Every view is tagged with the layout command "refresh" before it is filled, whatever
		// kind of row it shows.
		view.setTag(R.id.LIST_LAYOUT_CMD, "refresh");
	    AQuery aq = new AQuery(view);
	    if (entry.getS("custom") == "googlesearch"){ 
	    	aq.id(R.id.thumbnail).width(20).invisible();
	    	aq.id(R.id.title).text(MxApp._l(R.string.googlesearch_title));
		   	aq.id(R.id.description).text(MxApp._l(R.string.googlesearch));
		   	view.setTag(R.id.LIST_LAYOUT_CMD, "refresh");
	    }
	    else if (entry.getS("custom") == "nextpage")
		{
			// The row view is cast to a LinearLayout, and its children are replaced by one
			// centered indeterminate spinner.
			LinearLayout l = (LinearLayout)view;
			l.removeAllViews();
			l.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
			
			ProgressBar mSpinner = new ProgressBar(view.getContext());
			mSpinner.setIndeterminate(true);
			l.addView(mSpinner);
		   	view.setTag(R.id.LIST_LAYOUT_CMD, "refresh");
			return;
		}
	   else if (entry.getS("custom") == "ads"){
		    String ads = entry.getTag()+"";
	    	
	    	if (ads != null){
	    		ImageView ad_img = aq.id(R.id.thumbnail).getImageView();
	    		// The ad icon is read from the asset path "app/" plus the key plus ".png".
	    		VDOApp.f.loadImageAsset(ad_img, "app/"+ads+".png");
	    		aq.id(R.id.description).text("ดาวน์โหลด/เปิด แอพ");

		    	if (ads.equals("mthai")){
		    		aq.id(R.id.title).text("ดู / โหลด คลิปออนไลน์เด็ดๆบน MThai Video");
		    	}else if (ads.equals("wwanime")){
		    		aq.id(R.id.title).text("ดู อนิเมะ ซับ Eng กว่าพันเรื่อง");
		    	}else if (ads.equals("wwasian")){
		    		aq.id(R.id.title).text("ดู ซีรี่ย์ เกาหลี ญี่ปุ่น ไต้หวัน ซับ Eng กว่าพันเรื่อง");
		    	}
	    	}
	    	
	    }
	    else{
	    	
		    aq.id(R.id.title).text(entry.getS("title"));
		   	aq.id(R.id.description).text(entry.getS("category"));

		   	// When a row has no category line, its title is moved down by a 15 top margin.
		   	if (entry.getS("category").equals("")){
				aq.id(R.id.title).margin(
						 0,
						 15,
						 0,
						 0
						 );
		   	}
		    String url = entry.getS("image");
		    // A row without an image gets a 20-wide invisible thumbnail instead.
		    if(url != null && url.length() > 0){
		    	ImageView ad_img = aq.id(R.id.thumbnail).getImageView();
		    	VDOApp.f.loadImageUrl(ad_img, url);
		    }else{
		    	aq.id(R.id.thumbnail).width(20).invisible();
		    	view.setTag(R.id.LIST_LAYOUT_CMD, "refresh");
		    }
	    }
	}

	@Override
	public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry,
			Bundle b, JsonElement data) {
		// The ads row is only added to a non-empty list whose first row is not already an ads row,
		// so loading the list again does not stack a second one at index 0.
		List<ListEntry> l = super.loadInBackgroundInsertData(mEntry, b, data);
		if(mBundle.getString("ads") != null && l != null && l.size() >= 1 && !l.get(0).getS("custom").equals("ads"))
			l.add(0, new ListEntry("ads", mBundle.getString("ads")));
		
		return l;
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu , MenuInflater inflater)
	{
		// The reload item shows a toast and forces a reload. Returning false leaves the click open
		// to other handlers.
		if (enableReload)
			menu.add(Menu.NONE, 10, Menu.NONE, MxApp._l(R.string.reload))
    		.setIcon(R.drawable.ic_refresh_inverse)
			.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
					MxUtil.showToast(MxApp._l(R.string.reloading), me.getActivity());
					forceLoad();
					return false;
				}
			})
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// The shared menu manager then appends the search option.
		VDApp.f.menu.menuCreate(getActivity(), menu, MenuManager.OPTION_SEARCH);
	}
}
