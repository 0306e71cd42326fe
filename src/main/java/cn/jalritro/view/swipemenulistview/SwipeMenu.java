/*
 * Ordered list of one row's menu buttons, filled by a creator and read directly by the list's row
 * views.
 */
package cn.jalritro.view.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单, 按钮从左到右排列。
 */
public class SwipeMenu {
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
