/*
 * Static helpers for reading server JSON, building URLs and opening HTTP streams. The JSON getters
 * all go through getJsonValue or getArrayObject, which return null for a null container, a missing
 * entry or a JSON null, and each typed getter then falls back to its default. jsonToMap and
 * jsonToArrayString call each other through jsonToJava to turn nested JSON into plain Java
 * collections. inputStreamFromURL combines addHeaders, a gzip request and getInputStream, so the
 * stream it returns is already decompressed.
 */
package com.draviria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.draviria.base.PalendarConfig;
import com.draviria.web.PalendarCookie;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

/**
 * JSON getters with defaults (null-safe on a null parent), URLs and HTTP helpers.
 */
public class WebUtils {

	// ---------------------------------------------------------------- json

	public static JSONObject parseJsonObject(String s) {
		// Empty input, bad input and a parse failure all give null, so callers check a single
		// case.
		if (LangUtils.isEmpty(s)) {
			return null;
		}
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			// The rejected text is logged whole at warn level.
			LogUtils.w("Failed to parse json object %s", s);
			return null;
		}
	}

	public static JSONArray parseJsonArray(String s) {
		if (LangUtils.isEmpty(s)) {
			return null;
		}
		try {
			return new JSONArray(s);
		} catch (Exception e) {
			LogUtils.w("Failed to parse json array %s", s);
			return null;
		}
	}

	/**
	 * The value for the key, with JSONObject.NULL as null.
	 */
	public static Object getJsonValue(JSONObject json, String key) {
		// A null object or key gives null instead of throwing; opt also returns null for a missing
		// key.
		if (json == null || key == null) {
			return null;
		}
		Object o = json.opt(key);
		// A JSON null literal such as "a": null becomes Java null, the same as a missing key.
		return o == JSONObject.NULL ? null : o;
	}

	public static Object getArrayObject(JSONArray array, int index) {
		if (array == null) {
			return null;
		}
		Object o = array.opt(index);
		return o == JSONObject.NULL ? null : o;
	}

	public static JSONObject getJsonObject(JSONObject json, String key) {
		Object o = getJsonValue(json, key);
		// A value of another type, e.g. a string where an object was expected, gives null rather
		// than a ClassCastException.
		return o instanceof JSONObject ? (JSONObject) o : null;
	}

	public static JSONObject getJsonObject(JSONArray array, int index) {
		Object o = getArrayObject(array, index);
		return o instanceof JSONObject ? (JSONObject) o : null;
	}

	public static JSONArray getJsonArray(JSONObject json, String key) {
		Object o = getJsonValue(json, key);
		return o instanceof JSONArray ? (JSONArray) o : null;
	}

	public static JSONArray getJsonArray(JSONArray array, int index) {
		Object o = getArrayObject(array, index);
		return o instanceof JSONArray ? (JSONArray) o : null;
	}

	/**
	 * The value as text, or "" when missing.
	 */
	public static String getJsonString(JSONObject json, String key) {
		return getJsonString(json, key, "");
	}

	public static String getJsonString(JSONObject json, String key, String def) {
		// How the value is converted and when the default is used is decided by
		// LangUtils.parseString.
		return LangUtils.parseString(getJsonValue(json, key), def);
	}

	public static String getJsonString(JSONArray array, int index) {
		return getJsonString(array, index, "");
	}

	public static String getJsonString(JSONArray array, int index, String def) {
		return LangUtils.parseString(getArrayObject(array, index), def);
	}

	public static int getJsonInt(JSONObject json, String key) {
		return getJsonInt(json, key, 0);
	}

	public static int getJsonInt(JSONObject json, String key, int def) {
		return LangUtils.parseInt(getJsonValue(json, key), def);
	}

	public static int getJsonInt(JSONArray array, int index, int def) {
		return LangUtils.parseInt(getArrayObject(array, index), def);
	}

	public static long getJsonLong(JSONObject json, String key, long def) {
		return LangUtils.parseLong(getJsonValue(json, key), def);
	}

	public static double getJsonDouble(JSONObject json, String key, double def) {
		Object o = getJsonValue(json, key);
		// Numbers are used as they are, numeric text such as "3.5" is parsed, and a missing value
		// or text such as "abc" gives def.
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o == null) {
			return def;
		}
		try {
			return Double.parseDouble(o.toString());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Deep conversion: nested objects become HashMaps and arrays ArrayLists.
	 */
	public static HashMap<String, Object> jsonToMap(JSONObject json) {
		// Returns an empty map, never null, for a null object.
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (json != null) {
			for (Iterator<String> i = json.keys(); i.hasNext(); ) {
				String key = i.next();
				// Each value goes through jsonToJava, so the conversion recurses once per level of
				// nesting.
				map.put(key, jsonToJava(json.opt(key)));
			}
		}
		return map;
	}

	public static ArrayList<Object> jsonToArrayString(JSONArray array) {
		// The list keeps the array's index order and is empty for a null array.
		ArrayList<Object> list = new ArrayList<Object>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(jsonToJava(array.opt(i)));
			}
		}
		return list;
	}

	private static Object jsonToJava(Object o) {
		if (o instanceof JSONObject) {
			return jsonToMap((JSONObject) o);
		}
		if (o instanceof JSONArray) {
			return jsonToArrayString((JSONArray) o);
		}
		// Other values such as strings, numbers and booleans pass through unchanged, and JSON null
		// becomes Java null.
		return o == JSONObject.NULL ? null : o;
	}

	// ---------------------------------------------------------------- urls

	/**
	 * The URL of s, relative ones under PalendarConfig.DEFAULT_WEB_URL; null when malformed.
	 */
	public static URL createURL(String s) {
		return createURL(s, PalendarConfig.DEFAULT_WEB_URL);
	}

	/**
	 * The URL of s resolved against base; null when malformed (a relative s needs a base).
	 */
	public static URL createURL(String s, URL base) {
		if (s == null) {
			return null;
		}
		try {
			return new URL(base, s);
		} catch (Exception e) {
			return null;
		}
	}

	public static String urlEncode(String s) {
		try {
			// e.g. "a b&c" becomes "a+b%26c". Any exception, such as a NullPointerException for a
			// null s, returns s unchanged.
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Compares the text forms, avoiding the host lookup of URL.equals.
	 */
	public static boolean urlEquals(URL a, URL b) {
		// Two nulls are equal; one null and one URL are not.
		if (a == null || b == null) {
			return a == b;
		}
		return a.toString().equals(b.toString());
	}

	/**
	 * Encodes the payload sent to the device-info service: Base64 (no wrap) of the UTF-8 text.
	 */
	public static String encrypt(String s) {
		if (s == null) {
			// A null input or a failed encoding both give null.
			return null;
		}
		try {
			return IOUtils.Base64.encode(s.getBytes("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- http

	public static boolean isNetworkConnected(Context context) {
		try {
			// Any exception, such as a SecurityException when network-state permission is missing,
			// is logged and reported as not connected.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			LogUtils.w(e, "Failed to check network");
			return false;
		}
	}

	/**
	 * Headers every request carries: the session cookie when one is set.
	 */
	public static void addHeaders(HttpURLConnection con) {
		String cookie = PalendarCookie.getCookie();
		// When there is no cookie, no Cookie header is sent.
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
	}

	/**
	 * The response body, un-gzipped when the server sent it gzipped.
	 */
	public static InputStream getInputStream(HttpURLConnection con) throws IOException {
		InputStream in = con.getInputStream();
		// getContentEncoding can be null; calling equalsIgnoreCase on the literal handles that
		// case as not gzipped.
		if ("gzip".equalsIgnoreCase(con.getContentEncoding())) {
			in = new GZIPInputStream(in);
		}
		return in;
	}

	public static InputStream inputStreamFromURL(URL url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		addHeaders(con);
		// Once Accept-Encoding is set by hand, HttpURLConnection no longer decompresses the body
		// itself, which is why getInputStream checks the Content-Encoding header.
		con.setRequestProperty("Accept-Encoding", "gzip");
		return getInputStream(con);
	}

	// ---------------------------------------------------------------- html

	/**
	 * Undoes encodeFromHtml: the entities of & < > " ' become characters again.
	 */
	public static String decodeFromHtml(String s) {
		if (s == null) {
			return null;
		}
		// &amp; is replaced last, so "&amp;lt;" becomes the literal text "&lt;" instead of "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	public static String encodeFromHtml(String s) {
		// TextUtils.htmlEncode escapes & < > " and ', which decodeFromHtml turns back.
		return s == null ? null : TextUtils.htmlEncode(s);
	}
}
