/*
 * Shows featured clips inside a scroll view, with a spinner that stays visible while a
 * BaseClipListLoader fetches the entries. `onCreateView` inflates a fixed number of hidden row
 * layouts, and each row holds several image-and-title slots. `onLoadFinished` fills the rows in
 * order, five entries per row. `processFeature` binds each slot and makes it tappable to play the
 * clip, and long-pressable for a context menu to view, share, copy the URL, save to history or
 * play in the background. The options menu adds a reload button that forces the loader to run
 * again, and a collapsible search field.
 */
package com.lorravik.mx2video.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.mx2video.BaseDbHandler;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.old.list.BaseClipListEntry;

import java.util.List;

public class BaseFeatureClipFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<ListEntry>>, View.OnClickListener {
    /**
     * Holds the latest loader result; it is cleared in `onLoaderReset`.
     */
    protected List<ListEntry> mEntry;
    protected ListLoader mLoader;
    protected int mMainLayout = R.layout.feature_page;
    protected LinearLayout lMain, lLoading, lEntry;
    /**
     * Number of row layouts inflated. Each row has `featureImgid.length` (5) slots, so at most 4 ×
     * 5 = 20 entries are shown.
     */
    protected int featureClipCount = 4;
    /**
     * These two arrays run in parallel: index j holds the image and title view ids of slot j
     * within a row, and their length sets the number of slots per row.
     */
    protected Integer[] featureImgid = {R.id.feature_1_img, R.id.feature_2_img, R.id.feature_3_img, R.id.feature_4_img, R.id.feature_5_img};
    protected Integer[] featureTxtid = {R.id.feature_1_txt, R.id.feature_2_txt, R.id.feature_3_txt, R.id.feature_4_txt, R.id.feature_5_txt};
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 
        init();
    }
    /**
     * Uses loader id 0 with the fragment's arguments. `initLoader` reuses a loader that already
     * exists under that id instead of calling `onCreateLoader` again.
     */
    public void init() {
        setHasOptionsMenu(true);
        getLoaderManager().initLoader(0, getArguments(), this);
    }
    /**
     * Only one loader is kept per fragment. If one already exists it is flagged with
     * `configChanged` and returned again instead of being replaced.
     */
    @Override
    public Loader<List<ListEntry>> onCreateLoader(int id, final Bundle args) {
        if (mLoader != null) {
            mLoader.configChanged = true;            
        }
        else {
            mLoader = new BaseClipListEntry.BaseClipListLoader(this.getActivity(), args);
        }
        return mLoader;
    }    
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The entry comes from the tag that `processFeature` set on the image view.
        final ListEntry entry = (ListEntry) v.getTag();
        final Activity act = this.getActivity();
        menu.add(1, 1, 1, VDOApp._l(R.string.clip_view)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                VDOApp.f.startVideoView(entry, act);
                return true; } });
        menu.add(1, 2, 2, VDOApp._l(R.string.clip_share)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                VDOApp.f.shareClip( entry.getS("title"), entry.getS("code"), act);
                return true; } });
        menu.add(1, 3, 3, VDOApp._l(R.string.clip_copyurl)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                VDOApp.f.copyClipUrl(entry.getS("code"));                
                return true; } });
        menu.add(1, 4, 4, VDOApp._l(R.string.clip_addtohistory)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                VDOApp.db.addHistory(new BaseDbHandler.History(entry.getS("code"), entry.getS("title"), entry.getS("thumbnail"), 0L));
                MxUtil.showToast(VDOApp._l(R.string.save_completed), act);
                return true; } });
		// Item 6 is given order 1, the same as the "view" item, so it sits at the top of the menu
		// rather than after item 4.
		menu.add(1, 6, 1, VDOApp._l(R.string.clip_view_background)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Bundle b = new Bundle();
				// The "playInBackground" flag travels to the video screen in the extra bundle.
				b.putBoolean("playInBackground", true);
				VDOApp.f.startVideoView(entry, b, act);
				return true; } });
    }
    public void onItemClick(ListView l, View v, int position, long id) {
        Log.i("LoaderCustom", "Item clicked: " + id);
        // Uses the adapter's item at `position`; `id` is only logged.
        ListEntry entry = (ListEntry) l.getItemAtPosition(position);
        VDOApp.f.startVideoView(entry, this.getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // `container` must be non-null, because its context builds every view. The resulting tree
        // is: ScrollView, then `lMain`, holding the spinner row and then `lEntry` with the clip
        // rows.
        final Context context = container.getContext();
        final ScrollView s = new ScrollView(context);
        lMain = new LinearLayout(context); lMain.setOrientation(LinearLayout.VERTICAL);
        //clip loading progress bar
        lLoading = new LinearLayout(context); lLoading.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        lLoading.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        lMain.addView(lLoading);
        ProgressBar mSpinner = new ProgressBar(context); mSpinner.setIndeterminate(true); lLoading.addView(mSpinner);
        s.addView(lMain);
        // Clip list
        lEntry = new LinearLayout(context);
        lEntry.setOrientation(LinearLayout.VERTICAL);      
        for(int i = 1; i <= featureClipCount; i++) {
			// Rows start as GONE and become visible only when `onLoadFinished` has entries for
			// them.
			RelativeLayout v = (RelativeLayout) inflater.inflate(mMainLayout, null);
			v.setVisibility(View.GONE);
			lEntry.addView(v);        	
        }
        lMain.addView(lEntry);
        return  s;
    }
    /**
     * Steps through entries one row of five at a time. Example with 12 entries: i=0 fills row 0
     * with entries 0–4, i=5 fills row 1 with entries 5–9, and i=10 fills row 2 with entries 10 and
     * 11 and blanks its slots 2–4. Row 3 stays GONE. With more than 20 entries, `getChildAt(4)`
     * returns null and the loop stops.
     */
    @Override
    public void onLoadFinished(Loader<List<ListEntry>> loader, List<ListEntry> data) {
        mEntry = data;
        try {
        	int size = featureImgid.length;
        	for (int i = 0; i < mEntry.size(); i += size) {
				RelativeLayout r = (RelativeLayout) lEntry.getChildAt(i / size);
				if(r == null) break;
				r.setVisibility(View.VISIBLE);
				for(int j = 0; j < size; j++) {
					// Slots past the last entry are blanked.
					ListEntry l = i + j < mEntry.size() ? mEntry.get(i + j) : null;
					processFeature(r, l, featureImgid[j], featureTxtid[j], j);
				}				
			}
        } catch (Exception e) {
			// A failure while binding is only printed; the spinner below is still hidden.
			e.printStackTrace();
		}
        lLoading.setVisibility(View.GONE);        
        // Turns off the action-bar progress indicator that the reload item switches on.
        this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);        
    }    
    /**
     * `id` is the slot index within the row. A null entry clears the image and makes the title
     * INVISIBLE, which keeps its layout space. A real entry gets its title, its thumbnail, and
     * click and context-menu handling through the tag.
     */
    public void processFeature(RelativeLayout r, ListEntry l, int imgid, int txtid, int id) {
    	ImageView i = (ImageView) r.findViewById(imgid);
    	TextView t = (TextView) r.findViewById(txtid);
    	if(l == null) {
    		i.setImageResource(android.R.id.empty);
    		t.setVisibility(View.INVISIBLE);
    	} else {
    		t.setVisibility(View.VISIBLE);
        	t.setText(l.getS("title"));
        	// the first feature slot uses the HD thumbnail
        	if(id == 0)
        		VDOApp.f.loadImageUrl(i, l.getS("thumbnail_hd"));  
        	else 
        		VDOApp.f.loadImageUrl(i, l.getS("thumbnail"));  
        	i.setTag(l);
        	i.setOnClickListener(this);
        	i.setOnCreateContextMenuListener(this);    
            this.registerForContextMenu(i);
    	}
	}
	@Override
    public void onLoaderReset(Loader<List<ListEntry>> loader) {        
        mEntry = null;
    }
    @Override
	public void onClick(View v) {
    	// The tag was set in `processFeature`, so only bound slots have the click listener that
    	// reaches this method.
    	VDOApp.f.startVideoView((ListEntry)v.getTag(), this.getActivity());
	}
    public void getView(ListEntry item, View view, int position) {}
	public View getViewLayout(BaseListLoader.BaseListAdapter baseListAdapter, int position, View convertView, ViewGroup parent) {
		return null;
	}	
	/**
	 * The reload item (id 10) acts only when a loader exists. It returns false, so the click is
	 * not reported as consumed.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		final BaseFeatureClipFragment fragment = this;
		com.actionbarsherlock.view.MenuItem a1 = menu.add(0, 10, 0, VDOApp._l(R.string.reload));
		a1.setIcon(R.drawable.ic_refresh_inverse);
		a1.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				if(mLoader != null) {
		        	MxUtil.showToast(VDOApp._l(R.string.reloading), fragment.getActivity());
		        	fragment.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		        	mLoader.forceLoad();
				}
				return false;
			}
		}).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		com.actionbarsherlock.view.MenuItem a2 = menu.add(VDOApp._l(R.string.search));
		a2.setIcon(R.drawable.ic_search_inverse);
		EditText input = (EditText) a2.setActionView(R.layout.collapsible_edittext).getActionView(); 
		input.setOnEditorActionListener(new EditText.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {			
		            // The `actionId` test runs first, so `event` is read only for IME_NULL. The
		            // search starts on the key-down event, not on the key-up.
		            if (actionId == EditorInfo.IME_NULL  
		                && event.getAction() == KeyEvent.ACTION_DOWN) { 
		                VDOApp.f.startSearch(v.getText().toString(), new Bundle(), getActivity());
		            }
		            // Returning true consumes every editor action from this field, including ones
		            // that did not start a search.
		            return true;					
			}
		});
        a2.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}
}
