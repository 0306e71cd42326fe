// Stand-in for the Baidu location SDK: reports the last location Android's LocationManager knows; no geocoding.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			Location last = lastKnownLocation();
			if (last == null) return;
			BDLocation location = new BDLocation(last.getLatitude(), last.getLongitude());
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** Reports once, on the main thread, the newest location any provider knows; nothing when none is known. */
	public void start() {
		handler.post(report);
	}

	/** Drops a report not yet made. */
	public void stop() {
		handler.removeCallbacks(report);
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		try {
			for (String provider : lm.getProviders(false)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
			}
		} catch (SecurityException e) {
			return null;
		}
		return newest;
	}
}
