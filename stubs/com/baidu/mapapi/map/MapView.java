// Stand-in for the Baidu map renderer's view: a plain View with no map tiles. It draws a blank background
// and, at its centre, the marker and text overlays that its BaiduMap holds.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4DC);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		for (OverlayOptions o : map.overlays) {
			if (o instanceof MarkerOptions) {
				paint.setColor(Color.RED);
				canvas.drawCircle(cx, cy, 12, paint);
			} else if (o instanceof TextOptions) {
				TextOptions t = (TextOptions) o;
				if (t.text == null) {
					continue;
				}
				paint.setTextSize(t.fontSize > 0 ? t.fontSize : 24);
				float w = paint.measureText(t.text);
				paint.setColor(t.bgColor);
				canvas.drawRect(cx - w / 2 - 6, cy + 16, cx + w / 2 + 6, cy + 24 + paint.getTextSize(), paint);
				paint.setColor(t.fontColor);
				canvas.drawText(t.text, cx - w / 2, cy + 18 + paint.getTextSize(), paint);
			}
		}
	}
}
