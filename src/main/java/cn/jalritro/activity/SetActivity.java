/*
 * Settings screen with three rows, logout, about and check-for-updates, plus the app's version
 * name. All three rows go to the single onClick. Logout goes through a non-cancelable action sheet
 * that wipes the stored session and restarts at login. About opens WebActivity with a title and an
 * address placed in params. Refresh asks VersionUtil to check a remote version file.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.AppManager;
import cn.jalritro.util.AppUtil;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.ToastUtil;
import cn.jalritro.util.VersionUtil;
import cn.jalritro.view.ActionSheetDialog;

/**
 * 设置
 *
 */
public class SetActivity extends BaseActivity{

	private View lLogout;
	private View lAbout;
	private View lRefresh;
	private TextView tvVersion;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        setTitleMessage("系统设置");
        setBackButton();
        
        // The row views are registered here; without these calls onClick never sees their ids.
        lLogout.setOnClickListener(this);
        lAbout.setOnClickListener(this);
        lRefresh.setOnClickListener(this);
        // The label shows AppUtil's version name for this context.
        tvVersion.setText(AppUtil.getVersionName(mContext));
    }
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.lLogout:
			
			ActionSheetDialog dialog = new ActionSheetDialog(mContext).builder()
					.setTitle("退出后不会删除任何历史数据，下次登录依然可以使用本账号。")
					.setCancelable(false)
					.setCanceledOnTouchOutside(false)
					.addSheetItem("退出登录",
							ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									// Logout clears the stored phone, password, token and current device,
									// plus the cached "lastdate", GPS coordinates and address. It
									// also sets auto-login to "0" before returning to the login
									// screen.
									SharedPreferencesUtil.putMobilePhone(null);
									SharedPreferencesUtil.putApiToken(null);
									SharedPreferencesUtil.putPassword(null);
									SharedPreferencesUtil.putAutoLogin("0");
									SharedPreferencesUtil.putString("currentDevice", null);
									SharedPreferencesUtil.putString("lastdate", null);
									SharedPreferencesUtil.putString("gpslat", null);
									SharedPreferencesUtil.putString("gpslon", null);
									SharedPreferencesUtil.putString("address", null);
									// Every activity is finished before LoginActivity starts, so
									// back cannot return to a logged-in screen.
									AppManager.getAppManager().finishAllActivity();
									startIntent(LoginActivity.class);
								}
					});
			dialog.show();
			
			break;
		case R.id.lAbout:
			// params is the inherited map that startIntent hands to WebActivity; "title" and
			// "href" are the keys used here.
			params.put("title", "关于爆表");
			params.put("href", "http://app.watchvendor.example/info");
			startIntent(WebActivity.class, params);
			break;
		case R.id.lRefresh:
			// The toast appears before the check starts, so the user gets feedback even while
			// VersionUtil is still working.
			ToastUtil.showShortToast("检查更新");
			VersionUtil.checkVersion(this, "http://app.watchvendor.example/download/androidversion.txt", true);
			break;
		default:
			break;
		}
	}
}
