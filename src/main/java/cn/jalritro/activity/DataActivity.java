/*
 * Shows one device's step and heart-rate figures for a day picked from a strip of the seven days
 * before today. onCreate fills the seven parallel slot arrays, marks the newest day as selected
 * and stores it in currentDay. onResume sets the title from the shared current device and, when
 * the network is up, calls loadData. loadData posts the device id and currentDay and fills the
 * text views from the reply. Tapping a day slot moves the selection and loads that day again.
 */
package cn.jalritro.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.DateUtil;
import cn.jalritro.util.HttpUtil;
import cn.jalritro.util.NetWorkUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class DataActivity extends BaseActivity {

	/**
	 * Filled from the step and heart sections of the loadData reply.
	 */
	private TextView tvSteps, tvTargetsteps, tvFinished, tvAvgpulse,
			tvMaxpulse;

	/**
	 * The four view arrays and weekDates are parallel: index i is layout slot lWeek(i+1) and holds
	 * date string weekDates[i], with index 6 the newest day.
	 */
	private View[] weeks = new View[7];
	private TextView[] tvWeeks = new TextView[7];
	private TextView[] tvDates = new TextView[7];
	private ImageView[] ivDates = new ImageView[7];
	private String[] weekDates = new String[7];

	/**
	 * Date in yyyy-MM-dd form sent as querydate; it is set only from weekDates entries, first in
	 * onCreate and then on each slot click.
	 */
	private String currentDay;

	private int selectColor = Color.parseColor("#328fde");
	private int unselectColor = Color.parseColor("#808080");

	@Override
	protected void onResume() {
		super.onResume();
		// HomeActivity.currentDevice is a shared static read on every resume, so a nickname
		// changed elsewhere shows when this screen returns.
		if (TextUtils.isEmpty(HomeActivity.currentDevice.getNickname())) {
			setTitleMessage("我关心的数据");
		} else {
			setTitleMessage(HomeActivity.currentDevice.getNickname() + "的数据");
		}

		// Loading runs here rather than in onCreate, so it repeats each time the screen comes
		// back, and onCreate has already set currentDay by then. When offline, the figures already
		// on screen stay as they are.
		if (NetWorkUtil.isNetworkAvailable(mContext)) {
			loadData();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);

		try {
			DateUtil.getCurrentDate("yyyy-MM-dd");

			// Starts at yesterday, so the strip covers the seven days before today and today
			// itself is not one of the slots.
			Date d = DateUtil.getDateByOffset(new Date(), Calendar.DATE, -1);
			String day = new SimpleDateFormat("yyyy-MM-dd").format(d);

			// Fills slots from the last backward: i = 6 gets yesterday, i = 5 the day before, down
			// to i = 0 seven days back, so lWeek7 is the newest day and lWeek1 the oldest.
			for (int i = 6; i >= 0; i--) {
				weekDates[i] = day;

				weeks[i] = findViewById(getId("lWeek" + (i + 1)));
				weeks[i].setOnClickListener(this);

				tvWeeks[i] = (TextView) findViewById(getId("tvWeek" + (i + 1)));
				tvDates[i] = (TextView) findViewById(getId("tvDate" + (i + 1)));
				ivDates[i] = (ImageView) findViewById(getId("ivDate" + (i + 1)));

				tvWeeks[i].setText(DateUtil.getWeekNumber(weekDates[i],
						"yyyy-MM-dd"));
				// Characters from index 8 of a yyyy-MM-dd string are the two-digit day of the
				// month.
				tvDates[i].setText(day.substring(8)); // 格式为 yyyy-MM-dd

				// The newest day starts selected, which makes it the first day loadData asks for.
				if (i == 6) {
					ivDates[i].setVisibility(View.VISIBLE);
					tvWeeks[i].setTextColor(selectColor);
					tvDates[i].setTextColor(selectColor);

					currentDay = weekDates[i];
				} else {
					ivDates[i].setVisibility(View.GONE);
					tvWeeks[i].setTextColor(unselectColor);
					tvDates[i].setTextColor(unselectColor);
				}

				// Steps back one day for the next, lower index.
				d = DateUtil.getDateByOffset(d, Calendar.DATE, -1);
				day = new SimpleDateFormat("yyyy-MM-dd").format(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void loadData() {
		send(new BaseActivity.BaseThreadCallBack() {
			@Override
			public String sendData() throws Exception {
				params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
				params.put("querydate", currentDay);
				return HttpUtil.post("getdeviceheartstep", params);
			}

			@Override
			public void handleSuccess(String result) throws Exception {
				// Closes the progress dialog shown by handleEmpty before parsing, so it is
				// dismissed even when the relogin check returns early.
				closeProgressDialog();
				JSONObject jsonObject = new JSONObject(result);

				String message = jsonObject.getString("message");
				if (isRelogin(message)) {
					return;
				}

				if (TextUtils.equals("ok", jsonObject.getString("result"))) {
					JSONObject dataObj = jsonObject.getJSONObject("data");
					int step = Integer.parseInt(dataObj.getJSONObject("step")
							.getString("steps"));
					int targetSteps = Integer.parseInt(dataObj.getJSONObject(
							"step").getString("targetsteps"));
					tvSteps.setText("" + step);
					tvTargetsteps.setText("当前目标：" + targetSteps);
					// The percentage is truncated, not rounded: 4500 of 6000 steps gives 0.75 *
					// 100 = 75, and 5999 of 6000 gives 99. A target of 0 divides to infinity, or
					// to NaN when steps are also 0, and the int cast turns these into
					// Integer.MAX_VALUE or 0.
					int percent = (int) (step * 1.0 / targetSteps * 100);
					tvFinished.setText("已完成历史目标:" + percent + "%");

					String avgPulse = dataObj.getJSONObject("heart").getString(
							"avgpulse");
					// The string 0 means no reading, and its placeholder uses a smaller text size.
					// Each branch sets the size, so switching days always resets it.
					if (TextUtils.equals(avgPulse, "0")) {
						tvAvgpulse.setText("无数据");
						tvAvgpulse.setTextSize(13);
					} else {
						tvAvgpulse.setText(avgPulse);
						tvAvgpulse.setTextSize(26);
					}

					String maxPulse = dataObj.getJSONObject("heart").getString(
							"maxpulse");
					if (TextUtils.equals(maxPulse, "0")) {
						tvMaxpulse.setText("无数据");
						tvMaxpulse.setTextSize(13);
					} else {
						tvMaxpulse.setText(maxPulse);
						tvMaxpulse.setTextSize(26);
					}
				} else {
					showLongToast("获取数据失败!");
				}
			}

			@Override
			public void handleError(String msg) {
				closeProgressDialog();
				showLongToast(msg);
			}

			@Override
			public void handleEmpty() {
				showProgressDialog("正在获取数据...");
			}
		});
	}

	/**
	 * Looks up a view id by its resource name at run time, which lets the seven numbered slots be
	 * handled in loops; Android returns 0 when no id of that name exists.
	 */
	private int getId(String name) {
		return this.getResources().getIdentifier(name, "id", getPackageName());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		int id = v.getId();
		// Compares the clicked id with all seven slots: the matching slot is styled as selected,
		// each other slot is cleared, and only the match sets currentDay and triggers a reload.
		for (int i = 0; i < 7; i++) {
			if (id == getId("lWeek" + (i + 1))) {
				ivDates[i].setVisibility(View.VISIBLE);
				tvWeeks[i].setTextColor(selectColor);
				tvDates[i].setTextColor(selectColor);

				currentDay = weekDates[i];
				loadData();
			} else {
				ivDates[i].setVisibility(View.GONE);
				tvWeeks[i].setTextColor(unselectColor);
				tvDates[i].setTextColor(unselectColor);
			}
		}
	}
}
