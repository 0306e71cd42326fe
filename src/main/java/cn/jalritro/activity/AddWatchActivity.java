/*
 * Binds a watch to the current account. The user either opens SeriesActivity or scans a code with
 * MipcaActivityCapture, whose result under request code 100 supplies the imei posted to
 * "adddevice". The reply decides the next screen: an owner gets the deviceid saved and moves to
 * PairSuccessActivity, a non-owner sees a blocking notice, and a failure shows a toast.
 * HomeActivity.isMainAdd controls whether a logout button appears and whether the whole activity
 * stack or only this screen is closed.
 */
package cn.jalritro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.AppManager;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加设备
 */
public class AddWatchActivity extends BaseActivity {
	private TextView tvCode;
	private Button btnScan;
	String imei;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addwatch);
		setTitleMessage("添加手表");
		setBackButton();
		// Only when isMainAdd is false does the title bar offer logout: it clears the saved
		// password unless remember is "1", turns off auto-login, closes every activity and opens
		// LoginActivity.
		if (!HomeActivity.isMainAdd) {
			setTitleButton("退出", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!TextUtils.equals(SharedPreferencesUtil.getRemember(),
							"1")) {
						SharedPreferencesUtil.putPassword(null);
					}
					SharedPreferencesUtil.putAutoLogin("0");
					AppManager.getAppManager().finishAllActivity();
					startIntent(LoginActivity.class);
				}
			});
		}
		tvCode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tvCode:
			startIntent(SeriesActivity.class);
			break;
		case R.id.btnScan:
			startIntentForResult(MipcaActivityCapture.class, 100);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled scan, is ignored and nothing is
		// sent.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 100:
				// The scanned text is stored in imei before submit() because sendData reads it
				// from this field.
				imei = data.getExtras().getString("result");
				submit();
				break;
			}
		}
	}

	/**
	 * 提交信息
	 */
	private void submit() {
		send(new BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {
				params.put("imei", imei);
				return HttpUtil.post("adddevice", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);
				// On "ok", data is an object carrying ifowner and deviceid; otherwise data holds a
				// message string.
				if (TextUtils.equals("ok", jsonObject.getString("result"))) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					if (TextUtils.equals(dataObject.getString("ifowner"), "1")) {
						SharedPreferencesUtil.putString("deviceid",
								dataObject.getString("deviceid"));
						showShortToast("添加设备成功");
						// When opened from home, only this screen closes; otherwise every activity
						// is finished before PairSuccessActivity starts.
						if (!HomeActivity.isMainAdd) {
							AppManager.getAppManager().finishAllActivity();
						} else {
							finish();
						}
						startIntent(PairSuccessActivity.class);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								AddWatchActivity.this);
						builder.setMessage("您不是该设备的机主，请等待机主审核");
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle("提示");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										try {
											AppManager.getAppManager()
													.finishAllActivity();
											String devices = SharedPreferencesUtil
													.getString("devices");
											// A stored list that parses to an empty JSON array
											// reopens this screen; an empty string or a list with
											// entries goes to MainActivity. A parse error is only
											// printed, leaving no screen started after every
											// activity was finished.
											if (!TextUtils.isEmpty(devices)
													&& new JSONArray(devices)
															.length() == 0) {
												startIntent(AddWatchActivity.class);
											} else {
												startIntent(MainActivity.class);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
						// Not cancelable, so the user must press the button and the routing above
						// always runs.
						builder.setCancelable(false);
						builder.create().show();
					}
				} else {
					String data = jsonObject.getString("data");
					// A blank message falls back to a default failure text.
					if (TextUtils.isEmpty(data)) {
						data = "添加设备失败！";
						showLongToast(data);
					} else {
						showLongToast(data);
					}
				}
			}

			@Override
			public void handleError(String errorMessage) {
				closeProgressDialog();
				showLongToast(errorMessage);
			}

			@Override
			public void handleEmpty() {
				// Shows the progress dialog that handleSuccess and handleError both close.
				showProgressDialog("提交信息...");
			}
		});
	}
}
