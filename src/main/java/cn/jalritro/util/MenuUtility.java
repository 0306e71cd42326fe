/*
 * Builds a PulldownMenuView from parallel arrays of device ids, images and texts, checking the one
 * item whose id matches the current id.
 */
package cn.jalritro.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.jalritro.view.PulldownMenuItem;
import cn.jalritro.view.PulldownMenuView;

/**
 * 用设备列表生成下拉菜单, 当前设备打勾。
 */
public class MenuUtility {
	private final Context context;
	private final String[] deviceIds;
	private final Object[] images;
	private final String[] texts;
	private final int height;
	private final View anchor;

	public MenuUtility(Context context, String[] deviceIds, Object[] images, String[] texts, int height, View anchor) {
		this.context = context;
		this.deviceIds = deviceIds;
		this.images = images;
		this.texts = texts;
		this.height = height;
		this.anchor = anchor;
	}

	public PulldownMenuView getPulldownMenuView(String currentDeviceId) {
		List<PulldownMenuItem> items = new ArrayList<PulldownMenuItem>();
		// All three arrays are read by the same index up to texts.length, so deviceIds and images
		// need at least that many entries; TextUtils.equals counts two nulls as equal.
		for (int i = 0; i < texts.length; i++) {
			items.add(new PulldownMenuItem(context, images[i], texts[i], TextUtils.equals(deviceIds[i], currentDeviceId)));
		}
		return new PulldownMenuView(context, items, anchor, height);
	}
}
