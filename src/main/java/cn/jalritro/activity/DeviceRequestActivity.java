/*
 * Lists pending requests tied to devices and lets the user accept or refuse requests from others
 * and revoke their own. loadData posts getrequests and rebuilds the shared data list from the
 * reply's otherrequests and myrequests arrays, tagging each row map with a type. It then refreshes
 * the adapter. The adapter callback binds each row by that type and wires its buttons. Each button
 * opens a confirmation dialog whose OK posts one request using the row's ids, then removes the row
 * and reloads the whole list.
 */
package cn.jalritro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.adapter.MapAdapter;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.JSONUtil;
import cn.jalritro.util.ToastUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceRequestActivity extends BaseActivity {

	private ListView listView;
	private TextView tvEmpty;

	/**
	 * Rows shown by the adapter; each map holds one request's server fields plus the type key
	 * added in loadData. It is cleared and refilled in place rather than reassigned, so the
	 * adapter and every callback keep seeing the same list.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private MapAdapter adapter;

	/**
	 * Shared by every row: the default head image shows while loading, for an empty URL and on
	 * failure, and images are cached in memory and on disk.
	 */
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicerequest);
		setTitleMessage("新守护");
		setBackButton();
		setRefresh();
		
		// RGB_565 stores two bytes per pixel instead of four, halving bitmap memory but dropping
		// alpha.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.user_default)
		.showImageForEmptyUri(R.drawable.user_default)
		.showImageOnFail(R.drawable.user_default).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Runs for each row the adapter binds. holder gives the row's image, text and button views
		// by index, and position is the row's index in data at bind time.
		adapter = new MapAdapter(mContext, data,
				new MapAdapter.ItemHandleCallBack() {
					@Override
					public void handle(MapAdapter.ViewHolder holder,
							final Map<String, String> item, final int position) {
						// The type tag from loadData picks the branch: rows from others show the
						// requester's name and a title color sent by the server.
						if (TextUtils.equals(item.get("type"), "otherrequests")) {

							ImageLoader.getInstance().displayImage(
									item.get("userheadimgurl"),
									holder.ivs.get(0), options);

							holder.tvs.get(0).setText(item.get("userfirstname"));
							holder.tvs.get(1).setText(item.get("title"));
							// The color string comes from the reply, and Color.parseColor throws
							// IllegalArgumentException for a value it cannot parse.
							holder.tvs.get(1).setTextColor(Color.parseColor(item.get("color")));
							// Both branches set this button's visibility and the second button's
							// label, so a row view bound earlier as the other type does not keep
							// stale state.
							holder.btns.get(0).setVisibility(View.VISIBLE);
							holder.btns.get(1).setText("拒绝");

							// Accept: a non-cancelable dialog asks first, and only its OK button
							// sends confirmrequest.
							holder.btns.get(0).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													DeviceRequestActivity.this);
											builder.setMessage("同意申请?");
											builder.setIcon(android.R.drawable.ic_dialog_alert);
											builder.setTitle("提示");
											builder.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// After dismissing the dialog, sends confirmrequest
															// with the row's user and device ids.
															dialog.dismiss();
															// 点击确定, 执行同意操作
															send(new BaseActivity.BaseThreadCallBack() {
																@Override
																public String sendData()
																		throws Exception {
																	// The ids are read from data by the captured
																	// position when the request is built, not from item,
																	// so they come from whichever row sits at that index
																	// at send time.
																	params.put(
																			"userid",
																			data.get(
																					position)
																					.get("userid"));
																	params.put(
																			"deviceid",
																			data.get(
																					position)
																					.get("deviceid"));
																	return HttpUtil
																			.post("confirmrequest",
																					params);
																}

																@Override
																public void handleSuccess(
																		String result)
																		throws Exception {
																	closeProgressDialog();
																	JSONObject jsonObject = new JSONObject(
																			result);

																	String message = jsonObject
																			.getString("message");
																	if (isRelogin(message)) {
																		return;
																	}

																	if (TextUtils
																			.equals("ok",
																					jsonObject
																							.getString("result"))) {
																		showShortToast("操作成功!");

																		// The row is dropped locally for immediate feedback,
																		// then loadData replaces the whole list with the
																		// server's current one.
																		data.remove(position);
																		adapter.notifyDataSetChanged();
																		
																		loadData();
																	} else {
																		showLongToast("操作失败!");
																	}
																}

																@Override
																public void handleError(
																		String msg) {
																	closeProgressDialog();
																	// The progress dialog is closed before the error
																	// text is shown, as on success.
																	ToastUtil
																			.showLongToast(msg);
																}

																@Override
																public void handleEmpty() {
																	showProgressDialog("正在提交数据...");
																}
															});
														}
													});
											builder.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											// With cancelable off, back or an outside tap does not
											// close the dialog; only its two buttons do.
											builder.setCancelable(false);
											builder.create().show();
										}
									});

							// Refuse: same dialog and request flow as accept, but it posts
							// refuserequest.
							holder.btns.get(1).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													DeviceRequestActivity.this);
											builder.setMessage("确定要拒绝申请?");
											builder.setIcon(android.R.drawable.ic_dialog_alert);
											builder.setTitle("提示");
											builder.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															// 点击确定, 执行refuserequest
															send(new BaseActivity.BaseThreadCallBack() {
																@Override
																public String sendData()
																		throws Exception {
																	params.put(
																			"userid",
																			data.get(
																					position)
																					.get("userid"));
																	params.put(
																			"deviceid",
																			data.get(
																					position)
																					.get("deviceid"));
																	return HttpUtil
																			.post("refuserequest",
																					params);
																}

																@Override
																public void handleSuccess(
																		String result)
																		throws Exception {
																	closeProgressDialog();
																	JSONObject jsonObject = new JSONObject(
																			result);

																	String message = jsonObject
																			.getString("message");
																	if (isRelogin(message)) {
																		return;
																	}

																	if (TextUtils
																			.equals("ok",
																					jsonObject
																							.getString("result"))) {
																		showShortToast("拒绝申请成功!");

																		// Same local removal followed by a full reload as
																		// after accepting.
																		data.remove(position);
																		adapter.notifyDataSetChanged();
																		
																		loadData();
																	} else {
																		showLongToast("拒绝申请失败!");
																	}
																}

																@Override
																public void handleError(
																		String msg) {
																	closeProgressDialog();
																	ToastUtil
																			.showLongToast(msg);
																}

																@Override
																public void handleEmpty() {
																	showProgressDialog("正在提交数据...");
																}
															});
														}
													});
											builder.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											builder.setCancelable(false);
											builder.create().show();
										}
									});
						} else {
							// Own requests: the image comes from deviceheadimgurl, the name slot
							// shows a fixed label and the title color is fixed, and only the
							// second button is offered.
							ImageLoader.getInstance().displayImage(
									item.get("deviceheadimgurl"),
									holder.ivs.get(0), options);
							holder.tvs.get(0).setText("我");
							holder.tvs.get(1).setText(item.get("title"));
							holder.tvs.get(1).setTextColor(Color.parseColor("#333333"));
							holder.btns.get(0).setVisibility(View.GONE);
							holder.btns.get(1).setText("撤销");

							// Revoke: posts cancelrequest with only the device id; no user id is
							// sent.
							holder.btns.get(1).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													DeviceRequestActivity.this);
											builder.setMessage("确定要撤销您的申请信息?");
											builder.setIcon(android.R.drawable.ic_dialog_alert);
											builder.setTitle("提示");
											builder.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															// 点击确定, 执行cancelrequest
															send(new BaseActivity.BaseThreadCallBack() {
																@Override
																public String sendData()
																		throws Exception {
																	params.put(
																			"deviceid",
																			data.get(
																					position)
																					.get("deviceid"));
																	return HttpUtil
																			.post("cancelrequest",
																					params);
																}

																@Override
																public void handleSuccess(
																		String result)
																		throws Exception {
																	closeProgressDialog();
																	JSONObject jsonObject = new JSONObject(
																			result);

																	String message = jsonObject
																			.getString("message");
																	if (isRelogin(message)) {
																		return;
																	}

																	if (TextUtils
																			.equals("ok",
																					jsonObject
																							.getString("result"))) {
																		showShortToast("撤销申请成功!");

																		data.remove(position);
																		adapter.notifyDataSetChanged();
																		
																		loadData();
																	} else {
																		showLongToast("撤销申请失败!");
																	}
																}

																@Override
																public void handleError(
																		String msg) {
																	closeProgressDialog();
																	ToastUtil
																			.showLongToast(msg);
																}

																@Override
																public void handleEmpty() {
																	showProgressDialog("正在提交数据...");
																}
															});
														}
													});
											builder.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											builder.setCancelable(false);
											builder.create().show();
										}
									});
						}
					}
				}, R.layout.activity_devicerequest_item);
		// The adapter is attached before the first load, so rows filled in by loadData appear once
		// notifyDataSetChanged runs.
		listView.setAdapter(adapter);
		// Loads once on creation; later reloads come from the loadData calls after each successful
		// action.
		loadData();
	}

	@Override
	protected void loadData() {
		send(new BaseActivity.BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {
				// Sends params without adding any fields here.
				return HttpUtil.post("getrequests", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);

				String message = jsonObject.getString("message");
				if (isRelogin(message)) {
					return;
				}

				if (TextUtils.equals("ok", jsonObject.getString("result"))) {
					JSONObject dataObj = jsonObject.getJSONObject("data");

					// Cleared only after an ok result, so a failed or relogin reply leaves the
					// previous rows on screen.
					data.clear();

					// 别人对我的申请
					JSONArray otherRequests = dataObj.getJSONArray("otherrequests");
					// Requests from others are appended first, so they list above the user's own.
					// Each server object becomes a string map tagged otherrequests, the tag the
					// binder checks.
					for (int i = 0, len = otherRequests.length(); i < len; i++) {
						JSONObject obj = otherRequests.getJSONObject(i);
						Map<String, String> m = JSONUtil.jsonToMap(obj);
						m.put("type", "otherrequests");
						data.add(m);
					}

					// 我的申请
					JSONArray myRequests = dataObj.getJSONArray("myrequests");
					// Own requests follow, tagged myrequests; any tag other than otherrequests
					// takes the own-request branch in the binder.
					for (int i = 0, len = myRequests.length(); i < len; i++) {
						JSONObject obj = myRequests.getJSONObject(i);
						Map<String, String> m = JSONUtil.jsonToMap(obj);
						m.put("type", "myrequests");
						data.add(m);
					}

					adapter.notifyDataSetChanged();

					// The empty-state text shows only when both arrays came back empty.
					if (data.isEmpty()) {
						tvEmpty.setVisibility(View.VISIBLE);
					} else {
						tvEmpty.setVisibility(View.GONE);
					}
				} else {
					// On a non-ok result the list and the empty-state text keep their previous
					// state.
					showLongToast("获取数据失败!");
				}
			}

			@Override
			public void handleError(String msg) {
				closeProgressDialog();
				ToastUtil.showLongToast(msg);
			}

			@Override
			public void handleEmpty() {
				showProgressDialog("正在获取数据...");
			}
		});
	}
}
