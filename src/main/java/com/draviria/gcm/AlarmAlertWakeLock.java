package com.draviria.gcm;

import android.content.Context;
import android.os.PowerManager;

import com.draviria.utils.LogUtils;

/**
 * Keeps the CPU awake from the moment an alarm fires until its reminder screen is closed.
 */
public class AlarmAlertWakeLock {

	private static PowerManager.WakeLock sCpuWakeLock;

	/**
	 * Does nothing while a lock is already held.
	 */
	public static void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calendar:AlarmAlertWakeLock");
		sCpuWakeLock.acquire();
		LogUtils.d("AlarmAlertWakeLock acquired");
	}

	/**
	 * Safe to call when no lock is held.
	 */
	public static void releaseCpuLock() {
		if (sCpuWakeLock != null) {
			if (sCpuWakeLock.isHeld()) {
				sCpuWakeLock.release();
			}
			sCpuWakeLock = null;
			LogUtils.d("AlarmAlertWakeLock released");
		}
	}

}
