package cn.jalritro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jalritro.activity.HomeActivity;
import cn.jalritro.activity.LoginActivity;
import cn.jalritro.activity.MainActivity;
import cn.jalritro.platform.Platform;
import cn.jalritro.util.Md5;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the platform stand-in, started for each test and reached
 * through the JVM's proxy setting, as the app's fixed URLs are.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Platform platform;

	@Before
	public void startPlatform() throws Exception {
		platform = Platform.start(0, 1);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(platform.port()));
		HomeActivity.isMainAdd = HomeActivity.isHome = HomeActivity.isPush = false;
		HomeActivity.currentDevice = null;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
	}

	@After
	public void stopPlatform() {
		platform.stop();
	}

	/** Runs the main looper until cond holds, while the app's calls reach the platform. */
	protected void waitFor(BooleanSupplier cond) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	protected void waitForToast(String text) {
		waitFor(() -> text.equals(toast()));
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The activity the app started next, created and resumed. */
	protected static Activity started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity the app started next, which must be of this class. */
	protected static <T extends Activity> T next(Class<T> cls) {
		return cls.cast(started());
	}

	/** The next screen the app starts, once its call to the platform is answered. */
	protected Activity opened() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return started();
	}

	protected void toastOn(Activity activity, int id, String text) {
		click(activity, id);
		waitForToast(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Logs in from the app's start, as a user would; returns the screen the login opened. */
	protected Activity login(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edtUsername, phone);
		type(login, R.id.edtPassword, password);
		click(login, R.id.btnLogin);
		return opened();
	}

	/** The activity of a tab of the main screen ("Home", "关爱", "数据", "消息", "我的"). */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tab(MainActivity main, String label) {
		main.getTabHost().setCurrentTabByTag("tab" + label);
		shadowOf(Looper.getMainLooper()).idle();
		return (T) main.getLocalActivityManager().getActivity("tab" + label);
	}

	/** Posts an action to the platform as the app would; kv: names and values. */
	protected JSONObject api(String token, String action, String... kv) throws Exception {
		StringBuilder body = new StringBuilder(token == null ? "" : "api_token=" + token);
		for (int i = 0; i < kv.length; i += 2)
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return new JSONObject(http("http://app.vendor.example/api/" + action, body.toString()));
	}

	/** The watch's own call: reports what it measured. */
	protected void watch(String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		http("http://127.0.0.1:" + platform.port() + "/watch", body.toString());
	}

	/** A registered account; returns its token. */
	protected String register(String phone, String password) throws Exception {
		api(null, "authcode", "mobilephone", phone);
		return api(null, "registration", "mobilephone", phone, "pwd_md5", Md5.md5(password), "authcode",
				platform.code(phone)).getJSONObject("data").getString("api_token");
	}

	/** A registered account owning a watch of this serial; returns the token. */
	protected String owner(String phone, String imei) throws Exception {
		String token = register(phone, "123456");
		api(token, "adddevice", "imei", imei);
		return token;
	}

	private static String http(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.getOutputStream().write(body.getBytes("UTF-8"));
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}
}
