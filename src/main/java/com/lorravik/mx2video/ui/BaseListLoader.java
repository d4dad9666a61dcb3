/*
 * Runs a script through the application's JS bridge on a background thread and turns its JSON
 * result into ListEntry rows, together with the adapter that shows them. loadInBackground calls
 * its parent's two hooks in turn. Fetch builds the script from the bundle ("jsRun", "page",
 * "params") and takes the reply's "data" field; insert turns that array into rows and appends them
 * to the earlier rows when the page is above 1. The page counter lives in the shared bundle and is
 * moved only by resetPage and nextPage. The adapter asks the same parent to create and fill each
 * row, so BaseListInterfaceDefault keeps fetching, row building and drawing in one place.
 */
package com.lorravik.mx2video.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.util.ArrayList;
import java.util.List;

public class BaseListLoader extends ListLoader{

    /**
     * The one-argument constructor leaves this null.
     */
    protected BaseListInterface mParent;

    public BaseListLoader(Context context){
        super(context);
    }

    public BaseListLoader(Context context, BaseListInterface parent, Bundle b) {
        super(context);
        // Keeps the caller's bundle itself, so page changes made here show up in the caller's
        // bundle too.
        mBundle = b;
        mParent = parent;
    }

    @Override
    public List<ListEntry> loadInBackground() {

        // mEntry holds the rows from the previous load, so a later page can append to them.
        JsonElement data = mParent.loadInBackgroundFetchData(mEntry, mBundle);

        return mParent.loadInBackgroundInsertData(mEntry, mBundle, data);
    }

    public void resetPage(){
        mBundle.putInt("page", 1);
    }

    public void nextPage(){
        // A missing page counts as 1, so the first call stores 2; 2 becomes 3.
        mBundle.putInt("page", mBundle.getInt("page", 1) + 1);
    }

    /* ******************************* */
    /*        -- ADAPTER --            */
    /* ******************************* */

    static public class BaseListAdapter extends ListEntry.ListAdapter{ //Use BaseListInterfaceDefault

        public int mListLayout  = android.R.layout.simple_list_item_2;
        public int mListItemLayout  = R.layout.list_item_clip;
        /**
         * Used by getViewLayout to inflate mListItemLayout rows.
         */
        public final LayoutInflater mInflater;

        protected BaseListInterface mParent;

        public BaseListAdapter(Context context, BaseListInterface parent) {
            super(context);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);     
            mParent = parent;
        }

        public BaseListAdapter(Context context, BaseListInterface parent, int listLayout, int listItemLayout) {
            super(context);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);     
            mParent = parent;
            mListLayout = listLayout;
            mListItemLayout = listItemLayout;
        }

        @Override
        public void setData(List<ListEntry> data) {
            // Clears first, so each load replaces the rows; null data leaves the list empty.
            clear();
            if (data != null) {

                // Add the items that were kept.
                for (ListEntry entry : data) {
                    add(entry);
                }
            }
        }

        /**
         * Populate new items in the list.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            //INIT VIEW LAYOUT
            view = mParent.getViewLayout(this, position, convertView, parent); 
            ListEntry item = getItem(position);
            mParent.getView(item, view, position);

            return view;
        }

    }

    /* ******************************************************************************* */
    /*     -- BASE LIST INTERFACE - Class for custom adapter/loader --                 */
    /* ******************************************************************************* */

    public interface BaseListInterface {
        /**
         * fetch runs on the loader thread and its result goes straight into insert; getViewLayout
         * and getView run per row on the UI thread.
         */
        public JsonElement loadInBackgroundFetchData(List<ListEntry> mEntry, Bundle bundle);
        public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry, Bundle bundle, JsonElement data);
        public View getViewLayout(BaseListAdapter adapter, int position, View convertView, ViewGroup parent);
        public void getView(ListEntry item, final View view, final int position);
    }

    public static class BaseListInterfaceDefault implements BaseListInterface{

        /**
         * Keeps the last non-null fetched data.
         */
        public JsonElement mData = null;
        /**
         * A page that returns at least this many items gets a trailing "nextpage" row; the
         * fragment's scroll listener also compares against it.
         */
        public int mNextPageCondition = 5;

        @Override
        public JsonElement loadInBackgroundFetchData(List<ListEntry> mEntry, Bundle bundle) {
            String func;
            try{
                // A missing key gives null; the catch covers a null bundle.
                func = bundle.getString("jsRun");
            }catch(Exception e){
                Log.e("MxLog", "loadInBackground - Can't find 'jsRun' in bundle");
                return null;
            }

            //REPLACE PAGE
            if(bundle.getBoolean("enablePage")){
                // Example: with a script "list(#page#)" and page 3, func becomes "list(3)".
                func = func.replace("#page#", bundle.getInt("page", 1) + "");
            }

            //Replace all parameter function
            if(bundle.getBoolean("enableParam")){
                Bundle b = bundle.getBundle("params");
                for(String s : b.keySet()){
                    try{
                        // Each "#key#" becomes the escaped value, e.g. a value it's is inserted as
                        // it\'s. A null value makes replace throw, the error is ignored, and that
                        // placeholder stays as it is.
                        func = func.replace("#" + s + "#", escapeJsString(b.getString(s)));
                    }catch(Exception e){}
                }
            }

            //JS Run
            JsonElement data;
            JsonObject tmp;

            // Blocks this background thread until the JS engine is ready.
            BaseApplication.app.waitJsReady();
            if(bundle.getBoolean("jsRunWaitCallback")){
                tmp = BaseApplication.app.jsRunWaitCallback(func);
            }else{
                tmp = BaseApplication.app.jsRun(func, true);
            }
            Log.d("MxLog", "loadInBackground - run " + func);

            try{
                // A null reply throws here and gives null; a reply without "data" gives null from
                // get.
                data = tmp.get("data");
            }catch(Exception e){
                // NO RETURN DATA
                Log.d("MxLog", "loadInBackground - no return data ");
                return null;
            }

            mData = data;
            return data;
        }

        private static String escapeJsString(String value) {
            if (value == null) {
                return null;
            }
            // 16 extra characters of room for escapes before the builder grows.
            StringBuilder sb = new StringBuilder(value.length() + 16);
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\') {
                    sb.append("\\\\");
                } else if (c == '\'') {
                    sb.append("\\'");
                } else if (c == '"') {
                    sb.append("\\\"");
                } else if (c == '`') {
                    sb.append("\\`");
                } else if (c == '\n') {
                    sb.append("\\n");
                } else if (c == '\r') {
                    sb.append("\\r");
                } else if (c == (char) 0x2028) {
                    sb.append("\\u2028");
                } else if (c == (char) 0x2029) {
                    sb.append("\\u2029");
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        @Override
        public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry, Bundle bundle, JsonElement data) {
            if(data != null){
                JsonArray arr = null;
                List<ListEntry> entries;

                try{
                    // Locate the result array
                    if(bundle.getString("jsRunArrayField") == null){
                        // Without "jsRunArrayField" the data must itself be an array. Any failure
                        // leaves arr null and is treated as no results.
                        arr = data.getAsJsonArray();
                    }else{
                        arr = data.getAsJsonObject().get(bundle.getString("jsRunArrayField")).getAsJsonArray();
                    }
                }catch(Exception e){ } // NO JS DATA, RETURN EMPTY


                // A later page appends to earlier rows. If it has no array, the earlier rows come
                // back unchanged, including their trailing "nextpage" row.
                if(bundle.getInt("page", 1) != 1 && mEntry != null){
                    //FOR PAGING, DELETE OLDER LOAD MORE BUTTON

                    if(arr == null){
                        //NO MORE
                        return mEntry;
                    }

                    entries = new ArrayList<ListEntry>(mEntry.size() + arr.size());
                    entries.addAll(mEntry);
                    // Drops the previous "nextpage" row; e.g. 5 items + placeholder = 6 rows, so 5
                    // are kept before the new items.
                    entries.remove(entries.size()-1);

                }else{
                    if(arr == null){
                        // A first page with no array gives an empty list.
                        mEntry = new ArrayList<ListEntry>(
                                0
                        );
                        return mEntry;
                    }else{
                        entries = new ArrayList<ListEntry>(
                                arr.size()
                        );
                    }
                }

                // The Google search row heads the first page only.
                if(bundle.getInt("page", 1) == 1 && bundle.getString("subtype") != null && bundle.getString("subtype").equals("googlesearch")){
                    // Built with a null second argument, like the "nextpage" row; getView draws it
                    // with the googlesearch strings.
                    entries.add(
                            new ListEntry(
                                    "googlesearch",
                                    null
                            )
                    );
                }

                // Each element must be a JSON object; any other element throws out of the load.
                for(int i = 0;i < arr.size();i++){
                    ListEntry entry = new ListEntry(
                            arr.get(i).getAsJsonObject()
                    );

                    entries.add(entry);
                }

                //ADD LOAD MORE BUTTON
                if(arr.size() >= mNextPageCondition && bundle.getBoolean("enablePage")){
                    entries.add(
                            new ListEntry(
                                    "nextpage",
                                    null
                            )
                    );
                }

                mEntry = entries;

            }else{
                // Null data drops all rows, even on later pages.
                mEntry = new ArrayList<ListEntry>();
            }
            return mEntry;
        }

        /**
         * Reuses convertView unless it, or the parent, is tagged "refresh". A "nextpage" row sets
         * that tag because its children were replaced by a spinner. An untagged view reads as
         * "null" and is reused.
         */
        @Override
        public View getViewLayout(BaseListAdapter adapter, int position,
                                  View convertView, ViewGroup parent) {
            View view;

            //Reinit data
            if (convertView == null || 
                    ("" + convertView.getTag(R.id.LIST_LAYOUT_CMD)).equals("refresh") ||
                    ("" + parent.getTag(R.id.LIST_LAYOUT_CMD)).equals("refresh") ) {
                if(convertView != null){
                    // Clears the tag on the discarded view so its marker does not carry over.
                    convertView.setTag(R.id.LIST_LAYOUT_CMD, "");
                }
                // Inflated with the parent for layout params but not attached; the ListView
                // attaches it.
                view = adapter.mInflater.inflate(adapter.mListItemLayout, parent, false); 
            } else {
                view = convertView;
            }

            return view;
        }

        @Override
        public void getView(final ListEntry item, final View view, final int position) {
            // Any spinner with id 991 left from a "nextpage" row is removed first; views that are
            // not a LinearLayout make the cast throw, and that error is ignored.
            AQuery aq = new AQuery(view);

            //REMOVE PROGRESSBAR
            try{
                ((LinearLayout)view).removeView(
                        view.findViewById(991)
                );
            }catch(Exception e){}

            //NEXTPAGE/GOOGLE SEARCH
            if(item.getS("custom") == "googlesearch"){
                // The thumbnail keeps a 20-unit width but is hidden.
                aq.id(R.id.thumbnail).width(20).invisible();
                aq.id(R.id.title).text(VDOApp._l(R.string.googlesearch_title));
                aq.id(R.id.description).text(VDOApp._l(R.string.googlesearch));
            }else if(item.getS("custom") == "nextpage"){
                // Replaces the row's children with a centred spinner; the row must be a
                // LinearLayout.
                LinearLayout l = ((LinearLayout)view);
                l.removeAllViews();
                l.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                ProgressBar mSpinner= new ProgressBar(view.getContext());
                mSpinner.setId(991);
                mSpinner.setIndeterminate(true);
                l.addView( mSpinner );

                // Marks the row so getViewLayout inflates a fresh one instead of reusing it.
                l.setTag(R.id.LIST_LAYOUT_CMD, "refresh");
            }else{
                aq.id(R.id.thumbnail).image(item.getIcon());
                aq.id(R.id.title).text(item.getLabel());

                // Shows "category : N views" when a view count is present, otherwise the category
                // alone.
                if( ("" + item.getS("view")).length() > 0){
                    aq.id(
                            R.id.description
                    ).text(
                            item.getS("category") + " : " + item.getS("view") + " views"
                            );
                }else{
                    aq.id(R.id.description).text(item.getS("category"));
                }

                //Lazy Loading better for listview
                VDOApp.f.loadImageUrl(aq.id(R.id.thumbnail).getImageView(), item.getS("image"));
            }
        }
    }
}
