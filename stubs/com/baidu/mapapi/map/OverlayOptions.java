// Stand-in for the Baidu map's overlay description (base of marker and text overlays).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
