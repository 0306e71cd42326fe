/*
 * Shows a 20dp clear icon in the right compound-drawable slot while the field has focus and text,
 * and empties the text when a touch is released over that right edge. Focus changes and text
 * changes both call updateClear, which leaves the left, top and bottom drawables as they were.
 */
package cn.jalritro.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 有内容且有焦点时右侧显示清除图标, 点击图标清空输入。
 */
public class ClearEditText extends EditText {
	private Drawable clear;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setCompoundDrawables does not size drawables itself, so the bounds are set once here.
		clear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		int size = (int) (20 * getResources().getDisplayMetrics().density);
		clear.setBounds(0, 0, size, size);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClear();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateClear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getTotalPaddingRight includes the icon's width, so the hit area is the icon column, and
		// it counts only while the icon is shown.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getTotalPaddingRight()) {
			setText("");
		}
		// The touch is still passed on, so cursor placement and the keyboard behave as usual.
		return super.onTouchEvent(event);
	}

	// 构造中 setText 也会走到这里, 那时 clear 还是 null, 图标不显示
	private void updateClear() {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], hasFocus() && length() > 0 ? clear : null, d[3]);
	}
}
