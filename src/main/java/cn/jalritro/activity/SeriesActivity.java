/*
 * Lets the user type a device IMEI, posts it to "adddevice", and routes the user by whether the
 * server reports them as the device's owner. The OK click validates the field, then passes a
 * callback to send: sendData builds the request, handleSuccess and handleError close the progress
 * dialog that handleEmpty opens. An owner result stores the deviceid and opens the pairing-success
 * screen. Any other result shows a blocking dialog that clears the activity stack and picks the
 * next screen from the cached device list.
 */
package cn.jalritro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jalritro.R;
import cn.jalritro.util.AppManager;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 输入设备串号
 *
 */
public class SeriesActivity extends BaseActivity{
	
	private EditText   edtSeries;
	private Button     btnOk;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);
        
        setTitleMessage("串号");
        setBackButton();
    }
	
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnOk) {
			if (validate(new EditText[]{edtSeries})) {
				// Trimming means input of only spaces counts as empty and gets the toast below.
				final String imei = edtSeries.getText().toString().trim();
				if (TextUtils.isEmpty(imei)) {
					showShortToast("设备串号不能为空！");
				} else {
					send(new BaseThreadCallBack() {
						@Override
						public String sendData() throws Exception {
							// The imei local is final so this callback can read it; it goes into
							// the inherited params map that HttpUtil.post sends.
							params.put("imei", imei);
							return HttpUtil.post("adddevice", params);
						}
						
						@Override
						public void handleSuccess(String result) throws Exception {
							closeProgressDialog();
							JSONObject jsonObject = new JSONObject(result);
							String res = jsonObject.getString("result");
							// Any result other than "ok" falls to the last branch, which shows the
							// server's "data" text as the error.
							if (TextUtils.equals("ok", res)) {
								JSONObject dataObject = jsonObject.getJSONObject("data");
								String ifowner = dataObject.getString("ifowner");
								// Only "1" takes the owner path; any other value, such as "0",
								// leads to the wait-for-approval dialog.
								if (TextUtils.equals(ifowner, "1")) {
									SharedPreferencesUtil.putString("deviceid", dataObject.getString("deviceid"));
									showShortToast("添加设备成功");
									// When the static HomeActivity.isMainAdd is false, every
									// activity is finished so PairSuccessActivity ends up alone;
									// when true only this screen closes and the caller stays
									// beneath it.
									if (!HomeActivity.isMainAdd) {
										AppManager.getAppManager().finishAllActivity();
									} else {
										finish();
									}
									startIntent(PairSuccessActivity.class);
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(SeriesActivity.this);
									builder.setMessage("您不是该设备的机主，请等待机主审核？");
									builder.setIcon(android.R.drawable.ic_dialog_alert);
									builder.setTitle("提示");
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											AppManager.getAppManager().finishAllActivity();
											try {
												String devices = SharedPreferencesUtil.getString("devices");
												// AddWatchActivity opens only for a non-empty cached
												// "devices" string that parses to an array with zero
												// entries. A missing string, an empty string or a
												// list with entries leads to MainActivity. A
												// malformed cache throws, is caught below, and no
												// screen is started.
												if (!TextUtils.isEmpty(devices) && new JSONArray(devices).length() == 0) {
													startIntent(AddWatchActivity.class);
												} else {
													startIntent(MainActivity.class);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									// Not cancelable, so the dialog can only close through the
									// button, which always runs the navigation.
									builder.setCancelable(false);
									builder.create().show();
								}
							} else {
								String data = jsonObject.getString("data");
								// An empty server message is replaced with a generic add-failed
								// text, so the user never sees a blank toast.
								if (TextUtils.isEmpty(data)) {
									data = "添加设备失败！";
								}
								showLongToast(data);
							}
						}
						
						@Override
						public void handleError(String errorMessage) {
							closeProgressDialog();
							showLongToast(errorMessage);
						}
						
						@Override
						public void handleEmpty() {
							showProgressDialog("提交信息...");
						}
					});
				}
			}
		}
	}
}
