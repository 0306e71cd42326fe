/*
 * Robolectric tests of the shop. They cover browsing category pages held in a ViewPager of
 * embedded activities, paging and refreshing each pull-to-refresh list, and the lifecycle of those
 * page activities. They also cover the product detail with its image gallery and the order path
 * through form checks, quantity, preorder and payment. shop() logs in a new owner and opens the
 * shop from 我的, and list() finds a category's page and waits for its rows. drag() synthesises
 * finger strokes, and reflection reads each page's pageno and replaces the preorder's payment API.
 */
package cn.jalritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalritro.activity.MainActivity;
import cn.jalritro.activity.ShopActivity;
import cn.jalritro.activity.ShopBuyActivity;
import cn.jalritro.activity.ShopBuyConfirmActivity;
import cn.jalritro.activity.ShopDetailActivity;
import cn.jalritro.activity.ShopPreOrderActivity;
import cn.jalritro.activity.WebActivity;
import cn.jalritro.view.XListView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ShopTest extends AppTest {

	/** 我的 → 商城, as a new owner. */
	private ShopActivity shop() throws Exception {
		owner("13800000001", "W001");
		click(tab((MainActivity) login("13800000001", "123456"), "我的"), R.id.lShop);
		return next(ShopActivity.class);
	}

	/** The list of the page of this category, once it shows n products. */
	private XListView list(ShopActivity shop, String category, int n) {
		// A one-element array lets the lambda, which may capture only effectively final locals,
		// hand the found list back.
		XListView[] found = new XListView[1];
		waitFor(() -> {
			ViewPager pager = shop.findViewById(R.id.viewPager);
			for (int i = 0; i < pager.getChildCount(); i++) {
				XListView list = pager.getChildAt(i).findViewById(R.id.listView);
				// Each page's list belongs to its own activity, whose intent carries categorycode.
				// Matching on that finds the page regardless of pager order.
				if (((Activity) list.getContext()).getIntent().getStringExtra("categorycode").equals(category))
					found[0] = list;
			}
			// Products exclude the header and footer, so n = 10 means getCount() is 12.
			return found[0] != null && products(found[0]) == n && row(found[0], 0) != null;
		});
		return found[0];
	}

	/** The row of the list's product i (the header takes position 0). */
	private static View row(ListView list, int i) {
		// The header takes position 0, so product i is at position i + 1, offset by the first
		// visible position. Product 0 on an unscrolled list is child 1.
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	/** The texts of these views, joined by |. */
	private static String texts(Object in, int... ids) {
		View v = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() == 0 ? "" : "|").append(((TextView) v.findViewById(id)).getText());
		return b.toString();
	}

	/** Products shown: all but the header and the footer. */
	private static int products(ListView list) {
		return list.getCount() - 2;
	}

	/** A finger drawn along the view; the main looper does not run after it is lifted. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 20; i++) {
			// Twenty equal steps run from start to end. For a drag from y 300 to 10, each step
			// moves by 14.5. Idling between moves lets the list's posted work keep up.
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// No idle follows the release, so the caller can check state before any load the release
		// triggers has finished.
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/** The page number that the list's screen keeps. */
	private static int pageno(XListView list) {
		// pageno is read by reflection from the page activity, which is the list's context.
		return ReflectionHelpers.<Integer>getField(list.getContext(), "pageno");
	}

	private ShopDetailActivity detail(XListView list, int i) {
		// Both position and id are i + 1 because of the header.
		list.performItemClick(row(list, i), i + 1, i + 1);
		ShopDetailActivity detail = next(ShopDetailActivity.class);
		// The detail counts as loaded once its title text is non-empty.
		waitFor(() -> !texts(detail, R.id.textView1).isEmpty());
		return detail;
	}

	private static boolean pictured(View image) {
		return ((ImageView) image).getDrawable() != null;
	}

	@Test
	public void browseCategoriesAndPages() throws Exception {
		ShopActivity shop = shop();
		XListView all = list(shop, "all", 10);
		View r = row(all, 0);
		int[] ids = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5 };
		assertEquals("暴表儿童定位手表 标准版|限时包邮|399元|128人|299元", texts(r, ids));
		// The list price in textView3 is drawn struck through.
		assertTrue((((TextView) r.findViewById(R.id.textView3)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("热销中", texts(row(all, 2), R.id.textView2));
		waitFor(() -> pictured(row(all, 0).findViewById(R.id.imageView1)));

		// Up to eight upward drags are made, stopping once pageno leaves 1, because a single
		// stroke may not reach the footer.
		for (int i = 0; i < 8 && pageno(all) == 1; i++)
			drag(all, 100, 300, 100, 10);
		waitFor(() -> products(all) == 13);
		// Product 12, the last of the 13, is at position 13. Its item is a map holding the title.
		assertEquals("上门安装与设置服务", ((Map<?, ?>) all.getItemAtPosition(13)).get("title"));
		for (int i = 0; i < 4 && pageno(all) == 2; i++)
			drag(all, 100, 300, 100, 10);
		// Right after the drag the screen is already on page 3. It then falls back to 2 with the
		// count still at 13, so the third page added nothing.
		assertEquals(3, pageno(all));
		waitFor(() -> pageno(all) == 2);
		assertEquals(13, products(all));
		// a load-more that fails asks for the same page the next time
		ShadowToast.reset();
		// A proxy port of 1 makes the load-more request fail. The platform's port is restored once
		// the error toast appears.
		System.setProperty("http.proxyPort", "1");
		for (int i = 0; i < 4 && toast() == null; i++)
			drag(all, 100, 300, 100, 10);
		waitFor(() -> toast() != null);
		System.setProperty("http.proxyPort", String.valueOf(platform.port()));
		// The failed load left pageno at 2.
		assertEquals(2, pageno(all));
		// pulled down at the top
		for (int i = 0; i < 8 && pageno(all) == 2; i++)
			drag(all, 100, 10, 100, 370);
		waitFor(() -> products(all) == 10);

		// relativeLayout3 selects the fn page. Its label turns white, and linearLayout3 shows in
		// place of linearLayout1.
		click(shop, R.id.relativeLayout3);
		XListView fn = list(shop, "fn", 4);
		assertEquals("精准定位增强包（一年）", texts(row(fn, 0), R.id.textView1));
		assertEquals(Color.WHITE, ((TextView) shop.findViewById(R.id.textView3)).getCurrentTextColor());
		assertTrue(shown(shop, R.id.linearLayout3) && !shown(shop, R.id.linearLayout1));

		shadowOf(Looper.getMainLooper()).idle();
		// The earlier clicks are settled first. A leftward swipe of the pager then moves on to the
		// sv page.
		drag(shop.findViewById(R.id.viewPager), 300, 200, 20, 200);
		assertEquals("暴表专用流量卡（一年）", texts(row(list(shop, "sv", 3), 0), R.id.textView1));
		assertTrue(shown(shop, R.id.linearLayout4) && !shown(shop, R.id.linearLayout3));
		assertEquals(Color.WHITE, ((TextView) shop.findViewById(R.id.textView4)).getCurrentTextColor());
	}

	@Test
	public void leavingTheShopEndsItsPages() throws Exception {
		owner("13800000001", "W001");
		login("13800000001", "123456");
		// The shop is built directly so the test holds its controller and can drive pause, resume
		// and destroy.
		ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
		list(shop.get(), "all", 10);
		// manager is the shop's LocalActivityManager, with one activity per page. ShopActivity0 is
		// the first page.
		LocalActivityManager pages = ReflectionHelpers.getField(shop.get(), "manager");
		Activity current = pages.getCurrentActivity(), first = pages.getActivity("ShopActivity0");
		assertTrue(current.isResumed());
		shop.pause();
		assertTrue(!current.isResumed());
		shop.resume();
		assertTrue(current.isResumed());
		// Pausing and resuming the shop reach the current page, and destroying the shop ends both
		// the current and the first page.
		shop.pause().stop().destroy();
		assertTrue(current.isDestroyed() && first.isDestroyed());
	}

	private static int icon(View dot) {
		return shadowOf(((ImageView) dot).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailAndTheWaysToBuy() throws Exception {
		ShopActivity shop = shop();
		ShopDetailActivity detail = detail(list(shop, "all", 10), 0);
		assertEquals("暴表儿童定位手表 标准版|限时包邮|399元|128人|299元|"
				+ Html.fromHtml("<p><b>GPS+基站双重定位</b></p><p>支持亲情号码、紧急呼叫与心率监测。</p>"),
				texts(detail, R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.tvDetail));
		ViewGroup dots = detail.findViewById(R.id.ll_focus_indicator_container);
		Gallery gallery = detail.findViewById(R.id.gallery);
		assertEquals(3, dots.getChildCount());
		waitFor(() -> icon(dots.getChildAt(0)) == R.drawable.ic_focus_select);
		// The test expects position 4 to light dot 1 of the three.
		gallery.setSelection(4);
		waitFor(() -> icon(dots.getChildAt(1)) == R.drawable.ic_focus_select && pictured(gallery.getSelectedView()));
		assertEquals(R.drawable.ic_focus, icon(dots.getChildAt(0)));
		// 刷新 builds the dots afresh, the first lit
		click(detail, R.id.titleButton);
		waitFor(() -> icon(dots.getChildAt(0)) == R.drawable.ic_focus_select);
		assertEquals(3, dots.getChildCount());
		click(detail, R.id.btnBuy);
		// This product shows the receiver section lshouhuo on the buy form.
		assertTrue(shown(next(ShopBuyActivity.class), R.id.lshouhuo));

		click(shop, R.id.relativeLayout4);
		// Buying sv product 2 opens a web page instead of the order form.
		click(detail(list(shop, "sv", 3), 2), R.id.btnBuy);
		WebView web = next(WebActivity.class).findViewById(R.id.webView);
		assertEquals("http://app.vendor.example/shop/install.html", shadowOf(web).getLastLoadedUrl());

		// no delivery: the receiver is neither shown nor asked
		click(shop, R.id.relativeLayout3);
		click(detail(list(shop, "fn", 4), 0), R.id.btnBuy);
		ShopBuyActivity buy = next(ShopBuyActivity.class);
		assertTrue(!shown(buy, R.id.lshouhuo));
		click(buy, R.id.btnNext);
		assertEquals("请输入订单联系人姓名", toast());
		type(buy, R.id.edtName2, "李四");
		click(buy, R.id.btnNext);
		assertEquals("请输入订单联系人联系电话", toast());
		type(buy, R.id.edtTel2, "13900000009");
		click(buy, R.id.btnNext);
		click(next(ShopBuyConfirmActivity.class), R.id.btnConfirm);
		ShopPreOrderActivity.class.cast(opened());
		Map<String, Object> order = platform.orders().get(0);
		// The fn order has pid 7, an empty name1 and the contact in name2.
		assertEquals("7||李四", order.get("pid") + "|" + order.get("name1") + "|" + order.get("name2"));
	}

	@Test
	public void orderWithDeliveryAndPay() throws Exception {
		ShopDetailActivity detail = detail(list(shop(), "all", 10), 1);
		click(detail, R.id.btnBuy);
		ShopBuyActivity buy = next(ShopBuyActivity.class);
		String[] asks = { "请输入收货人姓名", "请输入收货人联系电话", "请输入收货人联系地址", "请输入订单联系人姓名", "请输入订单联系人联系电话" };
		String[] keys = { "name1", "tel1", "address1", "name2", "tel2" };
		String[] values = { "张三", "13900000001", "上海市南京路1号", "李四", "13900000002" };
		int[] fields = { R.id.edtName1, R.id.edtTel1, R.id.edtAddress1, R.id.edtName2, R.id.edtTel2 };
		// Each press of 下一步 reports the first empty field, in form order. Filling that field moves
		// the check on to the next one.
		for (int i = 0; i < fields.length; i++) {
			click(buy, R.id.btnNext);
			assertEquals(asks[i], toast());
			type(buy, fields[i], values[i]);
		}
		click(buy, R.id.btnNext);
		ShopBuyConfirmActivity confirm = next(ShopBuyConfirmActivity.class);
		assertEquals("暴表儿童定位手表 尊享版|499|赠送硅胶表带", texts(confirm, R.id.textView1, R.id.textView2, R.id.textView3));
		waitFor(() -> pictured(confirm.findViewById(R.id.imageView1)));
		StringBuilder counts = new StringBuilder();
		for (int id : new int[] { R.id.btnDec, R.id.btnAdd, R.id.btnAdd, R.id.btnDec }) {
			click(confirm, id);
			counts.append(texts(confirm, R.id.edtNum));
		}
		// The count starts at 1 and does not drop below it. Dec, add, add, dec gives 1, 2, 3, 2.
		assertEquals("1232", counts.toString());
		type(confirm, R.id.edtNum, "");
		// Clearing the field puts 1 back. A typed 0 stays in the field but is refused on confirm.
		assertEquals("1", texts(confirm, R.id.edtNum));
		type(confirm, R.id.edtNum, "0");
		click(confirm, R.id.btnConfirm);
		waitForToast("购买数量不正确");
		type(confirm, R.id.edtNum, "3");
		click(confirm, R.id.btnConfirm);
		ShopPreOrderActivity pre = ShopPreOrderActivity.class.cast(opened());
		Map<String, Object> order = platform.orders().get(0);
		// The total is 3 × 499 = 1497 元.
		assertEquals("订单号：" + order.get("poid") + "|数量：3|总价：1497元", texts(pre, R.id.tvPoid, R.id.tvCount, R.id.tvTotal));
		for (int i = 0; i < keys.length; i++)
			assertEquals(values[i], order.get(keys[i]));

		click(pre, R.id.btnPay);
		// With the screen's own payment API, payment does not complete, and the preorder stays
		// open.
		assertEquals("支付未完成，订单未支付", toast());
		assertTrue(!pre.isFinishing());

		// WeChat answers paid: the test's own SDK, set as the screen's msgApi
		ReflectionHelpers.setField(pre, "msgApi", new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				pre.onResp(new PayResp()); // errCode 0
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}
		});
		click(pre, R.id.btnPay);
		assertEquals("支付成功", toast());
		// A paid order finishes the preorder with RESULT_OK.
		assertTrue(pre.isFinishing() && shadowOf(pre).getResultCode() == Activity.RESULT_OK);
		for (Activity screen : new Activity[] { confirm, buy, detail }) {
			// Each screen receives the OK result of the activity it started. The confirm and buy
			// screens finish on it, and the detail stays open.
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			assertEquals(screen != detail, screen.isFinishing());
		}
	}
}
