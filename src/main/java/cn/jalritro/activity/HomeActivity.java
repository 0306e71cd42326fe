/*
 * Shows a home screen for the selected wearable device: a title with a pull-down device switcher,
 * care counters, a step-progress ring, battery, location, heart rate and a bar chart of pulse
 * readings. loadData posts "devicelist" and caches the device list and the care, location, step
 * and heart sections as JSON strings in shared preferences. loadDevices then rebuilds the device
 * list and menu arrays from that cache, and initData redraws the views from it. The shared state
 * is the stored "currentDevice" id, selectIndex and the parallel arrays, whose last entry is an
 * add item. Location and Home-key broadcasts trigger reloads.
 */
package cn.jalritro.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我关心的暴表
 * 
 */
public class HomeActivity extends BaseActivity {
	/**
	 * Built at the end of each loadDevices from the current arrays and the menu height;
	 * showPulldownMenu asks it for the popup.
	 */
	private MenuUtility menuUtility = null;
	/**
	 * Replaced on every showPulldownMenu and released by hidePulldownMenu.
	 */
	private PulldownMenuView pullDownMenu = null;// 浮动下拉菜单组件
	/**
	 * Screen height less the title bar, 54 px and the status bar, computed in onCreate before
	 * loadDevices so the menu built there receives it.
	 */
	private int height = 0;// 浮动下拉菜单距顶部距离
	/**
	 * Measured height of lX in pixels, captured once by the pre-draw listener; initData scales
	 * each bar against it, so a zero here gives zero-height bars.
	 */
	private int xHeight = 0;//柱状图高度

	/**
	 * ly receives the y-axis labels, lTime the x-axis time labels and lX the bar columns; initData
	 * clears and refills all three on each call.
	 */
	private LinearLayout ly, lTime, lX;// 柱状图

	private View lTitle, lLocation, lXinLuAndDianLiang, lWateDeivceConnect, lCall;

	private ImageView ivArrow, ivStep;

	private TextView tvTitle, tvTargetsteps, tvCaredays, tvCarecalls, tvStep, tvHeart, tvBatlevel, tvLocation, tvTime, tvBatlevelInfo;// 标题，步数

	/**
	 * Static, so it is shared across instances and reachable from other classes; set from
	 * devices.get(selectIndex) in loadDevices and on menu selection.
	 */
	public static Device currentDevice;// 当前
	/**
	 * Cleared and refilled by loadDevices; after a successful load its last element is the add
	 * item, which gets no device id in this class.
	 */
	public static List<Device> devices = new ArrayList<Device>();// 设备
	/**
	 * images, texts and deviceIds are index-aligned with devices, so one menu position indexes all
	 * four.
	 */
	Object[] images;
	String[] texts, deviceIds;
	/**
	 * Index of the device being shown; loadDevices sets it by matching the stored currentDevice
	 * id, and if nothing matches it keeps its previous value.
	 */
	private int selectIndex = 0;
	/**
	 * isMainAdd marks that the add screen was opened from here, isHome is set by the Home-key
	 * receiver and consumed in onResume, and isPush, when set, suppresses the first load in
	 * onCreate.
	 */
	public static boolean isMainAdd = false, isHome = false, isPush = false;// 是否在主页点击添加
	/**
	 * Guards the pre-draw listener so the measurement and first initData run once.
	 */
	private boolean hasMeasured = false;
	/**
	 * Read from the launching intent; when true, onCreate skips its own initial load.
	 */
	public boolean isLogin = false;
	HomeLocationMessageReceiver locationMessageReceiver;// 位置信息广播

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		isMainAdd = false;
		isLogin = getIntent().getBooleanExtra("isLogin", false);

		lTitle.setOnClickListener(TopicOnClickListener);
		// Example: a 1920 px screen with a 150 px title and a 75 px status bar gives 1920 - 150 -
		// 54 - 75 = 1641 px for the menu.
		height = DeviceUtility.getScreenSize(this)[1] - lTitle.getLayoutParams().height - 54 - DeviceUtility.getStatusBarHeight(this);

		// Paired with the unregister in onDestroy; the receiver reloads only when the broadcast
		// names the current device.
		locationMessageReceiver = new HomeLocationMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.jalritro.activity.HomeActivity.LocationMessage");
		registerReceiver(locationMessageReceiver, filter);
		// Builds devices and the menu from whatever the preferences already hold, so a cached list
		// exists before any network reply.
		loadDevices();

		// lX has no measured height until layout, and initData needs it to scale bars, so the
		// first draw is intercepted.
		ViewTreeObserver vto = lX.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				if (!hasMeasured) {
					xHeight = lX.getMeasuredHeight();
					initData();
					hasMeasured = true;
				}
				// Returning true lets the draw proceed; the listener stays attached and fires
				// before every frame, hence the flag.
				return true;
			}
		});

		lCall.setOnClickListener(this);
		lWateDeivceConnect.setOnClickListener(this);
		lLocation.setOnClickListener(this);

		// The initial fetch runs only with a network and only when the activity was not opened
		// from login or a push, using the stored currentDevice id.
		if (NetWorkUtil.isNetworkAvailable(mContext)) {
			if (!isLogin && !isPush) {
				loadData(SharedPreferencesUtil.getString("currentDevice"), false);
			}
		}
		// 注册home键广播
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// 升级
		VersionUtil.checkVersion(this, "http://app.vendor.example/download/androidversion.txt", false);
		// Cleared here so a later onCreate loads normally unless isPush is set again.
		isPush = false;
	}

	/**
	 * 每次回到主页刷新数据
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Only a return after the Home key refreshes; other resumes keep the current views.
		if (isHome) {
			isHome = false;
			loadData(SharedPreferencesUtil.getString("currentDevice"), false);
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Any exception, such as a missing key or an absent cached section, is caught and printed;
		// views set before the failure keep their new values and the rest stay unchanged.
		try {
			if (currentDevice != null) {

				// An ifonline of "0" swaps the heart and battery panel for the
				// waiting-for-connection panel.
				if (TextUtils.equals(currentDevice.getIfonline(), "0")) {
					lWateDeivceConnect.setVisibility(View.VISIBLE);
					lXinLuAndDianLiang.setVisibility(View.GONE);
				} else {
					lWateDeivceConnect.setVisibility(View.GONE);
					lXinLuAndDianLiang.setVisibility(View.VISIBLE);
				}
				// 设置目标值
				tvTargetsteps.setText("目标" + ("：") + currentDevice.getTargetsteps());
				// 关心次数 关心天数
				String care = SharedPreferencesUtil.getString("care");
				JSONObject careObject = new JSONObject(care);
				tvCaredays.setText(careObject.getString("caredays"));
				tvCarecalls.setText(careObject.getString("carecalls"));

				// 步数
				String step = SharedPreferencesUtil.getString("step");
				JSONObject stepObject = new JSONObject(step);
				tvStep.setText(stepObject.getString("steps"));

				// Both counts are parsed as integers; a non-numeric value throws and ends the
				// update here.
				int targetStep = Integer.parseInt(currentDevice.getTargetsteps());
				int currentStep = Integer.parseInt(stepObject.getString("steps"));
				int ringIndex = 0;
				if (currentStep != 0) {
					// The ring images run from steps_00 to steps_24. Example: a target of 10000
					// with 3000 steps gives ceil(7.5) = 8, so steps_08; a single step gives 1, and
					// only zero steps keeps 0.
					ringIndex = (int) Math.ceil(currentStep * 25.0 / targetStep);
				}
				// Reaching or passing the target caps at 24; a target of 0 with nonzero steps
				// divides to infinity, casts to Integer.MAX_VALUE and is capped here as well.
				if (ringIndex > 24) {
					ringIndex = 24;
				}
				String image = "steps_";
				// Pads to two digits to match the resource names, so 8 becomes steps_08.
				if (ringIndex < 10) {
					image += "0" + ringIndex;
				} else {
					image += ringIndex;
				}
				int resId = getResources().getIdentifier(image, "drawable", getPackageName());
				ivStep.setImageResource(resId);

				// 电量
				String location = SharedPreferencesUtil.getString("location");
				JSONObject locationObject = new JSONObject(location);
				String batlevel = locationObject.getString("batlevel");

				// The battery drawable is looked up by name from the raw batlevel string, so "3"
				// selects ic_battery3.
				int batteryResId = getResources().getIdentifier("ic_battery" + batlevel, "drawable", getPackageName());
				tvBatlevel.setBackgroundResource(batteryResId);

				// Levels 1 and 2 show the low-battery notice; tapping it hides it until the next
				// initData.
				if (TextUtils.equals(batlevel, "1") || TextUtils.equals(batlevel, "2")) {
					tvBatlevelInfo.setVisibility(View.VISIBLE);
				} else {
					tvBatlevelInfo.setVisibility(View.GONE);
				}
				tvBatlevelInfo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tvBatlevelInfo.setVisibility(View.GONE);
					}
				});

				// An empty gpslon means no fix yet, so the time line is hidden and cleared.
				if (TextUtils.isEmpty(locationObject.getString("gpslon"))) {
					tvLocation.setText("等待设备连接");
					tvTime.setText("");
					tvTime.setVisibility(View.GONE);
				} else {
					tvLocation.setText(locationObject.getString("address") + "附近");
					tvTime.setVisibility(View.VISIBLE);
					tvTime.setText(locationObject.getString("lastdate"));

					// 获取具体地址，百度
					if (TextUtils.isEmpty(locationObject.getString("address"))) {
						send(new BaseThreadCallBack() {

							@Override
							public String sendData() throws Exception {
								String url = "http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&callback=renderReverse&location=" + locationObject.getString("maplat") + "," + locationObject.getString("maplon") + "&output=json&pois=1&mcode=cn.anshou.JalriTro";
								return HttpUtil.get(url);
							}

							@Override
							public void handleSuccess(String result) throws Exception {
								LogUtil.error(result);
								// The reply is JSONP: the wrapper prefix and the final closing
								// parenthesis are cut off before parsing.
								String json = result.substring("renderReverse&&renderReverse(".length(), result.length() - 1);
								JSONObject jObject = new JSONObject(json);
								String address = jObject.getJSONObject("result").getString("formatted_address");
								tvLocation.setText(address + "附近");
							}

							// A failed lookup leaves the text already set.
							@Override
							public void handleError(String errorMessage) {

							}

							@Override
							public void handleEmpty() {

							}
						});

					}
				}

				// 心率
				String heart = SharedPreferencesUtil.getString("heart");
				JSONObject heartObject = new JSONObject(heart);
				tvHeart.setText("当前心率：" + heartObject.getString("pulse"));

				// 标题
				if (TextUtils.isEmpty(texts[selectIndex])) {
					tvTitle.setText("我关心的暴表");
				} else {
					tvTitle.setText(texts[selectIndex] + ("的暴表"));
				}
				// 移除子控件
				ly.removeAllViews();
				// maxY becomes the largest y-axis label and is the scale for every bar.
				int maxY = 0;
				// 加载Y
				JSONArray yArray = heartObject.getJSONArray("y");
				String y;
				int yValue;
				// Labels are added from last to first, so the last array element sits at the top
				// of ly; equal 1.1 weights share the height evenly.
				for (int i = yArray.length() - 1; i >= 0; i--) {
					y = yArray.getString(i);
					yValue = Integer.parseInt(y);
					if (yValue > maxY) {
						maxY = yValue;
					}
					LinearLayout layout = new LinearLayout(mContext);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setGravity(Gravity.TOP);
					TextView tvY = new TextView(mContext);
					tvY.setText(y);
					tvY.setTextSize(12);
					tvY.setTextColor(Color.parseColor("#666666"));
					// 字体加粗
					tvY.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					tvY.setGravity(Gravity.TOP | Gravity.RIGHT);
					tvY.setLines(1);
					tvY.setSingleLine(true);
					layout.addView(tvY, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					ly.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.1f));
				}

				// 移除子控件
				lTime.removeAllViews();
				// 移除子控件
				lX.removeAllViews();

				JSONArray xArray = heartObject.getJSONArray("x");
				// Each x entry adds one time label to lTime and one bar column to lX, both with
				// weight 1 so they line up.
				for (int i = 0; i < xArray.length(); i++) {
					JSONObject xObject = xArray.getJSONObject(i);
					// 加载X
					TextView tvX = new TextView(mContext);
					tvX.setText(xObject.getString("time"));
					tvX.setTextSize(12);
					tvX.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					tvX.setGravity(Gravity.CENTER);
					tvX.setTextColor(Color.parseColor("#808080"));
					lTime.addView(tvX, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));

					// 加载柱状图
					LinearLayout layout = new LinearLayout(mContext);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setGravity(Gravity.CENTER);

					LinearLayout yLayout = new LinearLayout(mContext);
					yLayout.setBackgroundColor(Color.parseColor("#DDDDDD"));
					yLayout.setOrientation(LinearLayout.VERTICAL);

					int pulse = xObject.getInt("pulse");
					// Bar height is pulse / maxY times xHeight. Example: pulse 60, maxY 120 and
					// xHeight 300 give 150 px, and the value label above the bar gets the
					// remaining 150 px.
					int h = (int) (pulse * 1.0 / maxY * xHeight);

					int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

					// tvValue高
					int valueHeight = 0;

					// Bar width is 80 px, or 100 px only when the display is exactly 1080 px wide.
					int w = 80;
					switch (width) {
					case 1080:
						w = 100;
						break;
					}

					// The grey column spans the full height of lX and holds the value label on top
					// and the blue bar below it.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, lX.getHeight());
					layout.addView(yLayout, lp);

					TextView tvValue = new TextView(mContext);
					tvValue.setText(pulse + "");
					tvValue.setTextSize(12);
					tvValue.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					tvValue.setGravity(Gravity.CENTER | Gravity.BOTTOM);
					tvValue.setTextColor(Color.parseColor("#808080"));
					valueHeight = xHeight - h;
					LinearLayout.LayoutParams vp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, valueHeight);
					yLayout.addView(tvValue, vp2);

					LinearLayout valueLayout = new LinearLayout(mContext);
					valueLayout.setBackgroundColor(Color.parseColor("#3190dd"));
					LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(w, h);
					yLayout.addView(valueLayout, vp);
					lX.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载信息
	 */
	public void loadData(final String deviceId, final boolean isPullDown) {
		// Fetches the device list and the selected device's sections, caches them, then rebuilds
		// through loadDevices and initData; with isPullDown true it also opens the device menu
		// afterwards and wires its callbacks.
		send(new BaseThreadCallBack() {

			@Override
			public void handleEmpty() {
				// Opens a progress dialog that handleSuccess and handleError both close.
				showProgressDialog("加载中");
			}

			@Override
			public String sendData() throws Exception {
				// 获取设备列表
				params.put("deviceid", deviceId);
				return HttpUtil.post("devicelist", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);
				String message = jsonObject.getString("message");
				// A message that isRelogin flags skips all caching and redrawing.
				if (!isRelogin(message)) {

					JSONObject dataObject = jsonObject.getJSONObject("data");
					// 保存到本地
					SharedPreferencesUtil.putString("devices", dataObject.getString("devices"));
					SharedPreferencesUtil.putString("care", dataObject.getString("care"));
					SharedPreferencesUtil.putString("location", dataObject.getString("location"));
					SharedPreferencesUtil.putString("step", dataObject.getString("step"));
					SharedPreferencesUtil.putString("heart", dataObject.getString("heart"));

					// 保存gps经纬度
					String location = SharedPreferencesUtil.getString("location");
					JSONObject locationObject = new JSONObject(location);
					String lat = locationObject.getString("maplat");
					String lon = locationObject.getString("maplon");
					String address = locationObject.getString("address");
					// lastdate is stored only when a latitude is present, so a reply without a fix
					// keeps the previous value, while the coordinates and address are overwritten
					// either way.
					if (!TextUtils.isEmpty(lat)) {
						String lastdate = locationObject.getString("lastdate");
						SharedPreferencesUtil.putString("lastdate", lastdate);
					}
					SharedPreferencesUtil.putString("gpslat", lat);
					SharedPreferencesUtil.putString("gpslon", lon);
					SharedPreferencesUtil.putString("address", address);

					// Order matters: loadDevices sets currentDevice, selectIndex and texts, which
					// initData reads.
					loadDevices();
					initData();
					if (isPullDown) {
						showPulldownMenu();
						pullDownMenu.setOnMenuItemClickListener(new PulldownMenuView.OnMenuItemClickListener() {

							/**
							 * menuItem点击事件
							 */
							@Override
							public void onMenuItemClick(AdapterView<?> parent, View v, final int position) {
								// The last position is the add item appended by loadDevices; any
								// other position switches the shown device.
								if (position != texts.length - 1) {
									selectIndex = position;
									currentDevice = devices.get(selectIndex);
									// 设置标题
									if (TextUtils.isEmpty(texts[position])) {
										tvTitle.setText("我关心的暴表");
									} else {
										tvTitle.setText(texts[position] + ("的暴表"));
									}
									// The cached location fields are cleared so the previous
									// device's location is not kept; the request uses the passed
									// id, while loadDevices later finds selectIndex through the
									// stored currentDevice.
									SharedPreferencesUtil.putString("gpslat", null);
									SharedPreferencesUtil.putString("gpslon", null);
									SharedPreferencesUtil.putString("address", null);
									SharedPreferencesUtil.putString("lastdate", null);
									// 加载各个属性
									loadData(deviceIds[position], false);
									SharedPreferencesUtil.putString("currentDevice", deviceIds[position]);
								} else {
									isMainAdd = true;
									startIntentForResult(AddWatchActivity.class, 100);
								}
							}

							@Override
							public void hideMenu() {
								hidePulldownMenu();
							}

							@Override
							public void onMenuItemLongClick(AdapterView<?> parent, View v, int position) {

							}

							@Override
							public void onMenuItemDeleteClick(AdapterView<?> parent, View v, final int position) {
								// For a real device, an ifowner of "0" offers removal after
								// confirmation; any other value treats the tap as a selection, as
								// onMenuItemClick does.
								if (position != texts.length - 1) {
									if (TextUtils.equals(devices.get(position).getIfowner(), "0")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
										builder.setMessage("确定要删除设备" + texts[position] + "?");
										builder.setIcon(android.R.drawable.ic_dialog_alert);
										builder.setTitle("提示");
										builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

											/**
											 * 删除设备
											 */
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												send(new BaseThreadCallBack() {

													@Override
													public void handleEmpty() {
														showProgressDialog("正在提交数据...");
													}

													@Override
													public String sendData() throws Exception {
														params.put("deviceid", deviceIds[position]);
														return HttpUtil.post("removedevice", params);
													}

													@Override
													public void handleSuccess(String result) throws Exception {
														closeProgressDialog();
														JSONObject jsonObject = new JSONObject(result);
														String message = jsonObject.getString("message");
														JSONObject dataObject = jsonObject.optJSONObject("data");
														if (!isRelogin(message)) {
															showShortToast("删除设备成功!");
															// A length of 2 means one real device plus the add
															// item, so after removing it every activity is
															// closed and the add screen opens; otherwise the
															// reply's deviceid becomes current and is loaded.
															if (texts.length == 2) {
																// 关闭所有Activity
																AppManager.getAppManager().finishAllActivity();
																startIntent(AddWatchActivity.class);
															} else {
																SharedPreferencesUtil.putString("currentDevice", dataObject.getString("deviceid"));
																loadData(SharedPreferencesUtil.getString("currentDevice"), false);
															}
														} else {
															// On a relogin message the data field is shown as
															// the toast text.
															showLongToast(jsonObject.getString("data"));
														}
													}

													@Override
													public void handleError(String errorMessage) {
														closeProgressDialog();
														showLongToast(errorMessage);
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
									} else {
										selectIndex = position;
										currentDevice = devices.get(selectIndex);
										// 设置标题
										if (TextUtils.isEmpty(texts[position])) {
											tvTitle.setText("我关心的暴表");
										} else {
											tvTitle.setText(texts[position] + ("的暴表"));
										}
										SharedPreferencesUtil.putString("gpslat", null);
										SharedPreferencesUtil.putString("gpslon", null);
										SharedPreferencesUtil.putString("address", null);
										SharedPreferencesUtil.putString("lastdate", null);
										// 加载各个属性
										loadData(deviceIds[position], false);
										SharedPreferencesUtil.putString("currentDevice", deviceIds[position]);
									}

								} else {
									isMainAdd = true;
									startIntentForResult(AddWatchActivity.class, 100);
								}
							}
						});
						pullDownMenu.show();
					}
				}
			}

			@Override
			public void handleError(String errorMessage) {
				closeProgressDialog();
			}
		});
	}

	/**
	 * 拨打电话
	 * 
	 * @param context
	 * @param phone
	 */
	public static void call(Context context, String phone) {
		// ACTION_CALL dials at once rather than opening the dialer, which Android allows only with
		// the CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		context.startActivity(intent);
	}

	/**
	 * 加载设备信息
	 */
	public void loadDevices() {
		// Rebuilds devices and the parallel arrays from the cached "devices" JSON, which may be an
		// array or a single object; a parsing failure is caught and printed and can leave devices
		// cleared or partly filled.
		try {
			String devicesStr = SharedPreferencesUtil.getString("devices");
			devices.clear();
			Device device;
			// 判断长度是数组还是Object
			if (devicesStr.startsWith("[")) {
				JSONArray arrays = new JSONArray(devicesStr);
				JSONObject jsonObject;
				for (int i = 0; i < arrays.length(); i++) {
					jsonObject = arrays.getJSONObject(i);
					device = new Device();
					device.setDeviceid(jsonObject.getString("deviceid"));
					device.setIfowner(jsonObject.getString("ifowner"));
					device.setIfonline(jsonObject.getString("ifonline"));
					device.setMobilenumber(jsonObject.getString("mobilenumber"));
					device.setNickname(jsonObject.getString("nickname"));
					device.setHeadimgurl(jsonObject.getString("headimgurl"));
					device.setBirthdate(jsonObject.getString("birthdate"));
					device.setGender(jsonObject.getString("gender"));
					device.setImei(jsonObject.getString("imei"));
					// An empty image url is replaced by a drawable resource id, so the image field
					// may hold either a string or an int.
					if (device.getHeadimgurl() == null || TextUtils.isEmpty(device.getHeadimgurl().toString())) {
						device.setHeadimgurl(R.drawable.user_default);
					}
					device.setTargetsteps(jsonObject.getString("targetsteps"));
					device.setIfdefault(jsonObject.getString("ifdefault"));
					// 如果有默认值
					if (TextUtils.equals(device.getIfdefault(), "1") && TextUtils.isEmpty(SharedPreferencesUtil.getString("currentDevice"))) {
						selectIndex = i;
						SharedPreferencesUtil.putString("currentDevice", device.getDeviceid());
					} else {
						if (TextUtils.equals(SharedPreferencesUtil.getString("currentDevice"), device.getDeviceid())) {
							selectIndex = i;
						}
					}
					devices.add(device);
				}
			} else {
				JSONObject jsonObject = new JSONObject(devicesStr);
				device = new Device();
				device.setDeviceid(jsonObject.getString("deviceid"));
				device.setIfowner(jsonObject.getString("ifowner"));
				device.setIfonline(jsonObject.getString("ifonline"));
				device.setMobilenumber(jsonObject.getString("mobilenumber"));
				device.setNickname(jsonObject.getString("nickname"));
				device.setHeadimgurl(jsonObject.getString("headimgurl"));
				device.setBirthdate(jsonObject.getString("birthdate"));
				device.setGender(jsonObject.getString("gender"));
				device.setImei(jsonObject.getString("imei"));
				if (device.getHeadimgurl() == null || TextUtils.isEmpty(device.getHeadimgurl().toString())) {
					device.setHeadimgurl(R.drawable.user_default);
				}
				device.setTargetsteps(jsonObject.getString("targetsteps"));
				device.setIfdefault(jsonObject.getString("ifdefault"));
				// A single device is always made current.
				SharedPreferencesUtil.putString("currentDevice", device.getDeviceid());
				selectIndex = 0;
				devices.add(device);
			}

			// 添加Item
			device = new Device();
			device.setHeadimgurl(R.drawable.user_add);
			device.setNickname("添加暴表");
			devices.add(device);

			currentDevice = devices.get(selectIndex);
			images = new Object[devices.size()];
			texts = new String[devices.size()];
			deviceIds = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				images[i] = devices.get(i).getHeadimgurl();
				texts[i] = devices.get(i).getNickname();
				// A blank nickname falls back to the device id.
				if (TextUtils.isEmpty(texts[i])) {
					texts[i] = devices.get(i).getDeviceid();
				}
				deviceIds[i] = devices.get(i).getDeviceid();
			}
			// Recreated on every call so the menu reflects the new arrays.
			menuUtility = new MenuUtility(this, deviceIds, images, texts, height, lTitle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int px2dip(Context context, float pxValue) {
		// Divides by density and adds 0.5 to round. Example: 151 px at density 2.0 gives 75.5 +
		// 0.5 = 76 dp, while 150 px gives 75.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 显示下拉菜单
	 */
	protected void showPulldownMenu() {
		// Built for the selected device's id; the arrow points up while the menu is open.
		pullDownMenu = menuUtility.getPulldownMenuView(devices.get(selectIndex).getDeviceid());
		pullDownMenu.setMenuTextColor(Color.parseColor("#a4a4a4"));// 设置menuItem的文字颜色
		ivArrow.setImageResource(R.drawable.arrow_white_top);
	}

	/**
	 * 隐藏下拉菜单
	 */
	protected void hidePulldownMenu() {
		// Releases the popup and restores the down arrow.
		pullDownMenu.releasePopupMenuView();
		ivArrow.setImageResource(R.drawable.arrow_white_btm);
	}

	/**
	 * 点击事件
	 */
	private View.OnClickListener TopicOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A title tap always refetches before showing the menu, so the list reflects the
			// server.
			loadData(SharedPreferencesUtil.getString("currentDevice"), true);
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.lCall) {
			// Without a stored mobile number only a toast is shown.
			if (!TextUtils.isEmpty(currentDevice.getMobilenumber())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("确定拨打电话" + currentDevice.getMobilenumber() + "?");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("提示");
				builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {

					/**
					 * 拨打电话
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The calldevice request is sent and the call dialled right after, without
						// waiting for the reply; an "ok" result then reloads the device data.
						dialog.dismiss();
						// 拨打电话后先重发命令
						send(new BaseThreadCallBack() {

							@Override
							public void handleEmpty() {
							}

							@Override
							public String sendData() throws Exception {
								params.put("deviceid", currentDevice.getDeviceid());
								return HttpUtil.post("calldevice", params);
							}

							@Override
							public void handleSuccess(String result) throws Exception {
								JSONObject jsonObject = new JSONObject(result);
								String message = jsonObject.getString("message");
								if (!isRelogin(message)) {
									if (TextUtils.equals("ok", jsonObject.getString("result"))) {
										loadData(SharedPreferencesUtil.getString("currentDevice"), false);
									}
								}
							}

							@Override
							public void handleError(String errorMessage) {
							}
						});
						call(mContext, currentDevice.getMobilenumber());
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();

			} else {
				showShortToast("没有电话号码");
			}
		} else if (v.getId() == R.id.lWateDeivceConnect) {// 等待设备连接
			// The waiting panel and the location row send the same broadcast action.
			Intent intent = new Intent();
			intent.setAction("cn.jalritro.activity.MainActivity");
			sendBroadcast(intent);
		} else if(v.getId() == R.id.lLocation){
			Intent intent = new Intent();
			intent.setAction("cn.jalritro.activity.MainActivity");
			sendBroadcast(intent);
		}
	}
	
	/**
	 * home键监听
	 * 
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		// The reason extra of ACTION_CLOSE_SYSTEM_DIALOGS tells a Home press from a long press
		// opening recent apps; only the Home press marks isHome for onResume.
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					isHome = true;
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					// 长按Home键
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Both receivers registered in onCreate are removed before the superclass teardown.
		unregisterReceiver(locationMessageReceiver);
		unregisterReceiver(mHomeKeyEventReceiver);
		super.onDestroy();
	}

	/**
	 * get location message自定义广播.
	 */
	class HomeLocationMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads only when the message's deviceid equals the current device's; empty payloads
			// and messages for other devices are ignored, and bad JSON is printed.
			if (TextUtils.equals(intent.getAction(), "cn.jalritro.activity.HomeActivity.LocationMessage")) {
				String data = intent.getStringExtra("data");
				if (!TextUtils.isEmpty(data)) {
					try {
						JSONObject jsonObject = new JSONObject(data);
						if (TextUtils.equals(currentDevice.getDeviceid(), jsonObject.getString("deviceid"))) {
							loadData(currentDevice.getDeviceid(), false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
