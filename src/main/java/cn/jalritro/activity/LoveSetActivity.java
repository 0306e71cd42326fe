/*
 * Shows three on/off switches whose states are kept in SharedPreferencesUtil, plus an SOS row.
 * onCreate paints each switch image from its stored flag. onClick flips the stored flag for the
 * tapped switch and then repaints it, so the preference, not the image, holds the real state. The
 * SOS row only shows a long toast.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.jalritro.R;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.ToastUtil;

public class LoveSetActivity extends BaseActivity {

	private ImageView ivSwitch1;
	private ImageView ivSwitch2;
	private ImageView ivSwitch3;

	private View lSos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loveset);

		setTitleMessage("关爱设置");
		setBackButton();

		// The activity itself is the click listener for all four views, and onClick tells them
		// apart by view id.
		ivSwitch1.setOnClickListener(this);
		ivSwitch2.setOnClickListener(this);
		ivSwitch3.setOnClickListener(this);
		lSos.setOnClickListener(this);

		// 读取开关状态
		boolean flag1 = SharedPreferencesUtil.getLoveSetSwitch1();
		// The image mirrors the stored flag: true gives switch_on and false gives switch_off. The
		// other two switches follow the same pattern.
		if (flag1) {
			ivSwitch1.setImageResource(R.drawable.switch_on);
		} else {
			ivSwitch1.setImageResource(R.drawable.switch_off);
		}

		boolean flag2 = SharedPreferencesUtil.getLoveSetSwitch2();
		if (flag2) {
			ivSwitch2.setImageResource(R.drawable.switch_on);
		} else {
			ivSwitch2.setImageResource(R.drawable.switch_off);
		}
		boolean flag3 = SharedPreferencesUtil.getLoveSetSwitch3();
		if (flag3) {
			ivSwitch3.setImageResource(R.drawable.switch_on);
		} else {
			ivSwitch3.setImageResource(R.drawable.switch_off);
		}
	}

	@Override
	public void onClick(View v) {
		// Base handling runs first, so whatever BaseActivity does with clicks, such as the back
		// button set in onCreate, keeps working.
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.lSos) {
			ToastUtil.showLongToast("开发中");
		} else if (id == R.id.ivSwitch1) {
			// Read, invert, write back, then repaint. A stored false becomes true, is saved, and
			// the image turns to switch_on, so the picture and the saved value match even after
			// the screen is rebuilt.
			boolean flag1 = SharedPreferencesUtil.getLoveSetSwitch1();
			flag1 = !flag1;
			SharedPreferencesUtil.putLoveSetSwitch1(flag1);
			if (flag1) {
				ivSwitch1.setImageResource(R.drawable.switch_on);
			} else {
				ivSwitch1.setImageResource(R.drawable.switch_off);
			}
		} else if (id == R.id.ivSwitch2) {

			boolean flag2 = SharedPreferencesUtil.getLoveSetSwitch2();
			flag2 = !flag2;
			SharedPreferencesUtil.putLoveSetSwitch2(flag2);
			if (flag2) {
				ivSwitch2.setImageResource(R.drawable.switch_on);
			} else {
				ivSwitch2.setImageResource(R.drawable.switch_off);
			}
		} else if (id == R.id.ivSwitch3) {

			boolean flag3 = SharedPreferencesUtil.getLoveSetSwitch3();
			flag3 = !flag3;
			SharedPreferencesUtil.putLoveSetSwitch3(flag3);
			if (flag3) {
				ivSwitch3.setImageResource(R.drawable.switch_on);
			} else {
				ivSwitch3.setImageResource(R.drawable.switch_off);
			}
		}
	}
}
