/*
 * Shop list with four category tabs in a ViewPager. Each page is the decor view of an embedded
 * ShopListActivity, started through a LocalActivityManager with its own category code. Tapping a
 * tab header calls the matching setFlag, which highlights that tab and moves the pager. A swipe
 * makes MyListener call the same setFlag and broadcast the selected category code. The host
 * forwards resume, pause and destroy to the manager, so the embedded activities follow its
 * lifecycle.
 */
package cn.jalritro.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalritro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 商家信息列表
 *
 */

@SuppressWarnings("deprecation")
public class ShopActivity extends BaseActivity {

	private View relativeLayout1, relativeLayout2, relativeLayout3,
			relativeLayout4;
	private TextView textView1, textView2, textView3, textView4;
	private LinearLayout viewGroup;
	private View linearLayout1, linearLayout2, linearLayout3, linearLayout4;
	private ViewPager viewPager;
	/**
	 * Filled in onCreate in category order; MyAdapter serves page i from entry i.
	 */
	private List<View> list; // 各分类页面
	/**
	 * Created in onCreate; the lifecycle methods below dereference it.
	 */
	private LocalActivityManager manager = null;

	private int num = 0;
	/**
	 * Index i is pager page i and tab i+1: page 0 is "all", page 2 is "fn". The loop and
	 * onPageSelected both index it by page position, so its order must match the tabs.
	 */
	String[] categorycodes = new String[] { "all", "hd", "fn", "sv" };

	/**
	 * Text colour for unselected tabs; the selected tab is white.
	 */
	int grayColor = Color.parseColor("#888888");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		setBackButton();
		setTitleMessage("商城列表");

		relativeLayout1.setOnClickListener(this);
		relativeLayout2.setOnClickListener(this);
		relativeLayout3.setOnClickListener(this);
		relativeLayout4.setOnClickListener(this);

		list = new ArrayList<View>();
		viewGroup = (LinearLayout) this.findViewById(R.id.viewGroup);
		viewPager = (ViewPager) this.findViewById(R.id.viewPager);

		// 加载ViewPager要显示的View，一般使用Acitivity+Intent
		manager = new LocalActivityManager(ShopActivity.this, true);
		// Hands the saved instance state to the manager so the embedded activities can restore
		// from it.
		manager.dispatchCreate(savedInstanceState);

		// Loop bound 4 matches categorycodes. Each page gets a distinct id, e.g. i = 2 gives
		// "ShopActivity2" with code "fn".
		for (int i = 0; i < 4; i++) {
			Intent intent = new Intent(this, ShopListActivity.class);
			intent.putExtra("categorycode", categorycodes[i]);
			list.add(getView("ShopActivity" + i, intent));
		}

		// 给ViewPager添加内容
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyListener()); // 设置viewPager的滑动监听

		viewPager.setCurrentItem(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without this the embedded list activities would not be resumed along with the host.
		manager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells the manager whether the embedded activities should also finish.
		manager.dispatchPause(isFinishing());
	}

	@Override
	protected void onDestroy() {
		// Dispatched before super.onDestroy, so the embedded activities are torn down while the
		// host is still alive.
		manager.dispatchDestroy(isFinishing());
		super.onDestroy();
	}

	/**
	 * Shows only indicator 1, turns tab 1 white and the rest gray, and moves to page 0. setFlag2
	 * to setFlag4 repeat this for pages 1 to 3.
	 */
	private void setFlag1() {
		linearLayout1.setVisibility(View.VISIBLE);
		linearLayout2.setVisibility(View.GONE);
		linearLayout3.setVisibility(View.GONE);
		linearLayout4.setVisibility(View.GONE);

		textView1.setTextColor(Color.WHITE);
		textView2.setTextColor(grayColor);
		textView3.setTextColor(grayColor);
		textView4.setTextColor(grayColor);

		viewPager.setCurrentItem(0);
	}

	private void setFlag2() {
		linearLayout1.setVisibility(View.GONE);
		linearLayout2.setVisibility(View.VISIBLE);
		linearLayout3.setVisibility(View.GONE);
		linearLayout4.setVisibility(View.GONE);

		textView1.setTextColor(grayColor);
		textView2.setTextColor(Color.WHITE);
		textView3.setTextColor(grayColor);
		textView4.setTextColor(grayColor);

		viewPager.setCurrentItem(1);
	}

	private void setFlag3() {
		linearLayout1.setVisibility(View.GONE);
		linearLayout2.setVisibility(View.GONE);
		linearLayout3.setVisibility(View.VISIBLE);
		linearLayout4.setVisibility(View.GONE);

		textView1.setTextColor(grayColor);
		textView2.setTextColor(grayColor);
		textView3.setTextColor(Color.WHITE);
		textView4.setTextColor(grayColor);

		viewPager.setCurrentItem(2);
	}

	private void setFlag4() {
		linearLayout1.setVisibility(View.GONE);
		linearLayout2.setVisibility(View.GONE);
		linearLayout3.setVisibility(View.GONE);
		linearLayout4.setVisibility(View.VISIBLE);

		textView1.setTextColor(grayColor);
		textView2.setTextColor(grayColor);
		textView3.setTextColor(grayColor);
		textView4.setTextColor(Color.WHITE);

		viewPager.setCurrentItem(3);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// A header tap only moves the pager; the page change then reaches onPageSelected, which
		// sends the category broadcast.
		if (v.getId() == R.id.relativeLayout1) {
			this.setFlag1();
		} else if (v.getId() == R.id.relativeLayout2) {
			this.setFlag2();
		} else if (v.getId() == R.id.relativeLayout3) {
			this.setFlag3();
		} else if (v.getId() == R.id.relativeLayout4) {
			this.setFlag4();
		}
	}

	private View getView(String id, Intent intent) {
		// Each page's View is the decor view of the started embedded activity's window.
		return manager.startActivity(id, intent).getDecorView();
	}

	/**
	 * ViewPager适配器
	 */
	class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the views themselves, so the object returned by instantiateItem is
			// compared directly.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position % list.size()));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			try {
				((ViewPager) container).addView(list.get(position % list.size()), 0);
			} catch (Exception e) {
			}
			return list.get(position % list.size());
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null, with restoreState ignoring its input, means the adapter keeps no
			// state of its own across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	/**
	 * ViewPager的监听器 当ViewPager中页面的状态发生改变时调用
	 */
	class MyListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Keeps the tab highlight in step with swipes. It also broadcasts the action
		 * "cn.jalritro.activity.ShopListActivity" with the page's category code. A position above 3
		 * would overrun categorycodes.
		 */
		@Override
		public void onPageSelected(int position) {
			if (position == 0) {
				setFlag1();
			} else if (position == 1) {
				setFlag2();
			} else if (position == 2) {
				setFlag3();
			} else if (position == 3) {
				setFlag4();
			}
			Intent intent = new Intent();
			intent.setAction("cn.jalritro.activity.ShopListActivity");
			intent.putExtra("categorycode", categorycodes[position]);
			sendBroadcast(intent);
		}
	}

	/**
	 * 根据消息切换到对应页面
	 */
	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message's what field is used directly as the page index.
			viewPager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};

}
