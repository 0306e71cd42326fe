package cn.jalritro;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import cn.jalritro.activity.HomeActivity;
import cn.jalritro.activity.MainActivity;

import org.junit.Test;

public class SmokeTest extends AppTest {

	@Test
	public void loginShowsHome() throws Exception {
		String token = owner("13800000001", "W001");
		api(token, "updatedevice", "deviceid", api(token, "devicelist").getJSONObject("data").getJSONArray("devices").getJSONObject(0).getString("deviceid"), "nickname", "小明");
		watch("imei", "W001", "lat", "31.2", "lon", "121.5", "address", "人民广场", "steps", "2500", "pulse", "80", "batlevel", "2");
		MainActivity main = (MainActivity) login("13800000001", "123456");
		HomeActivity home = tab(main, "Home");
		waitFor(() -> ((TextView) home.findViewById(R.id.tvTitle)).getText().toString().equals("小明的暴表"));
		waitFor(() -> ((TextView) home.findViewById(R.id.tvLocation)).getText().toString().equals("人民广场附近"));
		assertEquals("2500", ((TextView) home.findViewById(R.id.tvStep)).getText().toString());
	}
}
