/*
 * Polls a condition for up to 20 seconds. Between checks it drains the main looper and sleeps
 * briefly, then throws AssertionError on timeout.
 */
package com.jalsazo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds, while background tasks run on their own threads.
 */
public class Looping {
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Runs queued main-looper tasks, such as callbacks posted through handlers.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			// The pause gives background threads time to finish.
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}
}
