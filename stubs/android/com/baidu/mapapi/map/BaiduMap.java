// Stand-in for the Baidu map SDK: keeps the map's state and shows markers plainly; no map tiles.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView view;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private LatLng center;
	private float zoom;
	OnMarkerClickListener markerClickListener;
	private InfoWindow infoWindow;

	BaiduMap(MapView view) {
		this.view = view;
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		overlays.clear();
		infoWindow = null;
		view.refresh();
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create();
		overlays.add(overlay);
		view.refresh();
		return overlay;
	}

	public void animateMapStatus(MapStatusUpdate update) {
		center = update.center;
		zoom = update.zoom;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
		view.refresh();
	}

	public void hideInfoWindow() {
		infoWindow = null;
		view.refresh();
	}

	public LatLng getCenter() {
		return center;
	}

	public float getZoom() {
		return zoom;
	}

	/** The markers in the order they were added. */
	public List<Marker> getMarkers() {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay o : overlays) {
			if (o instanceof Marker) markers.add((Marker) o);
		}
		return markers;
	}

	/** The points of the last polyline added, or null when the map has none. */
	public List<LatLng> getPolylinePoints() {
		List<LatLng> points = null;
		for (Overlay o : overlays) {
			if (o instanceof Polyline) points = ((Polyline) o).points;
		}
		return points;
	}

	public InfoWindow getInfoWindow() {
		return infoWindow;
	}
}
