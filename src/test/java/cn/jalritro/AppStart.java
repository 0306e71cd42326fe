/*
 * Starts the app under Robolectric as the launcher would and saves what the first screen draws.
 * The launch intent comes from the package manager, so the activity class is whatever the manifest
 * names, loaded by name and run through setup. NATIVE graphics mode makes drawing into the bitmap
 * produce real pixels. The screen's texts are then printed by walking the view tree.
 */
package cn.jalritro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: the launcher activity under Robolectric, reaching the platform
 * stand-in on -Dplatform.port; writes target/start.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The app's plain HTTP requests go through the JVM's proxy setting to a local port, taken
		// from platform.port or 8080 when unset.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("platform.port", "8080"));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.jalritro");
		// The class is loaded by name from the intent's component, since the test does not name
		// the launcher activity.
		Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		View root = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size and receives one draw of the whole
		// window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print(root);
		System.out.println("screen: target/start.png");
	}

	private static void print(View view) {
		// A hidden view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field shows its hint instead, so placeholders are printed too.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println(shown);
		}
		// Children are visited depth-first in child order, matching the printed order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
