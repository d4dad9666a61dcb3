/*
 * Builds a three-tab download screen on top of the shared tab activity: a current-download tab,
 * then two tabs that both use DownloadEntryFragment, told apart only by a "type" argument of
 * "queue" or "history". Each tab listener calls changePage and then asks whatever fragment is now
 * current to reload through setData. setupTab calls waitInit and downloadQueueInit before adding
 * any tab. The options menu opens a settings activity, and the home button closes this screen. A
 * nested fragment builds a panel of buttons that work directly on the shared download queue.
 */
package com.lorravik.downloader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseTabActivity;

import java.util.ArrayList;

public class DownloaderActivity extends BaseTabActivity {

	private BaseTabActivity me;
	
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		me = this;
		// Cleared before super.onCreate, so anything the superclass does with it during creation
		// already sees false.
		splashShow = false;
		super.onCreate(aSavedInstanceState);
		// Enabling the home/up button makes taps on it arrive as android.R.id.home in
		// onOptionsItemSelected, which finishes the activity.
		ActionBar ac = getSupportActionBar();
		ac.setHomeButtonEnabled(true);
		ac.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
    protected void onResume() {
        // adsProcess runs before super.onResume here, and once more at the end of setupTab, both
        // times against the view with id root.
        VDOApp.f.adsProcess(this, R.id.root);
		super.onResume();
	}

	@Override
	protected void setupTab() {
		// Tabs appear in the order addTab is called: current download, queue, history.
		BaseApplication.app.waitInit();
		VDOApp.f.downloadQueueInit();
		mTabsAdapter.addTab("download", VDOApp._l(R.string.download), CurrentDownloadFragment.class, null,
            	new ActionBar.TabListener() {
					@Override 
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						mTabsAdapter.changePage();
						// The cast expects the current fragment to match this tab once changePage
						// has run; a null result means no fragment exists yet, so the reload is
						// skipped.
						CurrentDownloadFragment f = (CurrentDownloadFragment) mTabsAdapter.getCurrentFragment();
						if (f != null) {
							f.setData();
						}
					}
					@Override
					public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {						
					}
					@Override 
					public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {						
					}
	
	    });
		
        // Each entry tab gets its own Bundle; the "type" string is the only thing that separates
        // the queue tab from the history tab.
        Bundle b = new Bundle();
        b.putString("type", "queue");
		mTabsAdapter.addTab("queue", VDOApp._l(R.string.download_queue), DownloadEntryFragment.class, b,
            	new ActionBar.TabListener() {
					@Override 
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						mTabsAdapter.changePage();
						DownloadEntryFragment f = (DownloadEntryFragment) mTabsAdapter.getCurrentFragment();
						if (f != null) {
							f.setData();
						}
					}
					@Override
					public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {						
					}
					@Override 
					public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {			
					}
	
	    });
		
        Bundle b1 = new Bundle();
        b1.putString("type", "history");
		mTabsAdapter.addTab("history", VDOApp._l(R.string.download_history), DownloadEntryFragment.class, b1,
            	new ActionBar.TabListener() {
					@Override 
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						mTabsAdapter.changePage();
						DownloadEntryFragment f = (DownloadEntryFragment) mTabsAdapter.getCurrentFragment();
						if (f != null) {
							f.setData();
						}
					}
					@Override
					public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {						
					}
					@Override 
					public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {			
					}
	
	    });
        
        VDOApp.f.adsProcess(this, R.id.root);
        setSupportProgressBarIndeterminateVisibility(false);
	}
        
	/**
	 * The same id is used to add the menu item and to match it in onOptionsItemSelected, so both
	 * must keep using this field.
	 */
	final int MENU_SETTING = 5;
	
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		// VDOApp.context is pointed at this activity every time the menu is built.
		VDOApp.context = this;
		aMenu.add(0, MENU_SETTING, 2, VDOApp._l(R.string.setting))
				.setIcon(R.drawable.ic_settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		// Ids not matched below leave this false, so the item is reported as unhandled.
		boolean handled = false;

		switch (aItem.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
			
		case MENU_SETTING:
			handled = true;
            Intent i = new Intent(DownloaderActivity.this, VDOApp.f.bPreferenceActivity);
            startActivity(i);
			break;
		}

		return handled;
	}

	/**
	 * Builds a vertical panel of buttons in code, each calling the shared queue in VDOApp.f
	 * directly, with a toast after each action.
	 */
	public static class DownloadTestFragment extends SherlockFragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
			
			// With no container the fragment has no place in the layout, so no view is built and
			// null is returned.
			if (container == null) {
	            return null;
	        }
		    final Activity a = getActivity();
		    
			LinearLayout l = new LinearLayout(a);
			l.setOrientation(LinearLayout.VERTICAL);
			
			//Progress
			ProgressBar p = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
			// The bar is handed to the shared queue; nothing in this fragment sets its progress.
			VDOApp.f.queue.setProgressBar(p);
			l.addView(p);
			
			//Add
			Button b = new Button(a);
			b.setText("Add");
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Goes through DownloadNewActivity with fixed extras, leaving file name, save
                    // path and jsRun as empty strings.
                    Intent i = new Intent(getActivity(), DownloadNewActivity.class);
                    i.putExtra("url", "http://farm8.staticflickr.com/7110/7499084208_502625c009.jpg");
                    i.putExtra("file_name", "");
                    i.putExtra("save_path", "");
                    i.putExtra("thumbnail", "http://farm8.staticflickr.com/7110/7499084208_502625c009_q.jpg");
                    i.putExtra("jsRun", "");
                    startActivity(i);
				}
			});
			l.addView(b);
			
			//Add Video
			Button b1 = new Button(a);
			b1.setText("Add Youtube");
			b1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Adds an entry to the queue directly, without DownloadNewActivity; the toast
                    // is shown as soon as addToQueue returns.
                    VDOApp.f.queue.addToQueue("http://o-o.preferred.asiainfo-bkk8.v4.lscache2.c.youtube.com/videoplayback?upn=9UUxp718itk&sparams=cp%2Cid%2Cip%2Cipbits%2Citag%2Cratebypass%2Csource%2Cupn%2Cexpire&fexp=923000%2C913602%2C907217%2C907335%2C921602%2C919306%2C922600%2C919316%2C920704%2C924500%2C924700%2C913542%2C919324%2C920706%2C907344%2C912706%2C902518&ms=au&itag=18&ip=58.0.0.0&signature=961F496B369E47145B354A8917319DF4969B9A54.895D2CE44747EF9FB0153E878514D95CA0868BCE&sver=3&mt=1341272537&ratebypass=yes&source=youtube&expire=1341296382&key=yt1&ipbits=8&cp=U0hTRlJUVF9NTENOM19KTlhEOmVvLVhnWGpSc1dD&id=e88b86d2e3990f00", "/sdcard/Download/Test/", "youtube.mp4", "http://i4.ytimg.com/vi/kWdw-B7rk0Y/default.jpg", "api_video('kWdw-B7rk0Y').video_link_sd");
					MxUtil.showToast("Added ", a);
                    
				}
			});
			l.addView(b1);
			
			//Add Video
			Button b2 = new Button(a);
			b2.setText("Add Mthai");
			b2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Same path as the button above, with a different source and file name but the
                    // same thumbnail and last argument.
                    VDOApp.f.queue.addToQueue("http://110.164.180.152/video42/a0cea52b48ab9a1741024f040de80e69/4ff24040/2012/07/02/1341199664_lowres.mp4", "/sdcard/Download/Test/", "mthai.mp4", "http://i4.ytimg.com/vi/kWdw-B7rk0Y/default.jpg", "api_video('kWdw-B7rk0Y').video_link_sd");
					MxUtil.showToast("Added ", a);
                    
				}
			});
			l.addView(b2);
			
			//Start
			Button b3 = new Button(a);
			b3.setText("Start");
			b3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VDOApp.f.queue.startDownload();
					MxUtil.showToast("Start ", a);
				}
			});
			l.addView(b3);
			
			//Start and Stop
			Button b4 = new Button(a);
			b4.setText("Start then pause");
			b4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Calls startDownloadTest, a separate queue method from the plain start
					// button.
					VDOApp.f.queue.startDownloadTest();
					MxUtil.showToast("Start and stop ", a);
				}
			});
			l.addView(b4);
			
			//Stop
			Button b5 = new Button(a);
			b5.setText("Pause");
			b5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This "Pause" button calls stopDownload.
					VDOApp.f.queue.stopDownload();
					MxUtil.showToast("Stop ", a);
				}
			});
			l.addView(b5);
			
            
			//Delete
			Button b6 = new Button(a);
			b6.setText("Delete File");
			b6.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An exception from any delete ends both loops at that entry; later entries
					// stay in place, get no toast, and the exception is dropped.
					try {
						// History entries are deleted first, then queued ones, each from a copy of
						// its list. The true flag is passed for both.
						for( DownloadEntry d : new ArrayList<DownloadEntry>(VDOApp.f.queue.mHistory)) {
							// Looping over a copy means that if deleteDownload removes the entry
							// from the live list, the loop does not fail with
							// ConcurrentModificationException.
							VDOApp.f.queue.deleteDownload(d, true);
							MxUtil.showToast("Deleted " + d._save_file_name, a);
						}
						
						
						for( DownloadEntry d : new ArrayList<DownloadEntry>(VDOApp.f.queue.mDownloadQueue)) {
							VDOApp.f.queue.deleteDownload(d, true);
							MxUtil.showToast("Deleted " + d._save_file_name, a);
						}
					} catch (Exception e) {
					}
				}
			});
			l.addView(b6);
            
            
			//Delete all
			Button b7 = new Button(a);
			b7.setText("Delete All Data");
			b7.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					(new DownloadEntry()).dbDeleteAll();
					// init gets this fragment's activity and null as its two arguments.
					VDOApp.f.queue.init(a, null);
					MxUtil.showToast("Deleted All", a);
				}
			});
			l.addView(b7);
			
			// The finished panel becomes this fragment's view.
			return l;
		}
	}
}
