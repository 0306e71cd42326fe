// Stand-in for the Baidu map SDK: keeps the map's state and shows markers plainly; no map tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Shows the info window (while shown) above a row of the markers' icons, centred; no projection. */
public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);
	private final LinearLayout column;
	private final LinearLayout markerRow;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xDF));
		column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER_HORIZONTAL);
		markerRow = new LinearLayout(context);
		column.addView(markerRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public BaiduMap getMap() {
		return map;
	}

	/** There are no zoom controls to show here. */
	public void showZoomControls(boolean show) {
	}

	/** No tiles are loaded, so the lifecycle calls have nothing to start, stop or free. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	/** Redraws the markers and the info window from the map's state. */
	void refresh() {
		markerRow.removeAllViews();
		for (final Marker marker : map.getMarkers()) {
			ImageView iv = new ImageView(getContext());
			iv.setImageResource(marker.icon.resId);
			iv.setContentDescription(marker.getTitle());
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (map.markerClickListener != null) map.markerClickListener.onMarkerClick(marker);
				}
			});
			markerRow.addView(iv);
		}
		while (column.getChildCount() > 1) column.removeViewAt(0);
		InfoWindow window = map.getInfoWindow();
		if (window != null) {
			View v = window.getView();
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			column.addView(v, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}
