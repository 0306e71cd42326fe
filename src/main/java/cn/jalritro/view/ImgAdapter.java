/*
 * Feeds a Gallery with image views for a list of URLs and reports Integer.MAX_VALUE items so
 * scrolling seems endless; every position maps to urls.get(position % size). Images are loaded
 * through the Universal Image Loader singleton with memory and disk caching.
 */
package cn.jalritro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 循环轮播图的适配器: 位置对图片数取余, 可以一直滑下去。
 */
public class ImgAdapter extends BaseAdapter {
	private final Context context;
	private final List<String> urls;
	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public ImgAdapter(Context context, List<String> urls) {
		this.context = context;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		// 没有图片时为空, 否则取余会除以0
		return urls.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// With 3 URLs, position 7 gives the second one, since 7 % 3 = 1.
		return urls.get(position % urls.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is; only a new one gets the crop scale type and full-size
		// Gallery layout params.
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		}
		// The same modulo mapping as getItem, so the view and the item agree.
		ImageLoader.getInstance().displayImage(urls.get(position % urls.size()), iv, options);
		return iv;
	}
}
