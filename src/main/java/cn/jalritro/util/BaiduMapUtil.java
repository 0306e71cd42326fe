/*
 * Asks the Baidu location SDK for a single location fix and passes it to a callback.
 */
package cn.jalritro.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

public class BaiduMapUtil {
	/** Asks for one location and hands it to callBack. */
	public static void start(Context context, final CallBack callBack) {
		// Each call creates a new client, so separate calls share no state.
		final LocationClient client = new LocationClient(context);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				callBack.callBack(location);
				// The client stops after the first fix is passed on, so each start delivers one
				// location.
				client.stop();
			}
		});
		client.start();
	}

	public interface CallBack {
		void callBack(BDLocation location);
	}
}
