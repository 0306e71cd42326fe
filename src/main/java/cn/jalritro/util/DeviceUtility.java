package cn.jalritro.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtility {
	/** {width, height} of the screen in px. */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[]{dm.widthPixels, dm.heightPixels};
	}

	/** The system's status bar height in px, 0 when it has none. */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
