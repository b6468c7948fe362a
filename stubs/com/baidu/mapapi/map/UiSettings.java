// Stand-in for the Baidu map's gesture/UI settings: the app only fetches it.
package com.baidu.mapapi.map;

public class UiSettings {
}
