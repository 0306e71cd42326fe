/*
 * Fetches the list from the "getsysmessages" endpoint and shows each entry with its date, colored
 * title, a detail arrow and a favorite toggle. loadData runs the post through send, then replaces
 * the shared data list with one string map per object in data.sysmessages and refreshes the
 * adapter. Binding a row looks up with DBUtil whether the current phone number has already saved
 * its messageid. Tapping the heart saves or deletes that Message, and tapping the row passes its
 * fields through params to MessageDetailActivity.
 */
package cn.jalritro.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.adapter.MapAdapter;
import cn.jalritro.db.DBUtil;
import cn.jalritro.domain.Message;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.JSONUtil;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统消息,网络
 */
public class MessageSysActivity extends BaseActivity {
	private ListView listView;
	private TextView tvEmpty;
	/**
	 * The adapter reads this list directly, so loadData clears and refills it in place and then
	 * notifies the adapter.
	 */
	private List<Map<String, String>> data = new ArrayList<>();
	private MapAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		setTitleMessage("系统消息");
		setBackButton();
		setRefresh();

		adapter = new MapAdapter(mContext, data, new MapAdapter.ItemHandleCallBack() {
			@Override
			public void handle(final MapAdapter.ViewHolder holder, final Map<String, String> item, int i) {
				holder.tvs.get(0).setText(item.get("lastdate"));
				holder.tvs.get(1).setText(item.get("title"));
				// The "color" field must be a string Color.parseColor accepts, such as "#00FF00";
				// otherwise binding the row throws.
				holder.tvs.get(1).setTextColor(Color.parseColor(item.get("color")));

				// The arrow shows only when the row has an href or details, matching the click
				// handler, which opens details under the same condition.
				if (TextUtils.isEmpty(item.get("href")) && TextUtils.isEmpty(item.get("details"))) {
					holder.ivs.get(0).setVisibility(View.GONE);
				} else {
					holder.ivs.get(0).setVisibility(View.VISIBLE);
				}
				holder.views.get(0).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String href = item.get("href");
						String details = item.get("details");
						if (TextUtils.isEmpty(href) && TextUtils.isEmpty(details)) {
							showShortToast("无消息详情！");
						} else {
							holder.ivs.get(0).setVisibility(View.VISIBLE);
							// These keys become the extras MessageDetailActivity reads; params is
							// also the map loadData posts.
							params.put("href", href);
							params.put("details", details);
							params.put("title", item.get("title"));
							params.put("lastdate", item.get("lastdate"));
							startIntent(MessageDetailActivity.class, params);
						}
					}
				});

				// 添加到收藏夹
				final ImageView ivLove = holder.ivs.get(1);
				// Queried on every bind; obj keeps this result for the click listener, so the
				// favorite state is only refreshed by re-binding.
				final Message obj = DBUtil.query(Message.class, new String[]{"phone", "messageid"},
						new String[]{SharedPreferencesUtil.getMobilePhone(), item.get("messageid")});
				if (obj != null) {
					ivLove.setImageResource(R.drawable.ic_sc_yes);
				} else {
					ivLove.setImageResource(R.drawable.ic_sc_no);
				}
				ivLove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (obj != null) {
							ivLove.setImageResource(R.drawable.ic_sc_no);
							ToastUtil.showShortToast("已从收藏夹删除");
							Message message = obj;
							DBUtil.delete(message);
							// Notifying the adapter re-binds the row, which re-runs the query so
							// the next tap sees the new state instead of the captured obj.
							adapter.notifyDataSetChanged();
						} else {
							ivLove.setImageResource(R.drawable.ic_sc_yes);
							ToastUtil.showShortToast("已添加到收藏夹");
							Message message = new Message();
							message.setMessageid(item.get("messageid"));
							message.setTitle(item.get("title"));
							message.setDetails(item.get("details"));
							message.setHref(item.get("href"));
							message.setLastdate(item.get("lastdate"));
							message.setPhone(SharedPreferencesUtil.getMobilePhone());

							DBUtil.save(message);
							adapter.notifyDataSetChanged();
						}

					}
				});
			}
		}, R.layout.activity_messagesys_item);

		listView.setAdapter(adapter);

		loadData();
	}

	@Override
	protected void loadData() {
		send(new BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {
				return HttpUtil.post("getsysmessages", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				// Closed before parsing, so the dialog does not stay open if getString or
				// getJSONObject throws on a missing key.
				closeProgressDialog();

				JSONObject jsonObject = new JSONObject(result);
				String message = jsonObject.getString("message");
				// The else binds to the result check, so a relogin answer ends here silently,
				// without the failure toast.
				if (!MessageSysActivity.this.isRelogin(message))
					if (TextUtils.equals("ok", jsonObject.getString("result"))) {
						JSONArray sysArray = jsonObject.getJSONObject("data").getJSONArray("sysmessages");
						// Clearing first makes each refresh replace the rows; an empty sysmessages
						// array shows tvEmpty.
						data.clear();
						for (int i = 0; i < sysArray.length(); ++i) {
							Map<String, String> map = JSONUtil.jsonToMap(sysArray.getJSONObject(i));
							data.add(map);
						}
						adapter.notifyDataSetChanged();
						if (data.isEmpty()) {
							tvEmpty.setVisibility(View.VISIBLE);
						} else {
							tvEmpty.setVisibility(View.GONE);
						}
					} else {
						showLongToast("获取数据失败!");
					}
			}

			@Override
			public void handleError(String errorMessage) {
				// On error the current rows stay unchanged; only the dialog closes and the message
				// text is shown.
				closeProgressDialog();
				ToastUtil.showLongToast(errorMessage);
			}

			@Override
			public void handleEmpty() {
				// Shows the progress dialog that handleSuccess and handleError close.
				showProgressDialog("获取数据...");
			}
		});
	}
}
