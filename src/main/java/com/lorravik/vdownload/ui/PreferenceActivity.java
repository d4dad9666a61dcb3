/*
 * Settings screen that turns off the donate and free-gold options and hides the notification_cat
 * preference.
 */
package com.lorravik.vdownload.ui;

import android.os.Bundle;
import android.preference.Preference;

import com.lorravik.mx2video.ui.BasePreferenceActivity;

public class PreferenceActivity extends BasePreferenceActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// These flags are set before super.onCreate so that they apply to the base onCreate call.
		enableDonate = false;
		enableFreeGold = false;
    	
        super.onCreate(savedInstanceState);
        
        // Any exception from looking up or removing the preference is ignored, so the screen still
        // opens.
        try{
        	Preference customPref = findPreference("notification_cat");
            getPreferenceScreen().removePreference(customPref);
        }
        catch(Exception e){
        	
        }
    }
	
}
