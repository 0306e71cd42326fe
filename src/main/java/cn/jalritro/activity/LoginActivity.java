/*
 * Runs the login screen. It fills the form from stored preferences and can log in automatically.
 * It posts the phone number, an MD5 password digest, device details and the last known location to
 * the "login" endpoint through the base class's send callback. On an "ok" reply it saves the
 * token, profile, devices and location to preferences, closes every activity and opens either the
 * watch-adding screen or the main screen. It also sets up the WeChat SDK and shows a dialog for
 * payment responses. The location arrives through a callback into mLocation, and login reads it
 * only when it builds the request.
 */
package cn.jalritro.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.AppManager;
import cn.jalritro.util.AppUtil;
import cn.jalritro.util.BaiduMapUtil;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.LogUtil;
import cn.jalritro.util.Md5;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.view.ClearEditText;

import com.baidu.location.BDLocation;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Date;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements IWXAPIEventHandler {
	private Button btnLogin,btnRegister;
	private ClearEditText edtUsername,edtPassword;
	private ImageView ivAutoLogin,ivRemember;
	private View lAutoLogin,lRemember;
	private TextView tvForgot;
	/**
	 * Holds the last location from the Baidu callback. While it is null, login sends no "address"
	 * parameter.
	 */
	private BDLocation mLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTitleMessage("登录");
		tvForgot.setOnClickListener(this);
		lAutoLogin.setOnClickListener(this);
		lRemember.setOnClickListener(this);
		// The callback only overwrites mLocation, so a login started before it fires goes out
		// without an address.
		BaiduMapUtil.start(mContext, new BaiduMapUtil.CallBack() {
			@Override
			public void callBack(BDLocation location) {
				mLocation=location;
			}
		});
		// The form is filled whatever the remember flag says, and the password field receives the
		// stored digest rather than plain text.
		edtUsername.setText(SharedPreferencesUtil.getMobilePhone());
		edtPassword.setText(SharedPreferencesUtil.getPassword());
		// Auto-login counts only when remember is "1". With remember "0" the form just waits for a
		// tap.
		if(TextUtils.equals(SharedPreferencesUtil.getRemember(), "1")){
			ivRemember.setImageResource(R.drawable.icon_login_pgg);
			if(TextUtils.equals(SharedPreferencesUtil.getAutoLogin(), "1")){
				ivAutoLogin.setImageResource(R.drawable.icon_login_pgg);
				edtUsername.setText(SharedPreferencesUtil.getMobilePhone());
				edtPassword.setText(SharedPreferencesUtil.getPassword());
				login();	
			}
		}
		//微信支付
				msgApi = WXAPIFactory.createWXAPI(this.getApplicationContext(), null);
			    // 将该app注册到微信
			    msgApi.registerApp("YOUR_WX_APP_ID");
	}
	/**
	 * Created at the end of onCreate, so pay() can send through it only after that has run.
	 */
	IWXAPI msgApi = null;
	/**
	 * Fills a PayReq with fixed fields and sends it. The timeStamp is milliseconds since the
	 * epoch, taken from Date.getTime().
	 */
	private void pay() {
		PayReq request = new PayReq();
		LogUtil.error("request");
		request.appId = "YOUR_WX_APP_ID";
		request.partnerId = "YOUR_PARTNER_ID";
		request.prepayId = "YOUR_PREPAY_ID";
		request.packageValue = "Sign=WXPay";
		LogUtil.error("request=" + request);
		request.nonceStr = "1101000000140429eb40476f8896f4c9";
		request.timeStamp = String.valueOf(new Date().getTime());
		request.sign = "YOUR_SIGN";
		LogUtil.error("request=" + request);
		msgApi.sendReq(request);
		LogUtil.error("sendReq=" + request);
	}
	//接收微信付款
	@Override
    public void onReq(BaseReq baseReq) {

    }

	   @Override
	    public void onResp(BaseResp baseResp) {
		   // Every response's error code is logged, but only type 5 responses open the result
		   // dialog.
		   LogUtil.error("onPayFinish, errCode = " + baseResp.errCode);

	        // 5: WeChat pay command
	        if(baseResp.getType() == 5){
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle("提示");
	            builder.setMessage("微信支付结果：" + baseResp.errStr +";code=" + String.valueOf(baseResp.errCode));
	            builder.show();
	        }
	    }
	    
	    
	    
	    
	@Override
	public void onClick(View v) {
		// The base class's click handling runs before the ids below are checked.
		super.onClick(v);
		int id = v.getId();
		if (id==R.id.btnRegister) {	
			startIntent(RegisterActivity.class);
		}else if (id == R.id.btnLogin) {
			login();			
		}else if (id == R.id.tvForgot) {
			startIntent(ForgetActivity.class);
		}else if (id == R.id.lAutoLogin) {
			// Any stored value other than "1", unset included, counts as off, so the first tap
			// stores "1" and shows the checked icon.
			if(TextUtils.equals(SharedPreferencesUtil.getAutoLogin(), "1")){
				SharedPreferencesUtil.putAutoLogin("0");
				ivAutoLogin.setImageResource(R.drawable.icon_login_pgg_none);
			}else{
				SharedPreferencesUtil.putAutoLogin("1");
				ivAutoLogin.setImageResource(R.drawable.icon_login_pgg);
			}
		}else if (id == R.id.lRemember) {
			// Turning remember off leaves the saved password in place until the next successful
			// login overwrites it with null.
			if(TextUtils.equals(SharedPreferencesUtil.getRemember(), "1")){
				SharedPreferencesUtil.putRemember("0");
				ivRemember.setImageResource(R.drawable.icon_login_pgg_none);
			}else{
				SharedPreferencesUtil.putRemember("1");
				ivRemember.setImageResource(R.drawable.icon_login_pgg);
			}
		}
	}
	@SuppressLint("NewApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// A back press while the progress dialog is up only closes the dialog and returns
				// false, so the activity stays open.
				if (progressDialog != null && progressDialog.isShowing()) {
					closeProgressDialog();
				} else {
					result = super.dispatchKeyEvent(event);
				}
			} else {
				result = super.dispatchKeyEvent(event);
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}
	private void login() {
		// The base validate runs first. The trim and the empty checks below also reject input made
		// only of spaces.
		if(!validate(new EditText[]{edtUsername,edtPassword})){
			return;
		}
		final String phone = edtUsername.getText().toString().trim();
		final String password = edtPassword.getText().toString().trim();
		
		if(TextUtils.isEmpty(phone)){
			showShortToast("用户账号不能为空");
			return;
		}else if(TextUtils.isEmpty(password)){
			showShortToast("密码不能为空");
			return;
		}
		// A remembered password is kept as its digest, which the form then holds as it is.
		final String pwd = TextUtils.equals(password, SharedPreferencesUtil.getPassword()) ? password : Md5.md5(password);
		// handleEmpty shows the progress dialog, and handleSuccess only acts while that dialog is
		// still showing.
		send(new BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {
				params.put("mobilephone", phone);
				params.put("pwd_md5", pwd);
				// The fields are model, release, package, version name, manufacturer and IMEI,
				// joined with "|", e.g. "ModelX|9|cn.jalritro|1.2|MakerY|123456789012345".
				String clientinfo = "";
				clientinfo += android.os.Build.MODEL;
				clientinfo += "|";
				clientinfo += android.os.Build.VERSION.RELEASE;
				clientinfo += "|";
				clientinfo += LoginActivity.this.getPackageName();
				clientinfo += "|";
				clientinfo += AppUtil.getVersionName(mContext);
				clientinfo += "|";
				clientinfo += android.os.Build.MANUFACTURER;
				clientinfo += "|";
				clientinfo += AppUtil.getIMEI(LoginActivity.this);
				params.put("clientinfo", clientinfo);
				if (mLocation != null) {
					params.put("address", mLocation.getAddrStr());
				}
				// The IMEI that ends clientinfo is also sent alone as clientkey.
				params.put("clientkey", AppUtil.getIMEI(LoginActivity.this));
				LogUtil.error("clientkey="+AppUtil.getIMEI(LoginActivity.this));
				return HttpUtil.post("login",params);
			}
			@SuppressLint("NewApi")
			@Override
			public void handleSuccess(String result) throws Exception {
				// If the user dismissed the dialog with back, the reply is dropped here and
				// nothing is saved.
				if(progressDialog.isShowing()){
					closeProgressDialog();
					JSONObject jsonObject = new JSONObject(result);
					if(TextUtils.equals("ok", jsonObject.getString("result"))){
						showShortToast("登录成功");
						JSONObject dataObject = jsonObject.getJSONObject("data");
						if(TextUtils.equals(SharedPreferencesUtil.getRemember(), "1")){
							// pwd is always a digest, either freshly hashed or the remembered one,
							// so plain text is never stored.
							SharedPreferencesUtil.putPassword(pwd);
						} else {
							SharedPreferencesUtil.putPassword(null);
						}
						SharedPreferencesUtil.putApiToken(dataObject.getString("api_token"));
						SharedPreferencesUtil.putUsername(dataObject.getString("username"));
						SharedPreferencesUtil.putUserImgUrl(dataObject.getString("userimgurl"));
						SharedPreferencesUtil.putMobilePhone(phone);
						SharedPreferencesUtil.putInfo(result);
						SharedPreferencesUtil.putString("devices", dataObject.getString("devices"));
						SharedPreferencesUtil.putString("care", dataObject.getString("care"));
						SharedPreferencesUtil.putString("location", dataObject.getString("location"));
						SharedPreferencesUtil.putString("ifnewclient", dataObject.getString("ifnewclient"));
						
						// "location" holds JSON inside a string and is parsed a second time. A
						// missing maplat, maplon or address makes getString throw, and the
						// exception leaves handleSuccess after the earlier values are already
						// saved.
						JSONObject locationObject=new JSONObject(dataObject.getString("location"));
						String lat = locationObject.getString("maplat");
						String lon = locationObject.getString("maplon");
						String address = locationObject.getString("address");
						SharedPreferencesUtil.putString("gpslat", lat);
						SharedPreferencesUtil.putString("gpslon", lon);
						SharedPreferencesUtil.putString("address", address);
						SharedPreferencesUtil.putString("step", dataObject.getString("step"));
						SharedPreferencesUtil.putString("heart", dataObject.getString("heart"));
						
						// Every activity tracked by AppManager is finished before the next screen
						// starts, so back cannot return to login.
						AppManager.getAppManager().finishAllActivity();
						// The startsWith check means getJSONArray is called only on a value that
						// looks like an array. "[]" opens AddWatchActivity, while "[{...}]" or a
						// non-array string opens MainActivity.
						if(dataObject.getString("devices").startsWith("[") && dataObject.getJSONArray("devices").length()==0){
							startIntent(AddWatchActivity.class);
						}else{
							// params still holds the login fields, so it is cleared and
							// MainActivity gets only isLogin.
							params.clear();
							params.put("isLogin", true);
							startIntent(MainActivity.class,params);										
						}
					}else{
						String message = jsonObject.getString("message");
						// Codes 4001 to 4005 get their own text, and any other code keeps the
						// default failure text.
						String content="登录失败！";
						if(TextUtils.equals(message, "4001")){
							content="成功";
						}else if(TextUtils.equals(message, "4002")){
							content="用户登录失败，请确认登录信息";
						}else if(TextUtils.equals(message, "4003")){
							content="用户未激活";
						}else if(TextUtils.equals(message, "4004")){
							content="密码不正确";
						}else if(TextUtils.equals(message, "4005")){
							content="更新用户失败";
						}
						
						showLongToast(content);
					}

				}
			}
			
			@Override
			public void handleError(String errorMessage) {
				// Closing the dialog here lets the user try again.
				showLongToast(errorMessage);
				closeProgressDialog();
			}
			
			@Override
			public void handleEmpty() {
				showProgressDialog("提交数据...");				
			}
		});
	}
}
