/*
 * Checks the data tab against readings seeded relative to today. Each test makes an owner and its
 * watch, posts readings through watch(...), logs in and opens the 数据 tab. It then waits for the
 * asynchronous load before comparing the shown figures and day markers. Views are looked up by
 * resource name at run time, and the five figures are joined with "|" so that one assertion covers
 * them all.
 */
package cn.jalritro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.jalritro.activity.DataActivity;
import cn.jalritro.activity.MainActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class DataTest extends AppTest {
	/**
	 * Indexed by DayOfWeek.getValue() minus one, so Monday (1) maps to index 0 and Sunday (7) maps
	 * to index 6.
	 */
	static final String[] WEEK = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	static String text(Activity a, String id) {
		return ((TextView) a.findViewById(a.getResources().getIdentifier(id, "id", "cn.jalritro"))).getText().toString();
	}

	/** The figures shown: steps|target|percent|average|highest. */
	static String figures(Activity a) {
		return String.join("|", text(a, "tvSteps"), text(a, "tvTargetsteps"), text(a, "tvFinished"), text(a, "tvAvgpulse"), text(a, "tvMaxpulse"));
	}

	/** The days marked chosen, as 1…7. */
	static String marked(Activity a) {
		String s = "";
		// Appends the number of each visible ivDate marker in order, so only ivDate5 shown gives
		// "5" and none shown gives "".
		for (int i = 1; i <= 7; i++)
			if (a.findViewById(a.getResources().getIdentifier("ivDate" + i, "id", "cn.jalritro")).getVisibility() == View.VISIBLE)
				s += i;
		return s;
	}

	DataActivity dataTab(String phone) {
		MainActivity main = (MainActivity) login(phone, "123456");
		return tab(main, "数据");
	}

	/**
	 * Yields today's date minus daysAgo in ISO form, then a space, then the given time.
	 */
	static String at(int daysAgo, String time) {
		return LocalDate.now().minusDays(daysAgo) + " " + time;
	}

	@Test
	public void dataTabShowsTheChosenDay() throws Exception {
		String token = owner("13800000001", "W001");
		api(token, "updatedevice", "deviceid", api(token, "devicelist").getJSONObject("data").getJSONArray("devices").getJSONObject(0).getString("deviceid"), "nickname", "小明");
		watch("imei", "W001", "time", at(1, "09:00:00"), "steps", "4567", "pulse", "70");
		watch("imei", "W001", "time", at(1, "10:00:00"), "pulse", "91");
		watch("imei", "W001", "time", at(3, "09:00:00"), "steps", "12000", "pulse", "60");
		DataActivity data = dataTab("13800000001");
		assertEquals("小明的数据", text(data, "titleText"));
		waitFor(() -> text(data, "tvSteps").equals("4567"));
		// Yesterday's two pulses average (70+91)/2 = 80.5, which is shown as 80, and 4567 of 10000
		// steps is shown as 45%.
		assertEquals("4567|当前目标：10000|已完成历史目标:45%|80|91", figures(data));
		// Slot i shows the day 8 - i days back (see the loop in the next test), so slot 7 is
		// yesterday and lWeek5 picks three days ago.
		assertEquals("7", marked(data));
		click(data, R.id.lWeek5);
		assertEquals("5", marked(data));
		waitFor(() -> text(data, "tvSteps").equals("12000"));
		// 12000 of 10000 is 120%, and that day's single pulse of 60 is both the average and the
		// highest.
		assertEquals("12000|当前目标：10000|已完成历史目标:120%|60|60", figures(data));
	}

	@Test
	public void sevenDaysAndNoData() throws Exception {
		owner("13800000001", "W001");
		// No time is given, and the expected zeros and 无数据 show that this reading does not fall on
		// the day chosen at first.
		watch("imei", "W001", "steps", "300", "pulse", "80");
		DataActivity data = dataTab("13800000001");
		assertEquals("我关心的数据", text(data, "titleText"));
		for (int i = 1; i <= 7; i++) {
			LocalDate day = LocalDate.now().minusDays(8 - i);
			assertEquals(WEEK[day.getDayOfWeek().getValue() - 1], text(data, "tvWeek" + i));
			assertEquals(DateTimeFormatter.ofPattern("dd").format(day), text(data, "tvDate" + i));
		}
		// The percent label stays empty until the load finishes, so its first text marks the
		// moment the figures can be read.
		waitFor(() -> text(data, "tvFinished").length() > 0);
		assertEquals("0|当前目标：10000|已完成历史目标:0%|无数据|无数据", figures(data));
	}
}
