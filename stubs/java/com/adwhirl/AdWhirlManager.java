// Stand-in for the AdWhirl ad rotator SDK, which no registry serves: the rotation bookkeeping
// behind AdWhirlLayout.adWhirlManager. Only what the project calls (resetRollover) is here.
package com.adwhirl;

/**
 * Keeps the one piece of state the stand-in rotator has: whether the current rotation has
 * already handed its slot to the app (see AdWhirlLayout.rollover).
 */
public class AdWhirlManager {
	final String key;
	private boolean handedOut = false;

	AdWhirlManager(String key) {
		this.key = key;
	}

	/** A network showed an ad: the next rollover starts a fresh rotation. */
	public void resetRollover() {
		synchronized (this) {
			handedOut = false;
		}
	}

	/** True once per rotation: the first caller gets the slot, later callers get nothing. */
	boolean takeSlot() {
		synchronized (this) {
			if (handedOut)
				return false;
			handedOut = true;
			return true;
		}
	}
}
