/*
 * Shows the emergency-number screen with a title and back button; a click on btnOk shows a success
 * toast and finishes the activity.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jalritro.R;

/**
 * 设置家庭电话号码
 * 
 */
public class FamilyPhoneActivity extends BaseActivity {

	private EditText edtPhone;
	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_familyphone);
		setTitleMessage("紧急号码设置");
		setBackButton();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Ids other than btnOk get only the base class handling above.
		switch (v.getId()) {
		case R.id.btnOk:
			showShortToast("设置成功");
			finish();
			break;
		}
	}
}
