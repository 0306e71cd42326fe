// Stand-in for the Baidu map SDK: keeps the map's state and shows markers plainly; no map tiles.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
