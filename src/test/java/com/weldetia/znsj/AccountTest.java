package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.evderen.utils.Globle;
import com.google.zxing.client.android.CaptureActivity;
import com.weldetia.znsj.fragments.FragmentEditPwd;
import com.weldetia.znsj.fragments.FragmentMain;
import com.weldetia.znsj.start.LauncherScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {

	/** A second start, after the first splash has finished and been destroyed, opens one main screen too; a splash
	 * destroyed within its two seconds (back, rotation) opens nothing, not even through a newer splash. */
	@Test
	public void splashOpensMainAfterTwoSecondsOncePerStart() {
		// This first splash is torn down at 1 s; the loop then checks that it never launches
		// anything.
		ActivityController<LauncherScreen> left = Robolectric.buildActivity(LauncherScreen.class).setup();
		idleFor(1000);
		left.pause().stop().destroy();
		for (int run = 0; run < 2; run++) {
			ActivityController<LauncherScreen> c = Robolectric.buildActivity(LauncherScreen.class).setup();
			LauncherScreen splash = c.get();
			// Nothing is started by 1.9 s. By 2.1 s exactly one main screen is started.
			idleFor(1900);
			assertNull(shadowOf(splash).getNextStartedActivity());
			idleFor(200);
			assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			assertNull(shadowOf(splash).getNextStartedActivity());
			assertTrue(splash.isFinishing());
			c.pause().stop().destroy();
		}
	}

	@Test
	public void firstLaunchAsksConsentOnce() {
		MainActivity main = start(MainActivity.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Tapping the content text opens the policy without closing the dialog. Only the positive
		// button stores first_alarm.
		dialog.findViewById(R.id.content).performClick();
		next(main, PrivacyPolicyActivity.class);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs().getBoolean("first_alarm", false));
		// Reset so the next check sees only dialogs from the second start.
		ShadowDialog.reset();
		start(MainActivity.class);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void loginStoresUserAndOpensMain() {
		LoginActivity login = start(LoginActivity.class);
		assertTrue(text(login, R.id.v_sn).contains("1.0"));
		setText(login, R.id.usernameEdittext, "zhangsan");
		setText(login, R.id.passwordEdittext, "wrong1");
		click(login, R.id.loginbutton);
		waitFor("the wrong-password tip", () -> string(R.string.pwderrorhint).equals(tip()));
		// The server receives only the MD5 of the password.
		assertEquals(Globle.Md5("wrong1"), server.last("00001").get("password"));
		assertFalse(login.isFinishing());

		setText(login, R.id.passwordEdittext, "123456");
		((android.widget.CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
		click(login, R.id.loginbutton);
		waitFor("the login", () -> "1".equals(prefs().getString("user_id", "")));
		assertEquals(Globle.Md5("123456"), prefs().getString("password", ""));
		next(login, MainActivity.class);
		// The remembered login sends the stored hash unchanged, not hashed a second time.
		LoginActivity again = start(LoginActivity.class);
		click(again, R.id.loginbutton);
		waitFor("the remembered login", () -> shadowOf(again).getNextStartedActivity() != null);
		assertEquals(Globle.Md5("123456"), server.last("00001").get("password"));
	}

	@Test
	public void registerNewUserWhoThenLogsIn() throws Exception {
		// Skips the consent dialog, so the login button on the main screen can be reached.
		prefs().edit().putBoolean("first_alarm", true).commit();
		MainActivity main = start(MainActivity.class);
		click(main, R.id.userloginbutton);
		LoginActivity login = next(main, LoginActivity.class);
		click(login, R.id.rigisterbutton);
		RegisterActivity reg = next(login, RegisterActivity.class);
		setText(reg, R.id.id_reg_mobile, "13900000003");
		tipAfter(reg, R.id.id_getcrycode_button, R.string.smshassend);
		assertFalse(reg.findViewById(R.id.id_getcrycode_button).isEnabled());
		// A label of 110s to 119s shows the countdown has started ticking.
		waitFor("the countdown", () -> text(reg, R.id.id_getcrycode_button).matches("11\\ds"));
		click(reg, R.id.id_qr_scan);
		assertEquals(CaptureActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		app().sendBroadcast(new Intent("com.evderen.getQrCode").putExtra("qrcode", "861234567890005"));
		idle();
		assertEquals("861234567890005", text(reg, R.id.id_reg_imei));
		setText(reg, R.id.id_reg_username, "wangwu");
		setText(reg, R.id.id_reg_uname, "王五");
		setText(reg, R.id.id_reg_pwd, "abc123");
		setText(reg, R.id.id_reg_pwd_confirm, "abc123");
		setText(reg, R.id.id_reg_identify, server.smsCodes.get("13900000003"));
		tipAfter(reg, R.id.id_register_button, R.string.register_success);
		idleFor(2000);
		assertTrue(reg.isFinishing());
		destroy(reg);
		// After destroy, a scan broadcast must not reach the old screen, and the screen must be
		// off the bus.
		app().sendBroadcast(new Intent("com.evderen.getQrCode").putExtra("qrcode", "861234567890009"));
		idle();
		assertEquals("861234567890005", text(reg, R.id.id_reg_imei));
		assertFalse(onBus(RegisterActivity.class));
		// Two users exist beforehand, so the new one gets id 3, and the scanned device is bound to
		// it.
		assertEquals("王五", server.users.get("3").optString("u_name"));
		assertEquals("3", server.devices.get("1005").optString("user_id"));

		setText(login, R.id.usernameEdittext, "wangwu");
		setText(login, R.id.passwordEdittext, "abc123");
		click(login, R.id.loginbutton);
		waitFor("the login", () -> "3".equals(prefs().getString("user_id", "")));
	}

	@Test
	public void registerTipsForEachFieldAndServerResult() {
		// Each click fixes the next field. The tips give the order of the local checks, then of
		// the server's refusals.
		RegisterActivity reg = start(RegisterActivity.class);
		tipAfter(reg, R.id.id_getcrycode_button, R.string.mobilehint);
		tipAfter(reg, R.id.id_register_button, R.string.inputusername);
		setText(reg, R.id.id_reg_username, "zhangsan");
		tipAfter(reg, R.id.id_register_button, R.string.passwordnotnull);
		setText(reg, R.id.id_reg_pwd, "12345");
		tipAfter(reg, R.id.id_register_button, R.string.passwordlenerror);
		setText(reg, R.id.id_reg_pwd, "123456");
		tipAfter(reg, R.id.id_register_button, R.string.stb_imei_hint);
		setText(reg, R.id.id_reg_imei, "861234567890099");
		tipAfter(reg, R.id.id_register_button, R.string.mobilehint);
		setText(reg, R.id.id_reg_mobile, "13900000003");
		tipAfter(reg, R.id.id_register_button, R.string.crycodehint);
		setText(reg, R.id.id_reg_identify, "000000");
		// The server checks the username, then whether the IMEI is known, whether the device is
		// free, and finally the code.
		tipAfter(reg, R.id.id_register_button, R.string.usernameexist);
		setText(reg, R.id.id_reg_username, "wangwu");
		tipAfter(reg, R.id.id_register_button, R.string.imeiunexist);
		setText(reg, R.id.id_reg_imei, "861234567890001");
		tipAfter(reg, R.id.id_register_button, R.string.stbexist);
		setText(reg, R.id.id_reg_imei, "861234567890005");
		tipAfter(reg, R.id.id_register_button, R.string.cypr_error);
		idleFor(2000);
		// A refused registration neither closes the screen nor adds a user.
		assertFalse(reg.isFinishing());
		assertEquals(2, server.users.size());
	}

	@Test
	public void getPasswordThenLoginWithTheNewOne() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.getpwdbutton);
		GetPasswordActivity get = next(login, GetPasswordActivity.class);
		setText(get, R.id.id_getpwd_mobile, "13800000001");
		tipAfter(get, R.id.id_getpwd_crycode_button, R.string.smshassend);
		setText(get, R.id.id_getpwd_identify, "000000");
		setText(get, R.id.id_getpwd_pwd, "654321");
		setText(get, R.id.id_getpwd_pwd_confirm, "654320");
		tipAfter(get, R.id.id_getpwd_button, R.string.newpwdnotequal);
		setText(get, R.id.id_getpwd_pwd_confirm, "654321");
		// The typed code is not the one sent, so the server refuses it.
		tipAfter(get, R.id.id_getpwd_button, R.string.cypr_error);
		setText(get, R.id.id_getpwd_identify, server.smsCodes.get("13800000001"));
		tipAfter(get, R.id.id_getpwd_button, R.string.getpwd_success);
		// A success closes the screen within two seconds.
		idleFor(2000);
		assertTrue(get.isFinishing());

		setText(login, R.id.usernameEdittext, "zhangsan");
		setText(login, R.id.passwordEdittext, "654321");
		click(login, R.id.loginbutton);
		waitFor("the login", () -> "1".equals(prefs().getString("user_id", "")));
	}

	@Test
	public void changePasswordChecksThenChanges() {
		loggedIn();
		MainActivity main = start(MainActivity.class);
		click(main, R.id.buttonmy);
		// The same id both opens the edit fragment and submits it.
		click(main, R.id.button_editpwd);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentlayout) instanceof FragmentEditPwd);
		tipAfter(main, R.id.button_editpwd, R.string.oldpwdnull);
		setText(main, R.id.id_oldpwd, "111111");
		tipAfter(main, R.id.button_editpwd, R.string.newpwdnull);
		setText(main, R.id.id_newpwd, "abc");
		setText(main, R.id.id_confirmpwd, "abd");
		tipAfter(main, R.id.button_editpwd, R.string.newpwdnotequal);
		setText(main, R.id.id_confirmpwd, "abc");
		// abc is too short even though both fields match, because the match is checked before the
		// length.
		tipAfter(main, R.id.button_editpwd, R.string.pwdlenerror);
		setText(main, R.id.id_newpwd, "abc123");
		setText(main, R.id.id_confirmpwd, "abc123");
		// 111111 is not the current password.
		tipAfter(main, R.id.button_editpwd, R.string.pwdediterror);
		setText(main, R.id.id_oldpwd, "123456");
		tipAfter(main, R.id.button_editpwd, R.string.pwdeditok);
		// A successful change returns to the main fragment, and the server stores the new MD5.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentlayout) instanceof FragmentMain);
		assertEquals(Globle.Md5("abc123"), server.users.get("1").optString("password"));
	}

	/** Clicks the button and waits until the tip shows (replies land on the main looper). */
	private void tipAfter(Activity a, int button, int tipId) {
		click(a, button);
		waitFor(string(tipId), () -> string(tipId).equals(tip()));
	}
}
