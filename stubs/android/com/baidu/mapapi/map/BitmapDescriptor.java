// Stand-in for the Baidu map SDK: keeps the map's state and shows markers plainly; no map tiles.
package com.baidu.mapapi.map;

/** A drawable resource; the MapView decodes it with its own context. */
public class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
