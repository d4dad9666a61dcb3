// Stand-in for the AppBrain ad SDK, which no registry serves: the object AppBrain.getAds()
// returns. It never shows anything.
package com.appbrain;

import android.app.Activity;

public class AdService {
	AdService() {
	}

	/** Returns whether an interstitial was shown: never, here. */
	public boolean maybeShowInterstitial(Activity activity) {
		return false;
	}
}
