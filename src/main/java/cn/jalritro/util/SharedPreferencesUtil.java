/*
 * Wraps one private preferences file in static getters and setters, most of them fixed keys over
 * the generic string and boolean calls. init must run before any other call, since every method
 * reads the static sp it sets.
 */
package cn.jalritro.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. Missing strings read as null; a null value removes the key.
 */
public class SharedPreferencesUtil {
	/**
	 * Null until init runs; it is built from the application context, so no activity is held.
	 */
	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getApplicationContext().getSharedPreferences("jalritro", Context.MODE_PRIVATE);
	}

	public static String getString(String key) {
		return sp.getString(key, null);
	}

	public static void putString(String key, String value) {
		// commit writes synchronously, so each put blocks the caller until the file is written.
		if (value == null)
			sp.edit().remove(key).commit();
		else
			sp.edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key) {
		// A key that was never written reads as false.
		return sp.getBoolean(key, false);
	}

	public static void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public static String getMobilePhone() {
		return getString("phone");
	}

	public static void putMobilePhone(String phone) {
		putString("phone", phone);
	}

	public static String getPassword() {
		return getString("password");
	}

	public static void putPassword(String password) {
		putString("password", password);
	}

	/** "1" when the password is remembered. */
	public static String getRemember() {
		// Kept as text rather than a boolean, so a key that was never set reads as null.
		return getString("remember");
	}

	public static void putRemember(String remember) {
		putString("remember", remember);
	}

	/** "1" when the app logs in by itself. */
	public static String getAutoLogin() {
		// Same text convention as remember: "1" or null when unset.
		return getString("autologin");
	}

	public static void putAutoLogin(String autoLogin) {
		putString("autologin", autoLogin);
	}

	public static String getApiToken() {
		// HttpUtil.post reads this on every call; storing null removes the key, so later posts go
		// out without a token.
		return getString("api_token");
	}

	public static void putApiToken(String token) {
		putString("api_token", token);
	}

	public static String getUsername() {
		return getString("username");
	}

	public static void putUsername(String username) {
		putString("username", username);
	}

	public static void putUserImgUrl(String url) {
		putString("userimgurl", url);
	}

	/** The whole login answer. */
	public static void putInfo(String info) {
		// Stored as one string under "info"; this class has no getter for it.
		putString("info", info);
	}

	public static boolean getLoveSetSwitch1() {
		return getBoolean("loveset1");
	}

	public static void putLoveSetSwitch1(boolean on) {
		putBoolean("loveset1", on);
	}

	public static boolean getLoveSetSwitch2() {
		return getBoolean("loveset2");
	}

	public static void putLoveSetSwitch2(boolean on) {
		putBoolean("loveset2", on);
	}

	public static boolean getLoveSetSwitch3() {
		return getBoolean("loveset3");
	}

	public static void putLoveSetSwitch3(boolean on) {
		putBoolean("loveset3", on);
	}
}
