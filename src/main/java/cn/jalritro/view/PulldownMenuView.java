/*
 * Shows PulldownMenuItem views as an auto-fit grid in a focusable PopupWindow dropped below the
 * anchor, over a half-transparent area that closes the menu when tapped. A click reports the item
 * and closes; a long click starts every item's animation and reports the press; tapping an item's
 * ivDelete view reports a delete and closes. Every dismissal stops animations that were started
 * and calls hideMenu. The callbacks use listener without a null check, so it must be set before
 * show.
 */
package cn.jalritro.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import cn.jalritro.R;

/**
 * 标题栏下弹出的设备菜单: 网格排列的 PulldownMenuItem。长按后各项抖动并显示删除标记。
 */
public class PulldownMenuView {
	public interface OnMenuItemClickListener {
		void onMenuItemClick(AdapterView<?> parent, View v, int position);

		/** 菜单关闭时(选中, 点外面, 返回键)调用 */
		void hideMenu();

		void onMenuItemLongClick(AdapterView<?> parent, View v, int position);

		void onMenuItemDeleteClick(AdapterView<?> parent, View v, int position);
	}

	private final List<PulldownMenuItem> items;
	private final View anchor;
	private PopupWindow popup;
	private OnMenuItemClickListener listener;
	/**
	 * Applied to each item's tvName whenever the grid asks for that view, so a later
	 * setMenuTextColor reaches views built after it.
	 */
	private int textColor = Color.BLACK;
	/**
	 * True from a long click until the next dismissal, so stopAnimation only runs after
	 * startAnimation did.
	 */
	private boolean shaking = false;

	public PulldownMenuView(Context context, List<PulldownMenuItem> items, View anchor, int height) {
		this.items = items;
		this.anchor = anchor;

		GridView grid = new GridView(context);
		// 每列正好一个菜单项宽(80dp), 余下的宽度平分为间距
		grid.setColumnWidth((int) (80 * context.getResources().getDisplayMetrics().density));
		// On a 360dp-wide screen, 4 columns of 80dp fit and the 40dp left over is shared out as
		// spacing.
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
		grid.setBackgroundColor(Color.WHITE);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				// convertView is ignored; each position always returns the view its own item
				// holds.
				final View v = items.get(position).getView();
				((TextView) v.findViewById(R.id.tvName)).setTextColor(textColor);
				// 删除标记只在抖动时可见
				v.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reports the grid as parent together with the item's view, then closes
						// the menu.
						listener.onMenuItemDeleteClick((AdapterView<?>) parent, v, position);
						popup.dismiss();
					}
				});
				return v;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				listener.onMenuItemClick(parent, v, position);
				popup.dismiss();
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Every item starts animating, not only the one that was pressed.
				for (PulldownMenuItem item : items) {
					item.getView();
					item.startAnimation();
				}
				shaking = true;
				listener.onMenuItemLongClick(parent, v, position);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		// 网格下面半透明的部分点一下也关闭
		FrameLayout root = new FrameLayout(context);
		// Black at half alpha, covering whatever the grid leaves uncovered.
		root.setBackgroundColor(0x80000000);
		root.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});

		// Width fills the screen and height is the caller's value; focusable true lets the popup
		// take the back key.
		popup = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
		// A background drawable is set so outside touches and the back key can dismiss the popup.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Only resets animations that a long click started.
				if (shaking) {
					for (PulldownMenuItem item : items) {
						item.stopAnimation();
					}
					shaking = false;
				}
				listener.hideMenu();
			}
		});
	}

	public void setMenuTextColor(int color) {
		textColor = color;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	public void show() {
		popup.showAsDropDown(anchor);
	}

	public void releasePopupMenuView() {
		// Dismisses only while showing, so calling it with the menu closed does nothing.
		if (popup.isShowing()) {
			popup.dismiss();
		}
	}
}
