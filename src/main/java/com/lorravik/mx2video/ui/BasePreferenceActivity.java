/*
 * Sets up the settings screen from the preferences XML and wires click handlers for the about,
 * feedback, rating, history, player install, sharing, cache, download history, backup, store and
 * theme entries. All of this happens in onCreate: each key is looked up with findPreference and
 * either given a listener or removed from the screen when a config flag or field turns it off. The
 * three protected enable fields are read only here, so any change to them must happen before
 * onCreate runs.
 */
package com.lorravik.mx2video.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.androidquery.util.AQUtility;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.mx2video.BaseStoreUtil;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tapjoy.TapjoyNotifier;

import io.vov.vitamio.VitamioInstaller;

import java.util.ArrayList;

public class BasePreferenceActivity extends SherlockPreferenceActivity {

    /**
     * When false, the vitamio_install entry gets no click listener.
     */
    protected boolean enablePlayback = true;
    /**
     * When false, store_donate is disabled and removed from store_cat. This flag is read only when
     * storeEnable is set.
     */
    protected boolean enableDonate = true;
    /**
     * When false, store_gold's summary is cleared instead of the entry getting the help dialog.
     */
    protected boolean enableFreeGold = true;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the UI thread, so the delayed share callback below runs there.
        final Handler h = new Handler();
        // Must run before any findPreference lookup below, since every key comes from this XML.
        addPreferencesFromResource(R.xml.preferences);
        VDOApp.f.trackPageView("/preference");
        
   
        // about
        Preference customPref = findPreference("about");
        if (customPref != null) {         
            final BasePreferenceActivity activity = this;
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
          
            public boolean onPreferenceClick(Preference preference) {
            
                // Opens a market search for the developer name string. String.replace removes
                // every "by " in it.
                VDOApp.f.startView("market://search?q=" + VDOApp._l(R.string.dev_name).replace("by ", ""), activity);
    
                return true;
            }
            });
        }
        
        // feedback
        customPref = findPreference("feedback");
        // Context captured for all the anonymous listeners that follow.
        final BasePreferenceActivity activity = this;
        customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                VDOApp.f.trackPageView("/preference/feedback");
                VDOApp.f.startReport("Feedback", activity);
                return true;
            }
        });
        
        // rate
        customPref = findPreference("rate");
        customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                VDOApp.f.trackPageView("/preference/rate");
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Builds a market URI for the configured PACKAGE_NAME, the same one the main
                // screen's rate prompt uses.
                i.setData(Uri.parse("market://details?id=" + VDOApp.getS("PACKAGE_NAME")));
                startActivity(i);
                return true;
            }
        });
        
        // Clear History
        customPref = findPreference("history_clear");
        customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                VDOApp.f.trackPageView("/preference/history_clear");
                // Deletes all history rows right away and confirms with a toast; no confirmation
                // dialog is shown first.
                VDOApp.db.deleteAllHistory();
                MxUtil.showToast(VDOApp._l(R.string.history_deleted), activity);
                return true;
            }
        });
        
        // Vitamio
        if (this.enablePlayback) {
            customPref = findPreference("vitamio_install");
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // This call has three outcomes. An incompatible device gets a dialog. A
                        // missing install is tracked and the market opens the compatible package.
                        // A normal return shows the installed dialog. Every path returns true.
                        VitamioInstaller.checkVitamioInstallation(activity);
                    } catch (VitamioInstaller.VitamioNotCompatibleException e1) {
                        MxUtil.showDlg(VDOApp._l(R.string.vitamio_not_support), activity, VDOApp._l(R.string.info));
                        return true;
                    } catch (VitamioInstaller.VitamioNotFoundException e1) {
                        VDOApp.f.trackPageView("/preference/vitamio_install");
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + VitamioInstaller.getCompatiblePackage())));
                        return true;
                    }
                    MxUtil.showDlg(VDOApp._l(R.string.vitamio_installed), activity, VDOApp._l(R.string.info));
                
                    return true;
                }
            });
        }
        
        // Shared
        customPref = findPreference("share");
        customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        
            public boolean onPreferenceClick(Preference preference) {
            
                VDOApp.f.startShare(activity);
                // The delay is 10000 * 6 = 60000 ms. So userAction("share") is sent one minute
                // after the share screen starts, whatever the user did in it.
                h.postDelayed(new Runnable() {
                    public void run() {
                        VDOApp.f.store.userAction("share","");
                    }
                }, 10000 * 6);
                
                return true;
            
            }
        });
        
        
        // Clear Cache
        customPref = findPreference("cache_clear");
        if (customPref != null) {
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            
                public boolean onPreferenceClick(Preference preference) {
                    VDOApp.f.trackPageView("/preference/cache_clear");
                    try {
                        // Runs the script expression through the app, then clears the image
                        // loader's disc and memory caches.
                        BaseApplication.app.jsRun("lawn.nuke()");
                        ImageLoader.getInstance().clearDiscCache();
                        ImageLoader.getInstance().clearMemoryCache();
                        // The AQuery file cache is cleaned asynchronously only when this activity
                        // is the root of its task.
                        if (isTaskRoot()) {
                            AQUtility.cleanCacheAsync(activity);
                        }
                    } catch (Exception e) {
                    
                    }
                    // The catch above swallows any failure, so this toast appears even if a cache
                    // step threw.
                    MxUtil.showToast(VDOApp._l(R.string.delete_completed), activity);
                
                    return true;
                }
            });
        }
        
        // Download History Delete
        customPref = findPreference("download_history_clear");
        if (customPref != null) {
            // With the downloader enabled, the entry deletes finished rows. Otherwise the entry is
            // removed from the screen.
            if (VDOApp.getB("downloaderEnable")) {
                customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        VDOApp.f.trackPageView("/preference/downloadhistory_clear");
                        DownloadEntry downloads = new DownloadEntry();
                        // Deletes only the DownloadEntry rows whose status column equals "2"; rows
                        // with other statuses stay.
                        downloads.dbDelete("status = ?", new String[] { "2" });
                        try {
                            // Replaces the in-memory history list with an empty one so it matches
                            // the database. Any exception here is ignored.
                            VDOApp.f.queue.mHistory = new ArrayList<>();
                        } catch (Exception e) {
                        }
                        MxUtil.showToast(VDOApp._l(R.string.history_deleted), activity);
                        return true;
                    }
                });
            } else {
                // On API levels above 7 the entry is removed from the setting category. The
                // screen-level removal below runs on every level.
                if (Build.VERSION.SDK_INT > 7) {
                    PreferenceCategory settingCategory = (PreferenceCategory) findPreference("setting");
                    if (customPref != null)
                        settingCategory.removePreference(customPref);
                }
                if (customPref != null)
                    getPreferenceScreen().removePreference(customPref);
            }
        }
        
        // Setting Backup
        customPref = findPreference("backup_export");
        if (customPref != null) {
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    VDOApp.f.trackPageView("/preference/backup_export");
                    // && short-circuits: when saving preferences fails, the database export is
                    // skipped, and either failure shows the error toast.
                    if (MxUtil.saveSharedPreferencesToFile() && VDOApp.db.exportToFile()) {
                        MxUtil.showToast(VDOApp._l(R.string.save_completed), activity);
                    } else {
                        MxUtil.showToast(VDOApp._l(R.string.error_found), activity);
                    }
                    return true;
                }
            });
        }
        
        // Setting Restore
        customPref = findPreference("backup_import");
        if (customPref != null) {
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    VDOApp.f.trackPageView("/preference/backup_import");
                    // Non-short-circuit so the database is restored as well as the preferences;
                    // both must succeed for the success toast.
                    if (MxUtil.loadSharedPreferencesFromFile() & VDOApp.db.importFromFile()) {
                        MxUtil.showToast(VDOApp._l(R.string.save_completed), activity);
                    } else {
                        MxUtil.showToast(VDOApp._l(R.string.error_found), activity);
                    }
                    return true;
                }
            });
        }
        
        // Store
        if (VDOApp.getB("storeEnable")) {
            final BaseStoreUtil s = VDOApp.f.store;
            customPref = findPreference("store_gold");
            // The first title is built from the store's current values. For example, a
            // currencyName of Gold and 30 points gives "Gold :30".
            customPref.setTitle(s.currencyName + " :" + s.pointTotal);
            
            customPref = findPreference("store_open");
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Hands control to the store's own screen.
                    s.startStore();
                    return true;
                }
            });
            
            customPref = findPreference("store_get_gold");
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the offer wall, where gold is earned outside this screen.
                    s.startOfferWall();
                    return true;
                }
            });

            customPref = findPreference("store_donate");
            if (this.enableDonate) {
                customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the configured PAYPAL_URL value with the store account appended.
                        VDOApp.f.startView(VDOApp.getS("PAYPAL_URL") + VDOApp.f.store.getAccount(), activity);
                        return true;
                    }   
                });
            } else {
                
                // Exceptions are ignored, for example when store_cat is missing and the cast or
                // call fails.
                try {
                    customPref.setEnabled(false);
                    ((PreferenceCategory) findPreference("store_cat")).removePreference(customPref);
                } catch (Exception e) {
                }

            }
            
            customPref = findPreference("store_gold");
            if (this.enableFreeGold) {
                customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {          
                        // Shows fixed English text, not a string resource.
                        MxUtil.showDlg("How to get gold\n- Free gold by open app (30 gold for first time , 5 gold per day).\n- Free gold from first share / 5 star rating (20 gold).\n- Gold from offer.\n- Donate and get gold.", activity, "Get more gold");
                        return true;
                    }
                });
            } else {
                // Clearing the summary leaves store_gold as a title-only entry with no click
                // handler.
                customPref.setSummary("");
            }
            
            customPref = findPreference("store_refresh");
            // Created on the UI thread so the points callback below can post back to it.
            final Handler handle = new Handler();
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {          
                    
                    // Refreshes items with true, then asks for the gold balance through a
                    // notifier.
                    s.updateItem(true);
                    
                    s.updateGold(new TapjoyNotifier() {  
                        @Override
                        public void getUpdatePointsFailed(String error) {
                     
                        }
        
                        @Override
                        public void getUpdatePoints(final String currencyName, final int pointTotal) {
                            // Posts through handle to update the preference on the UI thread. The
                            // callback arguments are not used; the title is rebuilt from
                            // s.currencyName and s.pointTotal, for example "Your Gold : 45".
                            handle.post(new Runnable() {
                                public void run() {
                                    MxUtil.showToast("Data updated", activity);
                                    Preference customPref = (Preference) activity.findPreference("store_gold");
                                    customPref.setTitle("Your " + s.currencyName + " : " + s.pointTotal);
                                }
                            });
                        }
                    });
                    return true;
                }
            });
            
        } else {
            // With the store disabled, the whole store_cat category is removed from the screen.
            customPref = findPreference("store_cat");
            getPreferenceScreen().removePreference(customPref);
        }
        
        // Theme
        ListPreference listPref = (ListPreference) findPreference("currentThemeActionBar");
        // false yields the display labels and true the stored values. ListPreference pairs the two
        // arrays index by index, so they must have the same order and length.
        listPref.setEntries(VDOApp.f.getThemeList("actionbar", false));
        listPref.setEntryValues(VDOApp.f.getThemeList("actionbar", true));
        
        ListPreference listPref1 = (ListPreference) findPreference("currentThemeBackground");
        listPref1.setEntries(VDOApp.f.getThemeList("background", false));
        listPref1.setEntryValues(VDOApp.f.getThemeList("background", true));
        
    }
}
