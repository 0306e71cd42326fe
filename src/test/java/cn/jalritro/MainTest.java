/*
 * Drives the main screen after login: the five tabs and double-back exit, the home dashboard's
 * figures, the watch menu (switching, adding and deleting watches), calling the watch, the 我的 and
 * settings screens, and the update check. Accounts and watches are prepared through api calls and
 * readings posted with watch(...). push() broadcasts a location message that makes the dashboard
 * reload. menu() opens the popup grid whose children the tests press, and alert() finds dialogs by
 * their text. version() replaces the running platform and points the http.proxyPort property at
 * its new port.
 */
package cn.jalritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalritro.activity.*;
import cn.jalritro.platform.Platform;
import cn.jalritro.util.SharedPreferencesUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTest {

	/** Taps the dialog's positive button; its handler runs on the main looper. */
	static void yes(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so its effects are visible as
		// soon as this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitText(Activity a, int id, String text) {
		waitFor(() -> text.equals(text(a, id)));
	}

	/** The deviceid of a watch the account cares for, by its serial. */
	String id(String token, String imei) throws Exception {
		JSONArray devices = api(token, "devicelist").getJSONObject("data").getJSONArray("devices");
		// Scans the account's device list for the serial and fails with the serial as the message
		// when none matches.
		for (int i = 0; i < devices.length(); i++)
			if (devices.getJSONObject(i).getString("imei").equals(imei))
				return devices.getJSONObject(i).getString("deviceid");
		throw new AssertionError(imei);
	}

	/** An account owning watch imei, with that nickname. */
	String named(String phone, String imei, String nickname) throws Exception {
		String token = owner(phone, imei);
		api(token, "updatedevice", "deviceid", id(token, imei), "nickname", nickname);
		return token;
	}

	/** The guardian asks for the watch and its owner confirms. */
	void guard(String ownerToken, String guardianToken, String imei) throws Exception {
		api(guardianToken, "adddevice", "imei", imei);
		// Takes the first of the owner's other-account requests, which is the one just made by the
		// guardian.
		JSONObject q = api(ownerToken, "getrequests").getJSONObject("data").getJSONArray("otherrequests").getJSONObject(0);
		api(ownerToken, "confirmrequest", "userid", q.getString("userid"), "deviceid", q.getString("deviceid"));
	}

	/** The platform pushes a position of the current watch: the dashboard reloads. */
	static void push(HomeActivity home) {
		// The extra is JSON naming the current watch, so the home screen reloads that watch's
		// data.
		home.sendBroadcast(new Intent("cn.jalritro.activity.HomeActivity.LocationMessage").putExtra("data",
				"{\"deviceid\":\"" + HomeActivity.currentDevice.getDeviceid() + "\"}"));
	}

	static int resOf(Drawable d) {
		// Gives the resource id the drawable was loaded from, which can be compared with
		// res(name).
		return shadowOf(d).getCreatedFromResId();
	}

	static int res(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable", "cn.jalritro");
	}

	HomeActivity home(MainActivity main, String title) {
		HomeActivity home = tab(main, "Home");
		waitText(home, R.id.tvTitle, title);
		return home;
	}

	/** The last shown alert whose title or message holds this text, or null. */
	static AlertDialog alert(String text) {
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog backwards. A missing title or message becomes the
		// text "null" in the joined string, so matching still works on the other part.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog a && a.isShowing() && (String.valueOf(shadowOf(a).getTitle()) + shadowOf(a).getMessage()).contains(text))
				return a;
		return null;
	}

	@Test
	public void mainScreenTabsAndBack() throws Exception {
		named("13800000001", "W001", "小明");
		watch("imei", "W001", "lat", "31.2", "lon", "121.5", "address", "人民广场");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		// After login the main screen starts on the home tab.
		assertEquals("tabHome", main.getTabHost().getCurrentTabTag());
		String[] labels = { "关爱", "数据", "Home", "消息", "我的" };
		Class<?>[] screens = { LoveActivity.class, DataActivity.class, HomeActivity.class, MessageActivity.class, MyActivity.class };
		for (int i = 0; i < 5; i++) {
			assertEquals(labels[i], ((TextView) main.getTabWidget().getChildTabViewAt(i).findViewById(R.id.title)).getText());
			assertTrue(screens[i].isInstance(tab(main, labels[i])));
		}
		main.findViewById(R.id.ivHome).performClick();
		assertEquals("tabHome", main.getTabHost().getCurrentTabTag());
		HomeActivity home = home(main, "小明的暴表");
		waitText(home, R.id.tvLocation, "人民广场附近");
		click(home, R.id.lLocation);
		// Tapping the location row switches to the 关爱 tab.
		waitFor(() -> "tab关爱".equals(main.getTabHost().getCurrentTabTag()));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序", toast());
		// The pause outlasts the double-press window, so the next press counts as a first press
		// again and only shows the toast.
		Thread.sleep(2600);
		main.dispatchKeyEvent(back);
		assertFalse(main.isFinishing());
		// Pressed straight after the previous one, it falls inside the window and finishes the
		// main screen.
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeDashboard() throws Exception {
		String token = named("13800000001", "W001", "小明");
		api(token, "updatedevice", "deviceid", id(token, "W001"), "targetsteps", "8000");
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		LocalDateTime noon = LocalDateTime.now().withHour(12);
		// The 200-beat reading is from yesterday, so it must be left out of the chart and the
		// current rate.
		watch("imei", "W001", "time", f.format(noon.minusDays(1)), "pulse", "200");
		for (int i = 0; i < 3; i++)
			watch("imei", "W001", "time", f.format(noon.withMinute(10 * i)), "pulse", "" + (70 + 10 * i));
		// This reading carries the position, steps and battery but no pulse, so the latest pulse
		// stays 90.
		watch("imei", "W001", "lat", "31.2", "lon", "121.5", "address", "人民广场", "time", f.format(noon), "steps", "2000", "batlevel", "2");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		HomeActivity home = home(main, "小明的暴表");
		waitText(home, R.id.tvLocation, "人民广场附近");
		assertEquals(f.format(noon), text(home, R.id.tvTime));
		// Shows the 8000-step target set above instead of the 10000 seen when none is set.
		assertEquals("目标：8000", text(home, R.id.tvTargetsteps));
		assertEquals("1", text(home, R.id.tvCaredays));
		assertEquals("0", text(home, R.id.tvCarecalls));
		assertEquals("2000", text(home, R.id.tvStep));
		assertEquals(res("steps_07"), resOf(((ImageView) home.findViewById(R.id.ivStep)).getDrawable()));
		assertEquals("当前心率：90", text(home, R.id.tvHeart));
		ViewGroup bars = home.findViewById(R.id.lX), times = home.findViewById(R.id.lTime);
		// One bar per reading from today, three in all.
		assertEquals(3, bars.getChildCount());
		assertEquals("12:20", ((TextView) times.getChildAt(2)).getText());
		// the bar of 90 beats: 90/150 of the chart's height
		View bar = ((ViewGroup) ((ViewGroup) bars.getChildAt(2)).getChildAt(0)).getChildAt(1);
		// The expected height multiplies before dividing, so a 300-pixel chart gives 90 × 300 /
		// 150 = 180.
		assertEquals(90 * home.findViewById(R.id.lX).getHeight() / 150, bar.getLayoutParams().height);
		assertEquals(res("ic_battery2"), resOf(home.findViewById(R.id.tvBatlevel).getBackground()));
		assertTrue(shown(home, R.id.tvBatlevelInfo));
		click(home, R.id.tvBatlevelInfo);
		// Tapping the low-battery note hides it.
		assertFalse(shown(home, R.id.tvBatlevelInfo));
		// The watch has reported, so the waiting-for-connection panel stays hidden.
		assertFalse(shown(home, R.id.lWateDeivceConnect));

		// a position without an address: Baidu's reverse geocoder names it
		watch("imei", "W001", "lat", "31.2003", "lon", "121.5002");
		push(home);
		// A new time proves the reload happened before the place name is checked.
		waitFor(() -> !text(home, R.id.tvTime).equals(f.format(noon)));
		waitText(home, R.id.tvLocation, "人民广场附近");
	}

	@Test
	public void offlineWatchWaits() throws Exception {
		named("13800000001", "W001", "小明");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		HomeActivity home = home(main, "小明的暴表");
		// With no readings, the location line shows 等待设备连接, and the pulse-and-battery panel is
		// hidden.
		waitText(home, R.id.tvLocation, "等待设备连接");
		assertTrue(shown(home, R.id.lWateDeivceConnect));
		assertFalse(shown(home, R.id.lXinLuAndDianLiang));
		// Tapping the waiting panel switches to the 关爱 tab, as the location row does on a watch
		// that has reported.
		click(home, R.id.lWateDeivceConnect);
		waitFor(() -> "tab关爱".equals(main.getTabHost().getCurrentTabTag()));
	}

	@Test
	public void stepRingAndBatteryRules() throws Exception {
		named("13800000001", "W001", "小明");
		watch("imei", "W001", "steps", "0", "batlevel", "1");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		HomeActivity home = home(main, "小明的暴表");
		// steps, ring picture of 10000; battery level, its picture and the note
		String[][] cases = { { "0", "00", "1", "1" }, { "5000", "13", "3", "0" }, { "5100", "13", "2", "1" },
				{ "150", "01", "0", "0" }, { "30000", "24", "5", "0" } };
		for (String[] c : cases) {
			watch("imei", "W001", "steps", c[0], "batlevel", c[2]);
			push(home);
			waitText(home, R.id.tvStep, c[0]);
			// Each assert uses the steps or level as its message, so a failure names the case.
			assertEquals(c[0], res("steps_" + c[1]), resOf(((ImageView) home.findViewById(R.id.ivStep)).getDrawable()));
			assertEquals(c[2], res("ic_battery" + c[2]), resOf(home.findViewById(R.id.tvBatlevel).getBackground()));
			assertEquals(c[2], c[3].equals("1"), shown(home, R.id.tvBatlevelInfo));
		}
	}

	List<View> menu(HomeActivity home) {
		click(home, R.id.lTitle);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		GridView grid = (GridView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		List<View> items = new ArrayList<>();
		// Only laid-out children are collected, which covers every entry in these small menus.
		for (int i = 0; i < grid.getChildCount(); i++)
			items.add(grid.getChildAt(i));
		return items;
	}

	static String name(View item) {
		return ((TextView) item.findViewById(R.id.tvName)).getText().toString();
	}

	static boolean checked(View item) {
		return item.findViewById(R.id.ivAvatarCheck).getVisibility() == View.VISIBLE;
	}

	static void choose(View item) {
		GridView grid = (GridView) item.getParent();
		int i = grid.indexOfChild(item);
		// Passes the child's index as both position and id, as a tap on the grid would.
		grid.performItemClick(item, i, i);
	}

	static void longPress(View item) {
		GridView grid = (GridView) item.getParent();
		int i = grid.indexOfChild(item);
		// Calls the listener directly instead of simulating a press gesture.
		grid.getOnItemLongClickListener().onItemLongClick(grid, item, i, i);
	}

	@Test
	public void deviceMenu() throws Exception {
		String token = named("13800000001", "W001", "小明");
		// The owner adds a second watch, so the menu holds two watches plus the add entry at the
		// end.
		api(token, "adddevice", "imei", "W002");
		api(token, "updatedevice", "deviceid", id(token, "W002"), "nickname", "小红");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		HomeActivity home = home(main, "小明的暴表");
		List<View> items = menu(home);
		assertEquals(3, items.size());
		assertEquals("小明|小红|添加暴表", name(items.get(0)) + "|" + name(items.get(1)) + "|" + name(items.get(2)));
		assertTrue(checked(items.get(0)));
		assertFalse(checked(items.get(1)) || checked(items.get(2)));
		assertEquals(R.drawable.user_add, resOf(((ImageView) items.get(2).findViewById(R.id.ivAvatar)).getDrawable()));
		choose(items.get(1));
		waitText(home, R.id.tvTitle, "小红的暴表");
		// Switching watches stores the chosen deviceid under the currentDevice preference.
		assertEquals(id(token, "W002"), SharedPreferencesUtil.getString("currentDevice"));
		items = menu(home);
		waitText(home, R.id.tvTitle, "小红的暴表");
		assertTrue(checked(items.get(1)));
		assertFalse(checked(items.get(0)));
		choose(items.get(2));
		AddWatchActivity add = next(AddWatchActivity.class);
		// Opened from the menu, the add screen hides its title button.
		assertFalse(shown(add, R.id.titleButton));
	}

	@Test
	public void menuDeleteOwnerOrNot() throws Exception {
		String x = named("13800000002", "W002", "阿福"), u = register("13800000001", "123456");
		// u becomes a guardian of x's watch and then owns W001, so the menu lists the other
		// account's watch first.
		guard(x, u, "W002");
		api(u, "adddevice", "imei", "W001");
		api(u, "updatedevice", "deviceid", id(u, "W001"), "nickname", "小明");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		HomeActivity home = home(main, "阿福的暴表");
		// the mark on an owned watch only selects it
		List<View> items = menu(home);
		longPress(items.get(0));
		for (View item : items)
			assertEquals(View.VISIBLE, item.findViewById(R.id.ivDelete).getVisibility());
		items.get(1).findViewById(R.id.ivDelete).performClick();
		waitText(home, R.id.tvTitle, "小明的暴表");
		// Tapping the mark on an owned watch just selects it, and no 删除 dialog appears.
		assertNull(alert("删除"));
		// on another's watch it asks, then the platform names the next current watch
		items = menu(home);
		longPress(items.get(0));
		items.get(0).findViewById(R.id.ivDelete).performClick();
		AlertDialog ask = alert("确定要删除设备阿福?");
		yes(ask);
		waitForToast("删除设备成功!");
		assertEquals(1, api(u, "devicelist").getJSONObject("data").getJSONArray("devices").length());
		waitText(home, R.id.tvTitle, "小明的暴表");
		// After the deletion, the remaining watch becomes current, and its deviceid is stored.
		assertEquals(id(u, "W001"), SharedPreferencesUtil.getString("currentDevice"));

		// a login the platform no longer knows: the login screen comes back
		String v = register("13800000003", "123456");
		guard(x, v, "W002");
		// The token is swapped after the mark is tapped but before confirming, so the delete
		// request carries a token the platform does not know.
		deleteFirst(home((MainActivity) login("13800000003", "123456"), "阿福的暴表"), "forgotten-by-the-platform");
		assertTrue(opened() instanceof LoginActivity);
		// the only watch deleted: the add-watch screen alone
		home = home((MainActivity) login("13800000003", "123456"), "阿福的暴表");
		// This time the delete uses the account's real token and removes its only watch.
		deleteFirst(home, SharedPreferencesUtil.getApiToken());
		HomeActivity h = home;
		waitFor(() -> h.isFinishing()); // on a phone its tab host follows (Activity.finishFromChild)
		AddWatchActivity add = next(AddWatchActivity.class);
		// With no watch left, the add screen shows its title button, as on first run.
		assertTrue(shown(add, R.id.titleButton));
	}

	/** Deletes the menu's first watch, another's, with this token kept by the app. */
	void deleteFirst(HomeActivity home, String token) {
		List<View> items = menu(home);
		longPress(items.get(0));
		items.get(0).findViewById(R.id.ivDelete).performClick();
		SharedPreferencesUtil.putApiToken(token);
		yes(alert("确定要删除设备阿福?"));
	}

	@Test
	public void callWatch() throws Exception {
		named("13800000001", "W001", "小明");
		watch("imei", "W001", "steps", "10");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		HomeActivity home = home(main, "小明的暴表");
		click(home, R.id.lCall);
		// Without a number for the watch, the call button only shows a toast.
		assertEquals("没有电话号码", toast());
		watch("imei", "W001", "mobilenumber", "13900000000");
		push(home);
		// The pushed reload must bring the number in before the second tap can offer the call.
		waitFor(() -> "13900000000".equals(HomeActivity.currentDevice.getMobilenumber()));
		click(home, R.id.lCall);
		AlertDialog ask = alert("确定拨打电话13900000000?");
		yes(ask);
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13900000000", dial.getDataString());
		// A placed call raises the care-calls count from 0 to 1.
		waitText(home, R.id.tvCarecalls, "1");
	}

	static String opened(Activity from, int row) {
		click(from, row);
		// getNextStartedActivity consumes the intent, so each call checks the activity started by
		// its own row.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void myAndSettings() throws Exception {
		named("13800000001", "W001", "小明");
		watch("imei", "W001", "lat", "31.2", "lon", "121.5", "address", "人民广场");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		HomeActivity home = home(main, "小明的暴表");
		MyActivity my = tab(main, "我的");
		assertEquals("13800000001", text(my, R.id.tvUsername));
		assertEquals(ShopActivity.class.getName(), opened(my, R.id.lShop));
		assertEquals(LoveSetActivity.class.getName(), opened(my, R.id.lLoveSet));
		assertEquals(ChangePwdActivity.class.getName(), opened(my, R.id.lChangePwd));
		click(my, R.id.lSet);
		SetActivity set = next(SetActivity.class);
		// The settings screen shows the app's version name.
		assertEquals("1.0", text(set, R.id.tvVersion));
		click(set, R.id.lRefresh);
		waitForToast("已是最新版本");
		assertNull(alert("发现新版本"));
		click(set, R.id.lAbout);
		WebActivity web = next(WebActivity.class);
		assertEquals("关于爆表", text(web, R.id.titleText));
		assertEquals("http://app.watchvendor.example/info", web.getIntent().getStringExtra("href"));

		// Makes sure these preferences are set, so the later null checks show that logging out
		// cleared them.
		assertTrue(SharedPreferencesUtil.getString("currentDevice") != null && SharedPreferencesUtil.getString("gpslat") != null);
		click(set, R.id.lLogout);
		// The logout sheet's content view holds the rows as its first child, and its second row is
		// 退出登录.
		ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup rows = (ViewGroup) sheet.getChildAt(0);
		assertEquals("退出登录", ((TextView) rows.getChildAt(1)).getText());
		rows.getChildAt(1).performClick();
		for (String key : new String[] { "phone", "password", "api_token", "currentDevice", "lastdate", "gpslat", "gpslon", "address" })
			assertNull(key, SharedPreferencesUtil.getString(key));
		// Logging out also switches auto-login off.
		assertEquals("0", SharedPreferencesUtil.getAutoLogin());
		// The home, 我的 and settings screens all finish before the login screen opens.
		assertTrue(home.isFinishing() && my.isFinishing() && set.isFinishing());
		next(LoginActivity.class);
	}

	/** A stand-in whose version file names this version code. */
	void version(int code) throws Exception {
		platform.stop();
		// Starts a new platform whose version file gives this version code, then routes the app's
		// HTTP through its port.
		platform = Platform.start(0, code);
		System.setProperty("http.proxyPort", String.valueOf(platform.port()));
	}

	@Test
	public void versionCheck() throws Exception {
		// Version code 2 is newer than the app's, so the check after login offers an update.
		version(2);
		named("13800000001", "W001", "小明");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		home(main, "小明的暴表");
		waitFor(() -> alert("发现新版本") != null);
		AlertDialog offer = alert("最新版本：1.1");
		// Accepting the offer opens the download address with ACTION_VIEW.
		yes(offer);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://app.vendor.example/download/app.apk", download.getDataString());
		click(tab(main, "我的"), R.id.lSet);
		SetActivity set = next(SetActivity.class);
		// Clears the recorded dialogs so alert() cannot find the earlier offer.
		ShadowDialog.reset();
		// With version code 0 published, the manual check reports that the app is up to date and
		// shows no offer.
		version(0);
		click(set, R.id.lRefresh);
		waitForToast("已是最新版本");
		assertNull(alert("发现新版本"));
	}
}
