/*
 * Builds the message hub as a fixed four-row list backed by string maps that MapAdapter binds.
 * Unread dots come from the sysmsg, bbmsg and requests preference flags through loadMessage, which
 * runs when a row is opened or a broadcast arrives. Each onResume posts "gettopmessages" and
 * copies the title and colour of the first item in each returned list into the matching row.
 * Opening one of the first three rows clears its flag and broadcasts, so MainActivity recomputes
 * its tab red dot.
 */
package cn.jalritro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import cn.jalritro.R;
import cn.jalritro.adapter.MapAdapter;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {

	private ListView listView;

	private MapAdapter adapter;
	/**
	 * Rows are positional: index 0 system, 1 bbmsg, 2 requests, 3 favorites; loadMessage, loadData
	 * and the click handler all index this list directly. In each map, image is a drawable id as a
	 * string, count "0" hides the counter, color must be a string Color.parseColor accepts, and
	 * msg "1" shows the dot.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		setTitleMessage("消息");
		setRefresh();

		// 初始化数据
		Map<String, String> map = new HashMap<String, String>();
		map.put("image", R.drawable.icon_xx_system + "");
		map.put("title", "系统消息");
		map.put("content", "欢迎使用最酷的暴表，关系家人就用表表");
		map.put("count", String.valueOf(0));
		map.put("color", "#979898");
		// msg is "1" only when the flag is true, otherwise "0".
		String msg = "0";
		if (SharedPreferencesUtil.getBoolean("sysmsg")) {
			msg = "1";
		}
		map.put("msg", msg);
		data.add(map);

		map = new HashMap<String, String>();
		map.put("image", R.drawable.icon_xx_bb + "");
		map.put("title", "暴表动态");
		map.put("content", "您还没有新的暴表动态额！");
		map.put("count", String.valueOf(0));
		map.put("color", "#979898");
		msg = "0";
		if (SharedPreferencesUtil.getBoolean("bbmsg")) {
			msg = "1";
		}
		map.put("msg", msg);
		data.add(map);

		map = new HashMap<String, String>();
		map.put("image", R.drawable.icon_xx_shouhu + "");
		map.put("title", "新守护");
		map.put("content", "您还没有新的新守护消息额！");
		map.put("count", String.valueOf(0));
		map.put("color", "#979898");
		msg = "0";
		if (SharedPreferencesUtil.getBoolean("requests")) {
			msg = "1";
		}
		map.put("msg", msg);
		data.add(map);
		
		map = new HashMap<String, String>();
		map.put("image", R.drawable.ic_sc + "");
		map.put("title", "收藏夹");
		map.put("content", "查看收藏夹中的消息");
		map.put("count", String.valueOf(0));
		map.put("color", "#979898");
		// Favorites has no preference flag, so its dot starts off and loadMessage never touches
		// this row.
		map.put("msg", "0");
		data.add(map);

		mesageReceiver = new MesageReceiver();
		IntentFilter filter = new IntentFilter("cn.jalritro.activity.MessageActivity");
		registerReceiver(mesageReceiver, filter);

		// 事件处理
		adapter = new MapAdapter(mContext, data,
				new MapAdapter.ItemHandleCallBack() {
					@Override
					public void handle(MapAdapter.ViewHolder holder,
							Map<String, String> item, final int position) {
						// This callback treats the first image view as the icon, and text views 0
						// to 3 as title, content, counter and dot.
						holder.ivs.get(0).setImageResource(
								Integer.parseInt(item.get("image")));
						holder.tvs.get(0).setText(item.get("title"));
						holder.tvs.get(1).setText(item.get("content"));
						holder.tvs.get(1).setTextColor(
								Color.parseColor(item.get("color")));

						String count = item.get("count");
						if (TextUtils.equals(count, "0")) {
							holder.tvs.get(2).setVisibility(View.INVISIBLE);
						} else {
							holder.tvs.get(2).setText(count);
							holder.tvs.get(2).setVisibility(View.VISIBLE);
						}
						holder.views.get(0).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// For rows 0 to 2, the flag is cleared before loadMessage,
										// so that row's msg becomes "0" and the dot disappears on
										// notifyDataSetChanged. The broadcast makes MainActivity
										// recompute its red dot from the same flags.
										if (position == 0) {
											startIntent(MessageSysActivity.class);
											SharedPreferencesUtil.putBoolean(
													"sysmsg", false);
											loadMessage();
											adapter.notifyDataSetChanged();
											Intent intent = new Intent("cn.jalritro.activity.MainActivity.Message");
											sendBroadcast(intent);
										} else if (position == 1) {
											startIntent(MessageBBActivity.class);
											SharedPreferencesUtil.putBoolean(
													"bbmsg", false);
											loadMessage();
											adapter.notifyDataSetChanged();
											Intent intent = new Intent("cn.jalritro.activity.MainActivity.Message");
											sendBroadcast(intent);
										} else if (position == 2) {
											startIntent(DeviceRequestActivity.class);
											SharedPreferencesUtil.putBoolean("requests", false);
											loadMessage();
											adapter.notifyDataSetChanged();
											Intent intent = new Intent("cn.jalritro.activity.MainActivity.Message");
											sendBroadcast(intent);
										} else if (position == 3) {
											startIntent(MessageCollectActivity.class);
										}
									}
								});
						if (TextUtils.equals("1", item.get("msg"))) {
							holder.tvs.get(3).setVisibility(View.VISIBLE);
						} else {
							holder.tvs.get(3).setVisibility(View.GONE);
						}
					}
				}, R.layout.activity_message_item);

		listView.setAdapter(adapter);
	}

	private MesageReceiver mesageReceiver;

	@Override
	protected void onDestroy() {
		unregisterReceiver(mesageReceiver);
		super.onDestroy();
	}

	class MesageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadMessage();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only msg on rows 0 to 2 changes; content and color keep what loadData last set.
	 */
	private void loadMessage() {
		Map<String, String> map = data.get(0);
		String msg = "0";
		if (SharedPreferencesUtil.getBoolean("sysmsg")) {
			msg = "1";
		}
		map.put("msg", msg);

		map = data.get(1);
		msg = "0";
		if (SharedPreferencesUtil.getBoolean("bbmsg")) {
			msg = "1";
		}
		map.put("msg", msg);

		map = data.get(2);
		msg = "0";
		if (SharedPreferencesUtil.getBoolean("requests")) {
			msg = "1";
		}
		map.put("msg", msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen returns, so row text follows the server's latest state
		// after leaving a detail screen.
		loadData();
	}

	@Override
	protected void loadData() {
		send(new BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {
				return HttpUtil.post("gettopmessages", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {

				// The dialog is closed before parsing, so a JSON exception thrown later does not
				// leave it open.
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);
				String message = jsonObject.getString("message");
				// When isRelogin accepts the message, nothing in the list is updated.
				if (isRelogin(message)) {
					return;
				}
				if (TextUtils.equals("ok", jsonObject.getString("result"))) {
					JSONObject dataObject = jsonObject.getJSONObject("data");

					// 系统信息
					JSONArray sysArray = dataObject
							.getJSONArray("sysmessages");
					// An empty system list keeps the previous content and only resets the colour,
					// whereas the other two rows also restore their default text.
					if (sysArray.length() > 0) {
						data.get(0).put("content", sysArray.getJSONObject(0).getString("title"));
						data.get(0).put("color", sysArray.getJSONObject(0).getString("color"));
					} else {
						data.get(0).put("color", "#979898");
					}

					// 暴表动态
					JSONArray bbArray = dataObject.getJSONArray("bbmessages");
					if (bbArray.length() == 0) {
						data.get(1).put("content", "您还没有新的暴表动态额！");
						data.get(1).put("color", "#979898");
					}
					if (bbArray.length() > 0) {
						// Only the first element is used; with two items, the first one's title
						// and colour are shown.
						data.get(1).put("content", bbArray.getJSONObject(0).getString("title"));
						data.get(1).put("color", bbArray.getJSONObject(0).getString("color"));
					}

					// 新守护
					JSONArray requestArray = dataObject
							.getJSONArray("requests");
					if (requestArray.length() == 0) {
						data.get(2).put("content", "您还没有新的新守护消息额！");
						data.get(2).put("color", "#979898");
					}
					if (requestArray.length() > 0) {
						data.get(2).put("content", requestArray.getJSONObject(0).getString("title"));
						data.get(2).put("color", requestArray.getJSONObject(0).getString("color"));
					}

					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void handleError(String errorMessage) {
				closeProgressDialog();
				ToastUtil.showLongToast(errorMessage);
			}

			@Override
			public void handleEmpty() {
				showProgressDialog("获取数据...");
			}
		});
	}
}
