/*
 * Callback that fills the fresh, empty SwipeMenu of each row view the list builds.
 */
package cn.jalritro.view.swipemenulistview;

public interface SwipeMenuCreator {
	/** 每行建一次菜单 */
	void create(SwipeMenu menu);
}
