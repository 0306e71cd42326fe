/*
 * Robolectric tests of the message screens: the four top rows of the 消息 tab and their new-item
 * markers, the system and news lists with their detail pages, per-account favourites with
 * swipe-to-delete and clear-all, and how push broadcasts reach the screens they name. Each test
 * first prepares server-side state through the inherited owner, register, api and watch helpers.
 * It then logs in and drives the UI with clicks, touches and fake broadcasts. The private helpers
 * find list rows by adapter position and read their texts and visibility. They also drain the main
 * looper after an action, so posted work settles before the assertions run.
 */
package cn.jalritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalritro.activity.DeviceRequestActivity;
import cn.jalritro.activity.HomeActivity;
import cn.jalritro.activity.MainActivity;
import cn.jalritro.activity.MessageActivity;
import cn.jalritro.activity.MessageBBActivity;
import cn.jalritro.activity.MessageCollectActivity;
import cn.jalritro.activity.MessageDetailActivity;
import cn.jalritro.activity.MessageSysActivity;
import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageTest extends AppTest {

	/** A push as JPush broadcasts it, with these extras. */
	private static void push(String action, String extras) {
		// The intent carries the category and the extras key that the app's receiver reads.
		// Running idle() afterwards lets the receiver, and any UI work it posts, finish before the
		// caller asserts.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).addCategory("cn.jalritro")
				.putExtra(JPushInterface.EXTRA_EXTRA, extras));
		idle();
	}

	private static void idle() {
		// Robolectric's paused main looper runs queued messages only when asked to, so idle() runs
		// everything that is due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(Activity screen, int i) {
		ListView list = screen.findViewById(R.id.listView);
		// A ListView holds children only for its visible rows, so the position is offset by the
		// first visible one. For example, with position 5 first on screen, position 7 is child 2.
		// The result is null while the row is not laid out yet, and the waitFor conditions treat
		// that as not yet loaded.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static String text(Object in, int id) {
		// Takes either an activity, which is searched from its decor view, or a row view. The cast
		// fails if the id is not a TextView.
		View v = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static boolean on(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The red dot of the 消息 tab. */
	private static boolean tabDot(MainActivity main) {
		// Child 3 of the tab widget is the 消息 tab's indicator, and tvRed is the dot inside it.
		return on(main.getTabWidget().getChildTabViewAt(3), R.id.tvRed);
	}

	private static WebView web(Activity detail) {
		return detail.findViewById(R.id.webView);
	}

	private MessageActivity messages(String phone) {
		MessageActivity msg = tab((MainActivity) login(phone, "123456"), "消息");
		// Waiting for row 3 means all four top rows, down to 收藏夹, are laid out.
		waitFor(() -> row(msg, 3) != null);
		return msg;
	}

	/** Opens 消息's row i (0 系统消息, 1 暴表动态, 3 收藏夹) and waits for its list. */
	private <T extends Activity> T open(MessageActivity msg, int i, Class<T> cls) {
		row(msg, i).performClick();
		T screen = next(cls);
		// An empty list shows tvEmpty instead of rows, so either condition ends the wait.
		waitFor(() -> row(screen, 0) != null || shown(screen, R.id.tvEmpty));
		return screen;
	}

	@Test
	public void topRowsFollowFlagsAndDots() throws Exception {
		owner("13800000001", "W001");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		MessageActivity msg = tab(main, "消息");
		// The wait checks for the loaded title and not just for the row, because the row can exist
		// before its data arrives.
		waitFor(() -> row(msg, 0) != null && text(row(msg, 0), R.id.textView2).equals("关于电池续航的使用建议"));
		assertEquals(Color.parseColor("#27ae60"), ((TextView) row(msg, 0).findViewById(R.id.textView2)).getCurrentTextColor());
		assertEquals("暴表守护人数突破十万", text(row(msg, 1), R.id.textView2));
		assertEquals("您还没有新的新守护消息额！", text(row(msg, 2), R.id.textView2));
		assertEquals("收藏夹", text(row(msg, 3), R.id.textView1));
		assertTrue(!tabDot(main));

		// A second account asks to guard W001, which leaves a request waiting for the owner.
		api(register("13800000002", "123456"), "adddevice", "imei", "W001");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"msgtype\":\"requests\"}");
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"msgtype\":\"sysmsg\"}");
		// After the request and system-message pushes, the tab dot is lit.
		assertTrue(tabDot(main));
		click(msg, R.id.titleButton);
		// After the title button is pressed, row 2 must show the new request, so the rows are read
		// again from the server.
		waitFor(() -> text(row(msg, 2), R.id.textView2).equals("13800000002申请成为W001的守护"));
		// textView4 is the per-row marker. It is set on rows 0 and 2, which were pushed, and not
		// on row 1, which received no push.
		assertTrue(on(row(msg, 0), R.id.textView4) && !on(row(msg, 1), R.id.textView4) && on(row(msg, 2), R.id.textView4));

		row(msg, 0).performClick();
		next(MessageSysActivity.class);
		idle();
		// Opening the system row clears only that row's marker. The tab dot stays lit because row
		// 2 is still marked.
		assertTrue(!on(row(msg, 0), R.id.textView4) && tabDot(main));
		row(msg, 2).performClick();
		next(DeviceRequestActivity.class);
		idle();
		// The tab dot goes out only once the last marked row has been opened.
		assertTrue(!on(row(msg, 2), R.id.textView4) && !tabDot(main));
	}

	@Test
	public void listsShowMessagesAndOpenTheirDetails() throws Exception {
		owner("13800000001", "W001");
		MessageActivity msg = messages("13800000001");
		MessageSysActivity sys = open(msg, 0, MessageSysActivity.class);
		View r = row(sys, 0);
		assertEquals("2016-04-20 16:45:00", text(r, R.id.textView1));
		assertEquals("关于电池续航的使用建议", text(r, R.id.textView2));
		assertEquals(Color.parseColor("#27ae60"), ((TextView) r.findViewById(R.id.textView2)).getCurrentTextColor());
		// The test expects imageView1 to be visible on rows 0 and 2 and hidden on row 1.
		assertTrue(on(r, R.id.imageView1) && on(row(sys, 2), R.id.imageView1) && !on(row(sys, 1), R.id.imageView1));
		row(sys, 1).findViewById(R.id.view1).performClick();
		// Clicking row 1 only shows a toast. Peeking at the application's started-activity queue
		// shows that no detail screen was opened.
		assertEquals("无消息详情！", toast());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		r.findViewById(R.id.view1).performClick();
		MessageDetailActivity detail = next(MessageDetailActivity.class);
		assertEquals("关于电池续航的使用建议", text(detail, R.id.tvTitleMessage));
		assertEquals("2016-04-20 16:45:00", text(detail, R.id.tvDate));
		// Row 0's content is HTML, which is loaded into the WebView with loadDataWithBaseURL.
		assertEquals("<p>关闭不必要的实时定位可延长续航。</p><p>电量低于20%时请及时充电。</p>", shadowOf(web(detail)).getLastLoadDataWithBaseURL().data);
		row(sys, 2).findViewById(R.id.view1).performClick();
		detail = next(MessageDetailActivity.class);
		// Row 2 carries a URL instead of content, so the detail hides lDetail and loads that
		// address directly.
		assertTrue(!shown(detail, R.id.lDetail));
		assertEquals("http://app.vendor.example/news/app-update.html", shadowOf(web(detail)).getLastLoadedUrl());

		MessageBBActivity bb = open(msg, 1, MessageBBActivity.class);
		assertEquals("暴表守护人数突破十万", text(row(bb, 0), R.id.textView2));
		assertEquals("2016-03-08 11:00:00", text(row(bb, 2), R.id.textView1));
		row(bb, 1).findViewById(R.id.view1).performClick();
		assertEquals("http://app.vendor.example/news/spring-walk.html", shadowOf(web(next(MessageDetailActivity.class))).getLastLoadedUrl());
	}

	private static void star(Activity list, int i, String toast) {
		// Clicks the star on row i and checks the toast. Idling afterwards lets the icon refresh
		// run.
		row(list, i).findViewById(R.id.imageView2).performClick();
		assertEquals(toast, toast());
		idle();
	}

	private static int starIcon(Activity list, int i) {
		// getCreatedFromResId returns the resource the drawable was built from, which tells
		// ic_sc_yes apart from ic_sc_no.
		return shadowOf(((ImageView) row(list, i).findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId();
	}

	private static void swipe(View v, int action, float x, float y) {
		// Unlike ShopTest.drag, this idles after every event, including the final ACTION_UP.
		touch(v, action, x, y);
		idle();
	}

	private static void confirm(String message) {
		// Takes the most recent dialog, checks its message, then accepts it with the positive
		// button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void favouritesArePerPhone() throws Exception {
		owner("13800000002", "W002");
		// The second account stars system row 2 first. The later check that the first account sees
		// row 2 unstarred shows that favourites are kept per account.
		star(open(messages("13800000002"), 0, MessageSysActivity.class), 2, "已添加到收藏夹");

		owner("13800000001", "W001");
		MessageActivity msg = messages("13800000001");
		MessageSysActivity sys = open(msg, 0, MessageSysActivity.class);
		assertEquals(R.drawable.ic_sc_no, starIcon(sys, 2));
		star(sys, 3, "已添加到收藏夹");
		assertEquals(R.drawable.ic_sc_yes, starIcon(sys, 3));
		star(sys, 0, "已添加到收藏夹");
		// After these toggles the stars are on system row 0 only. Row 3 was starred and then
		// unstarred.
		star(sys, 3, "已从收藏夹删除");
		assertEquals(R.drawable.ic_sc_no, starIcon(sys, 3));
		star(open(msg, 1, MessageBBActivity.class), 0, "已添加到收藏夹");

		MessageCollectActivity fav = open(msg, 3, MessageCollectActivity.class);
		ListView list = fav.findViewById(R.id.listView);
		// The two favourites are system row 0 and news row 0.
		assertEquals(2, list.getCount());
		assertEquals("暴表守护人数突破十万", text(row(fav, 0), R.id.textView2));
		assertEquals("关于电池续航的使用建议", text(row(fav, 1), R.id.textView2));
		list.performItemClick(row(fav, 0), 0, 0);
		assertEquals("2016-04-15 09:40:00", text(next(MessageDetailActivity.class), R.id.tvDate));

		// starred again, then a finger swipes the second row to the left
		star(fav, 1, "已从收藏夹删除");
		star(fav, 1, "已添加到收藏夹");
		View r = row(fav, 1);
		// y is the vertical centre of row 1 in the list's coordinates, so every event of the swipe
		// lands on that row.
		float y = r.getTop() + r.getHeight() / 2f;
		swipe(list, MotionEvent.ACTION_DOWN, 300, y);
		// Ten moves, x = 280, 260, … 100, follow the DOWN at 300. That is a 200-pixel drag to the
		// left.
		for (int x = 280; x >= 100; x -= 20)
			swipe(list, MotionEvent.ACTION_MOVE, x, y);
		swipe(list, MotionEvent.ACTION_UP, 100, y);
		// The row's second child holds the action buttons, and its first child is 删除. A positive
		// scrollX means the row has slid left to uncover it.
		TextView delete = (TextView) ((ViewGroup) ((ViewGroup) r).getChildAt(1)).getChildAt(0);
		assertTrue(r.getScrollX() > 0 && delete.getText().toString().equals("删除"));
		delete.performClick();
		confirm("确定要删除该消息?");
		assertEquals("删除消息成功!", toast());
		assertEquals(1, list.getCount());
		assertEquals("暴表守护人数突破十万", text(row(fav, 0), R.id.textView2));
		// A freshly opened favourites screen also counts one item, so the deletion is stored and
		// not only removed from the adapter.
		assertEquals(1, ((ListView) open(msg, 3, MessageCollectActivity.class).findViewById(R.id.listView)).getCount());

		click(fav, R.id.titleImage);
		confirm("确定要清空收藏夹中的所有消息?");
		// The clear empties the list and shows tvEmpty on the same screen.
		assertTrue(list.getCount() == 0 && shown(fav, R.id.tvEmpty));

		MessageCollectActivity other = open(messages("13800000002"), 3, MessageCollectActivity.class);
		// The second account's favourite survives the first account's clear.
		assertEquals(1, ((ListView) other.findViewById(R.id.listView)).getCount());
		assertEquals("新版APP已发布", text(row(other, 0), R.id.textView2));
	}

	@Test
	public void pushesReachTheScreensTheyName() throws Exception {
		String token = owner("13800000001", "W001");
		api(token, "adddevice", "imei", "W002");
		String w1 = null, w2 = null;
		for (int i = 0; i < 2; i++) {
			// The first two entries of the device list get nicknames. w1 keeps entry 0's id, and
			// w2 ends up with entry 1's id.
			String id = api(token, "devicelist").getJSONObject("data").getJSONArray("devices").getJSONObject(i).getString("deviceid");
			api(token, "updatedevice", "deviceid", id, "nickname", i == 0 ? "小明" : "小红");
			w1 = i == 0 ? id : w1;
			w2 = id;
		}
		watch("imei", "W002", "lat", "30.5", "lon", "114.3", "address", "江汉路");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		// Login sets the push alias, and the test waits until it has.
		waitFor(() -> "860000000000001".equals(JPushInterface.getAlias()));
		HomeActivity home = tab(main, "Home");
		waitFor(() -> text(home, R.id.tvTitle).equals("小明的暴表"));

		// A new position is stored for W001. The location message naming w1 then makes the open
		// home screen show it.
		watch("imei", "W001", "lat", "31.2", "lon", "121.5", "address", "人民广场");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"msgtype\":\"location\",\"deviceid\":\"" + w1 + "\"}");
		waitFor(() -> text(home, R.id.tvLocation).equals("人民广场附近"));

		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"msgtype\":\"location\",\"deviceid\":\"" + w2 + "\"}");
		// The notification is opened outside any activity, so the MainActivity it starts must
		// carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The new MainActivity's home tab switches to w2 and shows the address stored for W002
		// before login.
		Activity other = next(MainActivity.class).getLocalActivityManager().getActivity("tabHome");
		waitFor(() -> text(other, R.id.tvLocation).equals("江汉路附近"));
		assertEquals("小红的暴表", text(other, R.id.tvTitle));

		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"msgtype\":\"bbmsg\"}");
		// Opening a bbmsg notification brings up MainActivity on the 消息 tab.
		assertEquals("tab消息", next(MainActivity.class).getTabHost().getCurrentTabTag());

		// a second login from this phone (ifnewclient 0) leaves the alias alone
		JPushInterface.setAliasAndTags(main, null, null, (code, alias, tags) -> {});
		login("13800000001", "123456");
		idle();
		assertEquals(null, JPushInterface.getAlias());
	}
}
