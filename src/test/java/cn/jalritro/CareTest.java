/*
 * Robolectric tests of the care tab and the watch's settings screens, logged in as the owner or as
 * a confirmed guardian. start() builds the account, names its watch and posts n reported positions
 * before logging in, and the tests then check maps, dialogs, saved settings and uploaded pictures
 * against the platform's own answers. The nested Media provider answers the app's media queries
 * with the path in the shared static picture. Helpers find views by text, pick sheet items,
 * confirm alerts, read map markers and compare a loaded picture's colour.
 */
package cn.jalritro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalritro.activity.*;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** The care tab 关爱 and the watch's settings, from the owner's or a guardian's login. */
public class CareTest extends AppTest {
	/**
	 * Set by start(): the owner's token and the platform's device id for W001, used by later
	 * direct calls.
	 */
	String token, dev;
	/**
	 * Static so the provider instance Robolectric creates and the tests share one file path.
	 */
	static String picture;

	/** The phone's media store: the album's picture as its file; the camera's file taken as a picture of its own. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every query, whatever its URI or arguments, answers one row whose DATA column is the
		 * current picture path.
		 */
		public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picture });
			return cursor;
		}
		/**
		 * A call records arg as the picture path and answers with a fixed content URI under
		 * EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			picture = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void phone() {
		Robolectric.setupContentProvider(Media.class, "media");
		// Both caches are cleared so shows() cannot match a bitmap cached by an earlier test.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	/** Owner 13800000001 of watch W001 (小明), which has reported n positions (地点h at 0h:00); logs the owner in. */
	MainActivity start(int n) throws Exception {
		// The device id is the first entry of the owner's device list, as the new account has only
		// this watch.
		token = owner("13800000001", "W001");
		dev = api(token, "devicelist").getJSONObject("data").getJSONArray("devices").getJSONObject(0).getString("deviceid");
		api(token, "updatedevice", "deviceid", dev, "nickname", "小明");
		// For n = 6, position h has lat 31.h, lon 121.h, address 地点h and hour h, so the newest is
		// at 31.6 and 121.6.
		for (int h = 1; h <= n; h++)
			watch("imei", "W001", "lat", "31." + h, "lon", "121." + h, "address", "地点" + h, "time", "2024-05-01 0" + h + ":00:00");
		// enter() logs in and waits for any progress dialog to close before the test looks at the
		// screen.
		return enter("13800000001");
	}

	MainActivity enter(String phone) {
		MainActivity main = (MainActivity) login(phone, "123456");
		settle();
		return main;
	}

	/** A guardian of W001, confirmed by the owner. */
	void guardian(String phone) throws Exception {
		api(register(phone, "123456"), "adddevice", "imei", "W001");
		// Takes the first pending request, which is the one just made by this new guardian.
		String id = api(token, "getrequests").getJSONObject("data").getJSONArray("otherrequests").getJSONObject(0).getString("userid");
		api(token, "confirmrequest", "deviceid", dev, "userid", id);
	}

	/** Waits until no progress dialog shows. */
	void settle() {
		// Passes when no dialog has ever shown or the latest one is closed.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Clicks the view under root that shows this text. */
	static boolean tap(View root, String text) {
		// The first TextView with exactly this text is clicked and counts as found even if its
		// click does nothing.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root.performClick() || true;
		// Searches depth-first through the children in order.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			if (tap(((ViewGroup) root).getChildAt(i), text))
				return true;
		return false;
	}

	static void sheet(String item) {
		// The assertion message names the missing item.
		assertTrue(item, tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item));
	}

	static void confirm() {
		// Presses the positive button of the most recent alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static int res(View image) {
		// The drawable resource the image was created from, so drawables can be compared by id.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** The i-th marker the map shows, in the order the markers were added. */
	static View marker(MapView map, int i) {
		// Reads the last child of the map view's first child and returns its i-th child.
		ViewGroup column = (ViewGroup) map.getChildAt(0);
		return ((ViewGroup) column.getChildAt(column.getChildCount() - 1)).getChildAt(i);
	}

	static String info(BaiduMap map) {
		return ((TextView) map.getInfoWindow().getView()).getText().toString();
	}

	/** The map is centred on its one marker, whose info window shows the address. */
	static void oneMarkerAt(LoveActivity love, double lat, double lon, String address) {
		MapView view = love.findViewById(R.id.bmapView);
		// The tolerance absorbs floating-point rounding of the coordinates.
		assertEquals(lat, view.getMap().getCenter().latitude, 1e-9);
		assertEquals(lon, view.getMap().getCenter().longitude, 1e-9);
		assertEquals(1, view.getMap().getMarkers().size());
		// Clicking the marker opens its info window, whose text is then read.
		marker(view, 0).performClick();
		assertEquals(address, info(view.getMap()));
	}

	/** 立即定位 on the care tab of a watch with one position, confirmed and accepted. */
	LoveActivity locating() throws Exception {
		LoveActivity love = tab(start(1), "关爱");
		// The locate request is confirmed in an alert before the app sends it.
		click(love, R.id.lLocation);
		confirm();
		waitForToast("发送定位成功!");
		return love;
	}

	static HighSetActivity high(MainActivity main) {
		click(tab(main, "关爱"), R.id.lSet);
		return next(HighSetActivity.class);
	}

	@Test
	public void careTabShowsTheLastPosition() throws Exception {
		LoveActivity love = tab(start(1), "关爱");
		assertEquals("关爱小明", text(love, R.id.titleText));
		assertEquals("地点1附近", text(love, R.id.tvLocation));
		assertEquals("2024-05-01 01:00:00", text(love, R.id.tvTime));
		oneMarkerAt(love, 31.1, 121.1, "地点1附近");
		assertTrue(love.findViewById(R.id.lFamily).isEnabled());
	}

	@Test
	public void locateNowShowsTheNewPosition() throws Exception {
		LoveActivity love = locating();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The countdown starts at 30 seconds.
		assertEquals("30秒", ((ShadowProgressDialog) shadowOf(dialog)).getMessage().toString());
		// The watch reports a new position while the countdown runs.
		watch("imei", "W001", "lat", "31.3", "lon", "121.6", "address", "外滩", "time", "2024-05-01 09:00:00");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("26秒", ((ShadowProgressDialog) shadowOf(dialog)).getMessage().toString());
		// The app polls the platform, so the new address shows only after a later poll.
		waitFor(() -> text(love, R.id.tvLocation).equals("外滩附近"));
		assertEquals("2024-05-01 09:00:00", text(love, R.id.tvTime));
		oneMarkerAt(love, 31.3, 121.6, "外滩附近");
		assertFalse(dialog.isShowing());
		// The countdown stopped with the position; a second request counts down at one second per second.
		CharSequence left = ((ShadowProgressDialog) shadowOf(dialog)).getMessage();
		// Once the position arrived, a further second leaves the message unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(left, ((ShadowProgressDialog) shadowOf(dialog)).getMessage());
		// The same success toast is expected again, so the old one is cleared first.
		ShadowToast.reset();
		click(love, R.id.lLocation);
		confirm();
		waitForToast("发送定位成功!");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The same dialog restarts the countdown from 30 and ticks one step per second.
		assertEquals("26秒", ((ShadowProgressDialog) shadowOf(dialog)).getMessage().toString());
	}

	@Test
	public void locatePollingEndsAfterDwtimesPolls() throws Exception {
		LoveActivity love = locating();
		long from = SystemClock.uptimeMillis();
		// Each check advances the looper clock by one second until polling gives up with the
		// waiting text.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return text(love, R.id.tvLocation).equals("等待设备连接");
		});
		// At least 30 seconds of looper time, six polls five seconds apart.
		assertTrue(SystemClock.uptimeMillis() - from >= 6 * 5000);
		// Giving up keeps the old time and the single marker.
		assertEquals("2024-05-01 01:00:00", text(love, R.id.tvTime));
		assertEquals(1, ((MapView) love.findViewById(R.id.bmapView)).getMap().getMarkers().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newWatchWaitsForConnection() throws Exception {
		// start(0) posts no positions, so the watch has never reported.
		MainActivity main = start(0);
		LoveActivity love = tab(main, "关爱");
		assertEquals("等待连接设备", text(love, R.id.tvLocation));
		assertEquals(View.GONE, love.findViewById(R.id.bmapView).getVisibility());
		// With no position, locating and the track are both refused with a toast.
		click(love, R.id.lLocation);
		assertEquals("设备不在线，无法立即定位", toast());
		click(love, R.id.lTrack);
		assertEquals("等待连接设备", toast());
		// The owner is told they already own the watch instead of applying.
		click(high(main), R.id.lReply);
		assertEquals("您已是该暴表的机主，不必申请!", toast());
	}

	@Test
	public void guardianGatesAndApplyingForOwner() throws Exception {
		start(0);
		// The owner confirms the guardian before the guardian logs in.
		guardian("13800000002");
		MainActivity main = enter("13800000002");
		LoveActivity love = tab(main, "关爱");
		// The emergency-number entry is disabled for a guardian, yet a click still shows the
		// refusal toast.
		assertFalse(love.findViewById(R.id.lFamily).isEnabled());
		click(love, R.id.lFamily);
		assertEquals("您不是机主，不能进行紧急号码设置!", toast());
		HighSetActivity high = high(main);
		// Each owner-only entry gives the same refusal text, so the toast is cleared before each
		// click.
		for (int id : new int[] { R.id.lTargetStep, R.id.lWearerInfo, R.id.lRemoveLove }) {
			ShadowToast.reset();
			click(high, id);
			assertEquals("您不是该暴表机主，没有权限！", toast());
		}
		// Device info still opens for a guardian.
		click(high, R.id.lDeviceInfo);
		next(ChangeDeviceInfoActivity.class);
		click(high, R.id.lReply);
		ReplyOwnerActivity reply = next(ReplyOwnerActivity.class);
		click(reply, R.id.btnOk);
		waitForToast("提交申请成功!");
		assertTrue(reply.isFinishing());
	}

	@Test
	public void trackShowsTheLastFivePositions() throws Exception {
		// Six positions are posted; the track shows only the newest five, hours 2 to 6.
		click(tab(start(6), "关爱"), R.id.lTrack);
		HistoryActivity history = next(HistoryActivity.class);
		settle();
		MapView view = history.findViewById(R.id.bmapView);
		List<com.baidu.mapapi.model.LatLng> line = view.getMap().getPolylinePoints();
		// The line runs newest first: index 0 is hour 6 at 31.6 and index 4 is hour 2 at 31.2.
		assertEquals(5, line.size());
		// The map is centred on the newest point.
		assertEquals(31.6, line.get(0).latitude, 1e-9);
		assertEquals(31.2, line.get(4).latitude, 1e-9);
		assertEquals(31.6, view.getMap().getCenter().latitude, 1e-9);
		assertEquals(5, view.getMap().getMarkers().size());
		for (int i = 0; i < 4; i++)
			assertEquals(R.drawable.ic_location_gray, res(marker(view, i)));
		// Markers run oldest first, so the last marker, hour 6, is red and the four older ones are
		// gray.
		assertEquals(R.drawable.ic_location_red, res(marker(view, 4)));
		marker(view, 4).performClick();
		// The info window shows the time and then the address on a second line.
		assertEquals("2024-05-01 06:00:00\n地点6附近", info(view.getMap()));
		marker(view, 0).performClick();
		assertEquals("2024-05-01 02:00:00\n地点2附近", info(view.getMap()));
	}

	static void relation(Activity a, int button, String name) {
		click(a, button);
		// The relation button opens a popup; tapping a name there sets the button's text.
		assertTrue(tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), name));
		assertEquals(name, text(a, button));
	}

	@Test
	public void emergencyNumbersRulesSaveAndLoad() throws Exception {
		MainActivity main = start(0);
		click(tab(main, "关爱"), R.id.lFamily);
		UrgentPhoneSetActivity set = next(UrgentPhoneSetActivity.class);
		settle();
		// Slot edtPhone2 gets 10 digits, one short; edtPhone3 gets a valid 11-digit number.
		type(set, R.id.edtPhone2, "1390000000");
		relation(set, R.id.btnName2, "女儿");
		type(set, R.id.edtPhone3, "13900000003");
		// The messages count slots from edtPhone2 as number 1, so this refusal is for edtPhone3,
		// which has no relation yet.
		click(set, R.id.titleButton);
		assertEquals("请选择亲情号码2关系！", toast());
		relation(set, R.id.btnName3, "儿子");
		// With both relations set, the 10-digit edtPhone2 is refused next.
		click(set, R.id.titleButton);
		assertEquals("亲情号码1号码长度不对！", toast());
		// Refused saves leave the platform's stored number empty.
		assertEquals("", api(token, "getdeviceqingset", "deviceid", dev).getJSONObject("data").getString("qing3"));
		type(set, R.id.edtPhone2, "13900000002");
		// Slot 4 gets a relation but no number.
		relation(set, R.id.btnName4, "其他");
		click(set, R.id.titleButton);
		waitForToast("紧急号码设置成功!");
		assertTrue(set.isFinishing());
		click(tab(main, "关爱"), R.id.lFamily);
		UrgentPhoneSetActivity again = next(UrgentPhoneSetActivity.class);
		waitFor(() -> text(again, R.id.edtPhone2).equals("13900000002"));
		assertEquals("女儿", text(again, R.id.btnName2));
		assertEquals("13900000003", text(again, R.id.edtPhone3));
		assertEquals("儿子", text(again, R.id.btnName3));
		// A relation without a number is not kept, so the button shows its default text after
		// reloading.
		assertEquals("选择关系", text(again, R.id.btnName4));
	}

	@Test
	public void targetStepsShowEverywhere() throws Exception {
		MainActivity main = start(0);
		HighSetActivity high = high(main);
		// A new watch's target starts at 10000.
		assertEquals("10000", text(high, R.id.tvTargetStep));
		click(high, R.id.lTargetStep);
		TargetStepActivity step = next(TargetStepActivity.class);
		type(step, R.id.edtTargetStep, "8000");
		click(step, R.id.btnOk);
		waitFor(step::isFinishing);
		// The settings screen stays below the target screen, so it is resumed by hand to reload
		// the target.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(high);
		assertEquals("8000", text(high, R.id.tvTargetStep));
		HomeActivity home = tab(main, "Home");
		// The home and data tabs show the new target after loading it.
		waitFor(() -> text(home, R.id.tvTargetsteps).equals("目标：8000"));
		DataActivity data = tab(main, "数据");
		waitFor(() -> text(data, R.id.tvTargetsteps).equals("当前目标：8000"));
	}

	/** A JPEG of one colour, as the album or the camera leaves it. */
	static void jpeg(File file, int color) throws Exception {
		// A 400x300 picture of one colour, so any pixel can be compared with it.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** 本地相册 on the screen's picture view, answered by a cloud album: a picture of this colour, its bytes and no file. */
	static void cloudPicture(Activity screen, int view, int color) throws Exception {
		// The picture's bytes are served from a cloud URI with no file path, so the app must read
		// the stream.
		File file = new File(screen.getCacheDir(), "cloud.jpg");
		jpeg(file, color);
		// A separate URI for each colour.
		Uri cloud = Uri.parse("content://cloud/picture/" + Integer.toHexString(color));
		// Robolectric's content resolver answers this URI with the file's bytes.
		shadowOf(screen.getContentResolver()).registerInputStream(cloud, new FileInputStream(file));
		ShadowToast.reset();
		click(screen, view);
		sheet("本地相册");
		// The result is delivered to the very intent the screen started for the album.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(cloud));
	}

	/** The view shows the picture loaded from url, and it has the colour of the one taken. */
	void shows(View view, String url, int color) {
		// Waits until the shown bitmap is the one cached for the platform's url, meaning the
		// uploaded picture was loaded back.
		waitFor(() -> MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache())
				.contains(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap()));
		Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		// The centre pixel is compared channel by channel.
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// A total difference under 30 allows for the colour shift of JPEG compression.
		assertTrue(Integer.toHexString(p), Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
				+ Math.abs(Color.blue(p) - Color.blue(color)) < 30);
	}

	@Test
	public void deviceInfoNicknameAndAlbumPicture() throws Exception {
		MainActivity main = start(0);
		click(high(main), R.id.lDeviceInfo);
		ChangeDeviceInfoActivity info = next(ChangeDeviceInfoActivity.class);
		assertEquals("设备串号：W001", text(info, R.id.tvImei));
		// The provider answers the album query with this path.
		picture = new File(info.getCacheDir(), "album.jpg").getPath();
		jpeg(new File(picture), Color.GREEN);
		// The original bytes are kept to prove the app left the album's file untouched.
		byte[] album = Files.readAllBytes(new File(picture).toPath());
		click(info, R.id.ivAvatar);
		sheet("本地相册");
		// The image id is arbitrary, since the provider ignores the URI.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The avatar shows the picture reduced to the screen's width; the album's file stays as it was.
		assertEquals(info.getWindowManager().getDefaultDisplay().getWidth(),
				((BitmapDrawable) ((ImageView) info.findViewById(R.id.ivAvatar)).getDrawable()).getBitmap().getWidth());
		assertArrayEquals(album, Files.readAllBytes(new File(picture).toPath()));
		waitForToast("上传头像成功!");
		// The picture's url is read back from the device list after the upload.
		shows(info.findViewById(R.id.ivAvatar), api(token, "devicelist").getJSONObject("data").getJSONArray("devices")
				.getJSONObject(0).getString("headimgurl"), Color.GREEN);
		// A second upload, this time from a cloud picture with no file.
		cloudPicture(info, R.id.ivAvatar, Color.RED);
		waitForToast("上传头像成功!");
		shows(info.findViewById(R.id.ivAvatar), api(token, "devicelist").getJSONObject("data").getJSONArray("devices")
				.getJSONObject(0).getString("headimgurl"), Color.RED);
		type(info, R.id.edtNickName, "小红");
		click(info, R.id.btnOk);
		waitFor(info::isFinishing);
		HomeActivity home = tab(main, "Home");
		// The home title uses the nickname saved here.
		waitFor(() -> text(home, R.id.tvTitle).equals("小红的暴表"));
	}

	@Test
	public void wearerInfoLoadsSavesAndTakesAPhoto() throws Exception {
		MainActivity main = start(0);
		// The wearer is stored on the platform first, so the screen has data to load.
		api(token, "updateperson", "deviceid", dev, "name", "王小明", "personid", "110101201501010011", "personidtype", "1",
				"gender", "M", "birthdate", "2015-01-01");
		click(high(main), R.id.lWearerInfo);
		WearerInfoActivity w = next(WearerInfoActivity.class);
		waitFor(() -> text(w, R.id.edtName).equals("王小明"));
		assertEquals("110101201501010011", text(w, R.id.edtIdCard));
		assertEquals("身份证", text(w, R.id.btnType));
		assertEquals("男", text(w, R.id.tvSex));
		assertEquals("2015-01-01", text(w, R.id.tvBirthday));
		click(w, R.id.imageView);
		sheet("拍照");
		// The camera intent is taken before any picture exists.
		Intent camera = shadowOf(w).getNextStartedActivityForResult().intent;
		// The path Media.call last recorded receives a blue picture, as the camera would leave it.
		jpeg(new File(picture), Color.BLUE);
		// The camera returns no data intent; the app must read the picture from its own path.
		shadowOf(w).receiveResult(camera, Activity.RESULT_OK, null);
		waitForToast("上传照片成功");
		shows(w.findViewById(R.id.imageView), api(token, "getperson", "deviceid", dev).getJSONObject("data").getString("headimgurl"),
				Color.BLUE);
		cloudPicture(w, R.id.imageView, Color.RED);
		waitForToast("上传照片成功");
		shows(w.findViewById(R.id.imageView), api(token, "getperson", "deviceid", dev).getJSONObject("data").getString("headimgurl"),
				Color.RED);
		type(w, R.id.edtName, "王明");
		click(w, R.id.btnOk);
		waitForToast("保存成功");
		assertTrue(w.isFinishing());
		assertEquals("王明", api(token, "getperson", "deviceid", dev).getJSONObject("data").getString("name"));
	}

	@Test
	public void wearerIdRules() throws Exception {
		click(high(start(0)), R.id.lWearerInfo);
		WearerInfoActivity w = next(WearerInfoActivity.class);
		settle();
		type(w, R.id.edtName, "小明");
		// A 17-digit number, one short for the 身份证 type.
		type(w, R.id.edtIdCard, "11010120150101001");
		click(w, R.id.btnType);
		sheet("身份证");
		// The rules are checked one at a time: ID length for 身份证, then gender, then birthday.
		click(w, R.id.btnOk);
		assertEquals("身份证件号码必须是18位", toast());
		click(w, R.id.btnType);
		sheet("其他");
		// With type 其他 the 17-digit number is accepted and the next rule fails.
		click(w, R.id.btnOk);
		assertEquals("请选择性别", toast());
		click(w, R.id.tvSex);
		sheet("女");
		click(w, R.id.btnOk);
		assertEquals("请选择生日", toast());
		// Refused saves store nothing, so the name is still empty.
		assertEquals("", api(token, "getperson", "deviceid", dev).getJSONObject("data").getString("name"));
		click(w, R.id.tvBirthday);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 5 means June and the stored birthdate is 2015-06-01.
		date.updateDate(2015, 5, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(w, R.id.btnOk);
		waitForToast("保存成功");
		JSONObject p = api(token, "getperson", "deviceid", dev).getJSONObject("data");
		// The platform stores type 其他 as 2 and 女 as F.
		assertEquals("小明 11010120150101001 2 F 2015-06-01", p.getString("name") + " " + p.getString("personid") + " "
				+ p.getString("personidtype") + " " + p.getString("gender") + " " + p.getString("birthdate"));
	}

	@Test
	public void removingAGuardian() throws Exception {
		MainActivity main = start(0);
		guardian("13800000002");
		click(high(main), R.id.lRemoveLove);
		RemoveLoveActivity remove = next(RemoveLoveActivity.class);
		ListView list = remove.findViewById(R.id.listView);
		// Waits for the platform's carer list to fill the adapter.
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The row is built straight from the adapter to reach its views.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("13800000002", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		row.findViewById(R.id.button1).performClick();
		confirm();
		waitForToast("移除关注者成功!");
		waitFor(() -> shown(remove, R.id.tvEmpty));
		// The platform's carer list is empty afterwards.
		assertEquals(0, api(token, "getcarers", "deviceid", dev).getJSONObject("data").getJSONArray("carers").length());
	}

	@Test
	public void careSwitchesAreKept() throws Exception {
		MainActivity main = start(0);
		click(tab(main, "我的"), R.id.lLoveSet);
		LoveSetActivity set = next(LoveSetActivity.class);
		// Each tap saves its switch at once, without a save button.
		click(set, R.id.ivSwitch1);
		click(set, R.id.ivSwitch3);
		// Finishing and reopening shows only what was kept.
		set.finish();
		click(tab(main, "我的"), R.id.lLoveSet);
		LoveSetActivity again = next(LoveSetActivity.class);
		// The two clicked switches read on after reopening and the untouched one reads off.
		assertEquals(R.drawable.switch_on, res(again.findViewById(R.id.ivSwitch1)));
		assertEquals(R.drawable.switch_off, res(again.findViewById(R.id.ivSwitch2)));
		assertEquals(R.drawable.switch_on, res(again.findViewById(R.id.ivSwitch3)));
		click(again, R.id.lSos);
		// The SOS entry only shows a toast.
		assertEquals("开发中", toast());
	}
}
