package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import com.evderen.utils.Globle;
import com.weldetia.znsj.fragments.FragmentSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * Tests of the settings page: alarm switches, speed, voltage, shake level and the password-guarded
 * cut-off.
 */
public class SettingsTest extends AppTestBase {

	private MainActivity settingsPage() {
		loggedIn();
		MainActivity main = start(MainActivity.class);
		waitFor("main page", () -> text(main, R.id.stb_name_textview).equals("我的电动车"));
		// The subscriber counts every deal10019 reply from here on.
		EventBus.getDefault().register(this);
		click(main, R.id.setting);
		// the first settings turn on the shake and cut-off alarm switches, whose commands each ask for them again
		waitFor("settings", () -> refreshes == 3);
		assertEquals("60 km/h", text(main, R.id.id_speed));
		return main;
	}

	/**
	 * This counts the deal10019 replies since settingsPage() registered.
	 */
	private int refreshes;

	@Subcriber(tag = "deal10019")
	private void refreshed(JSONObject settings) { refreshes++; }

	private boolean on(MainActivity main, int id) { return ((Switch) main.findViewById(id)).isChecked(); }

	/** Types a value into the latest input dialog and confirms it. */
	private void enter(String value) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(value);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The wait closes on the first refresh that shows the change, well before its poll gives up (6.5 s). */
	private void waitClosed() {
		long t = System.currentTimeMillis();
		waitFor("wait closed", () -> tip() == null);
		assertTrue(System.currentTimeMillis() - t < 5000);
	}

	@Test
	public void settingsShowSwitchAndChangeValues() throws Exception {
		MainActivity main = settingsPage();
		assertEquals("48 V", text(main, R.id.id_battary));
		assertEquals("3级", text(main, R.id.id_shake_level));
		int[] ids = {R.id.id_switch_shack_alarm, R.id.id_switch_speed_alarm, R.id.id_switch_cutoff_alarm, R.id.id_switch_fence_alarm, R.id.id_switch_acc_alarm};
		String[] fields = {"shakealarm", "overspeedalarm", "cutoffalarm", "ecalarm", "acc_alarm"};
		// Each click flips one device field to "1" or "0" and brings exactly one refresh.
		boolean[] was = {true, false, true, false, false};
		assertFalse(on(main, R.id.id_switch_cutoff));
		for (int i = 0; i < ids.length; i++) {
			assertEquals(fields[i], was[i], on(main, ids[i]));
			int n = refreshes + 1;
			click(main, ids[i]);
			waitFor(fields[i] + " refreshed", () -> refreshes == n);
			assertEquals(fields[i], was[i] ? "0" : "1", server.devices.get("1001").optString(fields[i]));
			assertEquals(fields[i], !was[i], on(main, ids[i]));
		}
		assertEquals("1", server.last("00033").get("accalarm"));

		click(main, R.id.id_set_speed);
		enter("80");
		waitFor("speed", () -> text(main, R.id.id_speed).equals("80 km/h"));
		click(main, R.id.set_battary);
		enter("36");
		waitFor("voltage", () -> text(main, R.id.id_battary).equals("36 V"));

		click(main, R.id.set_shake_level);
		// Item 4 is the fifth level, so it shows 5级 and sends shakelevel 5.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4);
		idle();
		assertEquals(string(R.string.loading), tip());
		// The refresh count is taken before the wait, since the wait itself closes on a refresh.
		int n = refreshes + 1;
		waitClosed();
		assertEquals("5级", text(main, R.id.id_shake_level));
		assertEquals("5", server.last("00034").get("shakelevel"));
		// the level poll asks once more before it ends; let it, so it does not reach the next test
		waitFor("level poll ends", () -> refreshes > n);
		click(main, R.id.main_bottom_center);
		assertFalse(onBus(FragmentSettings.class));
	}

	@Test
	public void cutOffNeedsTheLoginPassword() {
		MainActivity main = settingsPage();
		// a shake level set before must not end the cut-off's poll below early
		click(main, R.id.set_shake_level);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		// The level set brings two refreshes: its own and the one from its poll.
		int l = refreshes + 2;
		waitFor("level set and its poll over", () -> refreshes >= l);
		click(main, R.id.id_switch_cutoff);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("switch back after cancel", () -> !on(main, R.id.id_switch_cutoff));
		click(main, R.id.id_switch_cutoff);
		// This password is wrong. The login password is 123456.
		enter("654321");
		waitFor("wrong password", () -> string(R.string.pwderror).equals(tip()));
		waitFor("switch back", () -> !on(main, R.id.id_switch_cutoff));
		assertEquals("0", server.devices.get("1001").optString("cutoil"));

		click(main, R.id.id_switch_cutoff);
		// The count is taken before the password is entered, so all five poll refreshes count.
		int n = refreshes + 5;
		enter("123456");
		assertEquals(string(R.string.loading), tip());
		waitClosed();
		// The password is sent as its MD5, never as plain text.
		assertEquals(Globle.Md5("123456"), server.last("00020").get("password"));
		assertEquals("1", server.devices.get("1001").optString("cutoil"));
		assertEquals("1", server.last("00020").get("iscutoff"));
		assertTrue(on(main, R.id.id_switch_cutoff));
		// the cut-off poll asks five times in all (6.5 s); let it end, so it does not reach the next test
		waitFor("cut-off poll ends", () -> refreshes >= n);
	}
}
