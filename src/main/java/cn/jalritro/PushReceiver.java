package cn.jalritro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jalritro.activity.HomeActivity;
import cn.jalritro.activity.MainActivity;
import cn.jalritro.util.LogUtil;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

/**
 * JPush's broadcasts. The push's extras (EXTRA_EXTRA) are JSON: {"msgtype":"sysmsg"|"bbmsg"|"requests"}
 * for a message of that kind, {"msgtype":"location","deviceid":"…"} for a new position of a watch.
 * A message received sets its flag and lights the dots; a position refreshes the screens of that
 * watch; an opened notification starts the main screen with what the push brings.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
		String msgtype;
		try {
			msgtype = new JSONObject(extras).getString("msgtype");
		} catch (Exception e) {
			LogUtil.error("push without msgtype: " + extras);
			return;
		}
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			if (TextUtils.equals(msgtype, "location"))
				HomeActivity.isPush = true;
			Intent main = new Intent(context, MainActivity.class);
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			main.putExtra("isPush", true);
			main.putExtra("msgtype", msgtype);
			main.putExtra("extras", extras);
			context.startActivity(main);
		} else if (TextUtils.equals(msgtype, "location")) {
			Intent location = new Intent("cn.jalritro.activity.HomeActivity.LocationMessage");
			location.putExtra("data", extras);
			context.sendBroadcast(location);
		} else if (TextUtils.equals(msgtype, "sysmsg") || TextUtils.equals(msgtype, "bbmsg")
				|| TextUtils.equals(msgtype, "requests")) {
			SharedPreferencesUtil.putBoolean(msgtype, true);
			context.sendBroadcast(new Intent("cn.jalritro.activity.MainActivity.Message"));
			context.sendBroadcast(new Intent("cn.jalritro.activity.MessageActivity"));
		}
	}
}
