/*
 * Builds the app's main tabbed screen on top of the action bar library's fragment activity.
 * onCreate requests the progress feature, shows a splash dialog, inflates the pager layout and
 * creates the TabsAdapter. It then starts a background thread that runs init. init blocks in
 * BaseApplication.app.waitJsReady and then hands the rest to the UI thread: the connection check,
 * the prompts guarded by mainInit, setupTab, splash removal and stopping the progress spinner.
 * Resume, menu and back handling read and write the static state on VDOApp, MxApp and
 * BaseApplication.app.
 */
package com.lorravik.mx2video.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.service.MarketService;
import com.appbrain.AppBrain;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.TabsAdapter;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

public class BaseMainActivity extends SherlockFragmentActivity {

    protected TabHost mTabHost;
    protected ViewPager mViewPager;
    protected TabsAdapter mTabsAdapter;
    protected Dialog mSplashDialog;
    protected Bundle mBundle;
    /**
     * Gates page tracking, the splash dialog, the update check, the rating prompts and the ad-free
     * sync. When it is false, init still builds the tabs but skips those steps. It is a boxed
     * Boolean, read through auto-unboxing.
     */
    protected Boolean mainInit = true;
    
    /**
     * Holds this activity so the anonymous Runnable and listener classes can pass it as a Context
     * without qualifying this.
     */
    private BaseMainActivity me;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Holds the extras of the launching intent, which are null when the intent carries none.
        mBundle = getIntent().getExtras();

        me = this;

        // Setup ActionBar Progress
        try {
            // Android requires the feature request to come before setContentView below. Any
            // exception it throws is swallowed, so the screen still opens without the spinner.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setSupportProgressBarIndeterminateVisibility(true);
        } catch (Exception e) {
        }

        // Setup ActionBar
        final ActionBar bar = getSupportActionBar();

        // Setup Splash
        showSplashScreen();

        // Setup XML
        setContentView(R.layout.fragment_tabs_pager2);

        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Switches the action bar to tab navigation before the adapter is created and before
        // setupTab adds tabs.
        bar.show();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        try {
            // When the layout has no tabhost, findViewById returns null and setup throws. The
            // catch lets the screen continue without it.
            TabHost host = (TabHost) findViewById(android.R.id.tabhost);
            host.setup();
        } catch (Exception e) {

        }

        // Remove notification
        MxUtil.clearNotification(this);

        // setup adaptor
        mTabsAdapter = new TabsAdapter(this, mViewPager);

        // Setup UI on a background thread
        Thread t = new Thread(new Runnable() {
            public void run() {
                init();
            }
        });
        // The blocking waits in init stay off the UI thread, so onCreate returns at once while the
        // splash is still shown.
        t.start();
    }

    /**
     * Runs on the background thread started by onCreate, so it does not touch views directly.
     * Everything visual is posted with runOnUiThread after the wait returns. A subclass that
     * overrides it takes over the whole startup sequence.
     */
    protected void init() {
        BaseApplication.app.waitJsReady();
        // Setup Ga
        if (mainInit) {
            VDOApp.f.trackPageView("main");
        }

        runOnUiThread(new Runnable() {
            public void run() {
                // Check network connection
                if (!VDOApp.f.isOnline()) {
                    // The offline dialog does not stop startup; the tabs are still set up below.
                    MxUtil.showDlg(VDOApp._l(R.string.check_connection), me, VDOApp._l(R.string.error_found));
                }
                
                if (mainInit) {
                    // App update...
                    MarketService ms = new MarketService(me);
                    // Runs the query library's MarketService version check at level 0.
                    ms.level(0).checkVersion(); 
                    
                    // App rate me
                    // The rate prompt appears once, when the open count reaches 10 and the flag is
                    // unset. The flag is saved as soon as the dialog is shown, so pressing Later
                    // also stops it for good. Because of the else-if, the like prompt is only
                    // checked on a run where the rate prompt is not shown. For example, with a
                    // count of 30 and neither flag set, the rate prompt shows first and the like
                    // prompt waits for the next run.
                    if (VDOApp.getPref().getInt("app_open_count", 0) >= 10 && !VDOApp.getPref().getBoolean("rate_us_already", false)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(me);
                        builder.setTitle(VDOApp._l(R.string.rate_alert_title));
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setMessage(VDOApp._l(R.string.rate_alert));
                        builder.setPositiveButton(R.string.rate_alert_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the store listing for the configured PACKAGE_NAME through
                                // a market URI.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + VDOApp.getS("PACKAGE_NAME"))));
                            }
                        });
                        builder.setNegativeButton(VDOApp._l(R.string.later), null);
                        builder.show();
                        SharedPreferences.Editor edit = VDOApp.getPref().edit();
                        edit.putBoolean("rate_us_already", true);
                        edit.commit();

                    } else if (VDOApp.getPref().getInt("app_open_count", 0) >= 30 && !VDOApp.getPref().getBoolean("like_us_already", false)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(me);
                        builder.setTitle(VDOApp._l(R.string.rate_alert_title));
                        builder.setIcon(R.drawable.ic_facebook);
                        builder.setMessage(R.string.like_alert);
                        builder.setPositiveButton(R.string.rate_alert_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Reads the id and page from MxApp config and falls back to fixed
                                // defaults when a value is null or empty.
                                String id = MxApp.getS("FACEBOOK_ID");
                                if (id == null || id.length() == 0) {
                                    id = "YOUR_FACEBOOK_ID";
                                }

                                String page = MxApp.getS("FACEBOOK_PAGE");
                                if (page == null || page.length() == 0) {
                                    page = "examplepage?v=feed";
                                }

                                VDOApp.f.startFacebook(id, page, me);
                            }
                        });
                        builder.setNegativeButton(VDOApp._l(R.string.later), null);
                        builder.show();
                        SharedPreferences.Editor edit = VDOApp.getPref().edit();
                        edit.putBoolean("like_us_already", true);
                        edit.commit();
                    }
                    
                    // Ad-free state from preferences
                    VDOApp.set("adFreeEnable", VDOApp.prefs.getBoolean("adFreeEnable", VDOApp.getB("adFreeEnable")));
                }

                // Called again here, now on the UI thread, just before the tabs are built.
                BaseApplication.app.waitJsReady();
                // Setup tab
                setupTab();
                // Remove Splash
                removeSplashScreen();
                // stop progress wait
                setSupportProgressBarIndeterminateVisibility(false);
            }
        });

    }

    /**
     * Creates the dialog only when mainInit is true, so mSplashDialog stays null otherwise. It is
     * not cancelable, so back cannot close it before the tabs are ready.
     */
    protected void showSplashScreen() {
        if (mainInit) {
            mSplashDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
            mSplashDialog.setContentView(R.layout.splashscreen);
            mSplashDialog.setCancelable(false);
            mSplashDialog.show();
        }
    }

    /**
     * Calls hide and then dismiss. The catch absorbs the NullPointerException raised when
     * showSplashScreen created no dialog because mainInit was false.
     */
    protected void removeSplashScreen() {
        try {
            mSplashDialog.hide();
            mSplashDialog.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * Adds the feature, browse and history tabs in that order. Each addTab call takes a tag, a
     * localized title, a fragment class and an argument bundle holding an id, a type and a jsRun
     * expression. Ads are then set up in the root view.
     */
    protected void setupTab() {
        Bundle b = new Bundle();
        b.putInt("id", 1);
        b.putString("type", "clip");
        b.putString("jsRun", "api_frontpage()");
        mTabsAdapter.addTab("feature", VDOApp._l(R.string.feature), VDOApp.f.bClipListFragment, b);

        Bundle b1 = new Bundle();
        b1.putInt("id", 2);
        b1.putString("type", "category");
        b1.putString("jsRun", "api_category_all()");
        mTabsAdapter.addTab("browse", VDOApp._l(R.string.category), VDOApp.f.bClipListFragment, b1);

        mTabsAdapter.addTab("history", VDOApp._l(R.string.history), VDOApp.f.bClipHistoryFragment, b1);
        
        // Ads
        VDOApp.f.adsProcess(this, R.id.root);
    }

    @Override
    protected void onResume() {
        // This check runs before activityNow is set to this activity on the next statement.
        if (BaseApplication.app.isInstanceOf(VDOApp.f.bPlayerActivity)) {
            VDOApp.f.adsInter(this);
        }

        BaseApplication.app.activityNow = this;

        VDOApp.f.adsProcess(this, R.id.root);
        
        VDOApp.f.setTheme(this, getSupportActionBar(), R.id.root);

        super.onResume();
    }
    
    /**
     * Item id for the settings entry, shared by onCreateOptionsMenu and onOptionsItemSelected.
     */
    protected final int MENU_SETTING = 5;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Also records this activity in the static VDOApp.context.
        VDOApp.context = this;

        // Adds the item with order 2 in the NONE group and shows it as an action only when the bar
        // has room.
        menu.add(Menu.NONE, MENU_SETTING, 2, VDOApp._l(R.string.setting)).setIcon(R.drawable.ic_settings)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item returns true. Every other item, including home, returns false
        // without calling super.
        boolean overrideHome = false;
        switch (item.getItemId()) {
            case MENU_SETTING:
                overrideHome = true;
                Intent i = new Intent(this, VDOApp.f.bPreferenceActivity);
                startActivity(i);
                break;
        }
        
        return overrideHome;
    }
    
    // AppBrain
    @Override
    public void onBackPressed() {
      // Finishing the activity because the back button was pressed. If we are going to show
      // an ad, do so.
      if (!MxApp.getB("adFreeEnable") || MxApp.getB("TEST_MODE")) {
          // The interstitial is requested when ad-free is off, and always in test mode. The
          // activity finishes either way, without calling super.
          AppBrain.getAds().maybeShowInterstitial(this);
      }
      finish();
    }
}
