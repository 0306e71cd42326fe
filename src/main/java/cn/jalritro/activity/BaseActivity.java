/*
 * Base class of the app's screens. setContentView fills each declared View field of the subclass
 * with the view whose resource id has the same name, and sends clicks on every bound Button to
 * onClick, so a subclass must call setContentView before it touches those fields. send runs a
 * BaseThreadCallBack's network work on a new thread and posts the answer back to the main thread
 * through baseHandler, and the callback shares the params map. The title bar helpers, the progress
 * dialog, the toasts and the startIntent variants give every screen the same navigation, relogin
 * and waiting behaviour.
 */
package cn.jalritro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.AppManager;
import cn.jalritro.util.LogUtil;
import cn.jalritro.util.SharedPreferencesUtil;
import cn.jalritro.util.ToastUtil;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: binds each View field to the view whose id has the field's name, runs
 * platform calls off the main thread, and holds the shared title bar, dialogs and navigation.
 */
public class BaseActivity extends Activity implements View.OnClickListener {
	/**
	 * Set to this in onCreate, so inner classes and helpers can reach the screen as a Context.
	 */
	protected Context mContext;
	/**
	 * Request parameters used by every send on this screen. send clears the map on the worker
	 * thread just before sendData fills it, so anything put here before calling send is lost.
	 */
	protected Map<String, Object> params = new HashMap<String, Object>();
	/**
	 * Bound to the main looper, so Runnables that send posts from its worker thread run where
	 * views may be touched.
	 */
	protected Handler baseHandler = new Handler(Looper.getMainLooper());
	/**
	 * Created lazily by dialog() and then reused; it stays null until the first show or
	 * setProgressDialogMessage.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Absolute path of the file the camera was last told to write, set by openCamera before the
	 * camera app starts.
	 */
	protected String mPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Registering with AppManager lets finishAllActivity close this screen on relogin.
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed first, so it is not left showing once the screen is gone.
		closeProgressDialog();
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Only fields declared on the concrete subclass are scanned, not those inherited from
		// BaseActivity; for example a field named tvUsername is matched to R.id.tvUsername.
		for (Field field : getClass().getDeclaredFields()) {
			if (!View.class.isAssignableFrom(field.getType()))
				continue;
			// getIdentifier returns 0 when no id has that name. Such fields, and fields whose id
			// is not in this layout, stay null and are skipped.
			int id = getResources().getIdentifier(field.getName(), "id", getPackageName());
			View view = id == 0 ? null : findViewById(id);
			if (view == null)
				continue;
			try {
				field.setAccessible(true);
				field.set(this, view);
			} catch (Exception e) {
				LogUtil.error(field.getName() + ": " + e);
			}
			// Only Buttons are wired to this.onClick. Other views, such as MyActivity's layout
			// rows, need their own listener.
			if (view instanceof Button)
				view.setOnClickListener(this);
		}
	}

	/**
	 * Empty, so subclasses can call super.onClick; clicks on every bound Button land here.
	 */
	@Override
	public void onClick(View v) {
	}

	/** Reloads the screen's data; the refresh button of the title bar calls it. */
	protected void loadData() {
	}

	/**
	 * The title-bar helpers expect the layout to contain titleText, titleBack, titleButton and
	 * titleImage. Without them findViewById returns null and the cast or the call throws.
	 */
	public void setTitleMessage(String title) {
		((TextView) findViewById(R.id.titleText)).setText(title);
	}

	public void setBackButton() {
		View back = findViewById(R.id.titleBack);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void setTitleButton(String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.titleButton);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(listener);
	}

	/**
	 * The image button is a separate view from the text button, so a screen can show both at once.
	 */
	public void setTitleButton(int drawable, View.OnClickListener listener) {
		ImageView image = (ImageView) findViewById(R.id.titleImage);
		image.setImageResource(drawable);
		image.setVisibility(View.VISIBLE);
		image.setOnClickListener(listener);
	}

	public void setRefresh() {
		// Shows a text button in the title bar that calls the subclass's loadData.
		setTitleButton("刷新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
	}

	/**
	 * handleEmpty runs first on the main thread, sendData on a background thread with params
	 * cleared, then handleSuccess or handleError on the main thread.
	 */
	public void send(final BaseThreadCallBack callBack) {
		// Runs on the caller's thread before the worker starts, so it may touch views, for example
		// to show the progress dialog.
		callBack.handleEmpty();
		new Thread() {
			@Override
			public void run() {
				try {
					params.clear();
					// Any exception thrown here, including network errors, goes to handleError
					// instead of handleSuccess.
					final String result = callBack.sendData();
					baseHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// If handling the answer fails, for example because a JSON field
								// is missing, the failure is only logged and the dialog closed;
								// handleError is not called.
								callBack.handleSuccess(result);
							} catch (Exception e) {
								LogUtil.error("handleSuccess: " + e);
								closeProgressDialog();
							}
						}
					});
				} catch (final Exception e) {
					LogUtil.error("sendData: " + e);
					baseHandler.post(new Runnable() {
						@Override
						public void run() {
							// Some exceptions carry no message. toString still gives at least the
							// class name, so the toast is never empty.
							callBack.handleError(e.getMessage() == null ? e.toString() : e.getMessage());
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Screens subclass this inline. sendData returns the raw response text, and handleSuccess
	 * parses it.
	 */
	public abstract static class BaseThreadCallBack {
		public abstract String sendData() throws Exception;

		public abstract void handleSuccess(String result) throws Exception;

		public abstract void handleError(String errorMessage);

		public void handleEmpty() {
		}
	}

	/**
	 * The platform answers 1001 when the token is missing or unknown: the user logs in again.
	 */
	public boolean isRelogin(String message) {
		// TextUtils.equals handles null, so a null message just returns false.
		if (!TextUtils.equals(message, "1001"))
			return false;
		showLongToast("登录已失效，请重新登录");
		SharedPreferencesUtil.putApiToken(null);
		// Closes every registered screen, this one included, then starts LoginActivity from this
		// context.
		AppManager.getAppManager().finishAllActivity();
		startIntent(LoginActivity.class);
		return true;
	}

	/**
	 * Emoji and other characters outside the Basic Multilingual Plane can't reach the platform.
	 */
	public boolean validate(EditText[] fields) {
		for (EditText field : fields) {
			String text = field.getText().toString();
			// A character outside the Basic Multilingual Plane takes two chars, so length exceeds
			// the code point count. For example, "a" followed by one emoji has length 3 but 2 code
			// points.
			if (text.length() != text.codePointCount(0, text.length())) {
				showShortToast("不支持表情符号");
				field.requestFocus();
				return false;
			}
		}
		return true;
	}

	public void startIntent(Class<?> c) {
		startActivity(new Intent(this, c));
	}

	public void startIntent(Class<?> c, Map<String, Object> extras) {
		Intent intent = new Intent(this, c);
		// Each value is put with the overload for its runtime type, and null goes in as a null
		// String. Any other type must be Serializable, or the cast throws ClassCastException.
		for (Map.Entry<String, Object> e : extras.entrySet()) {
			Object v = e.getValue();
			if (v == null || v instanceof String)
				intent.putExtra(e.getKey(), (String) v);
			else if (v instanceof Boolean)
				intent.putExtra(e.getKey(), (Boolean) v);
			else if (v instanceof Integer)
				intent.putExtra(e.getKey(), (Integer) v);
			else if (v instanceof Long)
				intent.putExtra(e.getKey(), (Long) v);
			else
				intent.putExtra(e.getKey(), (Serializable) v);
		}
		// The caller's map is emptied, so a shared map such as params is empty afterwards.
		extras.clear();
		startActivity(intent);
	}

	public void startIntentForResult(Class<?> c, int requestCode) {
		startActivityForResult(new Intent(this, c), requestCode);
	}

	/** Takes a picture into a file; the screen reads mPhotoPath on request code 6789. */
	public void openCamera() {
		// A millisecond timestamp names each file, so successive photos get different paths.
		File file = new File(getExternalFilesDir(null), System.currentTimeMillis() + ".jpg");
		mPhotoPath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, 6789);
	}

	public void showShortToast(String text) {
		ToastUtil.showShortToast(text);
	}

	public void showLongToast(String text) {
		ToastUtil.showLongToast(text);
	}

	/**
	 * Created once per screen; a touch outside the dialog does not dismiss it.
	 */
	private ProgressDialog dialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		return progressDialog;
	}

	public void showProgressDialog() {
		// The isFinishing check keeps the dialog from being shown on a screen that is already
		// closing.
		if (!dialog().isShowing() && !isFinishing())
			progressDialog.show();
	}

	public void showProgressDialog(String message) {
		setProgressDialogMessage(message);
		showProgressDialog();
	}

	/**
	 * Creates the dialog if needed, so a message can be set before the first show.
	 */
	public void setProgressDialogMessage(String message) {
		dialog().setMessage(message);
	}

	/**
	 * Does nothing when no dialog exists or it is already hidden, so handlers can call it in every
	 * outcome.
	 */
	public void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
