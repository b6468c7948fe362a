// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient). There is no positioning
// hardware or service: the device's location is set with the Java system property
//     stub.location = "latitude,longitude,city,district,address"
// e.g. -Dstub.location=39.9087,116.3975,北京市,东城区,北京市东城区东长安街 (or System.setProperty before start()).
// City, district and address may be left out; they are given only when the option asks for the address.
// While the property is unset or unreadable there is no fix, and each attempt reports null to the listeners.
// After start() the first attempt is posted to the main thread at once, then one every scan span until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	public static final String LOCATION_PROPERTY = "stub.location";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = readLocation(option.needAddress);
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(locate);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(locate);
	}

	private static BDLocation readLocation(boolean needAddress) {
		String value = System.getProperty(LOCATION_PROPERTY);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String[] parts = value.split(",", 5);
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			return new BDLocation(lat, lng,
					needAddress ? part(parts, 2) : null,
					needAddress ? part(parts, 3) : null,
					needAddress ? part(parts, 4) : null);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String part(String[] parts, int i) {
		return i < parts.length && parts[i].trim().length() > 0 ? parts[i].trim() : null;
	}
}
