/*
 * Hosts five bottom tabs in a TabHost, each running its own activity, plus a separate center Home
 * image that shows pressed while Home is selected. onCreate builds the tabs and registers two
 * broadcast receivers: one jumps to the love tab and one refreshes the message red dot. It also
 * queues the JPush alias when a stored flag asks for it and routes a launch that came from a push.
 * Back presses are counted, so two presses within about two seconds exit. setTabs must run before
 * setMessageRed, because tvRed is found only while building the message tab.
 */
package cn.jalritro.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalritro.R;
import cn.jalritro.util.AppUtil;
import cn.jalritro.util.LogUtil;
import cn.jalritro.util.NetWorkUtil;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends TabActivity {
	TabHost tabHost;
	private ImageView ivHome;
	protected static final int BACK_MODE_2COUNT = 1;
	protected static final int BACK_MODE_DIALOG = 2;

	private MainReceiver mainReceiver;
	MainMessageReceiver mainMessageReceiver;

	private TextView tvRed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		tabHost = getTabHost();
		ivHome = (ImageView) findViewById(R.id.ivHome);

		// 添加Tab查询
		setTabs();

		// The tag "tabHome" follows addTab's "tab" + label rule with the label "Home".
		tabHost.setCurrentTabByTag("tabHome");
		ivHome.setImageResource(R.drawable.bar_home_press);

		// 当按Tab的时候ivHome恢复
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				ivHome.setImageResource(R.drawable.bar_home);
			}
		});

		// 设置两次回退
		setBackMode(BACK_MODE_2COUNT);

		// 广播接收者
		mainReceiver = new MainReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.jalritro.activity.MainActivity");
		registerReceiver(mainReceiver, filter);
		
		// 广播接收者
		mainMessageReceiver = new MainMessageReceiver();
		IntentFilter messagefilter = new IntentFilter();
		messagefilter.addAction("cn.jalritro.activity.MainActivity.Message");
		registerReceiver(mainMessageReceiver, messagefilter);

		// Only when the stored "ifnewclient" equals "1" is the IMEI queued as the push alias; the
		// handler makes the actual JPush call.
		String ifnewclient = SharedPreferencesUtil.getString("ifnewclient");
		if (TextUtils.equals("1", ifnewclient)) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS,
					AppUtil.getIMEI(this)));
		}

		// 推送消息-点击后显示
		if (TextUtils.equals(getIntent().getStringExtra("msgtype"), "location")) {
			try {
				JSONObject jsonObject = new JSONObject(getIntent()
						.getStringExtra("extras"));
				SharedPreferencesUtil.putString("currentDevice",
						jsonObject.getString("deviceid"));
				HomeActivity.currentDevice.setDeviceid(jsonObject
						.getString("deviceid"));

				// 发广播--》HomeActivity
				Intent locationIntent = new Intent(
						"cn.jalritro.activity.HomeActivity.LocationMessage");
				locationIntent.putExtra("data",
						getIntent().getStringExtra("extras"));
				sendBroadcast(locationIntent);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Other launches marked isPush open the message tab, whose tag is "tab" + "消息".
			if (getIntent().getBooleanExtra("isPush", false)) {
				tabHost.setCurrentTabByTag("tab消息");
			}
		}
		setMessageRed();
	}

	/**
	 * 设置消息红点
	 */
	private void setMessageRed() {
		// The dot is shown when any of sysmsg, bbmsg or requests is true, and hidden (GONE) only
		// when all three are false.
		if (SharedPreferencesUtil.getBoolean("sysmsg")
				|| SharedPreferencesUtil.getBoolean("bbmsg")
				|| SharedPreferencesUtil.getBoolean("requests")) {
			tvRed.setVisibility(View.VISIBLE);
		} else {
			tvRed.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers were registered in onCreate, so each is unregistered here once.
		unregisterReceiver(mainReceiver);
		unregisterReceiver(mainMessageReceiver);
	}

	/**
	 * 添加Tabs
	 */
	private void setTabs() {
		addTab("关爱", R.drawable.tab_love, LoveActivity.class);
		addTab("数据", R.drawable.tab_data, DataActivity.class);
		addTab("Home", R.drawable.bar_data, HomeActivity.class);
		addTab("消息", R.drawable.tab_message, MessageActivity.class);
		addTab("我的", R.drawable.tab_my, MyActivity.class);
	}

	/**
	 * 添加标签
	 */
	private void addTab(String label, int drawableId, Class<?> c) {
		// 创建intent
		Intent intent = new Intent(this, c);

		// 初始化TabSpec
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);

		// 底部标签视图
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, getTabWidget(), false);
		// 标题
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(label);
		// 图标
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);

		// tvRed is captured from the message tab's indicator only; setMessageRed relies on it
		// being set.
		if (TextUtils.equals(label, "消息")) {
			tvRed = (TextView) tabIndicator.findViewById(R.id.tvRed);
		}

		// 设置标签视图
		spec.setIndicator(tabIndicator);

		// 设置内容
		spec.setContent(intent);

		tabHost.addTab(spec);
	}

	/**
	 * Takes a View, so it is called from a layout click. It switches to Home and then sets the
	 * pressed image after onTabChanged has reset it.
	 */
	public void clickCenter(View view) {
		tabHost.setCurrentTabByTag("tabHome");
		ivHome.setImageResource(R.drawable.bar_home_press);
	}

	/**
	 * 回退模式
	 */
	private int backMode = 0;

	/**
	 * 回退次数
	 */
	private int backCount = 0;

	/**
	 * 设置回退模式
	 */
	public void setBackMode(int backMode) {
		this.backMode = backMode;
	}

	/**
	 * Key-down back presses are handled by backMode. BACK_MODE_2COUNT counts presses,
	 * BACK_MODE_DIALOG returns false without passing the event on, and 0 gives default handling.
	 * Other keys and key-up events always go to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (backMode == BACK_MODE_2COUNT) {
					exitByCount();
				} else if (backMode == BACK_MODE_DIALOG) {
				} else if (0 == backMode) {
					flag = super.dispatchKeyEvent(event);
				}
			} else {
				flag = super.dispatchKeyEvent(event);
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * The first press shows a toast and starts a thread that zeroes backCount after 2000 ms; a
	 * second press before then reaches 2 and finishes the activity. Example: a press at 0 s (count
	 * 1) followed by one at 1.5 s (count 2) exits. If the second press comes at 2.5 s, the count
	 * has been reset to 0 and only becomes 1 again.
	 */
	public void exitByCount() {
		this.backCount++;
		if (backCount >= 2) {
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			new Thread() {
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					backCount = 0;
				}
			}.start();
		}
	}

	class MainMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(),
					"cn.jalritro.activity.MainActivity.Message")) {
				//刷新消息标识
				setMessageRed();
			}
		}
	}

	class MainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(),
					"cn.jalritro.activity.MainActivity")) {
				tabHost.setCurrentTabByTag("tab关爱");
			}
		}
	};

	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;

	/**
	 * Code 0 is success. Code 6002 (timeout) requeues MSG_SET_ALIAS with the same alias after 1000
	 * * 60 = 60000 ms, but only while the network is available. Any other code is only logged.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0:
				String logs = "Set tag and alias success";
				LogUtil.error(logs);
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				LogUtil.error(logs);
				if (NetWorkUtil.isNetworkAvailable(getApplicationContext())) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_ALIAS, alias),
							1000 * 60);
				} else {
					LogUtil.error("No network");
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				LogUtil.error(logs);
			}
		}
	};

	/**
	 * MSG_SET_ALIAS passes msg.obj, the alias string, to JPush with null tags and the callback
	 * above. MSG_SET_TAGS only logs.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				LogUtil.error("Set alias in handler.");
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, null, mAliasCallback);
				break;

			case MSG_SET_TAGS:
				LogUtil.error("Set tags in handler.");
				break;

			default:
				LogUtil.error("Unhandled msg - " + msg.what);
			}
		}
	};

}
