/*
 * Collects delivery and order-contact details for the Product passed in the "product" extra. It
 * copies them onto that product and forwards it to the order-confirmation screen. The delivery
 * section is hidden unless ifdelivery is "1", and only then are the three delivery fields
 * required. When the confirmation returns RESULT_OK under request code 100, this screen also
 * returns RESULT_OK and closes, so success moves back up the chain.
 */
package cn.jalritro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jalritro.R;
import cn.jalritro.domain.Product;

/**
 * 完善购买信息
 *
 */

public class ShopBuyActivity extends BaseActivity{
	
	private Button btnNext;
	private Product product;
	private EditText edtName1,edtTel1,edtAddress1,edtName2,edtTel2;
	private View lshouhuo;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopbuy);
        setTitleMessage("完善购买信息");
        setBackButton();
        
        // The caller must supply "product"; it is dereferenced on the next line.
        product = (Product) getIntent().getSerializableExtra("product");
        
        if (!TextUtils.equals(product.getIfdelivery(), "1"))
        	lshouhuo.setVisibility(View.GONE);
    }
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnNext) {
			if (validate(new EditText[]{edtName1, edtTel1, edtAddress1, edtName2, edtTel2})) {
				final String name1 = edtName1.getText().toString().trim();//收货人姓名
				final String tel1 = edtTel1.getText().toString().trim(); //收货人联系电话
				final String address1 = edtAddress1.getText().toString().trim();//收货人联系地址
				String name2 = edtName2.getText().toString().trim();//订单联系人姓名
				String tel2 = edtTel2.getText().toString().trim();//订单联系人联系电话
				
				// Delivery checks stop at the first empty field with its own toast. When
				// ifdelivery is not "1", empty delivery values pass and are stored as they are.
				if (TextUtils.equals(product.getIfdelivery(), "1")) {
					if (TextUtils.isEmpty(name1)) {
						showShortToast("请输入收货人姓名");
						return;
					} else if (TextUtils.isEmpty(tel1)) {
						showShortToast("请输入收货人联系电话");
						return;
					} else if (TextUtils.isEmpty(address1)) {
						showShortToast("请输入收货人联系地址");
						return;
					}
				}
				if (TextUtils.isEmpty(name2)) {
					showShortToast("请输入订单联系人姓名");
				} else if (TextUtils.isEmpty(tel2)) {
					showShortToast("请输入订单联系人联系电话");
				} else {
					// Delivery values are copied even when empty, so the confirm screen sends them
					// as empty strings.
					product.setName1(name1);
					product.setTel1(tel1);
					product.setAddress1(address1);
					product.setName2(name2);
					product.setTel2(tel2);
					Intent intent = new Intent(this, ShopBuyConfirmActivity.class);
					intent.putExtra("product", product);
					// Request code 100 is the one onActivityResult matches.
					startActivityForResult(intent, 100);
				}
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode && requestCode == 100) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
