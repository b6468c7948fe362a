package com.draviria.location;

import com.draviria.database.KiwiDatabaseConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A latitude/longitude pair. Events store it Java-serialised in the "geo" column; as a dictionary
 * (JSON or map) it is {"lat": latitude, "lng": longitude}.
 */
public class LocationCoordinate2D implements Serializable {

	private static final long serialVersionUID = 1L;

	private double latitude;
	private double longitude;

	public LocationCoordinate2D(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Reads a coordinate from a stored BLOB (byte[]), a coordinate, a Map or a JSONObject with
	 * "lat" and "lng". Anything else ("" or null included) gives null.
	 */
	public static LocationCoordinate2D createLocationByDict(Object dict) {
		if (dict instanceof byte[]) {
			dict = KiwiDatabaseConfig.deserialize((byte[]) dict);
		}
		if (dict instanceof LocationCoordinate2D) {
			return (LocationCoordinate2D) dict;
		}
		if (dict instanceof Map) {
			return fromValues(((Map<?, ?>) dict).get("lat"), ((Map<?, ?>) dict).get("lng"));
		}
		if (dict instanceof JSONObject) {
			return fromValues(((JSONObject) dict).opt("lat"), ((JSONObject) dict).opt("lng"));
		}
		return null;
	}

	private static LocationCoordinate2D fromValues(Object lat, Object lng) {
		if (lat == null || lng == null) {
			return null;
		}
		try {
			return new LocationCoordinate2D(Double.parseDouble(lat.toString()), Double.parseDouble(lng.toString()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public JSONObject jsonDictionary() {
		JSONObject json = new JSONObject();
		try {
			json.put("lat", latitude);
			json.put("lng", longitude);
		} catch (JSONException e) {
		}
		return json;
	}

	public HashMap<String, Object> parseLocationDict() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("lat", latitude);
		map.put("lng", longitude);
		return map;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
