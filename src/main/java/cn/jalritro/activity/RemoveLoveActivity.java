/*
 * Lists the carers of HomeActivity.currentDevice and lets the user remove one after confirming.
 * loadData posts the device id to "getcarers" and refills the data list that MapAdapter renders.
 * Each row's button opens a confirmation dialog, and its positive button posts that row's user id
 * and the device id to "removecarer". On success the row is dropped locally and loadData runs
 * again, so the list follows the server.
 */
package cn.jalritro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

/**
 * 已关注者设置
 * 
 */
public class RemoveLoveActivity extends BaseActivity {

	/**
	 * Rows are bound from data through adapter, and its items are replaced on each ok reply to
	 * loadData.
	 */
	private ListView listView;// 关注者列表
	private TextView tvEmpty;

	private MapAdapter adapter;
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_removelove);
		setTitleMessage("移除关注者");
		setBackButton();
		setRefresh();

		// Every image state falls back to the default avatar, and images are cached in memory and
		// on disk. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap
		// memory.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.showImageOnFail(R.drawable.user_default)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		adapter = new MapAdapter(mContext, data,
				new MapAdapter.ItemHandleCallBack() {
					// Binds one row: the avatar URL goes into the first ImageView, the first name
					// into the first TextView, a fixed label into the second, and the remove
					// action onto the first Button.
					@Override
					public void handle(MapAdapter.ViewHolder holder,
							Map<String, String> item, final int position) {

						
						// 显示用户头像
						ImageLoader.getInstance().displayImage(item.get("userheadimgurl"),
								holder.ivs.get(0), options);
						holder.tvs.get(0).setText(item.get("userfirstname"));
						holder.tvs.get(1).setText("移除关注者");
						holder.btns.get(0).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(RemoveLoveActivity.this);
								// The dialog can be left only through its two buttons, because
								// setCancelable(false) is applied below.
								builder.setMessage("确定要移除该关注者?");
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setTitle("提示");
								builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												dialog.dismiss();
												send(new BaseThreadCallBack() {
													
													@Override
													public String sendData() throws Exception {
														// The user id is read from data when the request is
														// sent, using the position captured when the row was
														// bound.
														params.put("userid", data.get(position).get("userid"));
														params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
														return HttpUtil.post("removecarer", params);
													}
													
													@Override
													public void handleSuccess(String result)throws Exception {
														// handleEmpty opens the progress dialog, so both the
														// success and error paths close it.
														closeProgressDialog();
														JSONObject jsonObject = new JSONObject(result);
														String message = jsonObject.getString("message");
														// When isRelogin accepts the message, the response
														// is not handled any further.
														if(isRelogin(message))
															return;
														if(TextUtils.equals("ok", jsonObject.getString("result"))){
															showShortToast("移除关注者成功!");
															data.remove(position);
															adapter.notifyDataSetChanged();
															// Reloading after the local removal replaces the
															// list with the server's current carers.
															loadData();
														}else {
															showLongToast("移除关注者失败!");
														}
													}
													
													@Override
													public void handleError(String errorMessage) {
														closeProgressDialog();
														ToastUtil.showLongToast(errorMessage);

													}
													
													@Override
													public void handleEmpty() {
														showProgressDialog("正在提交数据...");

													}
												});
											}
										});
								builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												dialog.dismiss();
											}
										});
								builder.setCancelable(false);
								builder.create().show();
								
							}
						});
					}
				}, R.layout.activity_removelove_item);
		listView.setAdapter(adapter);

		loadData();
	}

	@Override
	protected void loadData() {
		send(new BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {
				params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
				return HttpUtil.post("getcarers", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				JSONObject jsonObject = new JSONObject(result);
				String message = jsonObject.getString("message");
				if(isRelogin(message))
					return;
				if(TextUtils.equals("ok", jsonObject.getString("result"))){
					JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("carers");
					Map<String, String> map;
					// The list is cleared only on an ok result, so a failed request leaves the old
					// rows on screen.
					data.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						map = JSONUtil.jsonToMap(jsonArray.getJSONObject(i));
						data.add(map);
					}
					adapter.notifyDataSetChanged();
					// The empty-state text shows only when the server returned no carers.
					if(data.isEmpty()){
						tvEmpty.setVisibility(View.VISIBLE);
					}else {
						tvEmpty.setVisibility(View.GONE);
					}
				}else {
					showLongToast("获取数据失败!");
				}
			}
			
			@Override
			public void handleError(String errorMessage) {
				showLongToast(errorMessage);
			}
			
			@Override
			public void handleEmpty() {

			}
		});
	}

}
