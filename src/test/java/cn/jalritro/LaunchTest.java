/*
 * Checks that the package's launch intent targets LoginActivity and that starting it shows the
 * username and password fields and a 登录 button.
 */
package cn.jalritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import cn.jalritro.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

	@Test
	public void launcherShowsTheLoginForm() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.jalritro");
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		// setup() drives the activity through create, start and resume, so its views are laid out
		// before they are checked.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertTrue(shown(login, R.id.edtUsername) && shown(login, R.id.edtPassword));
		assertEquals("登录", ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
	}
}
