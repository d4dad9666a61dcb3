// Stand-in for the MoPub ad SDK, which no registry serves: an empty view whose every ad request
// fails (there is no ad network here), reported on the main looper.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

	public interface OnAdLoadedListener {
		void OnAdLoaded(MoPubView view);
	}

	public interface OnAdFailedListener {
		void OnAdFailed(MoPubView view);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId = null;
	private OnAdLoadedListener loadedListener = null;
	private OnAdFailedListener failedListener = null;
	private boolean destroyed = false;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener l) {
		loadedListener = l;
	}

	public void setOnAdFailedListener(OnAdFailedListener l) {
		failedListener = l;
	}

	/** No ad network: tells the failed listener (if any) on the main looper. */
	public void loadAd() {
		handler.post(new Runnable() {
			public void run() {
				OnAdFailedListener l = failedListener;
				if (!destroyed && l != null)
					l.OnAdFailed(MoPubView.this);
			}
		});
	}

	public void destroy() {
		destroyed = true;
		loadedListener = null;
		failedListener = null;
		removeAllViews();
	}
}
