/*
 * Holds one lazily created instance that starts a Baidu location client through MapLocationUtil
 * and keeps the last coordinate it reported. init() builds the listener and client once, starts
 * the client, and at once re-broadcasts any stored coordinate. When the listener gets a fix with a
 * non-empty city, it stops the client, and sendNotification creates or updates the stored
 * LocationCoordinate2D and broadcasts it through KiwiManager.notifyDataChanged. clear() stops and
 * releases the client, and drops the coordinate only when exiting.
 */
package com.draviria.manager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.map.MapLocationUtil;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

public class KiwiLocationManagerNew {

    /**
     * Shared instance, created on the first call to getLocationManager and never reset here.
     */
    private static KiwiLocationManagerNew mKiwiLocationManager;
    /**
     * Last reported coordinate; later fixes change this same object in place, so a reference
     * returned by getLocation sees those updates.
     */
    private LocationCoordinate2D mLocationCoordinate;
    /**
     * Null until init and again after clear, so an init after clear builds a new client.
     */
    private MapLocationUtil mMapLocationUtil;
    /**
     * Created once and reused by every client that init builds.
     */
    private BDLocationListener mMyListener;

    private KiwiLocationManagerNew() {
    }

    public static KiwiLocationManagerNew getLocationManager() {
        if (mKiwiLocationManager == null) {
            mKiwiLocationManager = new KiwiLocationManagerNew();
        }
        return mKiwiLocationManager;
    }

    /**
     * Null when no usable fix has arrived yet or after clear(true).
     */
    public LocationCoordinate2D getLocation() {
        return mLocationCoordinate != null ?
                mLocationCoordinate :
                null;
    }

    /**
     * clear(false) stops updates but keeps the last coordinate so a later init can re-broadcast
     * it; clear(true) also forgets it.
     */
    public void clear(boolean exit) {
        /* Stop the receiver */
        if (mMapLocationUtil != null) {
            // Stops updates before releasing the client; nulling the field makes the next init
            // construct a fresh one.
            mMapLocationUtil.stop();
            mMapLocationUtil.destory();
            mMapLocationUtil = null;
        }
        if (exit) {
            mLocationCoordinate = null;
        }
    }

    /**
     * Accepts only fixes that carry a city name; a null location or an empty city is ignored and
     * the client keeps running.
     */
    private class SimpleBDLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            LogUtils.d("zzzzzz SimpleBDLocationListener onReceiveLocation()");
            if (location != null) {
                String strCurrentCity = location.getCity();
                if (strCurrentCity != null && strCurrentCity.length() > 0) {
                    // Stops the client once a usable fix arrives.
                    mMapLocationUtil.stop();

                    sendNotification(location.getLatitude(), location.getLongitude());
                }
            }
        }
    }

    /**
     * Initialize the manager to try to get user's current location.
     */
    public void init() {
        if (mMyListener == null) {
            mMyListener = new SimpleBDLocationListener();
        }

        if (mMapLocationUtil == null) {
            mMapLocationUtil = new MapLocationUtil(KiwiManager.getApplicationContext(), mMyListener);
        }
        LogUtils.d("zzzzzz KiwiLocationManager init()");
        mMapLocationUtil.start();
        // A coordinate kept from an earlier run is broadcast right away, so listeners need not
        // wait for a new fix; on the very first init this is skipped.
        if (getLocation() != null){
            KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLocation, getLocation());
        }
    }

    /**
     * Send KiwiDataNotifyTypeLocation notification.
     *
     * @param latitude  latitude
     * @param longitude longitude
     */
    private void sendNotification(double latitude, double longitude) {
        // The first fix creates the coordinate; a later fix changes it only when
        // LangUtils.isSameLocation reports a different position.
        if (mLocationCoordinate == null) {
            LogUtils.d("KiwiLocationManager  new LocationCoordinate2D %f %f", latitude, longitude);
            mLocationCoordinate = new LocationCoordinate2D(latitude, longitude);
        } else if (!LangUtils.isSameLocation(mLocationCoordinate, latitude, longitude)) {
            LogUtils.d("KiwiLocationManager  not same location update it ");
            mLocationCoordinate.setLatitude(latitude);
            mLocationCoordinate.setLongitude(longitude);
        }
        LogUtils.d("zzzzzz sendNotification()");
        // Broadcast happens even when the position did not change.
        KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLocation,
                mLocationCoordinate);
    }
}
