/*
 * Builds action bar items by menu id: favourite add or remove, comment, a downloader shortcut and
 * a settings submenu, with other ids passed to the base manager. Some items carry their own click
 * listeners. After the switch, the caller's listener is attached to the returned item when it is
 * non-null, and this replaces any listener set inside the switch.
 */
package com.lorravik.vdownload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.lorravik.common.BaseMenuManager;
import com.lorravik.common.MxApp;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.vdownload.ui.BrowseActivity;
import com.lorravik.vdownload.ui.DownloaderActivity;

public class MenuManager extends BaseMenuManager{

	/**
	 * Each id is used both to pick a case and as the item id, so a shared click listener can tell
	 * items apart.
	 */
	public static final int OPTION_FAVORITE_ADD = 101;
	public static final int OPTION_FAVORITE_REMOVE = 102;
	public static final int OPTION_COMMENT = 103;
	public static final int OPTION_SHARE_CHAPTER = 104;
	public static final int OPTION_DOWNLOADER_ADD = 105;
	
	@Override
	public MenuItem menuCreate(final Activity act, Menu menu, int menu_id, MenuItem.OnMenuItemClickListener click) {
		MenuItem mi = null;
		switch(menu_id){
		// Search is suppressed here: no item is added and null is returned.
		case OPTION_SEARCH:
			break;
		case OPTION_DOWNLOADER_ADD:
			mi = menu.add(Menu.NONE, OPTION_DOWNLOADER_ADD , 0,MxApp._l(R.string.download_add)).setIcon(R.drawable.ic_new).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					VDApp.f.startActivity(BrowseActivity.class,null,act);
					// Returning false leaves the click unconsumed, so normal menu handling still
					// runs.
					return false;
				}

			});
			// If the caller passes a click listener, the assignment after the switch replaces the
			// BrowseActivity listener.
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			break;
		case OPTION_FAVORITE_ADD:
			mi = menu.add(Menu.NONE, OPTION_FAVORITE_ADD  , 0  , MxApp._l(R.string.add_favourite));
			mi.setIcon(R.drawable.ic_star).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			break;
		case OPTION_FAVORITE_REMOVE:
			mi = menu.add(Menu.NONE, OPTION_FAVORITE_REMOVE , 0  , MxApp._l(R.string.remove_favourite));
			mi.setIcon(R.drawable.ic_star_blank).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			break;
		case OPTION_COMMENT:
			mi = menu.add(Menu.NONE, OPTION_COMMENT  , 1,  MxApp._l(R.string.comment)).setIcon(R.drawable.ic_comment);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			break;

		case OPTION_SETTING:
			// Order 5 places the submenu after the single items, which use orders 0 and 1.
			SubMenu subMenu0 = menu.addSubMenu(Menu.NONE, OPTION_SETTING, 5 , VDOApp._l(R.string.setting));
			
			// Every submenu entry uses item id 0, so the entries are told apart only by their own
			// listeners; the order values place them, and home, store and setting share order 2.
			subMenu0.add(0, 0, 2 , VDOApp._l(R.string.home)).setIcon(R.drawable.ic_home).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(act, DownloaderActivity.class);
					act.startActivity(intent);
					// Finishing the current activity keeps it off the back stack under the home
					// screen.
					act.finish();
					return false;
				}

			});
			subMenu0.add(0, 0, 2 , VDOApp._l(R.string.store)).setIcon(R.drawable.ic_cart).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					VDOApp.f.store.startStore();
					return false;
				}

			});
			subMenu0.add(0, 0, 2 , VDOApp._l(R.string.setting)).setIcon(R.drawable.ic_settings).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(act, VDOApp.f.bPreferenceActivity);
				    act.startActivity(intent);
					return false;
				}

			});
			subMenu0.add(0, 0, 3 , VDOApp._l(R.string.rateapp)).setIcon(R.drawable.ic_star).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					VDOApp.f.trackPageView("/preference/rate");
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens the store page built from the package name returned by VDOApp.getS.
					intent.setData(Uri.parse("market://details?id="+VDOApp.getS("PACKAGE_NAME")));
					act.startActivity(intent);
					return false;
				}

			});
			subMenu0.add(0, 0, 4 , VDOApp._l(R.string.feedback)).setIcon(R.drawable.ic_feedback).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					VDOApp.f.startReport("Feedback",act);
					return false;
				}
	
			});
			subMenu0.add(0, 0, 5 , VDOApp._l(R.string.moreapp)).setIcon(R.drawable.ic_queue).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The search query is the developer-name string with "by " removed.
					VDOApp.f.startView("market://search?q="+VDOApp._l(R.string.dev_name).replace("by ", ""),act);
					return false;
				}

			});
			subMenu0.add(0, 0, 6 , VDOApp._l(R.string.facebookpage)).setIcon(R.drawable.ic_facebook).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					VDOApp.f.startFacebook("318903474871606","profile.php?v=feed&id=318903474871606",act);
					return false;
				}

			});
		    // The submenu's own item is the one shown in the action bar, so the icon and the
		    // always-show flag go on it.
		    mi = subMenu0.getItem();
		    mi.setIcon(R.drawable.ic_more);
		    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			break;
		default:
			return super.menuCreate(act, menu, menu_id, click);
		}
		// Applies to every case handled above, including the settings submenu item.
		if(mi != null && click != null) mi.setOnMenuItemClickListener(click);
		return mi;
	};
}
