// Stand-in for the Vitamio decoder plug-in's MediaController widget, which no registry serves:
// an empty, hidden controller view (the plug-in is never installed here).
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {
	public MediaController(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
