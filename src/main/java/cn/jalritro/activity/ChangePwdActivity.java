/*
 * Changes the logged-in user's password after checking the old one against the digest kept by
 * SharedPreferencesUtil. changePwd runs its checks in order and stops at the first failure with a
 * toast: empty fields, matching new entries, 6 to 20 characters, new differs from old, then old
 * digest matches. Only the MD5 digests are posted to "updateuseroldpwd". On success the new digest
 * replaces the stored one and the screen closes.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jalritro.R;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.Md5;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.ToastUtil;

import org.json.JSONObject;

/**
 * 修改密码
 * */
public class ChangePwdActivity extends BaseActivity {
	private EditText edtOldPwd;
	private EditText edtNewPwd;
	private EditText edtReNewPwd;
	private Button btnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepwd);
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

		if (!validate(new EditText[] { edtOldPwd, edtNewPwd, edtReNewPwd })) {
			return;
		}

		String oldPwd = edtOldPwd.getText().toString().trim();
		String newPwd = edtNewPwd.getText().toString().trim();
		String reNewPwd = edtReNewPwd.getText().toString().trim();

		// 进行判定

		if (TextUtils.isEmpty(oldPwd)) {
			showShortToast("旧密码不能为空");
			return;
		}

		if (TextUtils.isEmpty(newPwd)) {
			showShortToast("新密码不能为空");
			return;
		}

		if (TextUtils.isEmpty(reNewPwd)) {
			showShortToast("重复密码不能为空");
			return;
		}

		if (!TextUtils.equals(newPwd, reNewPwd)) {
			showShortToast("两次新密码输入不一致");
			return;
		}

		if (newPwd.length() < 6 || newPwd.length() > 20) { // 6~20 位之间
			ToastUtil.showShortToast("密码长度必须在6-20位之间");
			return;
		}

		// Compares the trimmed plain text, so this check needs no hashing.
		if (TextUtils.equals(newPwd, oldPwd)) {
			showShortToast("新密码和原密码不能一样");
			return;
		}

		// The stored value is a digest, so the typed old password is hashed before comparing. A
		// mismatch stops here and no request is made.
		if (!TextUtils.equals(Md5.md5(oldPwd), SharedPreferencesUtil.getPassword())) { // 与本地保存的密码（摘要）比较
			// 如果不一致则报错
			showShortToast("原密码错误");
			return;
		}

		final String oldPassword = Md5.md5(oldPwd);
		final String password = Md5.md5(newPwd);

		// 以下开始的是操作内容，获取信息，发送到服务器

		send(new BaseThreadCallBack() {

			@Override
			public String sendData() throws Exception {
				params.put("oldpwd_md5", oldPassword);
				params.put("pwd_md5", password);
				return HttpUtil.post("updateuseroldpwd", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);
				if (TextUtils.equals("ok", jsonObject.getString("result"))) {// 返回正确
					showShortToast("修改密码成功");
					// The new digest is stored only after the server accepts it, so a failed
					// request leaves the local digest matching the old password.
					SharedPreferencesUtil.putPassword(password);
					finish();
				} else {
					String message = jsonObject.getString("message");
					String content = "修改密码失败！";
					// Codes 5015 and 5017 get specific messages; any other code shows the generic
					// failure.
					if (TextUtils.equals(message, "5015")) {
						content = "用户不存在";
					} else if (TextUtils.equals(message, "5017")) {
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
