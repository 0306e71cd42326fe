/*
 * A Gallery with only the layout-inflation constructor; it changes no behavior.
 */
package cn.jalritro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class MyGallery extends Gallery {
	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
