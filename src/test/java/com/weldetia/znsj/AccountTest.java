package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evderen.utils.Globle;
import com.weldetia.znsj.start.LauncherScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {

	@Test
	public void splashOpensMainAfterTwoSeconds() {
		LauncherScreen splash = start(LauncherScreen.class);
		idleFor(1900);
		assertNull(shadowOf(splash).getNextStartedActivity());
		idleFor(200);
		next(splash, MainActivity.class);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstLaunchAsksConsentOnce() {
		MainActivity main = start(MainActivity.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.content).performClick();
		next(main, PrivacyPolicyActivity.class);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs().getBoolean("first_alarm", false));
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
		waitForCmd("00001");
		assertEquals(string(R.string.pwderrorhint), tip());
		assertEquals(Globle.Md5("wrong1"), server.last("00001").get("password"));
		assertFalse(login.isFinishing());

		setText(login, R.id.passwordEdittext, "123456");
		((android.widget.CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
		click(login, R.id.loginbutton);
		waitForCmd("00001", 2);
		assertEquals("1", prefs().getString("user_id", ""));
		assertEquals("123456", prefs().getString("password", ""));
		next(login, MainActivity.class);
	}
}
