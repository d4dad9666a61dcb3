/*
 * Polling helpers for Robolectric tests, where the main looper advances only when the test idles
 * it. until drains the main looper and then checks the condition about every 10 ms; offMain starts
 * a worker and uses until to wait for its done flag, so any main-thread work the worker waits on
 * can still run.
 */
package com.lorravik.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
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
				// A condition that throws RuntimeException counts as false, so it may read views
				// that do not exist yet; it is always checked at least once.
				if (condition.getAsBoolean()) return true;
			} catch (RuntimeException e) {
				// not ready yet
			}
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a timeout.
				return false;
			}
		}
	}

	/**
	 * Runs c on its own thread, as the app's loaders and workers do, while the main looper is
	 * idled; returns its result (or the exception it threw), or fails after the time limit.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T offMain(final Callable<T> c, long millis) {
		final Object[] box = new Object[2];
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					box[0] = c.call();
				} catch (Exception e) {
					box[0] = e;
				}
				// A separate done flag is needed because box[0] may legitimately be null.
				box[1] = Boolean.TRUE;
			}
		});
		t.start();
		if (!until(() -> box[1] != null, millis)) throw new AssertionError("call did not return in time");
		return (T) box[0];
	}
}
