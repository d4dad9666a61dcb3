package com.lorravik.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, so background threads that post back to it can
 * finish; gives up after the time limit.
 */
public final class Wait {
	private Wait() {
	}

	public static boolean until(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.getAsBoolean()) return true;
			} catch (RuntimeException e) {
				// not ready yet
			}
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
