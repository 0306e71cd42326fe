/*
 * Shows the advanced-settings menu for the device held in HomeActivity.currentDevice and routes
 * each row's click to its screen. Three rows (target step, wearer info, remove love) open only
 * when the device's ifowner value is "1". The reply row does the opposite and opens only for
 * non-owners.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.jalritro.R;

public class HighSetActivity extends BaseActivity {

	private View lTargetStep, lDeviceInfo, lWearerInfo, lRemoveLove, lReply;
	private TextView tvTargetStep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_highset);
		setTitleMessage("高级设置");
		setBackButton();

		lTargetStep.setOnClickListener(this);
		lDeviceInfo.setOnClickListener(this);
		lWearerInfo.setOnClickListener(this);
		lRemoveLove.setOnClickListener(this);
		lReply.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This is read on each resume rather than once in onCreate, so the label reflects
		// currentDevice whenever the screen returns to view. An empty or null value shows 10000
		// instead.
		String targetSteps = HomeActivity.currentDevice.getTargetsteps();
		if (!TextUtils.isEmpty(targetSteps)) {
			tvTargetStep.setText(HomeActivity.currentDevice.getTargetsteps());
		} else {
			tvTargetStep.setText("10000");
		}
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.lTargetStep) {
			if (TextUtils.equals(HomeActivity.currentDevice.getIfowner(),
					"1")) {// 是机主
				startIntent(TargetStepActivity.class);
			} else {
				showLongToast("您不是该暴表机主，没有权限！");
			}
		} else if (v.getId() == R.id.lDeviceInfo) {
			// Device info is the only row opened without checking ownership.
			startIntent(ChangeDeviceInfoActivity.class);
		} else if (v.getId() == R.id.lWearerInfo) {

			if (TextUtils.equals(HomeActivity.currentDevice.getIfowner(),
					"1")) {// 是机主
				startIntent(WearerInfoActivity.class);
			} else {
				showLongToast("您不是该暴表机主，没有权限！");
			}

		} else if (v.getId() == R.id.lRemoveLove) {
			if (TextUtils.equals(HomeActivity.currentDevice.getIfowner(),
					"1")) {// 是机主
				startIntent(RemoveLoveActivity.class);
			} else {
				showLongToast("您不是该暴表机主，没有权限！");
			}

		} else if (v.getId() == R.id.lReply) {
			// Inverse of the checks above: owners are told they need not apply, and only
			// non-owners reach ReplyOwnerActivity.
			if (TextUtils.equals(HomeActivity.currentDevice.getIfowner(),
					"1")) {
				showLongToast("您已是该暴表的机主，不必申请!");
			} else {
				startIntent(ReplyOwnerActivity.class);
			}

		}
	}

}
