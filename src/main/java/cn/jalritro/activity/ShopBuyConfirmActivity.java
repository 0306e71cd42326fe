/*
 * Shows the product's image, title, price and promotion text, lets the user set a quantity, then
 * posts the order to "createorder". The quantity lives as text in edtNum: the minus and plus
 * buttons parse and rewrite it, and a watcher puts back "1" when the field is cleared. On success
 * the server's poid, total and count are written onto the product, and the pre-order screen opens
 * with request code 100. A RESULT_OK from it closes this screen with RESULT_OK too, which
 * continues the chain back to ShopBuyActivity.
 */
package cn.jalritro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.domain.Product;
import cn.jalritro.util.Base64;
import cn.jalritro.util.HttpUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * 确认订单
 *
 */
public class ShopBuyConfirmActivity extends BaseActivity{

	private ImageView	imageView1;
	private TextView	textView1, textView2, textView3;
	private EditText	edtNum;
	private Button		btnConfirm, btnDec, btnAdd;
	private Product		product;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopbuyconfirm);
        setBackButton();
        setTitleMessage("确认订单");
        
        product = (Product) getIntent().getSerializableExtra("product");
        
        // Image resource 0 for the loading, empty and failure states. RGB_565 stores 2 bytes per
        // pixel instead of 4. Results are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
			.showImageOnLoading(0)
			.showImageForEmptyUri(0)
			.showImageOnFail(0)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(product.getHeadimgurl(), imageView1,options);
        
        textView1.setText(product.getTitle());
        textView2.setText(product.getPrice());
        String promotioninfo = product.getPromotioninfo();
		// A missing or empty promotion shows the fallback text "热销中".
		if (TextUtils.isEmpty(promotioninfo)) {
			promotioninfo = "热销中";
		}
		textView3.setText(promotioninfo);
		
		
		edtNum.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing the field puts "1" back at once. That setText re-enters this watcher
				// with length 1, so the refill stops there.
				if (s.length() == 0) {
					edtNum.setText("1");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    }
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnConfirm) {
			send(new BaseThreadCallBack() {
				
				@Override
				public String sendData() throws Exception {
					// The quantity is read when the request is built, so any minus or plus taps
					// made up to that moment count.
					int num = Integer.parseInt(edtNum.getText().toString()
							.trim());
					params.put("pid", product.getPid());
					params.put("count", num);
					params.put("price", product.getPrice());
					// Each contact field is sent as the app's Base64 of its UTF-8 bytes, or as an
					// empty string when empty; the same pattern repeats for all five fields.
					if (TextUtils.isEmpty(product.getName1())) {
						params.put("name1", "");
					} else
						params.put("name1", Base64.encode(product.getName1()
								.getBytes("utf-8")));
					if (TextUtils.isEmpty(product.getTel1())) {
						params.put("tel1", "");
					} else
						params.put("tel1", Base64.encode(product.getTel1()
								.getBytes("utf-8")));
					if (TextUtils.isEmpty(product.getAddress1())) {
						params.put("address1", "");
					} else
						params.put("address1", Base64.encode(product
								.getAddress1().getBytes("utf-8")));
					if (TextUtils.isEmpty(product.getName2())) {
						params.put("name2", "");
					} else
						params.put("name2", Base64.encode(product.getName2()
								.getBytes("utf-8")));
					if (TextUtils.isEmpty(product.getTel2())) {
						params.put("tel2", "");
					} else
						params.put("tel2", Base64.encode(product.getTel2()
								.getBytes("utf-8")));
					return HttpUtil.post("createorder", params);
				}
				
				@Override
				public void handleSuccess(String result) throws Exception {
					closeProgressDialog();
					JSONObject jsonObject = new JSONObject(result);
					String message = jsonObject.getString("message");
					// If isRelogin accepts the message, nothing else happens here.
					if (!isRelogin(message)) {
						String res = jsonObject.getString("result");
						// Only the exact "fail" counts as failure; any other result value is read
						// as a data object holding poid, total and count.
						if (TextUtils.equals("fail", res)) {
							showLongToast(jsonObject.getString("data"));
						} else {
							JSONObject dataObject = jsonObject
									.getJSONObject("data");
							product.setPoid(dataObject.getString("poid"));
							product.setTotal(dataObject.getString("total"));
							product.setCount(dataObject.getString("count"));
							Intent intent = new Intent(
									ShopBuyConfirmActivity.this,
									ShopPreOrderActivity.class);
							intent.putExtra("product", product);
							startActivityForResult(intent, 100);
						}
					}
				}

				@Override
				public void handleError(String errorMessage) {
					closeProgressDialog();
					showLongToast(errorMessage);
				}

				@Override
				public void handleEmpty() {
					 showProgressDialog("提交数据");
				}
			});
		} else if (v.getId() == R.id.btnDec) {
			int num = Integer.parseInt(edtNum.getText().toString().trim());
			// Minus never goes below 1: 3 becomes 2, and 1 stays 1.
			if (num > 1) {
				num--;
			}
			edtNum.setText(num + "");
		} else if (v.getId() == R.id.btnAdd) {
			int num = Integer.parseInt(edtNum.getText().toString().trim());
			// Plus has no upper bound.
			num++;
			edtNum.setText(num + "");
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
	
	/**
	 * Built in onCreate and used for the product image.
	 */
	DisplayImageOptions options;
}
