// Stand-in for the JPush SDK: records the alias and answers success; pushes arrive as its broadcasts, sent by hand.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";

	private static Context context;
	private static String alias;

	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	/** Records the alias, then answers code 0 (success) on the main thread. */
	public static void setAliasAndTags(Context c, final String newAlias, final Set<String> tags, final TagAliasCallback callback) {
		alias = newAlias;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, newAlias, tags);
			}
		});
	}

	public static String getAlias() {
		return alias;
	}
}
