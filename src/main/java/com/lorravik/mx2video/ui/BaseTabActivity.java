/*
 * Base for secondary tabbed screens. onCreate shows a full-screen splash, inflates the pager
 * layout and creates the TabsAdapter. A background thread then waits for app init and script
 * readiness before posting setupTab and splash removal to the UI thread. Subclasses supply tabs by
 * overriding setupTab and can skip the splash by clearing splashShow.
 */
package com.lorravik.mx2video.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.TabsAdapter;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

public class BaseTabActivity extends SherlockFragmentActivity {
    protected ViewPager mViewPager;
    protected TabsAdapter mTabsAdapter;
    protected Dialog mSplashDialog;
    
    private BaseTabActivity me;
    /**
     * Read by both showSplashScreen and removeSplashScreen, so it has to be set before onCreate
     * runs.
     */
    protected boolean splashShow = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        me = this;

        // Setup ActionBar Progress
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Unlike in BaseMainActivity, the feature request here is not wrapped in a try, and this
        // class never turns the spinner off.
        setSupportProgressBarIndeterminateVisibility(true);

        // Setup ActionBar
        final ActionBar bar = getSupportActionBar();

        // Setup Splash
        showSplashScreen();

        // Setup XML
        setContentView(R.layout.fragment_tabs_pager);
        
        mViewPager = (ViewPager) findViewById(R.id.pager);
        
        bar.show();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        // setup adaptor
        mTabsAdapter = new TabsAdapter(this, mViewPager);

        // Setup UI on a background thread
        Thread t = new Thread(new Runnable() {
            public void run() {
                init();
            }
        });
        t.start();
    }

    /**
     * Runs on the background thread. It calls waitInit and then waitJsReady, in that order, before
     * anything is posted to the UI thread. Tracking runs on every start here, with no mainInit
     * gate.
     */
    protected void init() {
        BaseApplication.app.waitInit();
        BaseApplication.app.waitJsReady();
        // Setup Ga
        VDOApp.f.trackPageView("main");

        runOnUiThread(new Runnable() {
            public void run() {
                // Check network connection
                if (!VDOApp.f.isOnline()) {
                    MxUtil.showDlg(VDOApp._l(R.string.check_connection), me, VDOApp._l(R.string.error_found));
                }

                // Setup tab
                setupTab();
                // Remove Splash
                removeSplashScreen();
            }
        });
    }

    protected void showSplashScreen() {
        if (splashShow) {
            mSplashDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            mSplashDialog.setContentView(R.layout.splashscreen);
            mSplashDialog.setCancelable(false);
            mSplashDialog.show();
        }
    }

    /**
     * splashShow must not change between show and remove, or dismiss() is called on a null dialog.
     */
    protected void removeSplashScreen() {
        if (splashShow) {
            mSplashDialog.dismiss();
        }
    }

    // Override if needed
    protected void setupTab() {

    }

    @Override
    protected void onResume() {

        // Registers this activity as the app-wide current one before applying ads and theme.
        BaseApplication.app.activityNow = this;

        VDOApp.f.adsProcess(this, R.id.root);
        VDOApp.f.setTheme(this, getSupportActionBar(), R.id.root);

        super.onResume();
    }

    final int MENU_SETTING = 5;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu is empty unless a subclass adds some.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean overrideHome = false;
        switch (item.getItemId()) {
        // The home icon finishes the activity, and other ids go to the superclass.
        case android.R.id.home:
            finish();
            overrideHome = true;
            break;

        default:
            overrideHome = super.onOptionsItemSelected(item);
        }
        return overrideHome;
    }
}
