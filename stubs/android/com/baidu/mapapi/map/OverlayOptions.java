// Stand-in for the Baidu map SDK: keeps the map's state and shows markers plainly; no map tiles.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay create();
}
