/*
 * Exercises adding a watch by typed serial or by scanned code, the request-and-consent flow
 * between a watch's owner and other accounts, and how auto-login behaves when the first-run screen
 * is left. Accounts are made with register and owner and entered with login. Scans feed camera
 * frames built in memory straight into the capture activity, then pass its result back to the add
 * screen. Request screens are reached through the 消息 tab, and rows are acted on through their
 * dialogs, whose latest instance Robolectric records.
 */
package cn.jalritro;

import static cn.jalritro.AccountTest.open;
import static cn.jalritro.AccountTest.text;
import static cn.jalritro.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalritro.activity.AddWatchActivity;
import cn.jalritro.activity.DeviceRequestActivity;
import cn.jalritro.activity.HomeActivity;
import cn.jalritro.activity.LoginActivity;
import cn.jalritro.activity.MainActivity;
import cn.jalritro.activity.MipcaActivityCapture;
import cn.jalritro.activity.PairSuccessActivity;
import cn.jalritro.activity.SeriesActivity;
import cn.jalritro.util.SharedPreferencesUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class DeviceTest extends AppTest {

	static AlertDialog dialog() {
		// Returns null until an alert has been shown; a ProgressDialog also counts here, because
		// it is an AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** A fresh account's first screen after login: the add-watch screen. */
	AddWatchActivity firstRun(String phone) throws Exception {
		// A new account owns no watch, so the first screen after logging in is the add-watch
		// screen, which the cast expects.
		register(phone, "123456");
		return (AddWatchActivity) login(phone, "123456");
	}

	/** 扫描: the capture screen sees one camera frame holding text in this format; returns its answer. */
	static Intent scan(AddWatchActivity add, String text, BarcodeFormat format) throws Exception {
		click(add, R.id.btnScan);
		ShadowActivity.IntentForResult request = shadowOf(add).peekNextStartedActivityForResult();
		// The add screen must ask for the capture result under request code 100, which
		// receiveResult later answers.
		assertEquals(100, request.requestCode);
		MipcaActivityCapture capture = next(MipcaActivityCapture.class);
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A preview frame of width × height × 3/2 bytes holds a full-size luminance plane followed
		// by chroma at a quarter of the size. Only the luminance plane is filled white, so the
		// frame reads as a blank white image.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		// A copy is handed over because the same array is painted with the code further down.
		shadowOf(camera).invokePreviewCallback(frame.clone()); // nothing to read: waits for the next frame
		assertFalse(capture.isFinishing());
		// The code is drawn at half the preview size and offset by a quarter of each side, which
		// centres it. For a 640×480 preview, a 320×240 symbol lands at column 160, row 120, with
		// each set module made a black luminance byte.
		BitMatrix code = new MultiFormatWriter().encode(text, format, size.width / 2, size.height / 2);
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					frame[(y + size.height / 4) * size.width + x + size.width / 4] = 0;
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// Forwards the capture's result intent to the add screen as its activity result, which
		// starts the add request.
		shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		return shadowOf(capture).getResultIntent();
	}

	@Test
	public void addBySerialMakesTheOwnerAndShowsTheWatch() throws Exception {
		AddWatchActivity add = firstRun("13800000101");
		assertTrue(shown(add, R.id.titleButton));
		click(add, R.id.tvCode);
		SeriesActivity series = next(SeriesActivity.class);
		// An empty serial is refused with a toast before any request is made.
		toastOn(series, R.id.btnOk, "设备串号不能为空！");
		// The spaces around the serial are accepted: the watch is later found under the bare
		// "W101".
		type(series, R.id.edtSeries, " W101 ");
		toastOn(series, R.id.btnOk, "添加设备成功");
		PairSuccessActivity pair = (PairSuccessActivity) opened();
		// Both the add screen and the serial screen close once the pair-success screen opens.
		assertTrue(add.isFinishing() && series.isFinishing());
		click(pair, R.id.btnOk);
		MainActivity main = (MainActivity) opened();
		HomeActivity home = tab(main, "Home");
		waitFor(() -> "W101".equals(HomeActivity.currentDevice.getImei()));
		// With no nickname set, the title is built from the deviceid.
		assertEquals(HomeActivity.currentDevice.getDeviceid() + "的暴表", text(home, R.id.tvTitle));
		assertEquals("1", HomeActivity.currentDevice.getIfowner());
		// The home menu's last item opens the add screen, with no 退出; the platform refuses the same serial.
		click(home, R.id.lTitle);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		AdapterView<?> grid = (AdapterView<?>) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(0);
		// The grid's last position is the add entry; the position is passed as the item id too.
		grid.performItemClick(null, grid.getCount() - 1, grid.getCount() - 1);
		add = next(AddWatchActivity.class);
		// Reached from the menu, the add screen hides the title button that the first-run screen
		// showed.
		assertFalse(shown(add, R.id.titleButton));
		click(add, R.id.tvCode);
		series = next(SeriesActivity.class);
		type(series, R.id.edtSeries, "W101");
		toastOn(series, R.id.btnOk, "您已添加过该设备");
	}

	@Test
	public void scanReadsQrAndBarCodes() throws Exception {
		AddWatchActivity add = firstRun("13800000201");
		assertEquals("W201", scan(add, "W201", BarcodeFormat.QR_CODE).getStringExtra("result"));
		waitForToast("添加设备成功");
		assertTrue(opened() instanceof PairSuccessActivity);
		// A second account scans the same serial from a bar code: not the owner, it waits for the owner's consent.
		add = firstRun("13800000202");
		assertEquals("W201", scan(add, "W201", BarcodeFormat.CODE_128).getStringExtra("result"));
		// The progress dialog shown during the request is an AlertDialog too, so the wait skips it
		// and holds out for the real answer.
		waitFor(() -> dialog() != null && !(dialog() instanceof ProgressDialog));
		assertEquals("您不是该设备的机主，请等待机主审核", message(dialog()));
		// Uses the token the app stored at login, so the query sees this second account's own
		// pending request.
		JSONObject requests = api(SharedPreferencesUtil.getApiToken(), "getrequests").getJSONObject("data");
		assertTrue(requests.getJSONArray("myrequests").getJSONObject(0).getString("title").contains("W201"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the notice opens a fresh add-watch screen and closes the old one.
		assertTrue(opened() instanceof AddWatchActivity);
		assertTrue(add.isFinishing());
	}

	/** 消息 → 新守护 of the account's main screen. */
	DeviceRequestActivity requests(String phone) {
		MainActivity main = (MainActivity) login(phone, "123456");
		ListView list = (ListView) tab(main, "消息").findViewById(R.id.listView);
		// The message list has four rows once loaded; the third row's view1 opens the request
		// screen.
		waitFor(() -> list.getChildCount() == 4);
		list.getChildAt(2).findViewById(R.id.view1).performClick();
		return next(DeviceRequestActivity.class);
	}

	/** The request list once it has n rows (the empty label shows with none). */
	ListView rows(DeviceRequestActivity a, int n) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		// The three conditions together wait until the adapter count, the laid-out rows and the
		// empty label all agree with n.
		waitFor(() -> list.getAdapter().getCount() == n && list.getChildCount() == n && shown(a, R.id.tvEmpty) == (n == 0));
		return list;
	}

	static String name(View row) {
		return ((TextView) row.findViewById(R.id.textView1)).getText().toString();
	}

	/** The row of this requester. */
	static View row(ListView list, String name) {
		// Matches rows by the text in textView1 and fails the test when no row matches.
		for (int i = 0; i < list.getChildCount(); i++)
			if (name(list.getChildAt(i)).equals(name))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/** Clicks a row's button, cancels once, then confirms; waits for the toast. */
	void confirm(View row, int button, String question, String toast) {
		row.findViewById(button).performClick();
		assertEquals(question, message(dialog()));
		// The first dialog is cancelled to show that cancelling leaves the request alone, so the
		// button must be clicked again to reopen it.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		row.findViewById(button).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(toast);
	}

	@Test
	public void ownerConfirmsOrRefusesAndRequesterCancels() throws Exception {
		owner("13800000301", "W301");
		String a = owner("13800000302", "W302"), b = owner("13800000303", "W303");
		// Accounts a and b each own a watch and then ask for W301, so its owner ends up with two
		// pending requests.
		api(a, "adddevice", "imei", "W301");
		api(b, "adddevice", "imei", "W301");
		DeviceRequestActivity mine = requests("13800000302");
		// The requester sees its own request under the name 我, with button1 hidden and button2
		// labelled 撤销.
		View row = row(rows(mine, 1), "我");
		assertEquals("撤销", ((TextView) row.findViewById(R.id.button2)).getText().toString());
		assertFalse(row.findViewById(R.id.button1).isShown());
		confirm(row, R.id.button2, "确定要撤销您的申请信息?", "撤销申请成功!");
		rows(mine, 0);
		// a asks again after withdrawing, so the owner can refuse it below.
		api(a, "adddevice", "imei", "W301");
		DeviceRequestActivity owner = requests("13800000301");
		row = row(rows(owner, 2), "13800000302");
		assertTrue(row.findViewById(R.id.button1).isShown());
		assertEquals("拒绝", ((TextView) row.findViewById(R.id.button2)).getText().toString());
		confirm(row, R.id.button2, "确定要拒绝申请?", "拒绝申请成功!");
		row = row(rows(owner, 1), "13800000303");
		confirm(row, R.id.button1, "同意申请?", "操作成功!");
		rows(owner, 0);
		login("13800000303", "123456");
		// The accepted watch appears at index 1 with ifowner "0", marking b as a non-owner of it.
		waitFor(() -> HomeActivity.devices.size() == 3);
		assertEquals("W301", HomeActivity.devices.get(1).getImei());
		assertEquals("0", HomeActivity.devices.get(1).getIfowner());
		// The refused account still has only its own watch.
		assertEquals(1, api(a, "devicelist").getJSONObject("data").getJSONArray("devices").length());
	}

	@Test
	public void leavingTheFirstRunScreenTurnsAutoLoginOff() throws Exception {
		register("13800000401", "123456");
		LoginActivity login = open();
		// Turns auto-login on for this login, which the later asserts show is switched off again
		// on leaving.
		click(login, R.id.lAutoLogin);
		type(login, R.id.edtUsername, "13800000401");
		type(login, R.id.edtPassword, "123456");
		click(login, R.id.btnLogin);
		click(opened(), R.id.titleButton);
		login = (LoginActivity) started();
		assertEquals("0", SharedPreferencesUtil.getAutoLogin());
		// Without 记住密码 ticked, returning to the login form leaves the password empty.
		assertEquals("", text(login, R.id.edtPassword));
		click(login, R.id.lRemember);
		click(login, R.id.lAutoLogin);
		type(login, R.id.edtPassword, "123456");
		click(login, R.id.btnLogin);
		Activity add = opened();
		click(add, R.id.titleButton);
		assertTrue(add.isFinishing());
		login = (LoginActivity) started();
		// With remember ticked, the password stays filled after leaving.
		assertFalse(text(login, R.id.edtPassword).isEmpty());
		assertEquals("0", SharedPreferencesUtil.getAutoLogin());
		// No further activity is started, so auto-login does not carry the user past the login
		// form.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}
}
