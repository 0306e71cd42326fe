// Stand-in for the Baidu location SDK: reports the last location Android's LocationManager knows; no geocoding.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
