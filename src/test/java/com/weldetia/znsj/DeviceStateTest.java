package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldetia.znsj.fragments.FragmentStbStateNew;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DeviceStateTest extends AppTestBase {

	private int img(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean enabled(Activity a, int id) {
		ImageView v = a.findViewById(id);
		// A disabled button is always greyed by a color filter, and an enabled one never is.
		assertEquals(v.isEnabled(), v.getColorFilter() == null);
		return v.isEnabled();
	}

	private MainActivity stateOf(int index) {
		loggedIn();
		// The index picks the device the main page opens on: 0 is 1001 and 1 is 1002.
		prefs().edit().putInt("currentstbindex", index).commit();
		MainActivity main = start(MainActivity.class);
		waitFor("device list", () -> !text(main, R.id.stb_name_textview).isEmpty());
		click(main, R.id.main_button_statues);
		// The gear label reads "0档" until a state report has been shown.
		waitFor("state", () -> !text(main, R.id.gearlabel).equals("0档"));
		return main;
	}

	/** Sends a command from its button; the polled state closes the wait well before the poll gives up (19 polls). */
	private void command(MainActivity main, int button, String type) {
		click(main, button);
		waitFor("00004 type " + type, () -> server.last("00004") != null && type.equals(server.last("00004").get("type")));
		waitFor("wait dialog", () -> string(R.string.excuting).equals(tip()));
		long t = System.currentTimeMillis();
		waitFor("state shows the effect", () -> tip() == null);
		// Under 3 s shows that the reported state ended the wait, not the poll running out.
		assertTrue(System.currentTimeMillis() - t < 3000);
	}

	/** The command wait's poll threads: started by FragmentStbStateNew, under a thread's default name. */
	private static boolean pollThreadsAlive() {
		// Poll threads are found by their default "Thread-" name and a frame of the fragment or
		// one of its nested classes.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().isAlive() && e.getKey().getName().startsWith("Thread-")
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(FragmentStbStateNew.class.getName())));
	}

	@Test
	public void stateShowsReportAndCommandsWaitForEffect() throws Exception {
		MainActivity main = stateOf(0);
		assertEquals("25\nKM", text(main, R.id.speedLabel));
		assertEquals(25, (int) ReflectionHelpers.getField(main.findViewById(R.id.speedviewback), "mCurrentSpeedValue"));
		assertEquals("9", text(main, R.id.sitenumlabel));
		assertEquals(R.mipmap.fragment_state_sim_level5, img(main, R.id.sim_level));
		assertEquals(R.mipmap.fragment_state_barrary_level4, img(main, R.id.battary_per));
		assertEquals("今日里程 5.4km", text(main, R.id.todaymilelabel));
		assertEquals("总里程 125.4km", text(main, R.id.allmilelabel));
		assertEquals("2档", text(main, R.id.gearlabel));
		assertEquals(R.mipmap.fragment_state_break_error, img(main, R.id.breakerrorview));
		assertEquals(R.mipmap.fragment_state_acc1, img(main, R.id.stb_enginview));
		assertFalse(enabled(main, R.id.onekeyresumeview));

		command(main, R.id.lockbuttonview, "12");
		assertEquals(R.mipmap.fragment_state_lock1, img(main, R.id.view_lock));
		assertFalse(enabled(main, R.id.lockbuttonview));
		assertTrue(enabled(main, R.id.unlockbuttonview));
		command(main, R.id.unlockbuttonview, "15");
		assertTrue(enabled(main, R.id.lockbuttonview));
		// The 00004 requests sent so far are counted so that find and its resends can be counted
		// after it.
		int sent = (int) server.requests.stream().filter(r -> "00004".equals(r.get("CmdId"))).count();
		click(main, R.id.fincarcarview);
		waitFor("find", () -> "13".equals(server.last("00004").get("type")) && string(R.string.excuting).equals(tip()));
		assertEquals("1", server.last("00004").get("user_id"));
		assertEquals("1001", server.last("00004").get("stb_id"));
		// no state confirms find, so its wait ends after the poll's 19 ticks, even when the main thread sees its last
		// ticks late: after the resends at ticks 5, 10 and 15 the test runs no main looper until the poll threads have ended
		waitForCmd("00004", sent + 4, 25000);
		// This sleeps without idling, bounded by 10 s, so the poll threads finish before the main
		// looper sees their ticks.
		for (long end = System.currentTimeMillis() + 10000; pollThreadsAlive() && System.currentTimeMillis() < end; ) Thread.sleep(50);
		waitFor("find's wait to close by itself", () -> tip() == null);
		waitFor("the poll threads to end", () -> !pollThreadsAlive());
		assertEquals(string(R.string.onekeystop), text(main, R.id.startstoplable));
		command(main, R.id.startstop, "16");
		assertEquals(string(R.string.onekeystart), text(main, R.id.startstoplable));
		command(main, R.id.startstop, "11");
		assertEquals(R.mipmap.fragment_state_acc1, img(main, R.id.stb_enginview));
	}

	@Test
	public void faultsResumeAndUnsupportedTypes() {
		MainActivity main = stateOf(1);
		assertEquals("0\nKM", text(main, R.id.speedLabel));
		assertEquals(3, (int) ReflectionHelpers.getField(main.findViewById(R.id.speedviewback), "mCurrentSpeedValue"));
		assertEquals(R.mipmap.fragment_state_barrary_level5, img(main, R.id.battary_per));
		assertEquals(R.mipmap.fragment_state_break_error1, img(main, R.id.breakerrorview));
		assertEquals(R.mipmap.fragment_state_engin_error1, img(main, R.id.machinery_error));
		// Red text marks a 485 fault.
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.error_485_view)).getCurrentTextColor());
		assertTrue(enabled(main, R.id.onekeyresumeview));
		click(main, R.id.onekeyresumeview);
		waitFor("resume", () -> server.last("00004") != null && "14".equals(server.last("00004").get("type")));
		click(main, R.id.xinqing);
		assertNotNull(main.findViewById(R.id.checkLabel));
		assertNull(main.findViewById(R.id.speedLabel));

		click(main, R.id.stb);
		ListView list = main.findViewById(R.id.stb_list_view);
		waitFor("list", () -> list.getAdapter().getCount() > 3);
		list.performItemClick(null, 3, 0);
		idle();
		click(main, R.id.main_button_statues);
		// For device 1003 a disabled lock button shows its state has loaded, and every other
		// command stays disabled too.
		waitFor("state of 1003", () -> !main.findViewById(R.id.lockbuttonview).isEnabled());
		for (int id : new int[] {R.id.unlockbuttonview, R.id.startstop, R.id.onekeyresumeview, R.id.fincarcarview,
				R.id.checkErrorButton, R.id.temperatureview, R.id.xinqing, R.id.stb_zts})
			assertFalse(enabled(main, id));
	}

	@Test
	public void faultCheckMarksFlaggedFaults() {
		MainActivity main = stateOf(1);
		click(main, R.id.checkErrorButton);
		waitFor("check done", () -> string(R.string.checkok).equals(text(main, R.id.checkLabel)));
		assertEquals("1002", server.last("00005").get("stb_id"));
		int[] marks = {R.id.error0, R.id.error1, R.id.error2, R.id.error3, R.id.error4};
		int[] stars = {R.id.star0, R.id.star1, R.id.star2, R.id.star3, R.id.star4};
		for (int i = 0; i < 5; i++) {
			// Only faults 3 and 4 are flagged: their marks are visible and their stars tinted.
			assertEquals(i >= 3 ? View.VISIBLE : View.INVISIBLE, main.findViewById(marks[i]).getVisibility());
			assertEquals(i < 3, ((ImageView) main.findViewById(stars[i])).getColorFilter() == null);
		}
	}
}
