/*
 * Shows the current device's last known location on a Baidu map and lets the user ask the device
 * for a fresh fix. onResume calls initData, which draws the position cached in SharedPreferences
 * under gpslat, gpslon, address and lastdate; a location broadcast for the current device runs
 * initData again. Tapping the location entry calls loadLocation, which asks the server to send a
 * positioning SMS. It then starts a one-second countdown (TimeRunnable) and a five-second poll
 * (LocationRunnable calling loadDeivcePosition). The fields count, dwtimes, isFirst and
 * dialogCount are shared by these steps and tie them together.
 */
package cn.jalritro.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.LogUtil;
import cn.jalritro.util.NetWorkUtil;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.ToastUtil;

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
import com.baidu.mapapi.model.LatLng;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关爱
 * 
 */
public class LoveActivity extends  BaseActivity {

	MapView mMapView = null;
	private TextView tvLocation,tvTime,tvFamily;
	private View lTop,lMap,lFamily;
	private ImageView ivArrow;
	/**
	 * True from the start of each loadLocation request until its first successful reply starts the
	 * countdown; LocationRunnable shows its network toast only while this is true.
	 */
	private boolean isFirst = true;
	/**
	 * Polls made since the last loadLocation; LocationRunnable increments it before each poll, and
	 * loadDeivcePosition compares it with dwtimes to decide whether to poll again.
	 */
	private int count = 0;
	private TimeRunnable timeRunnable;
	/**
	 * Upper bound on polls per location request; starts at 6 and is replaced by the server's
	 * "dwtimes" value on each successful sendsmsposition reply.
	 */
	private int dwtimes = 6;//定位次数
	/**
	 * Seconds shown in the progress dialog; loadLocation sets it to dwtimes * 5, so the default 6
	 * polls give 30, matching 6 polls spaced 5 seconds apart.
	 */
	private int dialogCount = 30;
	private View lLocation,lTrack,lSet;
	
	String address;
	HomeLocationMessageReceiver locationMessageReceiver;
	LocationRunnable locRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_love);
		
		lLocation = findViewById(R.id.lLocation);
		lTrack = findViewById(R.id.lTrack);
		lFamily = findViewById(R.id.lFamily);
		lSet = findViewById(R.id.lSet);
		
		lLocation.setOnClickListener(this);
		lTrack.setOnClickListener(this);
		lFamily.setOnClickListener(this);
		lSet.setOnClickListener(this);
		
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvFamily = (TextView) findViewById(R.id.tvFamily);
		lTop = findViewById(R.id.lTop);
		lMap = findViewById(R.id.lMap);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);
		
		ivArrow = (ImageView) findViewById(R.id.ivArrow);
		ivArrow.setOnClickListener(this);
		
		lMap.setVisibility(View.GONE);
		ivArrow.setVisibility(View.GONE);
		
		locRunnable = new LocationRunnable();
		// The receiver registered here is unregistered in onDestroy, so the two calls must stay
		// paired.
		locationMessageReceiver = new HomeLocationMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.jalritro.activity.HomeActivity.LocationMessage");
		registerReceiver(locationMessageReceiver, filter);
		
		timeRunnable = new TimeRunnable();
	}

	/**
	 * Runs on every onResume and on each matching broadcast, so it must be safe to repeat: it
	 * clears the map before adding the marker again. It also enables the family-number entry only
	 * when the device's ifowner value is "1".
	 */
	private void initData(){
		setTitleMessage("关爱" + HomeActivity.currentDevice.getNickname());
		if (TextUtils.equals(HomeActivity.currentDevice.getIfowner(), "1")) {
			lFamily.setEnabled(true);
			tvFamily.setTextColor(Color.parseColor("#666666"));
		}else {
			lFamily.setEnabled(false);
			tvFamily.setTextColor(Color.parseColor("#C0C0C0"));
		}
		// The MapView has to be told about lifecycle changes; resume is forwarded here, and pause
		// and destroy are forwarded in onPause and onDestroy.
		mMapView.onResume();
		
		final String lat = SharedPreferencesUtil.getString("gpslat");
		final String lon = SharedPreferencesUtil.getString("gpslon");
		address = SharedPreferencesUtil.getString("address");
		final String lastdate = SharedPreferencesUtil.getString("lastdate");
		
		//如果地址为空，则通过百度逆地理编码获取
		if(!TextUtils.isEmpty(lat)){
			// Reverse geocoding runs only when coordinates are cached but the address is empty.
			// Its reply arrives through the callback, after the synchronous drawing below has
			// already shown the label with the empty address, and then it overwrites the label.
			if ((TextUtils.isEmpty(address))) {
				send(new BaseThreadCallBack() {
					@Override
					public String sendData() throws Exception {
						String url = "http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&callback=renderReverse&location="+lat+","+lon+"&output=json&pois=1&mcode=cn.anshou.JalriTro";
						return HttpUtil.get(url);
					}

					@Override
					public void handleSuccess(String result) throws Exception {
						LogUtil.error(result);
						String renderReverse = "renderReverse&&renderReverse(";
						// The reply is JSONP: the fixed "renderReverse&&renderReverse(" prefix is
						// cut off, and so is the last character, the closing parenthesis, which
						// leaves the bare JSON object.
						String json = result.substring(renderReverse.length(), result.length() - 1);
						JSONObject jsonObject = new JSONObject(json);
						address = jsonObject.getJSONObject("result").getString("formatted_address");
						tvLocation.setText(address + "附近");
					}

					@Override
					public void handleError(String errorMessage) {

					}

					@Override
					public void handleEmpty() {

					}
				});
			}
		}
		
		// With cached coordinates the map is centred on them at zoom level 18 with one marker;
		// without them the map is hidden and the "waiting for device" text is shown instead.
		if (!TextUtils.isEmpty(lat)) {
			lMap.setVisibility(View.VISIBLE);
			ivArrow.setVisibility(View.VISIBLE);
			mMapView.setVisibility(View.VISIBLE);
			tvLocation.setText(address + "附近");
			tvTime.setText(lastdate);
			mMapView.getMap().clear();
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
					new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)), 18);
			mMapView.getMap().animateMapStatus(mapStatusUpdate);

			LatLng point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.mark_location_ing);
			OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
			mMapView.getMap().addOverlay(option);
			// Clicking the marker builds a small Button as the info window content, raised 90
			// pixels above the point, and shows the current address. Returning false leaves the
			// map's default marker handling in place.
			mMapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					Button button = new Button(getApplicationContext());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
					lp.setMargins(20, 0, 20, 0);
					button.setLayoutParams(lp);
					button.setTextSize(10);
					button.setText(address + "附近");

					LatLng pt = new LatLng(Double.parseDouble(lat),
							Double.parseDouble(lon));
					InfoWindow infoWindow = new InfoWindow(button, pt, -90);
					mMapView.getMap().showInfoWindow(infoWindow);
					return false;
				}
			});

		}else {
			lMap.setVisibility(View.VISIBLE);
			ivArrow.setVisibility(View.VISIBLE);
			mMapView.setVisibility(View.GONE);
			tvLocation.setText("等待连接设备");
			tvTime.setText("");
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending poll stops a five-second LocationRunnable from running after the
		// activity is gone.
		baseHandler.removeCallbacks(locRunnable);
		unregisterReceiver(locationMessageReceiver);
		super.onDestroy();
		mMapView.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	
	/**
	 * Fetches the device's newest stored position (count 1) and decides whether polling continues.
	 * A position whose lastdate is not later than the cached lastdate counts as not yet updated:
	 * polling is repeated every 5 seconds until count reaches dwtimes. A newer position is drawn
	 * at once and polling stops, because nothing is scheduled again.
	 */
	private void loadDeivcePosition(){
		send(new BaseThreadCallBack() {

			@Override
			public String sendData() throws Exception {
				params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
				params.put("count", 1);
				return HttpUtil.post("getdeviceposition", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				JSONObject jsonObject=new JSONObject(result);
				String message=jsonObject.getString("message");
				lMap.setVisibility(View.VISIBLE);
				ivArrow.setVisibility(View.VISIBLE);
				
				if(TextUtils.equals("ok", jsonObject.getString("result"))){
					JSONObject data=jsonObject.getJSONObject("data");
					JSONArray jsonArray=data.getJSONArray("location");
					if (jsonArray.length()>0) {
						JSONObject obj=jsonArray.getJSONObject(0);
						final String lat = obj.getString("maplat");
						final String lon = obj.getString("maplon");
						String add = null;
						// The address field is optional; if reading it throws, address stays null
						// and the marker label uses that value.
						try {
							add = obj.getString("address");
						} catch (Exception e) {
							e.printStackTrace();
						}
						final String address = add;
						
						
						String lastdate = obj.getString("lastdate");
						//找到相同时间不在显示，不在循环请求
						String oldDate = SharedPreferencesUtil.getString("lastdate");
						// The old lastdate must be read before this write, because the comparison
						// below needs the value that was cached before this reply; the new date is
						// stored whether or not it is newer.
						SharedPreferencesUtil.putString("lastdate", lastdate);
						//转化数据
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						//如果最新时间不晚于本地时间，继续轮询，轮询完则结束
						if (!TextUtils.isEmpty(oldDate) && df.parse(lastdate).getTime() <=  df.parse(oldDate).getTime()) {
							// Polls are used up, so the last position is shown with the "waiting
							// for device connection" text, and both the countdown and the dialog
							// are ended. Example: with dwtimes 6, the sixth poll that returns the
							// same lastdate ends up here.
							if(count >= dwtimes){
								tvLocation.setText("等待设备连接");
								tvTime.setText(lastdate);
								mMapView.setVisibility(View.VISIBLE);
								
								mMapView.getMap().clear();
								LatLng ll = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
								MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
										ll, 18);
								mMapView.getMap().animateMapStatus(mapStatusUpdate);

								LatLng point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
								//构建Marker图标 
								BitmapDescriptor bitmap = BitmapDescriptorFactory
										.fromResource(R.drawable.mark_location_ing);
								//构建MarkerOption，用于在地图上添加Marker 
								OverlayOptions option = new MarkerOptions()
										.position(point)
										.icon(bitmap);
								//在地图上添加Marker，并显示
								mMapView.getMap().addOverlay(option);
								mMapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
									@Override
									public boolean onMarkerClick(Marker marker) {
										//create a view
										Button button = new Button(getApplicationContext());
										LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
										lp.setMargins(20, 0, 20, 0);
										button.setLayoutParams(lp);
										button.setTextSize(10);
										button.setText(address + "附近");
										//get point
										LatLng pt = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
										InfoWindow infoWindow = new InfoWindow(button, pt, -90);
										mMapView.getMap().showInfoWindow(infoWindow);
										return false;
									}
								});

								baseHandler.removeCallbacks(timeRunnable);
								closeProgressDialog();
							}else {
								// Not used up yet: LocationRunnable runs again in 5 seconds,
								// increments count and polls.
								baseHandler.postDelayed(locRunnable, 5000);  
							}
						} else {
							// A newer fix has arrived, so the countdown is stopped and the dialog
							// closed before drawing. No further poll is posted.
							baseHandler.removeCallbacks(timeRunnable);
							closeProgressDialog();
							mMapView.setVisibility(View.VISIBLE);
							tvLocation.setText(address + "附近");
							tvTime.setText(lastdate);
							mMapView.getMap().clear();
							LatLng ll = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
							MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
									ll, 18);
							mMapView.getMap().animateMapStatus(mapStatusUpdate);

							LatLng point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
							//构建Marker图标 
							BitmapDescriptor bitmap = BitmapDescriptorFactory
									.fromResource(R.drawable.mark_location_ing);
							//构建MarkerOption，用于在地图上添加Marker 
							OverlayOptions option = new MarkerOptions()
									.position(point)
									.icon(bitmap);
							//在地图上添加Marker，并显示
							mMapView.getMap().addOverlay(option);
							mMapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
								@Override
								public boolean onMarkerClick(Marker marker) {
									//create a view
									Button button = new Button(getApplicationContext());
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
									lp.setMargins(20, 0, 20, 0);
									button.setLayoutParams(lp);
									button.setTextSize(10);
									button.setText(address + "附近");
									//get point
									LatLng pt = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
									InfoWindow infoWindow = new InfoWindow(button, pt, -90);
									mMapView.getMap().showInfoWindow(infoWindow);
									return false;
								}
							});
						}
						
						//更新位置
						SharedPreferencesUtil.putString("gpslat", lat);
						// The coordinates and address are cached in both cases above, so initData
						// and the track entry later use this latest position.
						SharedPreferencesUtil.putString("gpslon", lon);
						SharedPreferencesUtil.putString("address", address);
						HomeActivity.isHome = true;
					} else {
						//空数据
						//没轮询完，循环轮询
						if(count < dwtimes){
							// An empty location list is handled like an unchanged position: poll
							// again until count reaches dwtimes, then show the waiting text and
							// stop the countdown.
							baseHandler.postDelayed(locRunnable, 5000);  
						}else {
							tvLocation.setText("等待设备连接");
							baseHandler.removeCallbacks(timeRunnable);
							closeProgressDialog();
						}
					}
				}else {
					// A non-ok result is also polled again; only after dwtimes polls are the
					// countdown and dialog stopped.
					showLongToast("获取定位数据失败！");
					//没轮询完，循环轮询
					if(count < dwtimes){
						baseHandler.postDelayed(locRunnable, 5000);  
					}else {
						baseHandler.removeCallbacks(timeRunnable);
						closeProgressDialog();
					}
				}
			}

			@Override
			public void handleError(String errorMessage) {
				showLongToast(errorMessage);
				// A transport error does not schedule another poll; unless count has reached
				// dwtimes, the dialog stays open until TimeRunnable's countdown closes it.
				if(count >= dwtimes){
					closeProgressDialog();
				}
			}

			@Override
			public void handleEmpty() {
			}
		});
	}
	
	/**
	 * The count is incremented before the check, so with dwtimes 6 the runs with count 1 to 6 poll
	 * and a seventh run would do nothing. When the network is unavailable, that run is used up
	 * without a request and no new poll is posted.
	 */
	class LocationRunnable implements Runnable {
		@Override
		public void run() {
			count ++;
			if(count <= dwtimes){
				if(NetWorkUtil.isNetworkAvailable(mContext)){
					loadDeivcePosition();
				}else {
					if (isFirst) {
						showShortToast("网络连接不可用");
					}
				}
			}
		}
	}
	
	/**
	 * Asks the server to send the positioning SMS to the device. On an ok reply it starts the
	 * countdown once and schedules the first poll 5 seconds later.
	 */
	private void loadLocation() {
		send(new BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {
				// Resetting isFirst and count here starts a new poll budget for each request, so
				// earlier requests' polls do not count against this one.
				isFirst = true;
				count = 0;
				params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
				return HttpUtil.post("sendsmsposition", params);
			}
			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);
				String message = jsonObject.getString("message");
				if (isRelogin(message))return;
				if (TextUtils.equals("ok", jsonObject.getString("result"))) {
					JSONObject data = jsonObject.getJSONObject("data");
					// The server decides how many polls follow; the countdown length below is
					// derived from it.
					dwtimes = data.getInt("dwtimes");
					showLongToast("发送定位成功!");
					if (isFirst) {
						isFirst = false;
						// Example: dwtimes 6 gives dialogCount 30, shown as "30秒", and
						// TimeRunnable then counts down once per second.
						dialogCount = dwtimes * 5;
						setProgressDialogMessage(dialogCount + "秒");
						showProgressDialog();
						// Removing the callback first means only one countdown chain runs at a
						// time, even if a previous one is still pending.
						baseHandler.removeCallbacks(timeRunnable);
						baseHandler.postDelayed(timeRunnable, 1000);
					}
					
					baseHandler.postDelayed(locRunnable, 5000);  
					
				}else {
					showLongToast("发送定位失败!");
				}
			}
			
			@Override
			public void handleError(String errorMessage) {
				showLongToast(errorMessage);
				closeProgressDialog();
			}
			
			@Override
			public void handleEmpty() {
				// Shows the "sending positioning SMS" dialog, which handleSuccess and handleError
				// close.
				showProgressDialog("正在发送定位短信..");
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.lLocation) {
			// Requesting a fix is refused when ifonline is "0"; otherwise the user must confirm a
			// notice about waiting before loadLocation is called.
			if (TextUtils.equals(HomeActivity.currentDevice.getIfonline(), "0")) {
				ToastUtil.showLongToast("设备不在线，无法立即定位");
			}else {
				AlertDialog.Builder builder=new AlertDialog.Builder(LoveActivity.this);
				builder.setMessage("定位速度与佩戴者网络环境有关，请耐心等待!");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loadLocation();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		} else if (id == R.id.lTrack) {
			//gps 
			String gpslat = SharedPreferencesUtil.getString("gpslat");
			// The track history opens only after a position has been cached, which
			// loadDeivcePosition does under gpslat.
			if (TextUtils.isEmpty(gpslat)) {
				ToastUtil.showShortToast("等待连接设备");
			}else {
				startIntent(HistoryActivity.class );
			}
		} else if (id == R.id.lFamily) {
			//设置亲情号码
			if (TextUtils.equals(HomeActivity.currentDevice.getIfowner(), "1")) {
				startIntent(UrgentPhoneSetActivity.class);
			}else {
				showLongToast("您不是机主，不能进行紧急号码设置!");
			}
		} else if (id == R.id.lSet) {
			startIntent(HighSetActivity.class);
		} else if (id == R.id.ivArrow) {
			// The arrow toggles the top panel, and its image changes to show which way the next
			// tap will move the panel.
			if(lTop.getVisibility() == View.VISIBLE){
				lTop.setVisibility(View.GONE);
				ivArrow.setImageResource(R.drawable.back_bottom);
			}else {
				lTop.setVisibility(View.VISIBLE);
				ivArrow.setImageResource(R.drawable.back_top);
			}
		}
	}

	/**
	 * Reacts to location broadcasts and redraws only when the deviceid in the JSON "data" extra
	 * matches the current device. Missing data is ignored, and malformed data is caught and
	 * printed.
	 */
	class HomeLocationMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "cn.jalritro.activity.HomeActivity.LocationMessage")) {
				String data=intent.getStringExtra("data");
				if (!TextUtils.isEmpty(data)) {
					try {
						JSONObject jsonObject=new JSONObject(data);
						String deviceid=jsonObject.getString("deviceid");
						if(TextUtils.equals(HomeActivity.currentDevice.getDeviceid(), deviceid)){
							initData();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Counts the progress dialog down once per second, rescheduling itself until dialogCount drops
	 * below zero.
	 */
	class TimeRunnable implements Runnable {
		@Override
		public void run() {
			// The value is shown before it is decremented. Starting from 30, the texts are "30秒"
			// down to "0秒", and after the "0秒" run dialogCount is -1, which closes the dialog.
			String seconds=String.valueOf(dialogCount--);
			setProgressDialogMessage(seconds+"秒");
			if (dialogCount < 0) {
				closeProgressDialog();
			}else {
				baseHandler.postDelayed(timeRunnable, 1000);
			}
		}
	}

}
