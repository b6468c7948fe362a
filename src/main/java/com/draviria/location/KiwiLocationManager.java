/*
 * Lazily created singleton that obtains one device position through the platform LocationManager
 * and broadcasts it through KiwiManager. init prefers the network provider, then GPS; a last known
 * fix is sent at once, otherwise updates are requested and a 15-second timer calls clear(false) to
 * stop waiting. Every fix updates the shared mLocationCoordinate, stops updates and notifies with
 * KiwiDataNotifyTypeLocation, and getLocation returns that coordinate until clear(true) drops it.
 */
package com.draviria.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class KiwiLocationManager {
	private static KiwiLocationManager mKiwiLocationManager;
	private LocationListener locationListener;
	private LocationManager mLocationManager;
	private LocationCoordinate2D mLocationCoordinate;
	private Timer mTimer;

	private KiwiLocationManager() {

	}

	/**
	 * Not synchronized, so concurrent first calls could each create an instance.
	 */
	public static KiwiLocationManager getLocationManager() {
		if (null == mKiwiLocationManager) {
			mKiwiLocationManager = new KiwiLocationManager();
		}
		return mKiwiLocationManager;
	}

	public LocationCoordinate2D getLocation() {
		if (mLocationCoordinate != null)
			return mLocationCoordinate;
		return null;
	}

	/**
	 * Synchronized because the timer thread also calls it. Dropping mLocationManager makes the
	 * next init fetch the service again; the coordinate is kept unless isDestroy is true.
	 */
	public synchronized void clear(boolean isDestroy) {
		if (mLocationManager != null && locationListener != null) {
			mLocationManager.removeUpdates(locationListener);
			mLocationManager = null;
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (isDestroy) {
			mLocationCoordinate = null;
		}
	}

	public void init() {
		if (mLocationManager == null)
			mLocationManager = (LocationManager) KiwiManager
					.getApplicationContext().getSystemService(
							Context.LOCATION_SERVICE);

		if (locationListener == null) {
			// Created once and reused by later init calls.
			locationListener = new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {

				}

				@Override
				public void onProviderEnabled(String provider) {
					LogUtils.d("KiwiLocationManager onProviderEnabled %s",
							provider);

				}

				@Override
				public void onProviderDisabled(String provider) {
					LogUtils.d("KiwiLocationManager onProviderDisabled %s",
							provider);

				}

				@Override
				public void onLocationChanged(Location location) {

					LogUtils.d("KiwiLocationManager onLocationChanged %s",
							location);
					if (location != null) {
						sendNotification(location.getLatitude(),
								location.getLongitude());
					}

					if (mLocationManager != null) {
						// One fix is enough, so updates are removed after the first one.
						mLocationManager.removeUpdates(this);
					}
				}
			};
		}

		// Network is checked before GPS; with neither enabled only a log line is written.
		if (mLocationManager != null
				&& mLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Location location = mLocationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			LogUtils.d(
					"KiwiLocationManager LocationManager.NETWORK_PROVIDER %s",
					location);
			if (location != null) {
				sendNotification(location.getLatitude(), location.getLongitude());
				// Returns early because sendNotification has already broadcast this fix.
				return;
			} else {
				startLocationUpdate(LocationManager.NETWORK_PROVIDER);
			}
		} else if (mLocationManager != null
				&& mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Location location = mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			LogUtils.d(
					"KiwiLocationManager GPS_PROVIDER isProviderEnabled %s  network ",
					location);
			if (location != null) {
				sendNotification(location.getLatitude(), location.getLongitude());
				return;
			} else {
				startLocationUpdate(LocationManager.GPS_PROVIDER);
			}
		} else {
			LogUtils.d("KiwiLocationManager  GPS and net work close, start ip location");

		}

		// Reached when an update was requested or no provider is enabled; any earlier coordinate
		// is announced right away.
		if (null != getLocation()) {
			KiwiManager.notifyDataChanged(
					KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLocation,
					getLocation());
		}
	}

	private void startLocationUpdate(final String provider) {
		LogUtils.d("KiwiLocationManager start location !!!!!!!!!!");
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				// Minimum interval 300000 ms (5 minutes) and minimum distance 1000 m; the request
				// runs on the handler thread, whose looper delivers the callbacks.
				mLocationManager.requestLocationUpdates(provider, 1000 * 60 * 5,
						1000, locationListener);

			}
		});

		if (mTimer == null) {
			mTimer = new Timer();
		}
		// After 15000 ms without a fix, clear(false) removes the listener and keeps any earlier
		// coordinate.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				clear(false);
			}
		}, 1000 * 15);

	}

	private void sendNotification(double latitude, double longitude) {

		// The coordinate object is created once and then changed in place, so a reference from
		// getLocation sees later positions.
		if (mLocationCoordinate == null) {
			LogUtils.d(
					"KiwiLocationManager  new LocationCoordinate2D %f %f",
					latitude, longitude);
			mLocationCoordinate = new LocationCoordinate2D(latitude, longitude);
		} else if (!LangUtils.isSameLocation(mLocationCoordinate, latitude,
				longitude)) {
			LogUtils.d(
					"KiwiLocationManager  not same location update it ");
			mLocationCoordinate.setLatitude(latitude);
			mLocationCoordinate.setLongitude(longitude);
		}
		clear(false);

		// Sent even when isSameLocation found no change.
		KiwiManager.notifyDataChanged(
				KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLocation,
				mLocationCoordinate);
	}
}
