// Stand-in for the Baidu search SDK's place search, working offline: searchInCity looks up, in the place
// list places.txt beside this class (one place a line: city<TAB>name<TAB>latitude<TAB>longitude<TAB>address), the places
// of the given city whose names contain the keyword, and reports the requested page to the listener on the
// main thread, or RESULT_NOT_FOUND when there are none. Cities match with or without a trailing "市".
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	private static List<String[]> places;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/** Starts a search; false when the keyword or city is blank or no listener is set. */
	public boolean searchInCity(PoiCitySearchOption option) {
		if (listener == null || option.keyword == null || option.keyword.trim().length() == 0
				|| option.city == null || option.city.trim().length() == 0) {
			return false;
		}
		String keyword = option.keyword.trim();
		String city = cityName(option.city);
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		for (String[] p : places()) {
			if (cityName(p[0]).equals(city) && p[1].contains(keyword)) {
				PoiInfo info = new PoiInfo();
				info.name = p[1];
				info.location = new LatLng(Double.parseDouble(p[2]), Double.parseDouble(p[3]));
				info.address = p[4];
				found.add(info);
			}
		}
		int from = Math.max(0, option.pageNum) * Math.max(1, option.pageCapacity);
		int to = Math.min(found.size(), from + Math.max(1, option.pageCapacity));
		final PoiResult result = from < to
				? new PoiResult(SearchResult.ERRORNO.NO_ERROR, new ArrayList<PoiInfo>(found.subList(from, to)))
				: new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
		final OnGetPoiSearchResultListener l = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == l) {
					l.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}

	private static String cityName(String city) {
		city = city.trim();
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	private static synchronized List<String[]> places() {
		if (places == null) {
			List<String[]> list = new ArrayList<String[]>();
			InputStream in = PoiSearch.class.getResourceAsStream("places.txt");
			if (in != null) {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String line;
					while ((line = r.readLine()) != null) {
						String[] p = line.split("\t");
						if (!line.startsWith("#") && p.length == 5) {
							list.add(p);
						}
					}
				} catch (IOException e) {
					// an unreadable list leaves no places to find
				}
			}
			places = list;
		}
		return places;
	}
}
