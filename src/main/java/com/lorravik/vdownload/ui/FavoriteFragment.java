/*
 * Shows the user's saved favorite sites as a list and lets the user add, open and remove them. A
 * URL typed into the edit field is stored through VDApp.f.favoriteAdd, a tap opens the entry's
 * _stub in the web view, and the context menu removes it; each of these changes, and every resume,
 * calls forceLoad. Loading has no network step: loadInBackgroundInsertData reads the DbFavorite
 * rows, seeds a fixed set of sites on first run or when the stored dbVersion is older, and builds
 * one ListEntry per row for getView to render.
 */
package com.lorravik.vdownload.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.google.gson.JsonElement;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseListFragment;
import com.lorravik.vdownload.DbFavorite;
import com.lorravik.vdownload.R;
import com.lorravik.vdownload.VDApp;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseListFragment {
	EditText edtUrl;
	Button btnUrl;
	
	/**
	 * enableSearch is cleared before super.init() so that the value is already in place when the
	 * base initialisation runs.
	 */
	public void init() {
		enableSearch = false;
		super.init();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		// Inflates the favorites layout that holds the URL field and the add button. It is
		// inflated without a parent, so the returned view is not attached here.
		View v = inflater.inflate(R.layout.favlist , null);
		edtUrl = (EditText) v.findViewById(R.id.edtUrl);
		btnUrl = (Button) v.findViewById(R.id.btnUrl);
		btnUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Concatenating with "" turns the Editable into a String. An empty field still
				// yields "", and that is passed on unchanged.
				String url = edtUrl.getText() + "";
				
				VDApp.f.favoriteAdd(url, null, getActivity());
				// The field is cleared and forceLoad is called so that the new favorite shows up
				// in the list.
				edtUrl.setText("");
				forceLoad();
			}
		});
		
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("LoaderCustom", "Item clicked: " + id);
		
		// Each list item is a ListEntry whose tag is the DbFavorite it was built from in
		// loadInBackgroundInsertData.
		DbFavorite entry = (DbFavorite) ((ListEntry) l.getItemAtPosition(position)).getTag();
		
		// timeUpdate is called on the entry before its _stub URL is opened in the web view.
		entry.timeUpdate();
		
		VDOApp.f.startWebView(entry._stub, getActivity());
	}
	
	@Override
	public JsonElement loadInBackgroundFetchData(List<ListEntry> mEntry, Bundle args) {
		return null;
	}

	@Override
	public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry, Bundle args, JsonElement result) {
		// Rows are ordered by time with the newest first, and id ascending breaks ties.
		List<DbEntry> arr = DbEntry.DbFunc.get(DbFavorite.class, " 1 ORDER BY time DESC , id ASC", null);
		
		// CURRENT_DB_VERSION counts the seed sets that exist. The stored dbVersion records which
		// sets were already inserted, and it reads as 0 when the preference is absent.
		int CURRENT_DB_VERSION = 2;
		int dbVersion = MxApp.prefs.getInt("dbVersion", 0);
		
		// An empty table forces a full re-seed whatever the stored version is. With stored 2 and
		// no rows, dbVersion becomes 0 and both seed blocks run.
		if(arr.size() == 0) dbVersion = 0;
		
		// Seed blocks are cumulative: stored 0 inserts both sets, stored 1 inserts only the
		// second, and stored 2 with rows present skips seeding.
		if(dbVersion < CURRENT_DB_VERSION){
			if(dbVersion < 1){
				/*Insert pre-define*/
				
				new DbFavorite("https://www.google.com/search?q=download+youtube+term"
						, "No Youtube download , Sorry :("
						, "http://www.youtube.com/favicon.ico").insert();

				new DbFavorite("http://www.dailymotion.com/"
						, "Dailymotion"
						, "http://www.dailymotion.com/favicon.ico").insert();
				new DbFavorite("http://www.veoh.com/iphone/"
						, "Veoh"
						, "http://www.veoh.com/favicon.ico").insert();
				new DbFavorite("http://www.myspace.com/video"
						, "Myspace Video"
						, "http://www.myspace.com/favicon.ico").insert();
				new DbFavorite("http://m.bing.com/videos/"
						, "Bing Video"
						, "http://www.bing.com/favicon.ico").insert();
				new DbFavorite("http://vimeo.com/m/"
						, "Vimeo"
						, "http://vimeo.com/favicon.ico").insert();
				new DbFavorite("http://www.metacafe.com/"
						, "Metacafe"
						, "http://www.metacafe.com/favicon.ico").insert();
				new DbFavorite("http://m.blinkx.com/"
						, "Blinkx.com"
						, "http://www.blinkx.com/favicon.ico").insert();
				new DbFavorite("http://www.liveleak.com/"
						, "Liveleak"
						, "http://www.liveleak.com/favicon.ico").insert();
				new DbFavorite("http://m.videobash.com/"
						, "Videobash"
						, "http://www.videobash.com/favicon.ico").insert();
				new DbFavorite("http://www.break.com/"
						, "Break"
						, "http://www.break.com/favicon.ico").insert();
				new DbFavorite("http://touch.facebook.com"
						, "Facebook Video"
						, "http://www.facebook.com/favicon.ico").insert();
				
				new DbFavorite("http://www.anime44.com/"
						, "Anime"
						, "http://www.anime44.com/favicon.ico").insert();
				new DbFavorite("http://www.gooddrama.net/"
						, "K-Drama"
						, "http://www.gooddrama.net/favicon.ico").insert();
				
				new DbFavorite("http://video.mthai.com/"
						, "(Thai) MThai Video"
						, "http://www.mthai.com/favicon.ico").insert();
				new DbFavorite("http://m.clipmass.com/"
						, "(Thai) Clipmass"
						, "http://www.clipmass.com/favicon.ico").insert();
				new DbFavorite("http://play.kapook.com/vdo"
						, "(Thai) Kapook"
						, "http://www.kapook.com/favicon.ico").insert();
				new DbFavorite("http://video.sanook.com/"
						, "(Thai) Sanook"
						, "http://www.sanook.com/favicon.ico").insert();
				new DbFavorite("http://www.socialvio.com/"
						, "(Thai) socialvio"
						, "http://www.socialvio.com/favicon.ico").insert();
				
				new DbFavorite("http://www.novamov.com/"
					, "Novamov"
					, "http://www.novamov.com/favicon.ico").insert();
				new DbFavorite("http://www.videoweed.com/"
					, "Videoweed"
					, "http://www.videoweed.com/favicon.ico").insert();
				
				new DbFavorite("http://www.videobb.com/"
					, "VideoBB"
					, "http://www.videobb.com/favicon.ico").insert();
				
				new DbFavorite("http://www.upload2.com/"
					, "upload2"
					, "http://www.upload2.com/favicon.ico").insert();
				
				new DbFavorite("http://www.yourupload.com/"
					, "yourupload"
					, "http://www.yourupload.com/favicon.ico").insert();
				
				new DbFavorite("http://www.vidzur.com/"
					, "vidzur"
					, "http://www.vidzur.com/favicon.ico").insert();
				
			}
			
			if(dbVersion < 2){
				// Second seed set, added both when upgrading from version 1 and on a fresh seed.
				new DbFavorite("http://www.piratenz.eu/"
					, "Movie"
					, "http://www.piratenz.eu/favicon.ico").insert();

				new DbFavorite("http://www.mp4upload.com/"
					, "mp4upload"
					, "http://www.mp4upload.com/favicon.ico").insert();
				
				new DbFavorite("http://www.uploadc.com/"
				, "uploadc"
				, "http://www.uploadc.com/favicon.ico").insert();

				new DbFavorite("http://www.allmyvideos.net/"
				, "allmyvideos"
				, "http://www.allmyvideos.net/favicon.ico").insert();

				new DbFavorite("http://www.boojour.eu/"
				, "boojour"
				, "http://www.boojour.eu/favicon.ico").insert();

				new DbFavorite("http://www.wootly.ch/"
				, "wootly"
				, "http://www.wootly.ch/favicon.ico").insert();

				new DbFavorite("http://www.colenak.eu/"
				, "colenak"
				, "http://www.colenak.eu/favicon.ico").insert();
				
				new DbFavorite("http://www.vidxden.com/"
				, "vidxden"
				, "http://www.vidxden.com/favicon.ico").insert();

				new DbFavorite("http://www.vidbux.com/"
				, "vidbux"
				, "http://www.vidbux.com/favicon.ico").insert();
				
				new DbFavorite("http://www.movpod.in/"
				, "movpod"
				, "http://www.movpod.in/favicon.ico").insert();

				new DbFavorite("http://www.gorillavid.in/"
				, "gorillavid"
				, "http://www.gorillavid.in/favicon.ico").insert();

				new DbFavorite("http://www.daclips.in/"
				, "daclips"
				, "http://www.daclips.in/favicon.ico").insert();

				new DbFavorite("http://www.moevideo.net/"
				, "moevideo"
				, "http://www.moevideo.net/favicon.ico").insert();
				
				new DbFavorite("http://www.stagevu.com/"
				, "stagevu"
				, "http://www.stagevu.com/favicon.ico").insert();
				
				new DbFavorite("http://www.xvideos.com/"
				, "xvideos"
				, "http://www.xvideos.com/favicon.ico").insert();
			}
			
			// The version is saved as 2 once seeding is done. The query then runs again so that
			// the newly inserted rows are included in the returned list.
			MxApp.prefs.edit().putInt("dbVersion", CURRENT_DB_VERSION).commit();
			arr = DbEntry.DbFunc.get(DbFavorite.class, " 1 ORDER BY time DESC , id ASC", null);
			
		}
		
		// Each DbEntry is wrapped in a ListEntry in query order. getView and the click handlers
		// later cast the tag back to DbFavorite.
		List<ListEntry> entrys = new ArrayList<ListEntry>(arr.size());
		
		for (int i = 0; i < arr.size(); i++) {
			entrys.add(new ListEntry(arr.get(i)));
		}
		
		return entrys;
	}
	
	
	@Override
	public void onResume() {
		// Reloading on every resume picks up favorites that changed while this fragment was not
		// showing.
		super.onResume();
		forceLoad();
	}
	
	@Override
	public void getView(ListEntry entry, View v, int position) {
		// Renders one row: the thumbnail comes from the favorite's _image, the title uses text
		// size 18 with a top margin of 5, and the _stub URL is the description.
		DbFavorite vItem = (DbFavorite) entry.getTag();
		AQuery aq = new AQuery(v);
		
		VDOApp.f.loadImageUrl(aq.id(R.id.thumbnail).getImageView(), vItem._image);

		aq	.id(R.id.title).margin(0, 5, 0, 0).text(vItem._title)
			.getTextView().setTextSize(18);
		aq	.id(R.id.description).text(vItem._stub)
			;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The long-pressed row is found through the menu info's position. Its DbFavorite tag is
		// captured for the remove action.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListView l = getListView();
		ListEntry entry = (ListEntry) l.getItemAtPosition(info.position); 
		final DbFavorite vItem = (DbFavorite) entry.getTag();
		
		menu.add(1, 13, 1, VDOApp._l(R.string.remove))
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {

					// Removal is keyed by the favorite's _stub. A toast then confirms it and
					// forceLoad refreshes the list.
					DbFavorite.removeFavorite(vItem._stub);
					MxUtil.showToast(MxApp._l(R.string.remove_favourite),me.getActivity());

					forceLoad();
					
					return true;
				}
			});
	}
	
}
