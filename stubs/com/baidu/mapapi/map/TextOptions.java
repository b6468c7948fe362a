// Stand-in for the Baidu map's text overlay: a label at a point, with colours, size and alignment.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class TextOptions extends OverlayOptions {

	LatLng position;
	String text;
	int alignX;
	int alignY;
	int bgColor;
	int fontSize;
	int fontColor = 0xFF000000;

	public TextOptions align(int alignX, int alignY) {
		this.alignX = alignX;
		this.alignY = alignY;
		return this;
	}

	public TextOptions bgColor(int color) {
		this.bgColor = color;
		return this;
	}

	public TextOptions fontSize(int size) {
		this.fontSize = size;
		return this;
	}

	public TextOptions fontColor(int color) {
		this.fontColor = color;
		return this;
	}

	public TextOptions text(String text) {
		this.text = text;
		return this;
	}

	public TextOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
