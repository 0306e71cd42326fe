/*
 * Robolectric tests that drive the account screens as a user would: registering, logging in,
 * remembering and auto-login, resetting a forgotten password, changing the password, and losing
 * the session. Each step types into fields, clicks, then waits for a toast or for the next
 * activity the app starts, through the AppTest helpers. Accounts and watches that a step needs are
 * set up by posting to the platform directly, and platform.code supplies the SMS codes it issued.
 */
package cn.jalritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.webkit.WebView;

import cn.jalritro.activity.AddWatchActivity;
import cn.jalritro.activity.ChangeNewPwdActivity;
import cn.jalritro.activity.ChangePwdActivity;
import cn.jalritro.activity.ForgetActivity;
import cn.jalritro.activity.LoginActivity;
import cn.jalritro.activity.MainActivity;
import cn.jalritro.activity.MyActivity;
import cn.jalritro.activity.RegisterActivity;
import cn.jalritro.activity.SeriesActivity;
import cn.jalritro.activity.WebActivity;
import cn.jalritro.util.SharedPreferencesUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	/** The app's start: the login screen. */
	static LoginActivity open() {
		// setup() runs the lifecycle through resume, so the form's views are ready to type into.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Fills the login form and logs in; returns the screen it opened. */
	Activity submit(LoginActivity login, String phone, String password) {
		type(login, R.id.edtUsername, phone);
		type(login, R.id.edtPassword, password);
		click(login, R.id.btnLogin);
		// Waits for the platform's answer to the login, since the next screen starts only after
		// it.
		return opened();
	}

	/** What the app keeps on the phone holds no plain copy of this password. */
	static void keptWithoutPlain(String password) {
		// Reads the app's preferences file and fails if any stored value equals the password
		// exactly.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("jalritro", 0).getAll().containsValue(password));
	}

	RegisterActivity openRegister() {
		// Register is reached from a fresh login screen, as on the phone.
		click(open(), R.id.btnRegister);
		return next(RegisterActivity.class);
	}

	@Test
	public void registerKeepsTheTokenAndOpensAddWatch() throws Exception {
		RegisterActivity reg = openRegister();
		type(reg, R.id.edtPhone, "13900000001");
		// Requesting a code starts a 60-second countdown on the button and locks both the button
		// and the phone field.
		toastOn(reg, R.id.btnCode, "发送验证码成功");
		assertEquals("60秒", text(reg, R.id.btnCode));
		assertFalse(reg.findViewById(R.id.btnCode).isEnabled() || reg.findViewById(R.id.edtPhone).isEnabled());
		// Advancing the main looper's clock drives the countdown one tick at a time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59秒", text(reg, R.id.btnCode));
		// 1 + 59 = 60 seconds in all, after which the button offers a resend and both views are
		// enabled again.
		for (int i = 0; i < 59; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("重发验证码", text(reg, R.id.btnCode));
		assertTrue(reg.findViewById(R.id.btnCode).isEnabled() && reg.findViewById(R.id.edtPhone).isEnabled());
		// The correct code is the one the platform issued for this phone.
		type(reg, R.id.edtCode, platform.code("13900000001"));
		type(reg, R.id.edtPassword, "abc123");
		click(reg, R.id.btnRegister);
		AddWatchActivity add = (AddWatchActivity) opened();
		assertTrue(reg.isFinishing());
		// The stored token is accepted by the platform for an authenticated call.
		assertEquals("ok", api(SharedPreferencesUtil.getApiToken(), "devicelist").getString("result"));
		// A watch that another account owns: 确定 returns to the add screen, as after a login.
		owner("13900000011", "W011");
		// owner() has just registered another account holding W011, so this account's request for
		// it is refused.
		click(add, R.id.tvCode);
		SeriesActivity series = next(SeriesActivity.class);
		type(series, R.id.edtSeries, "W011");
		click(series, R.id.btnOk);
		// The progress dialog shows first; the test waits for the alert that replaces it.
		waitFor(() -> DeviceTest.dialog() != null && !(DeviceTest.dialog() instanceof ProgressDialog));
		DeviceTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(opened() instanceof AddWatchActivity);
		// A later login of the new account, still without a watch, lands on the add screen too.
		assertTrue(submit(open(), "13900000001", "abc123") instanceof AddWatchActivity);
	}

	@Test
	public void registerRulesAndPlatformCodes() throws Exception {
		RegisterActivity reg = openRegister();
		// The first tap clears the terms box, so saving is refused; the second tap ticks it again.
		click(reg, R.id.ivTiaokuan);
		toastOn(reg, R.id.btnRegister, "请先同意服务条款!");
		click(reg, R.id.ivTiaokuan);
		toastOn(reg, R.id.btnRegister, "请输入手机号码!");
		type(reg, R.id.edtPhone, "13900000002");
		toastOn(reg, R.id.btnRegister, "请输入短信验证码!");
		type(reg, R.id.edtCode, "12345");
		// The form checks one rule at a time; a 5-digit code fails the 6-digit length rule.
		toastOn(reg, R.id.btnRegister, "短信验证码长度必须为6位!");
		type(reg, R.id.edtCode, "123456");
		type(reg, R.id.edtPassword, "12345");
		toastOn(reg, R.id.btnRegister, "密码长度必须在6-20位之间");
		// 21 characters is one over the 20-character limit.
		type(reg, R.id.edtPassword, "123456789012345678901");
		// The expected toast repeats the previous text, so the old toast would satisfy the wait at
		// once without the reset.
		ShadowToast.reset();
		toastOn(reg, R.id.btnRegister, "密码长度必须在6-20位之间");
		type(reg, R.id.edtPassword, "123456");
		// 123456 is not the code the platform issued, so the platform rejects it.
		toastOn(reg, R.id.btnRegister, "验证码不正确");
		// The phone registered elsewhere meanwhile: 3003; a code for a registered phone: 2004.
		toastOn(reg, R.id.btnCode, "发送验证码成功");
		// The phone is registered directly with the platform while this screen is still open.
		api(null, "registration", "mobilephone", "13900000002", "pwd_md5", "x", "authcode", platform.code("13900000002"));
		type(reg, R.id.edtCode, "000000");
		toastOn(reg, R.id.btnRegister, "用户已经存在");
		// On a fresh screen, asking for a code for the now-registered phone is refused.
		RegisterActivity again = openRegister();
		type(again, R.id.edtPhone, "13900000002");
		toastOn(again, R.id.btnCode, "用户已存在");
	}

	@Test
	public void termsOpenInWebActivity() {
		RegisterActivity reg = openRegister();
		click(reg, R.id.tvTiaokuan);
		WebActivity web = next(WebActivity.class);
		assertEquals("用户服务条款", text(web, R.id.titleText));
		// The terms title and the page the WebView loaded are both checked.
		assertEquals("http://app.vendor.example/statements", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void loginLandsByWatchesAndShowsPlatformCodes() throws Exception {
		// One account has no watch and one owns a watch; the screen after login depends on that.
		register("13900000003", "secret1");
		owner("13900000004", "W004");
		assertTrue(submit(open(), "13900000003", "secret1") instanceof AddWatchActivity);
		assertTrue(submit(open(), "13900000004", "123456") instanceof MainActivity);
		LoginActivity login = open();
		type(login, R.id.edtUsername, "13900000003");
		type(login, R.id.edtPassword, "secret2");
		// A wrong password and an unknown phone give different toasts.
		toastOn(login, R.id.btnLogin, "密码不正确");
		type(login, R.id.edtUsername, "13900000005");
		toastOn(login, R.id.btnLogin, "用户登录失败，请确认登录信息");
	}

	@Test
	public void rememberFillsTheFormAndAutoLoginLogsIn() throws Exception {
		register("13900000006", "secret1");
		submit(open(), "13900000006", "secret1");
		LoginActivity login = open();
		// After a plain login the phone is filled in again but the password is not.
		assertEquals("13900000006", text(login, R.id.edtUsername));
		assertEquals("", text(login, R.id.edtPassword));
		// Ticking remember before logging in makes the next login screen fill the password.
		click(login, R.id.lRemember);
		submit(login, "13900000006", "secret1");
		login = open();
		assertFalse(text(login, R.id.edtPassword).isEmpty());
		// The filled password must not be stored in plain text.
		keptWithoutPlain("secret1");
		// With only remember ticked, opening the login screen starts no activity by itself.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// Ticking auto-login makes the next login screen log in and open the add screen without a
		// click.
		click(login, R.id.lAutoLogin);
		open();
		assertTrue(opened() instanceof AddWatchActivity);
	}

	@Test
	public void forgottenPasswordIsResetWithTheCode() throws Exception {
		register("13900000007", "secret1");
		click(open(), R.id.tvForgot);
		ForgetActivity forget = next(ForgetActivity.class);
		// A phone with no account is refused before any code is sent.
		type(forget, R.id.edtPhone, "13900000008");
		toastOn(forget, R.id.btnCode, "用户不存在");
		type(forget, R.id.edtPhone, "13900000007");
		toastOn(forget, R.id.btnCode, "发送验证码成功");
		// 61 seconds passes the 60-second countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("重发验证码", text(forget, R.id.btnCode));
		// A wrong code still leads to the next screen; the platform rejects it only when the new
		// password is submitted.
		type(forget, R.id.edtCode, "000000");
		click(forget, R.id.btnNext);
		ChangeNewPwdActivity change = next(ChangeNewPwdActivity.class);
		type(change, R.id.edtPwd, "secret9");
		type(change, R.id.edtRePwd, "secret9");
		toastOn(change, R.id.btnSubmit, "验证码和手机密码不匹配");
		// The forget screen is still open, so the right code is typed there and the next step is
		// taken again.
		type(forget, R.id.edtCode, platform.code("13900000007"));
		click(forget, R.id.btnNext);
		change = next(ChangeNewPwdActivity.class);
		type(change, R.id.edtPwd, "secret9");
		type(change, R.id.edtRePwd, "secret9");
		click(change, R.id.btnSubmit);
		// A successful reset returns to login and closes the forget screen.
		LoginActivity login = (LoginActivity) opened();
		assertTrue(forget.isFinishing());
		assertTrue(submit(login, "13900000007", "secret9") instanceof AddWatchActivity);
	}

	@Test
	public void changePasswordChecksTheRememberedOne() throws Exception {
		owner("13900000009", "W009");
		LoginActivity login = open();
		// Remember is ticked so the app keeps the password to check the old one against.
		click(login, R.id.lRemember);
		MainActivity main = (MainActivity) submit(login, "13900000009", "123456");
		MyActivity my = tab(main, "我的");
		click(my, R.id.lChangePwd);
		ChangePwdActivity change = next(ChangePwdActivity.class);
		// Each case is old, new, repeated new and the expected toast: wrong old password, new
		// equal to old, mismatched repeat, and a new password too short.
		String[][] cases = { { "654321", "abcdef", "abcdef", "原密码错误" }, { "123456", "123456", "123456", "新密码和原密码不能一样" },
				{ "123456", "abcdef", "abcdeg", "两次新密码输入不一致" }, { "123456", "abcde", "abcde", "密码长度必须在6-20位之间" } };
		for (String[] c : cases) {
			type(change, R.id.edtOldPwd, c[0]);
			type(change, R.id.edtNewPwd, c[1]);
			type(change, R.id.edtReNewPwd, c[2]);
			toastOn(change, R.id.btnSubmit, c[3]);
		}
		// The old-password field still holds 123456 from the last case.
		type(change, R.id.edtNewPwd, "abcdef");
		type(change, R.id.edtReNewPwd, "abcdef");
		toastOn(change, R.id.btnSubmit, "修改密码成功");
		assertTrue(change.isFinishing());
		// The login form is filled with the new remembered password, so the login button alone
		// logs in.
		login = open();
		keptWithoutPlain("abcdef");
		click(login, R.id.btnLogin);
		assertTrue(opened() instanceof MainActivity);
	}

	@Test
	public void unknownTokenBringsBackTheLoginScreen() throws Exception {
		owner("13900000010", "W010");
		MainActivity main = (MainActivity) login("13900000010", "123456");
		click(tab(main, "我的"), R.id.lChangePwd);
		ChangePwdActivity change = next(ChangePwdActivity.class);
		// A token the platform does not know makes the next platform call fail.
		SharedPreferencesUtil.putApiToken("forgotten-by-the-platform");
		// Switching to the messages tab triggers a platform call with that token.
		tab(main, "消息");
		// The app reacts by starting login, toasting that the session expired, and finishing open
		// screens such as the password change.
		assertTrue(opened() instanceof LoginActivity);
		assertEquals("登录已失效，请重新登录", toast());
		assertTrue(change.isFinishing());
		// Each tab's screen closes (on a phone its finish closes MainActivity too; this host does not pass it on).
		for (String t : new String[] { "Home", "我的", "消息" })
			assertTrue(main.getLocalActivityManager().getActivity("tab" + t).isFinishing());
	}
}
