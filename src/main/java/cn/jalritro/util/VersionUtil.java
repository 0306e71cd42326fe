/*
 * Fetches a version file on a background thread, compares its versionCode with the installed
 * app's, and back on the UI thread offers a download dialog when the remote one is higher. A
 * failure in the request, the JSON or the package lookup is logged and treated as having no
 * answer. tellWhenLatest decides whether the user also hears about a failure or about already
 * being up to date; without it those cases stay silent.
 */
package cn.jalritro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Compares the version file {"versionCode":…,"versionName":…,"url":…} with the app's own versionCode.
 */
public class VersionUtil {
	public static void checkVersion(final Activity activity, final String url, final boolean tellWhenLatest) {
		new Thread() {
			@Override
			public void run() {
				JSONObject version = null;
				boolean newer = false;
				try {
					version = new JSONObject(HttpUtil.get(url));
					newer = version.getInt("versionCode") > activity.getPackageManager()
							.getPackageInfo(activity.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					LogUtil.error("检查更新失败: " + e);
					// Clears a version that parsed but failed a later step, so the UI reports a
					// failure rather than acting on a partial result.
					version = null;
				}
				final JSONObject latest = version;
				final boolean isNewer = newer;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The activity may have closed while the request ran, and a dialog then
						// would have no window to attach to.
						if (activity.isFinishing())
							return;
						if (latest == null) {
							if (tellWhenLatest)
								ToastUtil.showShortToast("检查更新失败");
						} else if (isNewer) {
							showDialog(activity, latest.optString("versionName"), latest.optString("url"));
						} else if (tellWhenLatest) {
							ToastUtil.showShortToast("已是最新版本");
						}
					}
				});
			}
		}.start();
	}

	private static void showDialog(final Activity activity, String versionName, final String apkUrl) {
		new AlertDialog.Builder(activity)
				.setTitle("发现新版本")
				.setMessage("最新版本：" + versionName)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the url with ACTION_VIEW, leaving the download to whichever app
						// handles it.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
