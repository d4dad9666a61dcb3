// Stand-in for the AppBrain ad SDK, which no registry serves: a banner view that stays empty.
package com.appbrain;

import android.content.Context;
import android.widget.FrameLayout;

public class AppBrainBanner extends FrameLayout {
	public AppBrainBanner(Context context) {
		super(context);
	}

	/** No ad service here: the banner stays an empty view. */
	public void requestAd() {
	}
}
