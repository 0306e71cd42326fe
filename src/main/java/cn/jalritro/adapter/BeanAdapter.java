/*
 * Binds each item of a caller-supplied list to a row inflated from a layout resource, for
 * list-style Android views. On first creation of a row, getView finds child views by numbered id
 * names for six widget kinds and stores them in a ViewHolder. That holder is kept as the row's tag
 * and reused when the row is recycled. Filling the views is left to an optional
 * ItemHandleCallBack, which gets the holder, the item and its position.
 */
package cn.jalritro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BeanAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ItemHandleCallBack handle = null;
	/**
	 * The constructor replaces this empty list with the caller's list reference, so changes the
	 * caller makes to that list show up after refresh.
	 */
	private List data = new ArrayList();
	private Context context;
	private Integer itemResource;

	public BeanAdapter(Context context, List data) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.data = data;
	}

	public BeanAdapter(Context context, List data,
			ItemHandleCallBack handle,Integer itemResource) {
		// Chains through the three-argument constructor, which chains to the base one, so
		// inflater, context and handle are set before itemResource.
		this(context, data, handle);
		this.itemResource = itemResource;
	}

	public BeanAdapter(Context context,List data,Integer itemResource){
		this(context,data);
		this.itemResource=itemResource;
	}

	public BeanAdapter(Context context, List data, ItemHandleCallBack handle) {
		this(context, data);
		this.handle = handle;
	}

	public void refresh() {
		this.notifyDataSetChanged();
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
		// The row id is just the position, so an item's id changes when it moves in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			if(itemResource==null)
				convertView = inflater.inflate(0, null);
			else
				convertView = inflater.inflate(itemResource, null);
			holder = new ViewHolder();
			// Views are looked up by numbered id names (imageView1, imageView2, ...)
			// until one is missing; the final null is kept in each list.
			for (int i = 1;; i++) {
				// Example: with imageView1 and imageView2 in the layout, ivs ends as [iv1, iv2,
				// null], so ivs.get(0) is imageView1.
				ImageView iv = (ImageView) convertView.findViewById(getId("imageView"+ i));
				holder.ivs.add(iv);
				if (iv == null)
					break;
			}
			for (int i = 1;; i++) {
				TextView tv = (TextView) convertView.findViewById(getId("textView"+ i));
				holder.tvs.add(tv);
				if (tv == null)
					break;
			}
			
			for (int i = 1;; i++) {
				Button btn = (Button) convertView.findViewById(getId("button"+ i));
				holder.btns.add(btn);
				if (btn == null)
					break;
			}
			
			for (int i = 1;; i++) {
				RadioButton rb = (RadioButton) convertView.findViewById(getId("radioButton"+ i));
				holder.rbs.add(rb);
				if (rb == null)
					break;
			}

			for (int i = 1;; i++) {
				CheckBox cb = (CheckBox) convertView.findViewById(getId("checkBox"+ i));
				holder.cbs.add(cb);
				if (cb == null)
					break;
			}			
			
			for (int i = 1;; i++) {
				EditText edt = (EditText) convertView.findViewById(getId("editText"+ i));
				holder.edts.add(edt);
				if (edt == null)
					break;
			}

			// Storing the holder as the tag lets recycled rows skip all six lookup loops.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Object item = data.get(position);
		// Without a callback, rows are returned exactly as inflated, with no item data bound.
		if (handle != null)
			handle.handle(holder, item,position);
		return convertView;
	}
	
	private int getId(String id){
		// Resolves an id name at runtime in the app's own package; getIdentifier returns 0 when no
		// resource has that name.
		return context.getResources().getIdentifier(id, "id",context.getPackageName());
	}

	public interface ItemHandleCallBack {
		void handle(final ViewHolder viewHolder, final Object item, int position);
	}

	/**
	 * Lists are indexed from 0 while id names start at 1, so textView3 is tvs.get(2).
	 */
	public class ViewHolder {
		public List<ImageView> ivs = new ArrayList<ImageView>();
		public List<TextView> tvs = new ArrayList<TextView>();
		public List<Button> btns = new ArrayList<Button>();
		public List<RadioButton> rbs = new ArrayList<RadioButton>();
		public List<CheckBox> cbs = new ArrayList<CheckBox>();
		public List<EditText> edts = new ArrayList<EditText>();
	}
}
