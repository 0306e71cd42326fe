/*
 * Builds a bottom-anchored dialog entirely in code: one rounded white card holding an optional
 * title and the added rows, and a separate rounded Cancel row beneath it. builder must be called
 * first, because setTitle, the two cancel settings, addSheetItem and show all use the dialog and
 * views it creates. Each added row dismisses the dialog and then reports its number, counted from
 * 1, to its own listener; Cancel only dismisses.
 */
package cn.jalritro.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部弹出的选择菜单: 标题, 选项, 最下面一行取消。
 */
public class ActionSheetDialog {
	public enum SheetItemColor {
		/**
		 * Each hex string is parsed once into an int color when the enum loads.
		 */
		Blue("#037BFF"), Red("#FD4A2E");

		final int color;

		SheetItemColor(String color) {
			this.color = Color.parseColor(color);
		}
	}

	public interface OnSheetItemClickListener {
		/** which: 选项序号, 从1开始 */
		void onClick(int which);
	}

	private final Context context;
	private Dialog dialog;
	private LinearLayout lItems;
	private TextView tvTitle;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	/**
	 * Calling it again creates a new dialog and new views, dropping any rows added before.
	 */
	public ActionSheetDialog builder() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(dp(8), 0, dp(8), dp(8));

		// 标题和选项在一块圆角白底上, 之间有分隔线; 标题没设置时不显示
		lItems = new LinearLayout(context);
		lItems.setOrientation(LinearLayout.VERTICAL);
		lItems.setBackgroundDrawable(roundRect());
		GradientDrawable line = new GradientDrawable();
		line.setColor(Color.LTGRAY);
		// A 1x1 light gray drawable is drawn as a one-pixel line between neighbouring rows.
		line.setSize(1, 1);
		lItems.setDividerDrawable(line);
		lItems.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		// The title row exists from the start but stays GONE, so it keeps index 0 whether or not a
		// title is ever set.
		tvTitle = row(null, Color.GRAY, 13);
		tvTitle.setVisibility(View.GONE);
		lItems.addView(tvTitle);
		root.addView(lItems);

		TextView tvCancel = row("取消", SheetItemColor.Blue.color, 18);
		tvCancel.setBackgroundDrawable(roundRect());
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(8);
		root.addView(tvCancel, lp);

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		Window window = dialog.getWindow();
		// A transparent window background lets the rounded corners and the 8dp side padding show
		// through.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Together with MATCH_PARENT width, this pins the sheet across the bottom of the screen.
		window.setGravity(Gravity.BOTTOM);
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		tvTitle.setText(title);
		tvTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
		// 标题占第0个位置, 所以选项从1开始编号
		final int which = lItems.getChildCount();
		TextView tv = row(text, color.color, 18);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed before the listener runs.
				dialog.dismiss();
				listener.onClick(which);
			}
		});
		lItems.addView(tv);
		return this;
	}

	public void show() {
		dialog.show();
	}

	private TextView row(String text, int color, int sp) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(sp);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(dp(12), dp(12), dp(12), dp(12));
		return tv;
	}

	private GradientDrawable roundRect() {
		GradientDrawable d = new GradientDrawable();
		d.setColor(Color.WHITE);
		d.setCornerRadius(dp(10));
		return d;
	}

	private int dp(int dp) {
		// Converts dp to px, rounding to nearest: 3dp at density 1.5 is 4.5, which becomes 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
