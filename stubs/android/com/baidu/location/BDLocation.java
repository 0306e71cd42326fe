// Stand-in for the Baidu location SDK: reports the last location Android's LocationManager knows; no geocoding.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** No geocoding on the device, so there is never an address. */
	public String getAddrStr() {
		return null;
	}
}
