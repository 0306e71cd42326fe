/*
 * Turns a ListView into one whose rows slide left to reveal buttons. setAdapter wraps the caller's
 * adapter so every row view is a RowLayout holding the caller's content and a menu filled by the
 * SwipeMenuCreator. Each gesture goes through down(), which picks the row under the finger and
 * deals with a row already open. decide() then turns a mostly horizontal drag into a swipe, after
 * which onTouchEvent scrolls that row and snaps it open or shut on release. At most one row is
 * open at a time; it is kept in openRow and cleared by RowLayout.close().
 */
package cn.jalritro.view.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 左滑一行露出右侧菜单的列表。每行包在 RowLayout 里, 菜单排在内容右边, 用 scrollTo 露出。
 */
public class SwipeMenuListView extends ListView {
	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	/**
	 * Per-gesture state: UNDECIDED from finger-down until movement passes the touch slop, then
	 * SWIPING if decide() claims the drag for the row, otherwise NOT_SWIPE, which leaves the
	 * gesture to the ListView.
	 */
	private static final int UNDECIDED = 0, SWIPING = 1, NOT_SWIPE = 2;

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener menuItemClickListener;
	private OnSwipeListener swipeListener;
	private final int touchSlop;

	/**
	 * touchRow is the row under the current finger-down, null when none is under it or when the
	 * gesture only closes another row; openRow is the one fully opened row, or null.
	 */
	private RowLayout touchRow, openRow;
	private float downX, downY;
	/**
	 * The row's scrollX at finger-down, so dragging an already open row continues from menuWidth
	 * instead of jumping back to 0.
	 */
	private int startScroll;
	private int state;
	// 这次触摸只用来关闭已打开的行, 不交给列表
	private boolean swallow;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.menuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		this.swipeListener = listener;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		// The wrapper forwards counts, ids, view types and enabled state unchanged, so only the
		// views differ from the caller's adapter.
		super.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			@Override
			public int getViewTypeCount() {
				return adapter.getViewTypeCount();
			}

			@Override
			public int getItemViewType(int position) {
				return adapter.getItemViewType(position);
			}

			@Override
			public boolean hasStableIds() {
				return adapter.hasStableIds();
			}

			@Override
			public boolean isEnabled(int position) {
				return adapter.isEnabled(position);
			}

			// 原适配器的 notifyDataSetChanged 直接通知列表
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RowLayout row = (RowLayout) convertView;
				// The caller's adapter is handed the wrapped content for reuse; if it returns a
				// different view, a new RowLayout is built, because a row's content is final and
				// the creator is called once per RowLayout.
				View content = adapter.getView(position, row == null ? null : row.content, parent);
				if (row == null || row.content != content) {
					row = new RowLayout(content);
				}
				// A recycled row may still be scrolled open for an earlier item, so it is reset;
				// close() also clears openRow if it pointed at this row.
				row.close();
				// Kept up to date on every bind, because the swipe and menu-click listeners read
				// it when they fire.
				row.position = position;
				return row;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// down() runs on every new gesture; when swallow is set the list takes the whole gesture
		// so neither the content nor a menu button sees it.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			down(ev);
			if (swallow) {
				return true;
			}
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && state == UNDECIDED && decide(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Also decided here because when no child took the down event, moves arrive here directly
		// and never pass through onInterceptTouchEvent.
		if (action == MotionEvent.ACTION_MOVE && state == UNDECIDED) {
			decide(ev);
		}
		if (state == SWIPING) {
			int menuWidth = touchRow.menuView.getWidth();
			if (action == MotionEvent.ACTION_MOVE) {
				// The row follows the finger: startScroll plus leftward travel, clamped to
				// 0..menuWidth. With menuWidth 200 and the row open (startScroll 200), dragging 50
				// px right gives 150; dragging further left stays at 200.
				int x = startScroll + (int) (downX - ev.getX());
				touchRow.scrollTo(Math.max(0, Math.min(menuWidth, x)), 0);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// 拉出一半以上就打开, 否则收回
				if (touchRow.getScrollX() > menuWidth / 2) {
					// Half is integer-divided: with menuWidth 200, a scroll of 101 snaps to 200
					// and a scroll of exactly 100 closes.
					touchRow.scrollTo(menuWidth, 0);
					// Only one row can be open, because a down on any other row closes openRow and
					// clears touchRow, so no second swipe can start.
					openRow = touchRow;
				} else {
					touchRow.close();
				}
				// Leaving SWIPING makes the end callback fire once per swipe, matching the single
				// onSwipeStart from decide().
				state = NOT_SWIPE;
				if (swipeListener != null) {
					swipeListener.onSwipeEnd(touchRow.position);
				}
			}
			// Every event of a swipe is consumed, so the ListView neither scrolls nor registers an
			// item click.
			return true;
		}
		if (swallow) {
			// 点在打开行的内容上: 收回这一行
			if (action == MotionEvent.ACTION_UP && touchRow != null) {
				// touchRow is null when down() already closed a different row; here the finger
				// went down on the open row's own content.
				touchRow.close();
			}
			// A swallowed gesture is consumed whole, so the press never becomes an item click.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void down(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		state = UNDECIDED;
		swallow = false;
		// pointToPosition gives an adapter position, while getChildAt needs an index among visible
		// children, hence the subtraction.
		int position = pointToPosition((int) downX, (int) downY);
		View v = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		// Children that are not RowLayouts give a null touchRow, so they never swipe.
		touchRow = v instanceof RowLayout ? (RowLayout) v : null;
		if (openRow != null) {
			// For the open row, the visible content spans x from 0 to width minus scrollX. With
			// width 480 and a 200-px menu open, a down at x 100 is on the content and is
			// swallowed, while a down at x 300 reaches the menu button.
			if (openRow != touchRow) {
				// 点到别处: 只收回打开的行
				openRow.close();
				// Clearing touchRow stops this gesture from swiping the row under the finger.
				touchRow = null;
				swallow = true;
			} else {
				// 点在菜单上的交给菜单按钮
				swallow = downX < openRow.getWidth() - openRow.getScrollX();
			}
		}
		if (touchRow != null) {
			// Baseline for the move formula in onTouchEvent.
			startScroll = touchRow.getScrollX();
		}
	}

	/** 横向移动超过 touchSlop 且大于纵向时开始侧滑 */
	private boolean decide(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		// With a touch slop of 16: dx 20 and dy 5 starts a swipe; dx 5 and dy 20 gives NOT_SWIPE;
		// dx 10 and dy 10 stays UNDECIDED. A row with an empty menu has width 0, so a horizontal
		// drag on it becomes NOT_SWIPE.
		if (dx > touchSlop && dx > dy && touchRow != null && touchRow.menuView.getWidth() > 0) {
			state = SWIPING;
			// Keeps enclosing views from taking over the horizontal drag once this row owns it.
			getParent().requestDisallowInterceptTouchEvent(true);
			// A synthetic cancel sent to ListView's own handler makes it drop the tap or scroll it
			// began tracking at finger-down.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			if (swipeListener != null) {
				swipeListener.onSwipeStart(touchRow.position);
			}
		} else if (dx > touchSlop || dy > touchSlop) {
			state = NOT_SWIPE;
		}
		return state == SWIPING;
	}

	/**
	 * One list row: the caller's content at full width, with its own menu laid out just past the
	 * right edge and brought into view by scrolling the row.
	 */
	private class RowLayout extends ViewGroup {
		final View content;
		final LinearLayout menuView;
		final SwipeMenu menu = new SwipeMenu();
		int position;

		RowLayout(View content) {
			super(SwipeMenuListView.this.getContext());
			this.content = content;
			menuView = new LinearLayout(getContext());
			// Without a creator the menu stays empty, its width is 0, and decide() never starts a
			// swipe on this row.
			if (menuCreator != null) {
				menuCreator.create(menu);
			}
			for (int i = 0; i < menu.items.size(); i++) {
				final int index = i;
				SwipeMenuItem item = menu.items.get(i);
				TextView tv = new TextView(getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setBackgroundDrawable(item.background);
				tv.setText(item.title);
				tv.setTextSize(item.titleSize);
				tv.setTextColor(item.titleColor);
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row closes before the listener runs; position is read at click time,
						// so it follows the latest bind, while index is fixed per button.
						close();
						if (menuItemClickListener != null) {
							menuItemClickListener.onMenuItemClick(position, menu, index);
						}
					}
				});
				// The item's width is used as given in pixels; the height fills the row.
				menuView.addView(tv, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
			}
			// The content is added first and the menu second; onLayout places both explicitly.
			addView(content);
			addView(menuView);
		}

		void close() {
			scrollTo(0, 0);
			// The check keeps a recycled or other row's close() from clearing a different open
			// row.
			if (openRow == this) {
				openRow = null;
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// A fixed height in the content's own layout params is measured exactly; a negative
			// value such as MATCH_PARENT or WRAP_CONTENT falls back to the list's height spec.
			int lh = content.getLayoutParams().height;
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					lh >= 0 ? MeasureSpec.makeMeasureSpec(lh, MeasureSpec.EXACTLY) : heightMeasureSpec);
			int height = content.getMeasuredHeight();
			// With an unspecified width the menu takes the sum of its buttons' widths, and its
			// height is forced to the content's height.
			menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		// 菜单排在内容右边, 行宽之外
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			content.layout(0, 0, width, content.getMeasuredHeight());
			// The menu starts at the row's right edge, so it stays off screen at scrollX 0 and is
			// shown exactly at scrollX equal to its width.
			menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
		}
	}
}
