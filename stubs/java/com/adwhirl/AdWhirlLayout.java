// Stand-in for the AdWhirl ad rotator SDK, which no registry serves: a plain view that contacts
// no network and shows nothing unless the app's own code puts a view in it (ViewAdRunnable).
package com.adwhirl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The ad slot. There is no network list here, so a rollover has nowhere to go but the app's
 * custom handler: it calls AdWhirlInterface.adWhirlGeneric() once per rotation (until
 * adWhirlManager.resetRollover()), on the main looper.
 */
public class AdWhirlLayout extends FrameLayout {

	/** The app's custom-ad hook. */
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public final AdWhirlManager adWhirlManager;
	public final Handler handler = new Handler(Looper.getMainLooper());
	protected final Activity activity;
	private AdWhirlInterface adWhirlInterface = null;

	public AdWhirlLayout(Activity activity, String key) {
		super(activity);
		this.activity = activity;
		this.adWhirlManager = new AdWhirlManager(key);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		adWhirlInterface = i;
	}

	/** Moves on from a network that had no ad: hands the slot to the app's handler once. */
	public void rollover() {
		final AdWhirlInterface i = adWhirlInterface;
		if (i == null || !adWhirlManager.takeSlot())
			return;
		handler.post(new Runnable() {
			public void run() {
				i.adWhirlGeneric();
			}
		});
	}

	/** Would schedule the next rotation; with no networks there is nothing to rotate to. */
	public void rotateThreadedDelayed() {
	}

	/** Puts an ad view into the layout, replacing what was shown. Post it to handler. */
	public static class ViewAdRunnable implements Runnable {
		private final AdWhirlLayout layout;
		private final View view;

		public ViewAdRunnable(AdWhirlLayout layout, View view) {
			this.layout = layout;
			this.view = view;
		}

		public void run() {
			if (view.getParent() instanceof ViewGroup && view.getParent() != layout)
				((ViewGroup) view.getParent()).removeView(view);
			layout.removeAllViews();
			layout.addView(view, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}
