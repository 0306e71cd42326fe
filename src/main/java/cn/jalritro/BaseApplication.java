package cn.jalritro;

import android.app.Application;

import cn.jalritro.db.DBUtil;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.ToastUtil;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Hands the application context to the static helpers, then starts the image loader and push.
 */
public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferencesUtil.init(this);
		ToastUtil.init(this);
		DBUtil.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		JPushInterface.init(this);
	}
}
