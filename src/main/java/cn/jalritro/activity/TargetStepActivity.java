/*
 * Edits the target step count of the device held in HomeActivity.currentDevice. It checks the
 * input, then posts deviceid and targetsteps to the platform's updatedevice call through
 * BaseActivity.send. On result "ok" it updates the cached device and sets HomeActivity.isHome
 * before closing; a message of 1001 sends the user back to login instead.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jalritro.R;
import cn.jalritro.util.HttpUtil;

import org.json.JSONObject;

/**
 * 目标步数：保存到平台，并设到当前设备上
 */
public class TargetStepActivity extends BaseActivity {
	private EditText edtTargetStep;
	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_targetstep);
		setTitleMessage("目标步数");
		setBackButton();
		// currentDevice must already have been loaded by HomeActivity, or this line throws.
		edtTargetStep.setText(HomeActivity.currentDevice.getTargetsteps());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the OK button submits. validate rejects emoji before the empty check runs.
		if (v.getId() != R.id.btnOk || !validate(new EditText[] { edtTargetStep }))
			return;
		// Trimmed, so a field holding only spaces counts as empty.
		final String targetsteps = edtTargetStep.getText().toString().trim();
		if (TextUtils.isEmpty(targetsteps)) {
			showShortToast("请输入目标步数");
			return;
		}
		send(new BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {
				params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
				params.put("targetsteps", targetsteps);
				return HttpUtil.post("updatedevice", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				// Closed first, so the dialog goes away on every outcome, relogin included.
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);
				if (isRelogin(jsonObject.getString("message")))
					return;
				if (TextUtils.equals("ok", jsonObject.getString("result"))) {
					showShortToast("设置目标步数成功");
					HomeActivity.currentDevice.setTargetsteps(targetsteps);
					HomeActivity.isHome = true;
					finish();
				} else {
					showLongToast("设置目标步数失败");
				}
			}

			@Override
			public void handleError(String errorMessage) {
				closeProgressDialog();
				showLongToast(errorMessage);
			}

			@Override
			public void handleEmpty() {
				showProgressDialog("提交数据...");
			}
		});
	}
}
