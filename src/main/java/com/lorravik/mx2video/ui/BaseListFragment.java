/*
 * Shows a list of entries filled by a background loader, with a spinner while loading, optional
 * paging as the user scrolls, and action-bar items to reload and search. init sets up the adapter,
 * starts loader id 1 with the fragment arguments, then reads type, subtype and feature flags from
 * that same bundle. The loader and adapter call back into the fragment through BaseListInterface,
 * and the fragment passes each of those calls on to mListInterface. loadNextPage and forceLoad
 * change the page number before forcing a load, and onLoadFinished hands the rows to the adapter
 * and restores the saved scroll position.
 */
package com.lorravik.mx2video.ui;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.google.gson.JsonElement;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.common.ui.fragment.list.ListFragment;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.util.List;

public class BaseListFragment extends ListFragment implements BaseListLoader.BaseListInterface {

    /**
     * Lets the anonymous menu listener reach this fragment's activity.
     */
    public BaseListFragment me = this;

    /**
     * Kept as "list" when the arguments have no "type"; bundleSetup applies the same rule to
     * mSubType.
     */
    protected String mType = "list";

    protected String mSubType = "list";
    /**
     * Both layouts are passed to the adapter constructor in init, so a subclass must change them
     * before init runs.
     */
    protected int mListLayout  = android.R.layout.simple_list_item_2;
    protected int mListItemLayout  = R.layout.list_item_clip;

    /**
     * Defaults only; bundleSetup replaces each flag with the argument of the same name when that
     * key is present. init reads enablePage and onCreateOptionsMenu reads enableReload and
     * enableSearch.
     */
    protected boolean enableSearch = true;
    protected boolean enablePage = false;
    protected boolean enableReload = false;
    protected boolean enableGoogle = false;

    /**
     * Also passed to the loader, whose resetPage and nextPage write the "page" key into it.
     */
    protected Bundle mBundle;
    /**
     * Recorded before each load and reapplied in onLoadFinished, so replacing the adapter data
     * does not send the list back to the top.
     */
    protected int listPosition = 0;
    /**
     * Set in loadNextPage and cleared in onLoadFinished, so repeated scroll callbacks at the
     * bottom start only one page load.
     */
    protected boolean mLoadingNextPage = false;

    /**
     * Holds the real fetching, row-building and row-drawing code, and the mNextPageCondition
     * threshold that the scroll listener uses.
     */
    protected BaseListLoader.BaseListInterfaceDefault mListInterface = new BaseListLoader.BaseListInterfaceDefault();

    // Fallback state used when the base setListShown fails

    boolean mListShown  = true;
    /**
     * Looked up once, on the first fallback toggle in setListShown.
     */
    View mListContainer;
    View mProgressContainer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is registered, but onCreateContextMenu adds no items.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void init(){
        try{
            // If setEmptyText throws, the same text is written straight into the view with id
            // internalEmpty.
            setEmptyText(VDOApp._l(R.string.no_data));
        }catch(Exception e){
            ((TextView)getView().findViewById(R.id.internalEmpty)).setText(VDOApp._l(R.string.no_data));
        }

        try{
            setHasOptionsMenu(true);
        }catch(Exception e){}

        // We have a menu item to show in action bar.
        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new BaseListLoader.BaseListAdapter(getActivity(), this, mListLayout, mListItemLayout );
        // The adapter is attached before the loader starts, so onLoadFinished always has an
        // adapter to fill.
        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // The loader created by initLoader keeps this same Bundle as its arguments. After
        // re-creation initLoader hands back the loader kept from before.
        mBundle = getArguments();

        // onCreateLoader runs only if no loader with id 1 exists yet; otherwise the existing
        // loader is returned and cast to ListLoader.
        mLoader = (ListLoader) getLoaderManager().initLoader(1, mBundle, this);
        // Must follow the mBundle assignment; with no fragment arguments bundleSetup throws
        // NullPointerException.
        bundleSetup();

        if(enablePage){
            //Custom install events (for loading page)
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    // True when the last row is visible, e.g. first 10 + visible 6 == total 16.
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0) {
                        // A trailing "nextpage" row is appended by loadInBackgroundInsertData only
                        // when a page came back full.
                        if(mAdapter.getItem(mAdapter.getCount()-1).getS("custom") == "nextpage")
                        {
                            // With the default threshold 5, a list of 4 rows is taken to be the
                            // last page: the placeholder row is removed and no load starts.
                            if(totalItemCount < mListInterface.mNextPageCondition){
                                //ON LAST PAGE - DELETE IT
                                mAdapter.remove(mAdapter.getItem(mAdapter.getCount()-1));
                            }else{
                                loadNextPage();
                            }
                        }
                    }
                }
            });
        }

        //Remember position for repopulate
        listPosition = getListView().getFirstVisiblePosition();
    }

    /**
     * Missing "type" or "subtype" falls back to "list"; each boolean keeps its current value when
     * its key is absent.
     */
    protected void bundleSetup(){
        mType = mBundle.getString("type");
        if(mType == null){
            mType = "list";
        }
        mSubType = mBundle.getString("subtype");
        if(mSubType == null){
            mSubType = "list";
        }

        enablePage = mBundle.getBoolean("enablePage", enablePage);
        enableSearch = mBundle.getBoolean("enableSearch", enableSearch);
        enableReload = mBundle.getBoolean("enableReload", enableReload);
        enableGoogle = mBundle.getBoolean("enableGoogle", enableGoogle);
    }

    @Override
    public Loader<List<ListEntry>> onCreateLoader(int id, Bundle args) {
        // An existing loader is flagged and reused instead of being replaced.
        if(mLoader != null){
            mLoader.configChanged = true;
        }else{
            mLoader = new BaseListLoader(getActivity(), this, args);
        }
        return mLoader;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        //TODO Handle Item Click
        Log.i("LoaderCustom", "Item clicked: " + id);
    }

    /* ************************* */
    /*       -- LOADER --        */
    /* ************************* */

    public void loadNextPage(){
        // Returns without changing any state when there is no loader or it has not started, so a
        // later scroll callback can try again.
        if(!mLoadingNextPage){
            if(mLoader != null){
                if(!mLoader.isStarted()){
                    return;
                }
            }else{
                return;
            }
            // Set before the page counter moves, so a second scroll event cannot advance the page
            // twice.
            mLoadingNextPage = true;
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
            ((BaseListLoader)mLoader).nextPage();
            // Saved so that, after the adapter data is replaced, the list comes back to where the
            // user was.
            listPosition = getListView().getFirstVisiblePosition();

            //Force init loader
            mLoader.forceLoad();
        }
    }

    @Override
    public void forceLoad(){
        forceLoad(null);
    }

    /**
     * Starts again from page 1. When a bundle is given, it also replaces the loader arguments and
     * re-reads the flags from it before forcing the load.
     */
    public void forceLoad(Bundle b){

        if(mLoader == null){
            return;
        }

        setListShown(false);

        setListShownNoAnimation(false);

        ((BaseListLoader)mLoader).resetPage();
        if(b != null){
            mLoader.setArgument(b);
            mBundle = b;
            bundleSetup();
        }

        //Save position on rotate
        listPosition = getListView().getFirstVisiblePosition();

        //Force init loader
        mLoader.forceLoad();
    }

    /* ************************* */
    /*       -- SEARCH --        */
    /* ************************* */

    protected void searchQuery(String query){
        // The current fragment arguments travel with the query.
        VDOApp.f.startSearch(query, getArguments(), getActivity());
    }

    /* ************************* */
    /*         OPTIONS           */
    /*        ! MENU !           */
    /* ************************* */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Place action bar items for reloading and searching.
        if(enableReload){
            // Item id 10 is always shown as an action; a click shows a toast and reloads from page
            // 1.
            MenuItem reload = menu.add(
                    0, 
                    10, 
                    0, 
                    VDOApp._l(R.string.reload)
            ).setIcon(
                    R.drawable.ic_refresh_inverse
            ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    MxUtil.showToast(VDOApp._l(R.string.reloading), me.getActivity());
                    forceLoad();
                    // Returning false leaves the click unconsumed for any other handlers.
                    return false;
                }
            });
            reload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if(enableSearch){
            // Expands into the collapsible_edittext action view; the typed text is the query.
            MenuItem searchItem = menu.add(
                    VDOApp._l(R.string.search)
            );

            searchItem.setIcon(R.drawable.ic_search_inverse);

            View v = searchItem.setActionView(
                    R.layout.collapsible_edittext
            ).getActionView();

            EditText et = (EditText) v;
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // Only an IME_NULL action with a key-down event, as sent by the Enter key,
                    // runs a search. Every editor action is consumed because the method always
                    // returns true.
                    if (actionId == EditorInfo.IME_NULL
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        searchQuery(v.getText().toString());
                    }
                    return true;
                }
            });

            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }

    /* ******************************* */
    /*        -- LIST BUILDER --       */
    /* ******************************* */

    @Override
    public void onLoadFinished(Loader<List<ListEntry>> loader, List<ListEntry> data) {
        //--Loader finished!

        mLoadingNextPage = false;
        // Turns off the activity spinner that loadNextPage turned on.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

        // Set the new data in the adapter.
        mAdapter.setData(data);

        // The list should now be shown.
        if (isResumed()) {
            // Animates only when the fragment is resumed; otherwise the list just appears.
            setListShown(true); 
        } else {
            setListShownNoAnimation(true);
        }

        //HACK: Save position on rotate
        getListView().setSelection(listPosition);
    }

    /* ******************************* */
    /*      -- BASE LIST TEMP --       */
    /* ******************************* */

    @Override
    public JsonElement loadInBackgroundFetchData(List<ListEntry> mEntry, Bundle bundle) {
        // These four methods pass each call straight to mListInterface, so swapping that object
        // changes both loading and drawing.
        return mListInterface.loadInBackgroundFetchData(mEntry, bundle);
    }

    @Override  
    public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry, Bundle bundle, JsonElement data){
        return mListInterface.loadInBackgroundInsertData(mEntry, bundle, data);
    }

    @Override
    public void getView(final ListEntry item, final View view, final int position) {
        mListInterface.getView(item, view, position); 
    }

    @Override
    public View getViewLayout(BaseListLoader.BaseListAdapter adapter, int position, View convertView, ViewGroup parent) {
        return mListInterface.getViewLayout(adapter, position, convertView, parent);
    }

    /* ******************************* */
    /*         -- END LOADER --        */
    /* ******************************* */

    /* ************************************* */
    /*      -- HACK: setListShown --         */
    /* ************************************* */

    public void setListShown(boolean shown, boolean animate){
        // The manual toggle runs only when the base method throws. mListShown tracks only this
        // fallback state and starts as true.
        try{
            super.setListShown(shown);
        }catch(Exception e){
            // Toggle the containers by hand
            if (mListShown != shown) {
            	
                // Lazy lookup; both views must exist in the fragment view or the visibility calls
                // below throw.
                if(mListContainer == null){
                    AQuery aq = new AQuery(getView());
                    mListContainer = aq.id(R.id.listContainer).getView();
                    mProgressContainer = aq.id(R.id.progressContainer).getView();
                }

                // Updated first, so a repeated call with the same value does nothing.
                mListShown = shown;
                if (shown) {
                    if (animate) {
                        mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                                getActivity(), android.R.anim.fade_out));
                        mListContainer.startAnimation(AnimationUtils.loadAnimation(
                                getActivity(), android.R.anim.fade_in));
                    }
                    mProgressContainer.setVisibility(View.GONE);
                    mListContainer.setVisibility(View.VISIBLE);
                } else {
                    if (animate) {
                        mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                                getActivity(), android.R.anim.fade_in));
                        mListContainer.startAnimation(AnimationUtils.loadAnimation(
                                getActivity(), android.R.anim.fade_out));
                    }
                    mProgressContainer.setVisibility(View.VISIBLE);
                    // INVISIBLE keeps the list's layout space while the progress view is shown.
                    mListContainer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void setListShown(final boolean show) {
        // Both overloads go through the two-argument method, which alone holds the fallback.
        setListShown(show, true);
    }

    @Override
    public void setListShownNoAnimation(final boolean show) {
        setListShown(show, false);
    }

}
