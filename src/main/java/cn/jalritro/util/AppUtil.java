/*
 * Static helpers that read the app's version name and an identifier for the device.
 */
package cn.jalritro.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class AppUtil {
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string rather than null when the package cannot be found.
			return "";
		}
	}

	/** The IMEI, or the ANDROID_ID where the system refuses the IMEI to the app. */
	public static String getIMEI(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId throws SecurityException, a RuntimeException, without the phone-state
			// permission, and returns null on devices without telephony.
			imei = tm.getDeviceId();
		} catch (RuntimeException e) {
			LogUtil.error("IMEI refused: " + e.getMessage());
		}
		// Both null and empty fall back to ANDROID_ID.
		if (TextUtils.isEmpty(imei))
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return imei;
	}
}
