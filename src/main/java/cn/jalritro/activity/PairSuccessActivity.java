/*
 * Confirmation screen after pairing: on OK, the newly added device becomes the current one and the
 * app restarts at MainActivity.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.jalritro.R;
import cn.jalritro.util.AppManager;
import cn.jalritro.util.SharedPreferencesUtil;

/**
 * 配对成功：刚添加的设备成为当前设备，然后进入主页
 */
public class PairSuccessActivity extends BaseActivity {
	/**
	 * Clicks reach onClick because BaseActivity wires every bound Button.
	 */
	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairsuccess);
		setTitleMessage("配对成功");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnOk) {
			// The id stored under "deviceid" is copied to "currentDevice". Then every open screen
			// closes, so MainActivity starts alone.
			SharedPreferencesUtil.putString("currentDevice", SharedPreferencesUtil.getString("deviceid"));
			AppManager.getAppManager().finishAllActivity();
			startIntent(MainActivity.class);
		}
	}
}
