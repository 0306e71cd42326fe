/*
 * Shows short or long toasts through the application context kept by init; init must run first,
 * since both show methods use that context.
 */
package cn.jalritro.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	private static Context context;

	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	public static void showShortToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
