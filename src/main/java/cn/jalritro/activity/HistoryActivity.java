/*
 * Shows a device's recent positions on a Baidu map as a blue polyline with a marker for each
 * point. loadData requests positions for HomeActivity.currentDevice with count 5 through send. Its
 * handleSuccess parses each location into the data maps and the points and index lists, redraws
 * the map and sets a marker click listener. That listener pops up an info window with the marker's
 * title. The MapView's lifecycle is forwarded from onResume, onPause and onDestroy.
 */
package cn.jalritro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.jalritro.R;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.JSONUtil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends BaseActivity {
	MapView mMapView = null;
	BaiduMap mBaiduMap;
	/**
	 * One map of fields per location, kept in the same order as points; data.get(i) supplies
	 * marker i's title.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	List<LatLng> points = new ArrayList<LatLng>();
	/**
	 * Position numbers 0, 1, 2 … added one per point and passed to the polyline as its texture
	 * indices.
	 */
	List<Integer> index = new ArrayList<Integer>();
	private Button btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		loadData();

	}

	@Override
	protected void loadData() {
		send(new BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {

				params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
				params.put("count", 5);
				return HttpUtil.post("getdeviceposition", params);
			}

			@Override
			public void handleEmpty() {
				// Shows the progress dialog when the callback's handleEmpty is invoked; the error
				// and success paths both close it.
				showProgressDialog("正在获取数据...");
			}

			@Override
			public void handleError(String errorMessage) {
				showLongToast(errorMessage);
				closeProgressDialog();
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);
				String msg = jsonObject.getString("message");
				if (TextUtils.equals("ok", jsonObject.getString("result"))) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					JSONArray jsonArray = dataObject.getJSONArray("location");
					data.clear();
					int i = 0;
					for (i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						data.add(JSONUtil.jsonToMap(obj));
						String gpslat = obj.getString("gpslat");// 纬度
						String gpslon = obj.getString("gpslon");// 经度
						String address = "";
						// address is optional: a missing key makes getString throw, which is
						// caught so the map gets an empty address instead of aborting the whole
						// response.
						try {
							address = obj.getString("address");// 地址
						} catch (Exception e) {
							e.printStackTrace();
						}
						data.get(i).put("address", address);

						String lastdate = obj.getString("lastdate");
						// Coordinates arrive as strings; a non-numeric value throws
						// NumberFormatException out of handleSuccess.
						LatLng point = new LatLng(Double.parseDouble(gpslat),
								Double.parseDouble(gpslon));
						points.add(point);
						index.add(i);
					}

					// With no locations the map is left as it was and no click listener is
					// installed.
					if (data.size() > 0) {
						// Clearing first removes the previous overlays before the polyline and
						// markers are redrawn.
						mBaiduMap.clear();

						// 添加覆盖物
						OverlayOptions ooPolyline = new PolylineOptions()
								.width(10).color(0xFF3498E8).points(points)
								.textureIndex(index);

						mBaiduMap.addOverlay(ooPolyline);
						// Markers are added from last to first. The first location (i == 0) gets
						// the red icon and the camera animates to it at zoom 14, while all others
						// are gray. For 3 points: i = 2 and 1 are gray, then 0 is red.
						for (i = points.size() - 1; i >= 0; i--) {
							int resId = R.drawable.ic_location_gray;

							if (i == 0) {
								resId = R.drawable.ic_location_red;
								// 定义地图状态
								MapStatusUpdate mapstatusupdate = MapStatusUpdateFactory
										.newLatLngZoom(points.get(0), 14);
								// 改变地图状态
								mMapView.getMap().animateMapStatus(
										mapstatusupdate);
							}
							BitmapDescriptor bitmap = BitmapDescriptorFactory
									.fromResource(resId);
							// The title is lastdate, a newline, then the address followed by 附近;
							// the click listener shows this text.
							OverlayOptions option = new MarkerOptions()
									.position(points.get(i)).icon(bitmap)
									.title(data.get(i).get("lastdate") + "\n"
											+ data.get(i).get("address")
											+ "附近");

							// 在地图上添加Marker，并显示
							mBaiduMap.addOverlay(option);
						}

						// Each click builds a fresh small button holding the marker's title and
						// anchors it at the marker's position with a y offset of -90.
						mMapView.getMap().setOnMarkerClickListener(
								new BaiduMap.OnMarkerClickListener() {
									@Override
									public boolean onMarkerClick(Marker marker) {
										Button button = new Button(
												getApplicationContext());

										LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.WRAP_CONTENT, 1);
										lp.setMargins(20, 0, 20, 0);
										button.setLayoutParams(lp);
										button.setTextSize(10);

										button.setText(marker.getTitle());
										InfoWindow infoWindow = new InfoWindow(
												button, marker.getPosition(),
												-90);
										mMapView.getMap().showInfoWindow(
												infoWindow);
										return false;
									}
								});
					}
				}

				else {
					// 获取数据失败
					msg = "获取数据失败！";

					showLongToast(msg);
				}
			}
		});
	}

	/**
	 * The MapView's own lifecycle has to be driven from the activity, so onDestroy, onResume and
	 * onPause each forward to it after the superclass call.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}
}
