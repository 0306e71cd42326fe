/*
 * Registers a new account by phone number, SMS code and password, and shows the service terms in
 * an embedded WebView. All clicks arrive in onClick. The terms image toggles isTongYi and the
 * terms text opens WebActivity. The code button posts the phone number to "authcode", and the
 * register button posts phone, code and hashed password to "registration". After a code is sent,
 * TimeRunnable runs a 60-second countdown on baseHandler that keeps the code button and phone
 * field disabled until it ends.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.AppManager;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.Md5;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.ToastUtil;

import org.json.JSONObject;

/**
 * 注册
 * 
 */
public class RegisterActivity extends BaseActivity {

	private WebView webView;
	private ProgressBar progressBar;
	private EditText edtPhone, edtPassword,edtCode;
	private Button btnRegister,btnCode;
	private View lTiaoKuan;
	private ImageView ivTiaokuan;
	private TextView tvTiaokuan;
	/**
	 * Agreement flag. It starts true, so the terms count as accepted until the image is tapped,
	 * and registration is refused while it is false.
	 */
	private boolean isTongYi = true;
	/**
	 * Seconds left before a new code can be requested. TimeRunnable counts it down from 60 and
	 * sets it back to 60 when it reaches 0.
	 */
	private int time = 60;
	private TimeRunnable timeRunnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setTitleMessage("注册");
		setBackButton();
		setTitleButton("登录", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startIntent(LoginActivity.class);
				finish();
			}
		});
		
		// Html.fromHtml turns the u tag into an underline span, so the label reads as a link to
		// the terms page.
		tvTiaokuan.setText(Html.fromHtml("<u>我已阅读并同意用户服务条款</u>"));
		
		ivTiaokuan.setOnClickListener(this);
		tvTiaokuan.setOnClickListener(this);
		
		// A single instance is kept so the countdown can repost the same Runnable each second.
		timeRunnable = new TimeRunnable();
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView.loadUrl("http://app.vendor.example/statements");
		webView.getSettings().setJavaScriptEnabled(true);
		// Returning true after loading the URL in the same view keeps followed links inside this
		// WebView instead of handing them to another app.
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			// The bar is visible while a page loads and hidden once progress reaches 100.
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.GONE);
				}
				progressBar.setProgress(newProgress);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// This check is not chained to the ones below, so after a toggle the id is tested again
		// but matches none of them.
		if(v.getId()==R.id.ivTiaokuan){
			isTongYi = !isTongYi;
			if(isTongYi)
				ivTiaokuan.setImageResource(R.drawable.icon_login_pgg);
			else
				ivTiaokuan.setImageResource(R.drawable.icon_login_pgg_none);
		}
		if(v.getId()==R.id.tvTiaokuan){
			params.put("title", "用户服务条款");
			params.put("href",  "http://app.vendor.example/statements");
			startIntent(WebActivity.class, params);
		}else if(v.getId() == R.id.btnRegister){
			// Checks run in order and stop at the first failure with a toast: agreement, then
			// validate on the three fields, then the trimmed phone, a code of exactly 6
			// characters, and a password of 6 to 20 characters. So a 5-character password fails
			// and a 20-character one passes.
			if(!isTongYi){
				ToastUtil.showShortToast("请先同意服务条款!");
				return;
			}
			if(!validate(new EditText[]{edtPhone,edtCode,edtPassword}))
				return;
			final String phone = edtPhone.getText().toString().trim();
			if(TextUtils.isEmpty(phone)){
				ToastUtil.showShortToast("请输入手机号码!");
				return;
			}
			final String code = edtCode.getText().toString().trim();
			if(TextUtils.isEmpty(code)){
				ToastUtil.showShortToast("请输入短信验证码!");
				return;
			}
			if(code.length()!=6){
				ToastUtil.showShortToast("短信验证码长度必须为6位!");
				return;
			}
			final String password = edtPassword.getText().toString().trim();
			if(TextUtils.isEmpty(password)){
				ToastUtil.showShortToast("请输入密码!");
				return;
			}
			if(password.length()<6 || password.length() > 20){
				ToastUtil.showShortToast("密码长度必须在6-20位之间");
				return;
			}
			send(new BaseActivity.BaseThreadCallBack() {

				@Override
				public String sendData() throws Exception {
					params.put("mobilephone", phone);
					// Only the MD5 digest of the password goes into the request, under pwd_md5.
					params.put("pwd_md5", Md5.md5(password));
					params.put("authcode", code);
					return HttpUtil.post("registration", params);
				}

				@Override
				public void handleSuccess(String result) throws Exception {
					JSONObject jsonObject = new JSONObject(result);
					if(TextUtils.equals("ok", jsonObject.getString("result"))){
						showShortToast("注册成功");
						// The token from data is saved and the device list is reset to an empty
						// JSON array. Only then is every tracked activity finished and
						// AddWatchActivity started as the next screen.
						SharedPreferencesUtil.putApiToken(jsonObject.getJSONObject("data").getString("api_token"));
						SharedPreferencesUtil.putString("devices", "[]");
						AppManager.getAppManager().finishAllActivity();
						startIntent(AddWatchActivity.class);
					}else {
						// Known message codes map to specific texts, and any other code keeps the
						// default failure text.
						String message = jsonObject.getString("message");
						String content = "注册失败！";
						if(TextUtils.equals(message, "3001")){
							content = "注册成功";
						}else if(TextUtils.equals(message, "3002")){
							content = "验证码不正确";
						}else if(TextUtils.equals(message, "3003")){
							content = "用户已经存在";
						}else if(TextUtils.equals(message, "3004")){
							content = "注册用户失败";
						}
						showLongToast(content);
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
		}else if(v.getId()==R.id.btnCode){
			final String phone = edtPhone.getText().toString().trim();
			if(TextUtils.isEmpty(phone)){
				ToastUtil.showShortToast("请输入手机号码!");
				return;
			}
			send(new BaseActivity.BaseThreadCallBack() {

				@Override
				public String sendData() throws Exception {
					params.put("mobilephone", phone);
					return HttpUtil.post("authcode", params);
				}

				@Override
				public void handleSuccess(String result) throws Exception {
					JSONObject jsonObject = new JSONObject(result);
					if(TextUtils.equals("ok", jsonObject.getString("result"))){
						showShortToast("发送验证码成功");
						// Both views stay disabled so the number can't change and no second code
						// can be requested until TimeRunnable re-enables them.
						btnCode.setEnabled(false);
						edtPhone.setEnabled(false);
						baseHandler.post(timeRunnable);
					}else {
						String message = jsonObject.getString("message");
						String content = "发送验证码失败";
						if(TextUtils.equals(message, "2001")){
							content = "成功";
						}else if(TextUtils.equals(message, "2002")){
							content = "验证码为空";
						}else if(TextUtils.equals(message, "2003")){
							content = "短信数量超额";
						}else if(TextUtils.equals(message, "2004")){
							content = "用户已存在";
						}else if(TextUtils.equals(message, "2005")){
							content = "发送短信失败";
						}else if(TextUtils.equals(message, "2006")){
							content = "更新用户失败";
						}else if(TextUtils.equals(message, "2007")){
							content = "手机号码格式不对";
						}else if(TextUtils.equals(message, "2008")){
							content = "用户不存在";
						}
						showLongToast(content);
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
	
	class TimeRunnable implements Runnable{
		@Override
		public void run() {
			// Posted once per second. Starting from 60, the button shows 60 down to 1 over sixty
			// runs. The next run, about a minute after the first, restores the button text,
			// re-enables both views and resets time for the next send.
			if(time>0){
				btnCode.setText(time+"秒");
				time--;
				baseHandler.postDelayed(timeRunnable, 1000);
			}else{
				btnCode.setText("重发验证码");
				btnCode.setEnabled(true);
				edtPhone.setEnabled(true);
				time = 60;
			}
		}
	}
}
