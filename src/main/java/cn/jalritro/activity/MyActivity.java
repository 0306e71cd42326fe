/*
 * The "My" tab: shows the saved user name and opens the shop, care settings, password change or
 * system settings screen.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.SharedPreferencesUtil;

/**
 * 我的：用户名和商城、关爱设置、修改密码、系统设置入口
 */
public class MyActivity extends BaseActivity {
	private TextView tvUsername;
	private View lShop, lLoveSet, lChangePwd, lSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		setTitleMessage("我的");
		tvUsername.setText(SharedPreferencesUtil.getUsername());
		// These rows are not Buttons, so BaseActivity does not wire them; each is given this
		// screen as its listener here.
		lShop.setOnClickListener(this);
		lLoveSet.setOnClickListener(this);
		lChangePwd.setOnClickListener(this);
		lSet.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.lShop) {
			startIntent(ShopActivity.class);
		} else if (id == R.id.lLoveSet) {
			startIntent(LoveSetActivity.class);
		} else if (id == R.id.lChangePwd) {
			startIntent(ChangePwdActivity.class);
		} else if (id == R.id.lSet) {
			startIntent(SetActivity.class);
		}
	}
}
