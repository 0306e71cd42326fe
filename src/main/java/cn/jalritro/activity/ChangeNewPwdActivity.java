/*
 * Sets a new password for the phone number and auth code passed in the launching intent's extras
 * "mobilephone" and "authcode". changePwd checks the two entries, hashes the password with Md5 and
 * posts it to "updateuserpwd" in the background through send. On success every activity is
 * finished and the login screen is started; on failure the server's code is turned into a message.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jalritro.R;
import cn.jalritro.util.AppManager;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.Md5;
import cn.jalritro.util.ToastUtil;

import org.json.JSONObject;

/**
 * 设置新密码
 * */
public class ChangeNewPwdActivity extends BaseActivity {
	private EditText edtPwd;
	private EditText edtRePwd;
	private Button btnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changenewpwd);
		setTitleMessage("修改密码");
		setBackButton();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnSubmit: // 提交

			changePwd();

			break;
		}
	}

	private void changePwd() {
		if (!validate(new EditText[] { edtPwd, edtRePwd })) {
			return;
		}

		// The inputs are trimmed, so leading or trailing spaces count toward neither the length
		// nor the comparison.
		String pwd = edtPwd.getText().toString().trim();
		String repwd = edtRePwd.getText().toString().trim();

		
		 if(TextUtils.isEmpty(pwd)){ 
			 showShortToast("密码不能为空"); 
			 return; }
		 
		 if(TextUtils.isEmpty(repwd)){ showShortToast("重复密码不能为空"); return; }
		 
		  if(!TextUtils.equals(pwd, repwd)){ showShortToast("两次输入密码不一致！");
		  return; }
		

		// This runs after the match test, so a 5-character password typed twice is rejected here.
		// The length counts characters of the trimmed text.
		if (pwd.length() < 6 || pwd.length() > 20) { // 6~20 位之间
			ToastUtil.showShortToast("密码长度必须在6-20位之间");
			return;
		}

		// Only the MD5 digest is put into the request; the plain password is not sent.
		final String password = Md5.md5(pwd);

		send(new BaseThreadCallBack() {

			@Override
			public String sendData() throws Exception {

				params.put("mobilephone", getIntent().getStringExtra("mobilephone"));// 手机号
				params.put("authcode", getIntent().getStringExtra("authcode")); // 验证码
				params.put("pwd_md5", password);
				return HttpUtil.post("updateuserpwd", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();

				JSONObject jsonObject = new JSONObject(result);
				if (TextUtils.equals("ok", jsonObject.getString("result"))) {// 返回正确
					showShortToast("修改密码成功");
					AppManager.getAppManager().finishAllActivity();
					startIntent(LoginActivity.class);
				} else {
					String message = jsonObject.getString("message");
					String content = "修改密码失败！";
					// Codes 5014, 5015 and 5016 get specific messages; any other code keeps the
					// generic one.
					if (TextUtils.equals(message, "5014")) {
						content = "验证码和手机密码不匹配";
					} else if (TextUtils.equals(message, "5015")) {
						content = "用户不存在";
					} else if (TextUtils.equals(message, "5016")) {
						content = "更新失败";
					}
					showLongToast(content);
				}
			}

			@Override
			public void handleError(String message) {
				showLongToast(message);
				closeProgressDialog();
			}

			@Override
			public void handleEmpty() {
				showProgressDialog("提交数据...");
			}
		});
	}
}
