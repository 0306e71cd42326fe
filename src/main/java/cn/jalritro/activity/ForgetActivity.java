/*
 * Runs the first step of password recovery: the user requests an SMS code for a phone number, then
 * submits phone and code to move on to ChangeNewPwdActivity. The code request goes through send
 * with a callback whose handleSuccess locks the phone field and code button and starts
 * TimeRunnable. TimeRunnable ticks once a second on baseHandler until the shared countdown field
 * time reaches zero, then unlocks both controls.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jalritro.R;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.ToastUtil;

import org.json.JSONObject;

public class ForgetActivity extends BaseActivity {

	private EditText edtPhone;
	private EditText edtCode;
	private Button btnCode;
	private Button btnNext;

	/**
	 * Countdown seconds shared by TimeRunnable and every request; reset to 60 only when a
	 * countdown finishes.
	 */
	private int time = 60;
	private TimeRunnable timeRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		setTitleMessage("忘记密码");
		setBackButton();
		setTitleButton("登录", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startIntent(LoginActivity.class);
				finish();
			}
		});
		// A single instance is reused, so each tick reposts the same object and all ticks read and
		// write the same time field.
		timeRunnable = new TimeRunnable();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnNext) {
			if (validate(new EditText[] { edtPhone, edtCode })) {
				final String phone = edtPhone.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					ToastUtil.showShortToast("请输入手机号码!");
					return;
				}
				String code = edtCode.getText().toString().trim();
				if (TextUtils.isEmpty(code)) {
					ToastUtil.showShortToast("请输入短信验证码!");
					return;
				}
				// Only the length is checked here; phone and code are handed on to
				// ChangeNewPwdActivity in params.
				if (code.length() != 6) {
					ToastUtil.showShortToast("短信验证码长度必须为6位!");
					return;
				}

				params.put("mobilephone", phone);
				params.put("authcode", code);
				startIntent(ChangeNewPwdActivity.class, params);

			}
		} else if (v.getId() == R.id.btnCode) {
			final String phone = edtPhone.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				ToastUtil.showShortToast("请输入手机号码!");
				return;
			}
			send(new BaseThreadCallBack() {

				@Override
				public String sendData() throws Exception {

					params.put("mobilephone", phone);
					params.put("checkuser", 0);
					return HttpUtil.post("authcode", params);
				}

				@Override
				public void handleEmpty() {

				}

				@Override
				public void handleError(String errorMessage) {
					showLongToast(errorMessage);
				}

				@Override
				public void handleSuccess(String result) throws Exception {

					JSONObject jsonObject = new JSONObject(result);
					if (TextUtils.equals("ok", jsonObject.getString("result"))) {
						showShortToast("发送验证码成功");
						// Disabling the button and phone field until the countdown ends stops a
						// second request or a change of number while the countdown runs.
						btnCode.setEnabled(false);
						edtPhone.setEnabled(false);
						baseHandler.post(timeRunnable);
					} else {
						String message = jsonObject.getString("message");
						String msg = "发送验证码失败";
						// The message field is matched against fixed code strings; any value not
						// listed keeps the default failure text.
						if (TextUtils.equals(message, "2001")) {
							msg = "成功";
						} else if (TextUtils.equals(message, "2002")) {
							msg = "验证码为空";
						} else if (TextUtils.equals(message, "2003")) {
							msg = "短信数量超额";
						} else if (TextUtils.equals(message, "2004")) {
							msg = "用户已存在";
						} else if (TextUtils.equals(message, "2005")) {
							msg = "发送短信失败";
						} else if (TextUtils.equals(message, "2006")) {
							msg = "更新用户失败";
						} else if (TextUtils.equals(message, "2007")) {
							msg = "手机号码格式不对";
						} else if (TextUtils.equals(message, "2008")) {
							msg = "用户不存在";
						}

						showLongToast(msg);
					}

				}
			});

		}

	}

	class TimeRunnable implements Runnable {

		@Override
		public void run() {
			// Each tick shows the remaining seconds and reposts itself after 1000 ms. Starting
			// from 60 the button reads 60秒, 59秒 … 1秒, and the 61st run, about 60 s later, finds
			// time at 0.
			if (time > 0) {
				btnCode.setText(new StringBuilder(time + "").append("秒")
						.toString());
				time--;
				baseHandler.postDelayed(timeRunnable, 1000);
			} else {
				// Restores the controls and resets time so the next successful send starts a full
				// 60-second countdown.
				btnCode.setText("重发验证码");
				btnCode.setEnabled(true);
				edtPhone.setEnabled(true);
				time = 60;

			}
		}
	}

}
