/*
 * Builds ActionBarSherlock options-menu items from a fixed set of integer ids and wires each kind
 * to its action: refresh reloads a list loader, the search filter narrows a list adapter, and
 * settings and downloader start activities. An id already in the menu returns the existing item
 * instead of adding a second one. Refresh and filter find their loader or adapter only when tapped
 * or typed into, first in a per-instance tag map that callers fill through setTag, then in the
 * fragment of a BaseListActivity.
 */
package com.lorravik.common;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.downloader.ui.DownloaderActivity;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseListActivity;

import java.util.HashMap;

public class BaseMenuManager {

    /* Option Menu ID */
    public static final int OPTION_SEARCH      = 10;
    public static final int OPTION_SETTING     = 11;
    public static final int OPTION_DOWNLOADER  = 12;
    public static final int OPTION_REFRESH     = 13;
    public static final int OPTION_SEARCH_FILTER = 14;
    public static final int OPTION_FONT        = 15;
    public static final int OPTION_FULLSCREEN  = 16;

    /**
     * Holds caller-supplied objects by key; the shown code reads only "loader" and "adapter", so
     * these must be set before the related item is used or the fragment fallback is taken.
     */
    protected HashMap<String, Object> mTag = new HashMap<String, Object>();


    public MenuItem menuCreate(Activity act, Menu menu, int menu_id) {
        return menuCreate(act, menu, menu_id, null);
    }

    public MenuItem menuCreate(final Activity act, Menu menu, int menu_id, MenuItem.OnMenuItemClickListener click) {
        MenuItem item = null;


        // Returning the existing item skips both creation and the custom click listener, so a
        // listener passed on a repeat call is not applied.
        if (menu.findItem(menu_id) != null) {
            // already set menu
            item = menu.findItem(menu_id);
        } else {
            // create menu
            switch (menu_id) {
                case OPTION_FULLSCREEN:
                    item = menu.add(0, OPTION_FULLSCREEN, 0, VDOApp._l(R.string.fullscreen));
                    item.setIcon(R.drawable.ic_fullscreen);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    break;

                // Its listener returns false, so the click is not consumed and goes on to the
                // activity's normal menu handling.
                case OPTION_SEARCH:
                    item = menu.add(0, OPTION_SEARCH, 0, VDOApp._l(R.string.search));
                    item.setIcon(R.drawable.ic_search_inverse)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return false;
                            }
                        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    break;

                case OPTION_REFRESH:
                    item = menu.add(0, OPTION_REFRESH, 0, VDOApp._l(R.string.reload));
                    item.setIcon(R.drawable.ic_refresh_inverse)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // The toast and the spinner below happen even when no loader is
                                // found, for example when no "loader" tag is set and the activity
                                // is not a BaseListActivity.
                                MxUtil.showToast(VDOApp._l(R.string.reloading), act);
                                ListLoader mLoader = null;
                                try {
                                    // A ClassCastException from a wrongly typed tag is swallowed
                                    // and leaves the loader null, so the fragment fallback is
                                    // tried.
                                    mLoader = (ListLoader) BaseMenuManager.this.getTag("loader");
                                } catch(Exception e){}
                                if (mLoader == null) {
                                    try {
                                        // Any failure here, such as a non-BaseListActivity
                                        // activity or a null fragment, leaves the loader null and
                                        // skips the reload.
                                        mLoader = ((BaseListActivity) act).getFragment().getLoader();
                                    } catch (Exception e) {
                                    }
                                }
                                if (mLoader != null) {
                                    mLoader.forceLoad();
                                }
                                BaseMenuManager.this.setSupportProgressBarIndeterminateVisibility(act, true);
                                return false;
                            }
                        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    break;

                // Registered under its own id, so a later OPTION_SEARCH_FILTER request on this
                // menu returns this item.
                case OPTION_SEARCH_FILTER:
                    // 搜索过滤
                    item = menu.add(0, OPTION_SEARCH_FILTER, 0, VDOApp._l(R.string.search));
                    item.setIcon(R.drawable.ic_search_inverse).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    // Set the layout for the action. In this case a custom EditText to search in the list,
                    // with a listener that performs the filtering as the user enters some text.
                    final EditText text = (EditText)item.setActionView(R.layout.collapsible_edittext).getActionView();

                    // Overrides the earlier show-as-action value; the collapse flag makes the item
                    // expand into the EditText when tapped and fold back afterwards.
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    text.setOnKeyListener(new View.OnKeyListener() {
                        // Rereads the whole text on every key event, so the filter always reflects
                        // the field's current content rather than a single keystroke.
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // If text is empty, set filter to null instead of an empty String to restore the full list view
                            String newText = text.getText().toString();
                            String mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
                            ListEntry.ListAdapter mAdapter = null;
                            try {
                                // Same lookup order as refresh: the "adapter" tag first, then the
                                // BaseListActivity fragment; a failed cast or missing fragment
                                // leaves it null and filtering is skipped.
                                mAdapter = (ListEntry.ListAdapter) BaseMenuManager.this.getTag("adapter");
                            } catch (Exception e) {}
                            if (mAdapter == null) {
                                try {
                                    mAdapter = ((BaseListActivity) act).getFragment().getAdapter();
                                } catch (Exception e) {
                                }
                            }
                            if (mAdapter != null) {
                                try {
                                    // Filter errors are swallowed so a typing event can never
                                    // crash the menu.
                                    mAdapter.getFilter().filter(mCurFilter);
                                } catch(Exception e){
                                }
                            }
                            // Returning false leaves the key unconsumed, so the EditText still
                            // handles it as usual.
                            return false;
                        }
                    });
                    break;

                case OPTION_SETTING:
                    // Order 2 places settings after the order-0 items in the same group.
                    item = menu.add(0, OPTION_SETTING, 2, VDOApp._l(R.string.setting))
                    .setIcon(R.drawable.ic_settings)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                Intent i = new Intent(act, VDOApp.f.bPreferenceActivity);
                                act.startActivity(i);
                                return false;
                            }
                        });
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    break;

                case OPTION_FONT:
                    item = menu.add(0, OPTION_FONT, 0, VDOApp._l(R.string.font_size));
                    item.setIcon(R.drawable.ic_font);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    break;

                case OPTION_DOWNLOADER:
                    // When the "downloaderEnable" flag is off, no item is added and the method
                    // returns null for this id.
                    if(VDOApp.getB("downloaderEnable")) {
                        item = menu.add(0, OPTION_DOWNLOADER, 0, VDOApp._l(R.string.download));
                        item.setIcon(R.drawable.ic_download)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    VDOApp.f.startActivity(DownloaderActivity.class, null, act);
                                    return false;
                                }
                            });
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    break;
                default:
                    // Unknown ids return null without touching the menu.
                    return null;
            }

            // A caller's listener replaces any built-in listener set above, such as the refresh or
            // settings action.
            if(item != null && click != null) {
                item.setOnMenuItemClickListener(click);
            }
        }

        return item;
    }

    /**
     * Adds items in array order and discards the returned items, including nulls for unknown or
     * disabled ids.
     */
    public void menuCreate(Activity act, Menu menu, int[] menu_id){
        for(int i=0; i<menu_id.length; i++) {
            menuCreate(act, menu, menu_id[i], null);
        }
    }

    public Object getTag(String name) {
        return mTag.get(name);
    }

    public Object setTag(String name, Object value) {
        // Returns the previous value for the key, or null if there was none, as HashMap.put does.
        return mTag.put(name, value);
    }

    protected void setSupportProgressBarIndeterminateVisibility(Activity act, Boolean set) {
        // Tries each Sherlock activity type in turn; a ClassCastException moves on to the next
        // type, and if none match the call does nothing.
        try {
            ((SherlockFragmentActivity) act).setSupportProgressBarIndeterminateVisibility(true);
        } catch(Exception e) {
            try {
                ((SherlockActivity) act).setSupportProgressBarIndeterminateVisibility(true);
            } catch(Exception e2) {
                try {
                    ((SherlockListActivity) act).setSupportProgressBarIndeterminateVisibility(true);
                } catch(Exception e3){}
            }
        }
    }
}
