/*
 * Lists the favorites saved in the local database for the current phone number and lets the user
 * open, remove or clear them. loadData reads the Message rows with DBUtil.queryList, turns each
 * one into a map with MapUtil.ObjectToMap plus its database id under "id", and fills the shared
 * data list newest first. Swipe delete uses that "id" to remove one record and drops its row from
 * data. The title button deletes every record for the phone and reloads. Tapping a row passes its
 * href, details, title and lastdate through params to MessageDetailActivity.
 */
package cn.jalritro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.adapter.MapAdapter;
import cn.jalritro.db.DBUtil;
import cn.jalritro.domain.Message;
import cn.jalritro.util.MapUtil;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.ToastUtil;
import cn.jalritro.view.swipemenulistview.SwipeMenu;
import cn.jalritro.view.swipemenulistview.SwipeMenuCreator;
import cn.jalritro.view.swipemenulistview.SwipeMenuItem;
import cn.jalritro.view.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 收藏系统消息和暴表动态,本地存储
 */
public class MessageCollectActivity extends BaseActivity {
	private SwipeMenuListView listView;
	private TextView tvEmpty, tvHint;
	/**
	 * Each map holds the Message fields plus "id", which swipe delete parses as a long, so every
	 * row placed here needs that key.
	 */
	private List<Map<String, String>> data = new ArrayList<>();
	private MapAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagecollect);
		setTitleMessage("收藏夹");
		setBackButton();
		setTitleButton(R.drawable.ic_delete_msg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MessageCollectActivity.this);
				builder.setMessage("确定要清空收藏夹中的所有消息?");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Deletes only the records of the current phone number, then reloads, so
						// data is rebuilt from the database and tvEmpty appears.
						DBUtil.delete(Message.class, new String[]{"phone"},
								new String[]{SharedPreferencesUtil.getMobilePhone()});
						ToastUtil.showShortToast("清空收藏夹成功！");
						MessageCollectActivity.this.loadData();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		adapter = new MapAdapter(mContext, data, new MapAdapter.ItemHandleCallBack() {
			@Override
			public void handle(final MapAdapter.ViewHolder holder, final Map<String, String> item, final int i) {
				holder.tvs.get(0).setText(item.get("lastdate"));
				holder.tvs.get(1).setText(item.get("title"));
				if (TextUtils.isEmpty(item.get("href")) && TextUtils.isEmpty(item.get("details"))) {
					holder.ivs.get(0).setVisibility(View.GONE);
				} else {
					holder.ivs.get(0).setVisibility(View.VISIBLE);
				}
				// 添加到收藏夹
				final ImageView ivLove = holder.ivs.get(1);
				// Every row here comes from the favorites table, so the icon starts filled without
				// a lookup.
				holder.ivs.get(1).setImageResource(R.drawable.ic_sc_yes);
				holder.ivs.get(1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The query runs at click time rather than bind time, so repeated taps
						// alternate between delete and save based on the current database state.
						final Message obj = DBUtil.query(Message.class, new String[]{"phone", "messageid"},
								new String[]{SharedPreferencesUtil.getMobilePhone(), item.get("messageid")});
						if (obj != null) {
							ivLove.setImageResource(R.drawable.ic_sc_no);
							ToastUtil.showShortToast("已从收藏夹删除");
							Message message = obj;
							// The row stays in data after this delete; only the icon changes until
							// loadData runs again.
							DBUtil.delete(message);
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
							// Stores the id the saved message reports in the row, so a later swipe
							// delete targets this record rather than the one removed earlier.
							item.put("id", String.valueOf(message.getId()));
						}
					}
				});
			}
		}, R.layout.activity_messagesys_item);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is used directly as an index into data.
				Map<String, String> item = data.get(position);
				String href = item.get("href");
				String details = item.get("details");
				if (TextUtils.isEmpty(href) && TextUtils.isEmpty(details)) {
					showShortToast("无消息详情！");
				} else {
					params.put("href", href);
					params.put("details", details);
					params.put("title", item.get("title"));
					params.put("lastdate", item.get("lastdate"));
					startIntent(MessageDetailActivity.class, params);
				}
			}
		});

		//设置创建菜单器
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// 组建一个菜单项
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				// 给它设置背景
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x00, 0x00)));
				// 设置宽度
				deleteItem.setWidth(dp2px(90));
				// 设置标题
				deleteItem.setTitle("删除");
				// 设置字体大小
				deleteItem.setTitleSize(18);
				// 设置字体颜色
				deleteItem.setTitleColor(Color.WHITE);
				// 把它添加到菜单中
				menu.addMenuItem(deleteItem);
			}
		};
		//给列表设置创建器
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MessageCollectActivity.this);
				builder.setMessage("确定要删除该消息?");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("提示");
				builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The row is read only when the user confirms, using the position captured
						// from the swipe menu.
						Map<String, String> item = data.get(position);
						Message message = new Message();
						// Deletes by id alone; a row without a numeric "id" makes Long.parseLong
						// throw NumberFormatException.
						message.setId(Long.parseLong(item.get("id")));
						DBUtil.delete(message);
						ToastUtil.showShortToast("删除消息成功!");

						// Updates the list without re-reading the database; tvEmpty is only ever
						// turned on here, since a delete cannot make the list non-empty.
						data.remove(position);
						adapter.notifyDataSetChanged();
						if (data.isEmpty()) {
							tvEmpty.setVisibility(View.VISIBLE);
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// With cancelable false, back presses and outside taps do not dismiss the dialog,
				// so only the two buttons close it.
				builder.setCancelable(false);
				builder.create().show();
			}
		});

		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});

		loadData();
	}

	/**
	 * Converts density-independent pixels using the screen's display metrics and truncates the
	 * fraction; 90 dp at density 1.5 gives 135.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics()
		);
	}

	@Override
	protected void loadData() {
		// Reads the database on the calling thread, with no request or progress dialog; it runs
		// from onCreate and after the favorites are cleared.
		List<Message> list = DBUtil.queryList(Message.class, new String[]{"phone"},
				new String[]{SharedPreferencesUtil.getMobilePhone()});
		data.clear();
		// 倒序显示，最新收藏在前
		for (int i = list.size() - 1; i >= 0; --i) {
			Message message = list.get(i);
			Map<String, String> map = MapUtil.ObjectToMap(message);
			// The id is added explicitly because swipe delete reads it from the map.
			map.put("id", String.valueOf(message.getId()));
			data.add(map);
		}
		adapter.notifyDataSetChanged();
		if (data.isEmpty()) {
			tvEmpty.setVisibility(View.VISIBLE);
		} else {
			tvEmpty.setVisibility(View.GONE);
		}
	}
}
