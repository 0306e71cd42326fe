/*
 * Shows the home screen for the currently selected watch-like device and switches between devices
 * through a pull-down menu on the title bar. loadData posts the device id to "devicelist" and
 * caches the returned devices, care, location, step and heart sections as raw JSON strings in
 * SharedPreferencesUtil. It then calls loadDevices to rebuild the static device list and the
 * parallel name, image and id arrays, and calls initData to redraw the views from the cache.
 * loadDevices must run before initData, because initData reads texts[selectIndex] and
 * currentDevice. The "currentDevice" preference key holds the chosen device id across all of these
 * steps.
 */
package cn.jalritro.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.domain.Device;
import cn.jalritro.util.AppManager;
import cn.jalritro.util.DeviceUtility;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.LogUtil;
import cn.jalritro.util.MenuUtility;
import cn.jalritro.util.NetWorkUtil;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.VersionUtil;
import cn.jalritro.view.PulldownMenuView;
import cn.jalritro.view.PulldownMenuView.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home2Activity extends BaseActivity {

	/**
	 * Built in loadDevices from the parallel arrays and used by showPulldownMenu to create the
	 * menu view.
	 */
	private MenuUtility menuUtility = null;
	private PulldownMenuView pullDownMenu = null;
	/**
	 * deviceIds, images and texts are rebuilt together in loadDevices and share the indexes of
	 * devices, including the trailing add-device entry at the last index.
	 */
	String[] deviceIds;
	/**
	 * Static and public, so the list and the selected device can be read from outside this
	 * activity; loadDevices clears and refills the list on each call.
	 */
	public static List<Device> devices = new ArrayList<Device>();
	public static  Device currentDevice;
	Object[] images;
	String[] texts;
	/**
	 * Index into devices and the parallel arrays for the device currently shown.
	 */
	private int selectIndex = 0;

	private TextView tvTitle;

	private TextView tvCaredays;

	private TextView tvCarecalls;

	private TextView tvTargetsteps;

	private TextView tvStep;

	private TextView tvLocation;
	private LinearLayout ly;

	private ImageView ivStep;

	private LinearLayout lTime;

	private View lTitle;
	private TextView tvHeart;
	private View lCall;
	private View lLocation;
	private LinearLayout lX;
	private TextView tvTime;
	private View lWateDeivceConnect;
	private View lXinLuAndDianLiang;

	private TextView tvBatlevel;

	private ImageView ivArrow;

	/**
	 * Tapping the title reloads the current device with isPullDown true, so the pull-down menu
	 * opens only after fresh data has arrived.
	 */
	private OnClickListener TopicOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			loadData(SharedPreferencesUtil.getString("currentDevice"), true);
		}
	};
	/**
	 * Guards the pre-draw listener so that initData runs only once from it, after lX has a
	 * measured height.
	 */
	private boolean hasMeasured=false;
	/**
	 * Set from the "isLogin" intent extra; when true, onCreate skips its first fetch.
	 */
	public boolean isLogin = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		isMainAdd=false;
		isLogin = getIntent().getBooleanExtra("isLogin", false);
		 
		// Relies on the title view already being bound, because its height is read on the next
		// line.
		lTitle.setOnClickListener(TopicOnClickListener);

		// Menu height passed to MenuUtility: the screen height minus the title bar height, a fixed
		// 54 and the status bar height. It is computed before loadDevices because loadDevices
		// passes it to MenuUtility.
		height=DeviceUtility.getScreenSize(this)[1] - lTitle.getLayoutParams().height-54-DeviceUtility.getStatusBarHeight(Home2Activity.this);
		loadDevices();
		ViewTreeObserver vto = lX.getViewTreeObserver();  
			// Bar heights in initData scale by xHeight, which is zero until lX is measured, so the
			// first drawing pass triggers initData. The listener stays attached and returns true
			// each time, so drawing is never cancelled.
			vto.addOnPreDrawListener(new OnPreDrawListener() {
				
				@Override
				public boolean onPreDraw() {
					if(!hasMeasured){
						xHeight=lX.getMeasuredHeight(); 
						initData();
						hasMeasured=true;
					}
					return true;
				}
			});
		lCall.setOnClickListener(this);
		lWateDeivceConnect.setOnClickListener(this);
		lLocation.setOnClickListener(this);
		
		// Fetches data on start only when a network is available and the screen was not opened
		// with the login flag.
		if(NetWorkUtil.isNetworkAvailable(mContext)&&!isLogin){
			loadData(SharedPreferencesUtil.getString("currentDevice"),false);
		}
		// The receiver only sets isHome; onResume then does the reload, and onDestroy unregisters
		// the receiver.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		VersionUtil.checkVersion(this,"http://updates.example/download/androidversion.txt",false); 
	}
	private int height=0;
	private int xHeight=0;
	/**
	 * Set true just before the add-device screen is opened from the menu, and reset to false in
	 * onCreate.
	 */
	public static boolean isMainAdd = false;
	public static boolean isHome=false;
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads once per home-key press: the flag is cleared before the fetch, so later resumes
		// do not reload again until the receiver sets it.
		if(isHome){
			isHome=false;
			loadData(SharedPreferencesUtil.getString("currentDevice"),false);
		}
	}
	
	/**
	 * Redraws every panel from the cached JSON strings. Any missing key or parse failure jumps to
	 * the catch block, so the panels drawn before the failure keep their new values and the rest
	 * keep their old ones. If there is no current device, nothing changes.
	 */
	private void initData() {
		try{
			
		if (currentDevice!=null) {
			
			// An ifonline value of "0" shows the connect prompt in place of the heart and battery
			// panel.
			if(TextUtils.equals(currentDevice.getIfonline(), "0")){
				lWateDeivceConnect.setVisibility(View.VISIBLE);
				lXinLuAndDianLiang.setVisibility(View.GONE);
			}else{
				lWateDeivceConnect.setVisibility(View.GONE);
				lXinLuAndDianLiang.setVisibility(View.VISIBLE);
			}
			
			
			tvTargetsteps.setText("目标："+currentDevice.getTargetsteps());
			String care=SharedPreferencesUtil.getString("care");
			JSONObject	careObject=new JSONObject(care);
			tvCaredays.setText(careObject.getString("caredays"));
			tvCarecalls.setText(careObject.getString("carecalls"));
			String step=SharedPreferencesUtil.getString("step");
			JSONObject	stepObject=new JSONObject(step);
			tvStep.setText(stepObject.getString("steps"));
			// Ring image index: current/target as a percentage, divided by 4 and rounded up, at
			// most 24. With target 10000, 2000 steps gives 5 ("steps_05") and 2500 steps gives
			// 6.25, so 7 ("steps_07"). Zero steps gives "steps_00".
			int targetStep=Integer.parseInt(currentDevice.getTargetsteps());
			int currentStep=Integer.parseInt(stepObject.getString("steps"));
			 int ringIndex=0;
			 if(currentStep!=0){
				 // If the target is 0, the division gives infinity, and the cast to int gives
				 // Integer.MAX_VALUE, which the cap below reduces to 24.
				 ringIndex=(int) Math.ceil(currentStep*25.0/targetStep);
			 }
			 if(ringIndex>24){
				 ringIndex=24;
			 }
			String image = "steps_";
			// Pads to two digits so that the name matches the drawable names, for example 3
			// becomes "steps_03" and 24 stays "steps_24".
			if(ringIndex<10){
				image+="0"+ringIndex;
			}else{
				image+=ringIndex;
			}
			// getIdentifier returns 0 when no drawable has that name.
			int resId = getResources().getIdentifier(image, "drawable", getPackageName());
			ivStep.setImageResource(resId);
			
			String location=SharedPreferencesUtil.getString("location");
			final	JSONObject	locationObject=new JSONObject(location);
			tvBatlevel.setText(locationObject.getString("batlevel")+"%");
			// An empty longitude means the device has no location fix yet, so the waiting text is
			// shown and the time view is hidden.
			if(TextUtils.isEmpty(locationObject.getString("gpslon"))){
				tvLocation.setText("等待设备连接");
				tvTime.setText(""); 
				tvTime.setVisibility(View.GONE);
			}else{
				tvLocation.setText(locationObject.getString("address")+"附近");
				tvTime.setVisibility(View.VISIBLE);
				tvTime.setText(locationObject.getString("lastdate"));
				// A fix without a stored address is reverse-geocoded from gpslat and gpslon
				// through the Baidu map geocoder, which fills the location text when the reply
				// arrives.
				if(TextUtils.isEmpty(locationObject.getString("address"))){
				send(new BaseThreadCallBack() {

					@Override
					public String sendData() throws Exception {
						return HttpUtil
								.get("http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&callback=renderReverse&location="+locationObject.getString("gpslat")+","+locationObject.getString("gpslon")+"&output=json&pois=1&mcode=cn.anshou.JalriTro");
					}

					@Override
					public void handleSuccess(String result) throws Exception {
						LogUtil.error(result);
						// The reply is JSONP, so the fixed wrapper prefix and the trailing ")" are
						// cut off to leave plain JSON. For example,
						// "renderReverse&&renderReverse({...})" becomes "{...}".
						String json=result.substring("renderReverse&&renderReverse(".length(), result.length()-1);
						JSONObject jsonObject = new JSONObject(json);
						String address=jsonObject.getJSONObject("result").getString("formatted_address");
						tvLocation.setText(address+"附近");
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

			
			String heart=SharedPreferencesUtil.getString("heart");
			JSONObject	heartObject=new JSONObject(heart);
			tvHeart.setText("当前心率："+heartObject.getString("pulse"));
			
			// texts holds the device nickname or, if that is empty, its device id, so the
			// empty-text branch is reached only when both are empty.
			if(TextUtils.isEmpty(texts[selectIndex])){
				tvTitle.setText("我关心的暴表");
			}else{
				tvTitle.setText(texts[selectIndex]+"的暴表");
			}
			
			// Rebuilds the y-axis labels from the last entry to the first, each row with weight 1
			// so that all rows share the height equally. The same pass records maxY, the largest
			// label value, which scales the bars below.
			ly.removeAllViews();
			int maxY=0;
			JSONArray yArray = heartObject.getJSONArray("y");
			for (int i = yArray.length()-1; i>=0 ; i--) {
				String y=yArray.getString(i);
				int yValue=Integer.parseInt(y);
				if(yValue>maxY){
					maxY=yValue;
				}
				LinearLayout layout=new LinearLayout(mContext);
			 layout.setOrientation(LinearLayout.VERTICAL);


			LinearLayout lineLayout = new LinearLayout(mContext);
			lineLayout.setBackgroundColor(Color.parseColor("#b2b2b2"));
				layout.addView(lineLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

				TextView tvY = new TextView(mContext);
				tvY.setText(y);
				tvY.setTextSize(8f);
				tvY.setTextColor(Color.parseColor("#b5b5b5"));
				layout.addView(tvY, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				ly.addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			}
			
			// Each x entry adds one time label to lTime and one bar column to lX, both with weight
			// 1, so that each label lines up under its bar.
			lTime.removeAllViews();
			lX.removeAllViews();
			JSONArray xArray = heartObject.getJSONArray("x");
			for (int i = 0; i < xArray.length(); i++) {
				JSONObject xObject=xArray.getJSONObject(i);;
				TextView tvX = new TextView(mContext);
				tvX.setText(xObject.getString("time"));
				tvX.setTextSize(10f);
				tvX.setGravity(Gravity.CENTER);
				tvX.setTextColor(Color.parseColor("#808080"));
				lTime.addView(tvX, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));

				LinearLayout layout=new LinearLayout(mContext);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				LinearLayout yLayout = new LinearLayout(mContext);
				yLayout.setBackgroundColor(Color.parseColor("#DDDDDD"));
				int pulse=xObject.getInt("pulse");
				// Bar height is pulse divided by maxY, times the measured chart height. For
				// example, pulse 80, maxY 160 and xHeight 300 give a 150 px bar, 60 px wide,
				// aligned to the bottom of its column.
				int h=(int) (1.0*pulse/maxY*xHeight);
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(60, h);
				
				layout.addView(yLayout, lp);
				lX.addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
				
			}
			
		}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Listens for the system close-dialogs broadcast. Its "reason" extra tells a home-key press
	 * ("homekey") apart from the recent-apps key ("recentapps"), and only the home key sets
	 * isHome.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					isHome=true;
					
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					
				}
			}
		}
	};
	
	
	/**
	 * Posts deviceId to "devicelist". When isPullDown is true, a progress dialog is shown from
	 * handleEmpty and closed on success or error; otherwise the fetch runs without a dialog. If
	 * isRelogin accepts the message, nothing is cached or redrawn.
	 */
	public void loadData(final String deviceId,final boolean isPullDown){
		

		send(new BaseThreadCallBack() {

			@Override
			public String sendData() throws Exception {
				params.put("deviceid", deviceId);
				return HttpUtil
						.post("devicelist",
								params);
			}
			
			@Override
			public void handleSuccess(String result) throws Exception {
				if(isPullDown){
				closeProgressDialog();
				}
				JSONObject jsonObject=new JSONObject(result);
				String message=jsonObject.getString("message");
				if(isRelogin(message)){
					return;
				}
				JSONObject data=jsonObject.getJSONObject("data");
				// Each section is stored as a JSON string, which loadDevices and initData parse
				// again later.
				SharedPreferencesUtil.putString("devices", data.getString("devices"));
				SharedPreferencesUtil.putString("care", data.getString("care"));
				SharedPreferencesUtil.putString("location", data.getString("location"));
				SharedPreferencesUtil.putString("step", data.getString("step"));
				SharedPreferencesUtil.putString("heart", data.getString("heart"));
				String location=SharedPreferencesUtil.getString("location");
				final	JSONObject	locationObject=new JSONObject(location);
				String lat=locationObject.getString("gpslat");
				String lon=locationObject.getString("gpslon");
				String address=locationObject.getString("address");
				// lastdate is updated only when there is a latitude, so a reply without a fix
				// keeps the previous time. The coordinates and address are copied on every reply,
				// even when they are empty.
				if(!TextUtils.isEmpty(lat)){
					String lastdate=locationObject.getString("lastdate");
					SharedPreferencesUtil.putString("lastdate", lastdate);
				}
				SharedPreferencesUtil.putString("gpslat", lat);
				SharedPreferencesUtil.putString("gpslon", lon);
				SharedPreferencesUtil.putString("address", address);
				// loadDevices runs first so that texts, selectIndex and currentDevice match the
				// new cache before initData redraws the screen.
				loadDevices();
				initData();
				// A fresh listener is attached each time the menu opens, so its callbacks always
				// see the arrays built by the loadDevices call just above.
				if(isPullDown){
				showPulldownMenu();
				pullDownMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					
					@Override
					public void onMenuItemLongClick(AdapterView<?> parent, View view,	int position) {
						
					}
					
					@Override
					public void onMenuItemDeleteClick(AdapterView<?> parent, View view,	final int position) {
						// The last position is the add-device entry; any other position is a real
						// device.
						if(position!=texts.length-1){
							// The delete action asks for confirmation only when ifowner is "0";
							// for other devices it behaves exactly like a plain item click.
							if(TextUtils.equals( devices.get(position).getIfowner(),"0")){
								Builder builder = new AlertDialog.Builder(Home2Activity.this);
								builder.setMessage("确定要删除设备"+texts[position]+"?");
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setTitle("提示");
								builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										send(new BaseThreadCallBack() {

											@Override
											public String sendData() throws Exception {
												params.put("deviceid", deviceIds[position]);
												return HttpUtil
														.post("removedevice",
																params);
											}
											
											@Override
											public void handleSuccess(String result) throws Exception {
												closeProgressDialog();
												JSONObject jsonObject=new JSONObject(result);
												String message=jsonObject.getString("message");
												JSONObject data=jsonObject.optJSONObject("data");
												if(isRelogin(message)){
													showLongToast(jsonObject.getString("data"));
													return;
												}
												showShortToast("删除设备成功!");
												// A length of 2 means the removed device was the
												// only real one besides the add entry. In that case
												// every activity is finished and the add-device
												// screen is opened; otherwise the id returned in the
												// reply becomes current and is reloaded.
												if(texts.length==2){
													AppManager.getAppManager().finishAllActivity();
													startIntent(AddWatchActivity.class);
												}else{

													SharedPreferencesUtil.putString("currentDevice", data.getString("deviceid"));
													loadData(SharedPreferencesUtil.getString("currentDevice"),false);
												}
											}

											@Override
											public void handleError(String errorMessage) {
												closeProgressDialog();
												showLongToast(errorMessage);
											}

											@Override
											public void handleEmpty() {
												showProgressDialog("正在提交数据...");
											}
										});
									}
								});
								builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.create().show();
							}else{
								selectIndex=position;
								currentDevice=devices.get(selectIndex);
								if(TextUtils.isEmpty(texts[position])){
									tvTitle.setText("我关心的暴表");
								}else{
									tvTitle.setText(texts[position]+"的暴表");
								}
								// Clears the cached location of the previous device so that it is
								// not shown for the new one until its own data arrives.
								SharedPreferencesUtil.putString("gpslat", null);
								SharedPreferencesUtil.putString("gpslon", null);
								SharedPreferencesUtil.putString("address", null);
								SharedPreferencesUtil.putString("lastdate", null);
								loadData(deviceIds[position], false);
								// Stored after the fetch is started. loadDevices, which runs on
								// success, matches this id to set selectIndex.
								SharedPreferencesUtil.putString("currentDevice", deviceIds[position]);
							}
						}else{
							isMainAdd=true;
							// Request code 100; onActivityResult does not act on the result.
							startIntentForResult(AddWatchActivity.class, 100);
						}
					}
					
					
					@Override
					public void onMenuItemClick(AdapterView<?> parent, View view, int position) {
						if(position!=texts.length-1){
							selectIndex=position;
							currentDevice=devices.get(selectIndex);
							if(TextUtils.isEmpty(texts[position])){
								tvTitle.setText("我关心的暴表");
							}else{
								tvTitle.setText(texts[position]+"的暴表");
							}
							SharedPreferencesUtil.putString("gpslat", null);
							SharedPreferencesUtil.putString("gpslon", null);
							SharedPreferencesUtil.putString("address", null);
							SharedPreferencesUtil.putString("lastdate", null);
							loadData(deviceIds[position], false);
							SharedPreferencesUtil.putString("currentDevice", deviceIds[position]);
						}else{
							isMainAdd=true;
							startIntentForResult(AddWatchActivity.class, 100);
						}
					}

					@Override
					public void hideMenu() {
						// Called by the menu when it closes, so the arrow icon returns to its
						// pointing-down state.
						hidePulldownMenu();
					}
				});
				pullDownMenu.show();
			}
				
			}

			@Override
			public void handleError(String errorMessage) {
				if(isPullDown){
				closeProgressDialog();
				}
			}

			@Override
			public void handleEmpty() {
				if(isPullDown){

				showProgressDialog("加载中");
				}
			}
		});
	}
	 /** 
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
     */  
    public static int px2dip(Context context, float pxValue) {  
        // 获取屏幕密度
        float scale = context.getResources().getDisplayMetrics().density;  
        // Divides by the screen density and adds 0.5 so that the cast rounds to the nearest value.
        // For example, 50 px at density 3.0 gives 16.67 + 0.5 = 17.17, which becomes 17.
        return (int) (pxValue / scale + 0.5f);  
    }  

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()==R.id.lCall){
			// Dereferences currentDevice, which loadDevices sets.
			if(!TextUtils.isEmpty(currentDevice.getMobilenumber())){
				Builder builder = new AlertDialog.Builder(Home2Activity.this);
				builder.setMessage("确定拨打电话"+currentDevice.getMobilenumber()+"?");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("提示");
				builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						  // Reports the call to the server on "calldevice" and reloads the current
						  // device when the result is "ok". The phone call below starts right
						  // after, without waiting for that reply.
						  send(new BaseThreadCallBack() {
								
								@Override
								public String sendData() throws Exception {
									params.put("deviceid", currentDevice.getDeviceid());
									return HttpUtil
											.post("calldevice",
													params);
								}
								
								@Override
								public void handleSuccess(String result) throws Exception {
									JSONObject jsonObject=new JSONObject(result);
									String message=jsonObject.getString("message");
									if(isRelogin(message)){
										return;
									}
									if(TextUtils.equals("ok", jsonObject.getString("result"))){
										loadData(SharedPreferencesUtil.getString("currentDevice"),false);
									}
								}

								@Override
								public void handleError(String errorMessage) {
								}

								@Override
								public void handleEmpty() {
								}
							});
					call(mContext,currentDevice.getMobilenumber());
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();

			}else{
				showShortToast("没有电话号码");
			}
		}else if(v.getId()==R.id.lWateDeivceConnect){
			Intent intent = new Intent();
			intent.setAction("cn.jalritro.activity.MainActivity");
			sendBroadcast(intent);
		}else if(v.getId()==R.id.lLocation){
			Intent intent = new Intent();
			intent.setAction("cn.jalritro.activity.MainActivity");
			sendBroadcast(intent);
		}
	}
	
	public static void call(Context context,String phone){
		// ACTION_CALL dials the number directly rather than opening the dialer, which on Android
		// needs the CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));
		context.startActivity(intent);
	}

	/**
	 * 加载设备
	 */
	public void loadDevices() {
		try{
			// The cached value is treated as a JSON array when it starts with "[" and as a single
			// device object otherwise. An exception leaves devices cleared or partly filled while
			// the arrays and menuUtility keep their previous values.
			String devicesStr = SharedPreferencesUtil.getString("devices");
			devices.clear();
			if(devicesStr.startsWith("[")){
				JSONArray array=new JSONArray(devicesStr);
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject=array.getJSONObject(i);
					Device device = new Device();
					device.setDeviceid(jsonObject.getString("deviceid"));
					device.setIfowner(jsonObject.getString("ifowner"));
					device.setIfonline(jsonObject.getString("ifonline"));
					device.setMobilenumber(jsonObject.getString("mobilenumber"));
					device.setNickname(jsonObject.getString("nickname"));
					device.setHeadimgurl(jsonObject.getString("headimgurl"));
					device.setBirthdate(jsonObject.getString("birthdate"));
					device.setGender(jsonObject.getString("gender"));
					// An empty head image URL is replaced by a drawable resource id, so the
					// entries of images hold either a URL string or an int.
					if(device.getHeadimgurl()==null||TextUtils.isEmpty(device.getHeadimgurl().toString())){
					device.setHeadimgurl(R.drawable.user_default);
				}
					device.setTargetsteps(jsonObject.getString("targetsteps"));
					device.setIfdefault(jsonObject.getString("ifdefault"));
					// With no stored current id, the device flagged ifdefault "1" becomes current
					// and is saved. Otherwise the device whose id equals the stored one is
					// selected. If none matches, selectIndex keeps its previous value.
					if(TextUtils.equals("1", device.getIfdefault())&&TextUtils.isEmpty(SharedPreferencesUtil.getString("currentDevice"))){
						selectIndex=i;
						SharedPreferencesUtil.putString("currentDevice", device.getDeviceid());
					}else{
						if(TextUtils.equals(SharedPreferencesUtil.getString("currentDevice"), device.getDeviceid())){
							selectIndex=i;
						}
					}
					devices.add(device);
				}
			}else{
				JSONObject jsonObject=new JSONObject(devicesStr);
				Device device = new Device();
				device.setDeviceid(jsonObject.getString("deviceid"));
				device.setIfowner(jsonObject.getString("ifowner"));
				device.setIfonline(jsonObject.getString("ifonline"));
				device.setMobilenumber(jsonObject.getString("mobilenumber"));
				device.setNickname(jsonObject.getString("nickname"));
				device.setHeadimgurl(jsonObject.getString("headimgurl"));
				device.setBirthdate(jsonObject.getString("birthdate"));
				device.setGender(jsonObject.getString("gender"));
				if(device.getHeadimgurl()==null||TextUtils.isEmpty(device.getHeadimgurl().toString())){
					device.setHeadimgurl(R.drawable.user_default);
				}
				device.setTargetsteps(jsonObject.getString("targetsteps"));
				device.setIfdefault(jsonObject.getString("ifdefault"));
				// A single returned device always becomes the current one, overwriting any stored
				// id.
				SharedPreferencesUtil.putString("currentDevice", device.getDeviceid());
				selectIndex=0;
				devices.add(device);
			}
			// Appends the add-device entry as the last item; the menu handlers use that last index
			// to open the add-device screen.
			Device device = new Device();
			device.setHeadimgurl(R.drawable.user_add);
			device.setNickname("添加暴表");
			devices.add(device);
			currentDevice=devices.get(selectIndex);
			
			images = new Object[devices.size()];
			texts = new String[devices.size()];
			deviceIds= new String[devices.size()];

			for (int i = 0; i < devices.size(); i++) {
				images[i] = devices.get(i).getHeadimgurl();
				texts[i] = devices.get(i).getNickname();
				// Menu text falls back to the device id when the nickname is empty.
				if(TextUtils.isEmpty(texts[i])){
					texts[i]=devices.get(i).getDeviceid();
				}
				deviceIds[i] = devices.get(i).getDeviceid();
			}
			menuUtility = new MenuUtility(this,deviceIds, images, texts,height,lTitle);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 显示下拉菜单
	 */
	protected void showPulldownMenu() {
		// Builds the menu with the selected device's id, so it must be called after loadDevices
		// has filled menuUtility and devices.
		pullDownMenu = menuUtility
				.getPulldownMenuView(devices.get(selectIndex).getDeviceid());
		pullDownMenu.setMenuTextColor(Color.parseColor("#a4a4a4"));
		ivArrow.setImageResource(R.drawable.arrow_white_top);
	}

	/**
	 * 隐藏下拉菜单
	 */
	protected void hidePulldownMenu() {
		// Releases the popup and turns the arrow back down; the menu view is created again on the
		// next showPulldownMenu call.
		pullDownMenu.releasePopupMenuView();
		ivArrow.setImageResource(R.drawable.arrow_white_btm);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		// Unregisters the home-key receiver registered in onCreate before the base class tears the
		// activity down.
		unregisterReceiver(mHomeKeyEventReceiver);
		super.onDestroy();
	}

}
