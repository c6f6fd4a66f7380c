/*
 * Holds two process-wide wake locks in static fields. Each acquire method creates and takes its
 * lock only while its field is empty. release() lets go of whichever locks are held and clears
 * both fields. All three methods synchronize on the class, so sync threads share one pair of
 * locks.
 */
package com.tortador;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while a sync runs: a partial wake lock for the CPU and one that turns
 * the screen on. Each is taken once until release() lets both go.
 */
public class SyncWakeLock {
	private static PowerManager.WakeLock sCpuWakeLock;
	private static PowerManager.WakeLock sScreenWakeLock;

	/**
	 * A second call while the lock is held does nothing, so one release() covers any number of
	 * acquire calls.
	 */
	public static synchronized void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock == null) {
			sCpuWakeLock = acquire(context, PowerManager.PARTIAL_WAKE_LOCK);
		}
	}

	/**
	 * SCREEN_BRIGHT_WAKE_LOCK is deprecated in the Android API, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void acquireScreenWakeLock(Context context) {
		if (sScreenWakeLock == null) {
			sScreenWakeLock = acquire(context,
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
		}
	}

	/**
	 * Each field is nulled after release, so a later acquire creates a fresh lock and a second
	 * release() releases nothing twice.
	 */
	public static synchronized void release() {
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
		if (sScreenWakeLock != null) {
			sScreenWakeLock.release();
			sScreenWakeLock = null;
		}
	}

	private static PowerManager.WakeLock acquire(Context context, int levelAndFlags) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// acquire() without a timeout holds the lock until release() is called on it.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(levelAndFlags, "tortador:sync");
		wakeLock.acquire();
		return wakeLock;
	}
}
