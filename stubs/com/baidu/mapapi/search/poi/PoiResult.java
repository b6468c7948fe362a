// Stand-in for the Baidu search SDK's place-search result: one page of matching places.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {

	private final List<PoiInfo> pois;

	PoiResult(ERRORNO error, List<PoiInfo> pois) {
		this.error = error;
		this.pois = pois;
	}

	/** The page's places; null when nothing was found. */
	public List<PoiInfo> getAllPoi() {
		return pois;
	}
}
