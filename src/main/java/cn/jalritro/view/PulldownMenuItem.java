/*
 * Holds one avatar menu entry's image, label and checked flag, and builds its view when getView is
 * called. initLayout inflates the layout once, then on each call rebinds the name, the check mark
 * and the avatar. startAnimation must follow getView, which assigns the views. It shows the delete
 * icon and starts a rocking rotation that restarts itself until stopAnimation clears the shared
 * mNeedShake flag and hides the icon.
 */
package cn.jalritro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalritro.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PulldownMenuItem {
	private Object menuImageRes;
	private String menuText = null;

	private boolean isCheck = false;
	private Context mContext = null;
	private LinearLayout linearLayout = null;

	private ImageView ivDelete;
	private boolean mNeedShake = false;
	private boolean mStartShake = false;
	/**
	 * Counts shake starts; its value mod 5 picks the next shake's angle, and stopAnimation resets
	 * it to 0.
	 */
	private int mCount = 0;

	/**
	 * Peak rotation angles in degrees, cycled through by shakeAnimation so that successive shakes
	 * differ in size and direction.
	 */
	private static final float DEGREE_0 = 1.8f;
	private static final float DEGREE_1 = -2f;
	private static final float DEGREE_2 = 2f;
	private static final float DEGREE_3 = -1.5f;
	private static final float DEGREE_4 = 1.5f;
	/**
	 * Screen density, used to turn the icon size into pixel pivot coordinates; it stays 0 when
	 * there is no context.
	 */
	float mDensity;

	public PulldownMenuItem() {

	}

	public PulldownMenuItem(Context context, PulldownMenuItem pulldownmenuitem) {

	}

	public PulldownMenuItem(Context context) {
		// The Integer 0 image sends initLayout down the resource-id branch rather than the image
		// loader.
		this(context, 0, null, false);
	}

	public PulldownMenuItem(Context context, Object menuImageRes,
			String menuText, boolean isCheck) {
		this.menuImageRes = menuImageRes;
		this.menuText = menuText;
		this.isCheck = isCheck;
		mContext = context;

	}

	TextView tvName;
	View view;
	DisplayImageOptions options;

	private void initLayout() {
		DisplayMetrics dm = mContext != null
				? mContext.getResources().getDisplayMetrics() : null;
		if (dm != null) {
			mDensity = dm.density;
		}
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.showImageOnFail(R.drawable.user_default).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Inflates only once, so repeated getView calls reuse and rebind the same view.
		if (view == null) {
			view = (LayoutInflater.from(mContext)).inflate(
					R.layout.pulldownmenuitem, null);
		}
		linearLayout = (LinearLayout) view.findViewById(R.id.lLayout);

		ivDelete = (ImageView) view.findViewById(R.id.ivDelete);

		tvName = (TextView) view.findViewById(R.id.tvName);
		CircleImageView ivAvatar = (CircleImageView) view
				.findViewById(R.id.ivAvatar);
		ImageView ivAvatarCheck = (ImageView) view
				.findViewById(R.id.ivAvatarCheck);

		if (isCheck) {
			ivAvatarCheck.setVisibility(View.VISIBLE);
		} else {
			ivAvatarCheck.setVisibility(View.GONE);
		}

		tvName.setText(getMenuText());

		// An Integer is a drawable id. Any other object is turned into a string and loaded by
		// ImageLoader, which shows user_default while loading, for an empty URI or on failure.
		if (menuImageRes instanceof Integer) {
			ivAvatar.setImageResource((Integer) menuImageRes);
		} else {
			ImageLoader.getInstance().displayImage(menuImageRes.toString(),
					ivAvatar, options);
		}
	}

	public void startAnimation() {
		mStartShake = true;
		mNeedShake = true;

		ivDelete.setVisibility(View.VISIBLE);
		shakeAnimation(view);
	}

	public void stopAnimation() {
		mNeedShake = false;
		mCount = 0;
		mStartShake = false;

		ivDelete.setVisibility(View.GONE);
	}

	private static final int ANIMATION_DURATION = 80;
	// 图标大小，根据实际图标长宽定义
	private static final int ICON_WIDTH = 80;
	private static final int ICON_HEIGHT = 94;

	private void shakeAnimation(final View v) {
		// Example: the first shake after stopAnimation gets c = 0 and swings between 1.8 and -1.8
		// degrees; the next start gets c = 1, so it uses -2 and 2.
		int c = mCount++ % 5;
		float rotate = 0;
		if (c == 0) {
			rotate = DEGREE_0;
		} else if (c == 1) {
			rotate = DEGREE_1;
		} else if (c == 2) {
			rotate = DEGREE_2;
		} else if (c == 3) {
			rotate = DEGREE_3;
		} else {
			rotate = DEGREE_4;
		}
		// The pivot is the icon centre in pixels; with density 2 it is (80, 94).
		final RotateAnimation mra = new RotateAnimation(rotate, -rotate,
				mDensity * ICON_WIDTH / 2, mDensity * ICON_HEIGHT / 2);
		final RotateAnimation mrb = new RotateAnimation(-rotate, rotate,
				mDensity * ICON_WIDTH / 2, mDensity * ICON_HEIGHT / 2);
		mra.setDuration(ANIMATION_DURATION);
		mrb.setDuration(ANIMATION_DURATION);

		mra.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The two animations restart each other, so the rocking goes on until mNeedShake
				// is false, ending after the current 80 ms half-swing.
				if (mNeedShake) {
					mra.reset();
					v.startAnimation(mrb);
				}
			}
		});

		mrb.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mNeedShake) {
					mrb.reset();
					v.startAnimation(mra);
				}
			}
		});

		v.startAnimation(mra);
	}

	public void setImageRes(int imgResource) {
		menuImageRes = imgResource;
	}

	public void setMenuText(String text) {
		this.menuText = text;
	}

	public String getMenuText() {
		return this.menuText;
	}

	public View getView() {
		initLayout();
		return view;
	}

}
