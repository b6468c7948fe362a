// Stand-in for the Baidu map controller: keeps the map type, status and overlays the app sets, and has the
// MapView redraw them.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private int mapType = MAP_TYPE_NORMAL;
	private MapStatus mapStatus;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void clear() {
		overlays.clear();
		view.invalidate();
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatus = update.status;
		view.invalidate();
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
		view.invalidate();
	}
}
