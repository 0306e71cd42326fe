/*
 * ListView adapter for rows held as string maps. Each row view is inflated from itemResource once,
 * its numbered child views are gathered into a ViewHolder, and the holder is stored in the view's
 * tag. On every getView the caller's ItemHandleCallBack fills those views from the row's map, so
 * all the binding logic lives in the callback.
 */
package cn.jalritro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * BeanAdapter's twin for rows held as maps: the callback binds each row through its ViewHolder.
 */
public class MapAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<Map<String, String>> data;
	private ItemHandleCallBack handle;
	private int itemResource;

	public MapAdapter(Context context, List<Map<String, String>> data,
			ItemHandleCallBack handle, int itemResource) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		// Kept by reference: the caller changes the list, then calls notifyDataSetChanged().
		this.data = data;
		this.handle = handle;
		this.itemResource = itemResource;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id does not follow its row when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(itemResource, parent, false);
			// As in BeanAdapter: imageView1, imageView2, ... until one is missing, the final null kept.
			holder = new ViewHolder();
			find(convertView, "imageView", holder.ivs);
			find(convertView, "textView", holder.tvs);
			find(convertView, "button", holder.btns);
			find(convertView, "view", holder.views);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Recycled rows come through here too, so the callback must set every view it uses, not
		// only those that differ between rows.
		handle.handle(holder, data.get(position), position);
		return convertView;
	}

	/**
	 * Looks up name1, name2, and so on by resource name until one is not found. For example, with
	 * textView1 and textView2 in the row, tvs becomes [textView1, textView2, null], so index i
	 * holds the view whose id ends in i+1.
	 */
	private <V extends View> void find(View row, String name, List<V> list) {
		for (int i = 1;; i++) {
			V v = row.findViewById(context.getResources().getIdentifier(name + i, "id", context.getPackageName()));
			list.add(v);
			if (v == null)
				break;
		}
	}

	public interface ItemHandleCallBack {
		void handle(ViewHolder holder, Map<String, String> item, int position);
	}

	/**
	 * An inner, non-static class, so each holder keeps a reference to its adapter.
	 */
	public class ViewHolder {
		public List<ImageView> ivs = new ArrayList<ImageView>();
		public List<TextView> tvs = new ArrayList<TextView>();
		public List<Button> btns = new ArrayList<Button>();
		public List<View> views = new ArrayList<View>();
	}
}
