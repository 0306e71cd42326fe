/*
 * Extends ListView with pull-to-refresh and load-more. Dragging down at the top grows a header by
 * the drag distance divided by 1.8; releasing past 60dp holds the header at that height and calls
 * onRefresh, otherwise it collapses. Load-more starts from a tap on the footer or when scrolling
 * comes to rest on the last row. Refresh lasts until stopRefresh and load-more until stopLoadMore,
 * and neither can start while the other runs. The listener must be set before either can fire.
 */
package cn.jalritro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新, 上拉加载更多的列表。头部占列表第0个位置, 数据从1开始。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener listener;
	private final TextView header, footer;
	private final int headerHeight;
	/**
	 * -1 marks that no gesture is being tracked; up and cancel set it back.
	 */
	private float lastY = -1;
	/**
	 * The header's current height in px; setHeaderHeight keeps it and the view in step.
	 */
	private float pull = 0;
	private boolean pullLoad = false, refreshing = false, loading = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (60 * getResources().getDisplayMetrics().density);

		// 头部平时高度为0, 下拉时露出来; 列表把0高当作自适应, 所以包一层
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("下拉刷新");
		FrameLayout headerBox = new FrameLayout(context);
		headerBox.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, 0);
		addHeaderView(headerBox, null, false);

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setText("加载更多");
		// 45dp, three quarters of the header's 60dp.
		footer.setMinHeight(headerHeight * 3 / 4);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// Calls super directly, making this class its own scroll listener.
		super.setOnScrollListener(this);
	}

	public void setPullLoadEnable(boolean enable) {
		// pullLoad records whether the footer is added, so repeated calls with the same value add
		// or remove nothing.
		if (enable && !pullLoad) {
			addFooterView(footer, null, false);
		} else if (!enable && pullLoad) {
			removeFooterView(footer);
		}
		pullLoad = enable;
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
		header.setText("下拉刷新");
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("加载更多");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 按下可能被子项接走, 所以从第一次收到的事件开始计
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Moves the header only at the top, and when pulling down or when a pull is already
			// open, so pushing back up shrinks it again; a 90 px drag adds 50 px.
			if (!refreshing && getFirstVisiblePosition() == 0 && (pull > 0 || dy > 0)) {
				setHeaderHeight(pull + dy / PULL_RATIO);
				// Uses pull after the resize, so the label switches as soon as the header passes
				// 60dp.
				header.setText(pull > headerHeight ? "松开刷新" : "下拉刷新");
				// Keeps the list pinned at the top while the header grows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// While a refresh runs, releases are ignored and the header keeps its height.
			if (!refreshing && pull > headerHeight) {
				refreshing = true;
				setHeaderHeight(headerHeight);
				header.setText("正在刷新");
				listener.onRefresh();
			} else if (!refreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部停下时加载更多; 列表一屏放得下时点底部文字加载
		if (scrollState == SCROLL_STATE_IDLE && pullLoad && getFirstVisiblePosition() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private void loadMore() {
		// A request made while either action runs is dropped, not queued.
		if (loading || refreshing) {
			return;
		}
		loading = true;
		footer.setText("正在加载");
		listener.onLoadMore();
	}

	private void setHeaderHeight(float height) {
		// Clamped at 0, so pushing up past the start closes the header instead of going negative.
		pull = Math.max(0, height);
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		lp.height = (int) pull;
		header.setLayoutParams(lp);
	}
}
