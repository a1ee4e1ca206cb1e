package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.weldetia.znsj.fragments.FragmentAllStbs;
import com.weldetia.znsj.fragments.FragmentAllStbsAMap;
import com.weldetia.znsj.fragments.FragmentComputerfind;
import com.weldetia.znsj.fragments.FragmentMain;
import com.weldetia.znsj.fragments.FragmentMobile;
import com.weldetia.znsj.fragments.FragmentMy;
import com.weldetia.znsj.fragments.FragmentNotification;
import com.weldetia.znsj.fragments.FragmentProducts;
import com.weldetia.znsj.fragments.FragmentSettings;
import com.weldetia.znsj.fragments.FragmentWechat;
import com.weldetia.znsj.fragments.Fragment_Addstb;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tests of the main screen's pages, the Bluetooth button, the back key, the update dialog, the
 * guest mode and logging out.
 */
public class MainScreenTest extends AppTestBase {

	@Test
	public void mainScreenShowsStoredDeviceAndOpensPages() {
		loggedIn();
		// Index 2 selects the third device of user 1's list.
		prefs().edit().putInt("currentstbindex", 2).commit();
		MainActivity main = start(MainActivity.class);
		waitFor("the last device of the list", () -> "旧车".equals(text(main, R.id.stb_name_textview)));
		assertEquals("1", server.last("00002").get("user_id"));
		assertEquals(View.GONE, main.findViewById(R.id.bluetoothsbutton).getVisibility());
		// These are pairs of a clicked button id and the page class it must show. The device list
		// is opened twice: again after the map of all devices.
		Object[] pages = {R.id.buttonmy, FragmentMy.class, R.id.goods, FragmentProducts.class, R.id.setting, FragmentSettings.class,
				R.id.userloginbutton, FragmentNotification.class, R.id.stb, FragmentAllStbs.class, R.id.mapbutton, FragmentAllStbsAMap.class,
				R.id.stb, FragmentAllStbs.class, R.id.addButton, Fragment_Addstb.class, R.id.main_bottom_center, FragmentMain.class};
		// The loop steps by two, one pair per step.
		for (int i = 0; i < pages.length; i += 2) {
			click(main, (Integer) pages[i]);
			assertEquals(pages[i + 1], page(main).getClass());
		}
	}

	@Test
	public void bluetoothButtonOnlyForTypes9And12OnMainPage() {
		loggedIn();
		MainActivity main = start(MainActivity.class);
		waitFor("device 1001 (type 9)", () -> "我的电动车".equals(text(main, R.id.stb_name_textview)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.bluetoothsbutton).getVisibility());
		click(main, R.id.goods);
		assertEquals(View.GONE, main.findViewById(R.id.bluetoothsbutton).getVisibility());
		click(main, R.id.main_bottom_center);
		assertEquals(View.VISIBLE, main.findViewById(R.id.bluetoothsbutton).getVisibility());
		main.finish();

		// Changing user_id loads the other user's devices on the next start.
		prefs().edit().putString("user_id", "2").commit();
		MainActivity other = start(MainActivity.class);
		waitFor("device 1004 (type 12)", () -> "李四的车".equals(text(other, R.id.stb_name_textview)));
		assertEquals(View.VISIBLE, other.findViewById(R.id.bluetoothsbutton).getVisibility());
	}

	@Test
	public void backGoesHomeNewVersionAsksAndTokenIsReported() {
		loggedIn();
		prefs().edit().putString("token", "tok123").commit();
		// A server version of "2" makes the app offer the update dialog.
		server.version = "2";
		MainActivity main = start(MainActivity.class);
		// Back starts the home screen instead of finishing the activity, so the app keeps running.
		main.onBackPressed();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());
		// The clock is advanced 1 s before waiting for the update dialog and the token report.
		idleFor(1000);
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		assertEquals(string(R.string.newversion), shadowOf(update).getMessage().toString());
		waitFor("the token report", () -> server.last("00032") != null);
		assertEquals("1", server.last("00032").get("user_id"));
		assertEquals("tok123", server.last("00032").get("token"));
	}

	@Test
	public void guestOpensGuestPagesAndLoginForOthers() {
		prefs().edit().putBoolean("first_alarm", true).commit();
		// No user_id is stored, so the app runs as a guest.
		MainActivity main = start(MainActivity.class);
		// These pages open for a guest, and each one returns to the main page.
		Object[] pages = {R.id.goods, FragmentProducts.class, R.id.main_bottom_center, FragmentMain.class,
				R.id.computerfind, FragmentComputerfind.class, R.id.main_bottom_center, FragmentMain.class,
				R.id.wechat, FragmentWechat.class, R.id.main_bottom_center, FragmentMain.class,
				R.id.mobilefinder, FragmentMobile.class, R.id.main_bottom_center, FragmentMain.class};
		for (int i = 0; i < pages.length; i += 2) {
			click(main, (Integer) pages[i]);
			assertEquals(pages[i + 1], page(main).getClass());
		}
		assertEquals(View.GONE, main.findViewById(R.id.bluetoothsbutton).getVisibility());
		// None of the guest pages started an activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		// The status button needs a login. It opens LoginActivity and finishes the main screen.
		click(main, R.id.main_button_statues);
		next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(FragmentMain.class, page(main).getClass());
	}

	@Test
	public void myShowsProfilePrivacyAndLogsOut() {
		loggedIn();
		MainActivity main = start(MainActivity.class);
		click(main, R.id.buttonmy);
		waitFor("the profile", () -> "张三".equals(text(main, R.id.id_u_name)));
		assertEquals("zhangsan", text(main, R.id.id_user_name));
		assertEquals("13800000001", text(main, R.id.id_mobile));
		click(main, R.id.button_privacy);
		next(main, PrivacyPolicyActivity.class);

		click(main, R.id.button_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the main page", () -> page(main) instanceof FragmentMain);
		assertEquals("1", server.last("00037").get("user_id"));
		// Logging out sends 00037 and removes user_id from the preferences.
		assertFalse(prefs().contains("user_id"));
	}

	private Fragment page(MainActivity main) {
		// Pending fragment transactions are run first, so the lookup sees the page just opened.
		idle();
		return main.getFragmentManager().findFragmentById(R.id.fragmentlayout);
	}
}
