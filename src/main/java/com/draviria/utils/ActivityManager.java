/*
 * Keeps static state updated from activity lifecycle callbacks, so other code can fetch the
 * resumed activity or close every created one. onCreated and onDestroyed maintain the list, while
 * onResumed and onPaused maintain the active reference.
 */
package com.draviria.utils;

import android.app.Activity;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;

/**
 * Static registry of created activities and the currently resumed one. All methods lock on the
 * class; finishAllActivities holds the lock only while copying the list.
 */
public class ActivityManager {
	@NonNull
	private static final WeakArrayList<Activity> live_activities = new WeakArrayList<Activity>();
	private static WeakReference<Activity> active_activity_ref = null;

	public synchronized static Activity getActiveActivity() {
		return (active_activity_ref == null) ? null : active_activity_ref
				.get();
	}

	/**
	 * Returns false on every call, after adding the activity.
	 */
	public synchronized static boolean onCreated(Activity activity) {
		ActivityManager.live_activities.add(activity);
		return false;
	}

	public synchronized static void onResumed(@NonNull Activity activity) {
		ActivityManager.active_activity_ref = new WeakReference<Activity>(activity);
	}

	public synchronized static void onDestroyed(@NonNull Activity activity) {
		ActivityManager.live_activities.remove(activity);
	}

	/**
	 * Clears the reference only if the paused activity is still the active one, so a pause that
	 * arrives after another activity has resumed keeps the newer one.
	 */
	public synchronized static void onPaused(@NonNull Activity activity) {
		if (ActivityManager.getActiveActivity() == activity)
			ActivityManager.active_activity_ref = null;
	}

	public synchronized static int liveActivityCount() {
		for (Activity activity : ActivityManager.live_activities) {
			LogUtils.d("ddddddddd liveacitivty:%s", activity);
		}
		return ActivityManager.live_activities.size();
	}

	public static void finishAllActivities() {
		// Finishing runs on a copy, outside the lock, so removals by onDestroyed during finish()
		// do not change the list being walked. An exception from one activity is logged and the
		// remaining activities are still finished.
		final WeakArrayList<Activity> peeps = new WeakArrayList<Activity>();

		synchronized (ActivityManager.class) {
			peeps.addAll(live_activities);
		}
		for (int i = 0, n = peeps.size(); i < n; i++) {
			final Activity activity = peeps.get(i);
			LogUtils.d("finishAllActivities  a %s", activity);
			if (activity != null) {
				try {
					activity.finish();
				} catch (Exception e) {
					LogUtils.e(e, "Failed to finish activity: " + activity);
				}
			}
		}
	}

}
