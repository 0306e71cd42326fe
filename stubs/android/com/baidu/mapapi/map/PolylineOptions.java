// Stand-in for the Baidu map SDK: keeps the map's state and shows markers plainly; no map tiles.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Width, colour and texture indexes are taken and kept; only the points are used (no line is drawn). */
public class PolylineOptions extends OverlayOptions {
	int width;
	int color;
	List<LatLng> points;
	List<Integer> textureIndex;

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions points(List<LatLng> points) {
		this.points = points;
		return this;
	}

	public PolylineOptions textureIndex(List<Integer> textureIndex) {
		this.textureIndex = textureIndex;
		return this;
	}

	@Override
	Overlay create() {
		// A copy: the caller may go on filling its list.
		return new Polyline(new ArrayList<LatLng>(points));
	}
}
