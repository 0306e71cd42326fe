/*
 * Shows one product's details and hands it on for purchase. onCreate reads the Product passed
 * under the "product" extra, binds the dot container and gallery, then calls loadData, which posts
 * the product's pid to "getproductdetail" through the inherited send callback. On success, the
 * first object in data.products fills the text fields, the HTML description and the slide image
 * list. That list drives both the gallery adapter and a row of indicator dots. The stored
 * productObject is read later by the buy button.
 */
package cn.jalritro.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.domain.Product;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.view.ImgAdapter;
import cn.jalritro.view.MyGallery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetailActivity extends BaseActivity {
	private TextView textView1,textView2,textView3,textView4,textView5;
	private Product product;

	private Button btnBuy;
	JSONObject productObject;
	private TextView tvDetail;
	
	ImgAdapter imgAdapter;

	/**
	 * Image URLs from slideimgurl, shared by the adapter, the dots and the selection listener.
	 */
	private List<String> imgList;
	private MyGallery gallery = null;
	private ArrayList<ImageView> portImg;
	/**
	 * Index of the dot now highlighted; the selection listener resets it before marking the next
	 * one.
	 */
	private int preSelImgIndex= 0;
	private LinearLayout ll_focus_indicator_container = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopdetail);
		setBackButton();
		setRefresh();
		setTitleMessage("商品详情");
		
		product = (Product)getIntent().getSerializableExtra("product");
		
		ll_focus_indicator_container = (LinearLayout)findViewById(R.id.ll_focus_indicator_container);
		imgList = new ArrayList<String>();
		gallery = (MyGallery)findViewById(R.id.gallery);
		
		loadData();
	}
	
	/**
	 * Builds one dot per entry in imgList, so it must run after imgList is refilled. The selection
	 * listener indexes portImg with the same positions. removeAllViews keeps a reload from adding
	 * a second row of dots.
	 */
	private void InitFocusIndicatorContainer() {
		
		portImg = new ArrayList<ImageView>();
		ll_focus_indicator_container.removeAllViews();
		for (int i = 0; i < imgList.size(); i++) {
			
			ImageView dot = new ImageView(this);
			dot.setId(i);
			
			dot.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// LinearLayout.LayoutParams takes pixel sizes, so each dot is 24 by 24 pixels whatever
			// the screen density.
			dot.setLayoutParams(new LinearLayout.LayoutParams(24, 24));
			
			dot.setPadding(5, 5, 5, 5);
			dot.setImageResource(R.drawable.ic_focus);
			
			portImg.add(dot);
			ll_focus_indicator_container.addView(dot);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
		case R.id.btnBuy:
			// productObject stays null until a detail load succeeds, so taps before that do
			// nothing.
			if (null != productObject) {
				try {
					// getString throws JSONException when the key is absent; the catch below then
					// ignores the tap.
					String sourceurl = productObject.getString("sourceurl");
					if (!TextUtils.isEmpty(sourceurl)) {
						params.put("title", "购买产品");
						params.put("href", sourceurl);
						this.startIntent(WebActivity.class, params);
					} else {
						String ifdelivery;
						try {
							ifdelivery = productObject.getString("ifdelivery");
							if (TextUtils.equals(ifdelivery, "1")) {
								Intent intent = new Intent(this, ShopBuyActivity.class);
								// ifdelivery is copied onto the Product so ShopBuyActivity
								// receives it inside the serialized extra.
								product.setIfdelivery(ifdelivery);
					        	intent.putExtra("product", product);
					        	startActivityForResult(intent, 100);
							} else {
								Intent intent = new Intent(this, ShopBuyActivity.class);
								product.setIfdelivery(ifdelivery);
					        	intent.putExtra("product", product);
					        	startActivityForResult(intent, 100);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		BaseThreadCallBack callback = new BaseThreadCallBack() {
			
			@Override
			public String sendData() throws Exception {
				// params is the inherited request map; pid comes from the Product in the launching
				// intent.
				params.put("pid", product.getPid());
				return HttpUtil.post("getproductdetail", params);
			}
			
			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				JSONObject json = new JSONObject(result);
				String message = json.getString("message");
				if (!isRelogin(message)) {
					JSONArray array = json.getJSONObject("data").getJSONArray("products");
					// An empty products array leaves the screen as it is.
					if (array.length()>0) {
						productObject = array.getJSONObject(0);
						textView1.setText(productObject.getString("title"));
						textView2.setText(productObject.getString("promotioninfo"));
						textView3.setText(productObject.getString("priceref") + "元");
						// setFlags replaces all of the paint's flags with strike-through alone, so
						// the reference price shows crossed out.
						textView3.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
						textView4.setText(productObject.getString("vol") + "人");
						textView5.setText(productObject.getString("price") + "元");
						tvDetail.setText(Html.fromHtml(productObject.getString("description")));
						// A missing or malformed slideimgurl is caught here, and the text fields
						// already set stay filled.
						try {
							JSONArray slideimgurl = productObject.getJSONArray("slideimgurl");
							// Cleared first so a second load does not append duplicate URLs.
							imgList.clear();
							for (int i = 0; i < slideimgurl.length(); i++) {
								imgList.add(slideimgurl.getString(i));
							}
							InitFocusIndicatorContainer();
							imgAdapter = new ImgAdapter(ShopDetailActivity.this, imgList);
							gallery.setAdapter(imgAdapter);
							gallery.setFocusable(true);
							gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position,
										long id) {
									if (imgList.size() == 0) {
										
									} else {
										// The modulo folds any gallery position back into the
										// list. For example, with 3 images, position 7 gives index
										// 1.
										int selImgIndex = position % imgList.size();
										portImg.get(preSelImgIndex).setImageResource(R.drawable.ic_focus);
										portImg.get(selImgIndex).setImageResource(R.drawable.ic_focus_select);
										preSelImgIndex = selImgIndex;
									}	
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {
									
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						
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
				// Shows the loading dialog; handleSuccess and handleError both close it.
				showProgressDialog("加载中");
			}
		};
		send(callback);
	}
}
