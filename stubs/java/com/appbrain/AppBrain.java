// Stand-in for the AppBrain ad SDK, which no registry serves: no ad service is contacted and no
// interstitial is ever shown.
package com.appbrain;

import android.content.Context;

public class AppBrain {
	private static final AdService ADS = new AdService();

	private AppBrain() {
	}

	/** Nothing to set up: there is no ad service here. */
	public static void initApp(Context context) {
	}

	public static AdService getAds() {
		return ADS;
	}
}
