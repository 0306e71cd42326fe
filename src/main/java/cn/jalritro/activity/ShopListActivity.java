/*
 * Lists the products of one category page by page. The categorycode comes from the intent, and
 * each page of pagesize items is fetched from "getproducts" and appended to data as string maps,
 * which MapAdapter renders row by row. Pull-to-refresh restarts at page 1; load-more advances
 * pageno and steps it back when the page is empty or the request fails. The "all" category loads
 * at creation; other categories wait for a broadcast carrying their code. Tapping a row opens
 * ShopDetailActivity with that row converted to a Product.
 */
package cn.jalritro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.jalritro.R;
import cn.jalritro.adapter.MapAdapter;
import cn.jalritro.domain.Product;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.JSONUtil;
import cn.jalritro.util.MapUtil;
import cn.jalritro.view.XListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopListActivity extends BaseActivity {
	private MapAdapter adapter;
	private XListView listView;
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private String categorycode;
	/**
	 * One-based page number. loadData changes it before the request is sent, and it is rolled back
	 * after an empty or failed load-more.
	 */
	private int pageno = 1;
	private int pagesize = 10;
	
	DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoplist);
		
		categorycode = getIntent().getStringExtra("categorycode");
		
		// RGB_565 stores two bytes per pixel, and images are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(0)
		.showImageForEmptyUri(0)
		.showImageOnFail(0)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		adapter = new MapAdapter(mContext, data, new MapAdapter.ItemHandleCallBack() {
			@Override
			public void handle(MapAdapter.ViewHolder viewHolder, Map<String, String> item,  int position) {
				viewHolder.tvs.get(0).setText(item.get("title"));
				String promotioninfo = item.get("promotioninfo");
				if (TextUtils.isEmpty(promotioninfo)) {
					promotioninfo = "热销中";
				}
				viewHolder.tvs.get(1).setText(promotioninfo);
				viewHolder.tvs.get(2).setText(item.get("priceref") + "元");
				viewHolder.tvs.get(2).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.tvs.get(3).setText(item.get("vol") + "人");
				viewHolder.tvs.get(4).setText(item.get("price") + "元");
				ImageLoader.getInstance().displayImage(item.get("headimgurl"), viewHolder.ivs.get(0), options);
			}
		}, R.layout.activity_shoplist_item);
		
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            	loadData(true);
            }
 
            @Override
            public void onLoadMore() {
            	loadData(false);
            }
        });
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list position runs one ahead of the data index. For example, tapping the
				// first product gives position 1 and reads data.get(0).
				Product product = MapUtil.MapToObject(data.get(position-1), Product.class);
				Intent intent = new Intent(ShopListActivity.this, ShopDetailActivity.class);
				intent.putExtra("product", product);
				startActivity(intent);
			}
		});
		
		shopReceiver = new ShopReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// A broadcast reaches this receiver only if it uses exactly this action string.
		intentFilter.addAction("cn.jalritro.activity.ShopListActivity");
		registerReceiver(shopReceiver, intentFilter);
		
		// Only the "all" category loads at once; others load when a matching broadcast arrives.
		if (TextUtils.equals(categorycode, "all")) {
			loadData(true);
		}
	}
	
	class ShopReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "cn.jalritro.activity.ShopListActivity")) {
				String code = intent.getStringExtra("categorycode");
				// Broadcasts for other categories are ignored. A match empties the list at once,
				// then reloads page 1.
				if (TextUtils.equals(code, categorycode)) {
					data.clear();
					adapter.notifyDataSetChanged();
					loadData(true);
				}
			}
		};
	};
	
	ShopReceiver shopReceiver;
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(shopReceiver);
		super.onDestroy();
	};
	
	/**
	 * A refresh resets pageno to 1. A load-more increments it first, so sendData reads the new
	 * value. For example, after pages 1 and 2 have loaded, the next load-more requests page 3.
	 */
	private void loadData(final boolean refresh) {
		if (refresh) {
			pageno = 1;
		} else {
			pageno ++;
		}
		
		BaseThreadCallBack callback = new BaseThreadCallBack() {
			
			@Override
			public String sendData() throws Exception {
				params.put("pageno", pageno);
				params.put("pagesize", pagesize);
				params.put("categorycode", categorycode);
				return HttpUtil.post("getproducts", params);
			}
			
			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				
				// Both indicators are stopped whichever gesture started the load.
				listView.stopLoadMore();
				listView.stopRefresh();
				
				// On refresh, old rows are dropped only once the response arrives.
				if (refresh) {
					data.clear();
				}
				
				JSONObject json = new JSONObject(result);
				String message = json.getString("message");
				if (!isRelogin(message)) {
					JSONArray array = json.getJSONObject("data").getJSONArray("products");
					// An empty load-more page undoes the increment. For example, if page 4 comes
					// back empty, pageno returns to 3, and the next load-more asks for page 4
					// again.
					if (array.length() == 0) {
						if (!refresh) {
							pageno -- ;
						}
					}
					for (int i = 0; i < array.length(); i++) {
						Map<String, String> map = JSONUtil.jsonToMap(array.getJSONObject(i));
						data.add(map);
					}
				}
				
				// Runs even when isRelogin is true, so a cleared list is still redrawn.
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void handleError(String errorMessage) {
				closeProgressDialog();
				
				listView.stopLoadMore();
				listView.stopRefresh();
				// A failed load-more undoes the increment too, so the next one asks for the same page.
				if (!refresh) {
					pageno --;
				}
				
				showLongToast(errorMessage);
			}

			@Override
			public void handleEmpty() {
				showProgressDialog("加载中");
			}
		};
		send(callback);
	}
}
