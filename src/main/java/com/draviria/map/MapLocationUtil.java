package com.draviria.map;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.draviria.utils.LogUtils;

/**
 * Drives a Baidu LocationClient for one listener: fixes carry the address (city, district and
 * address text) and repeat every few seconds from start() until stop(). stop() and destory() may
 * be called more than once.
 */
public class MapLocationUtil {

	private static final int SCAN_SPAN_MS = 5000;

	private LocationClient mLocationClient;
	private final BDLocationListener mListener;

	public MapLocationUtil(Context context, BDLocationListener listener) {
		this.mListener = listener;
		this.mLocationClient = new LocationClient(context.getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.setScanSpan(SCAN_SPAN_MS);
		this.mLocationClient.setLocOption(option);
		this.mLocationClient.registerLocationListener(listener);
	}

	public void start() {
		if (mLocationClient != null) {
			LogUtils.d("mapppp MapLocationUtil start");
			mLocationClient.start();
		}
	}

	public void stop() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	/**
	 * Stops the client and drops the listener; the object cannot be started again.
	 */
	public void destory() {
		if (mLocationClient != null) {
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(mListener);
			mLocationClient = null;
		}
	}
}
