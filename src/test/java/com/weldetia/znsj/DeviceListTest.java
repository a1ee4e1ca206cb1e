package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldetia.znsj.fragments.FragmentStbInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DeviceListTest extends AppTestBase {

	private MainActivity listPage() {
		loggedIn();
		MainActivity main = start(MainActivity.class);
		waitFor("main page", () -> text(main, R.id.stb_name_textview).equals("我的电动车"));
		click(main, R.id.stb);
		// Position 0 is the header, so a count above 1 means devices have arrived.
		waitFor("device list", () -> list(main).getAdapter().getCount() > 1);
		return main;
	}

	private ListView list(MainActivity main) { return main.findViewById(R.id.stb_list_view); }

	/** The row shown for a list position (the list's header is position 0). */
	private View row(MainActivity main, int position) {
		// A null convertView builds a fresh row, so the check never depends on a recycled view.
		return list(main).getAdapter().getView(position, null, list(main));
	}

	private String rowText(MainActivity main, int position) {
		return ((TextView) row(main, position).findViewById(R.id.stb_name_lb)).getText().toString();
	}

	private int rowIcon(MainActivity main, int position, int id) {
		return shadowOf(((ImageView) row(main, position).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listShowsStatesSelectsAndDeletes() {
		MainActivity main = listPage();
		// The count is the header plus the server's three devices for user 1.
		assertEquals(4, list(main).getAdapter().getCount());
		assertEquals("在线 我的电动车", rowText(main, 1));
		assertEquals("休眠 老爸的车", rowText(main, 2));
		assertEquals("离线 旧车", rowText(main, 3));
		assertEquals(R.mipmap.ico_stb_online_active, rowIcon(main, 1, R.id.imageView6));
		assertEquals(R.mipmap.ico_stb_online, rowIcon(main, 2, R.id.imageView6));
		assertEquals(R.mipmap.ico_stb_offline, rowIcon(main, 3, R.id.imageView6));
		assertEquals(R.mipmap.fragment_state_sim_level5, rowIcon(main, 1, R.id.imageView7));
		assertEquals(R.mipmap.fragment_state_sim_level2, rowIcon(main, 3, R.id.imageView7));

		// List position 2 is stored as device index 1 because of the header.
		list(main).performItemClick(null, 2, 0);
		idle();
		assertEquals(1, prefs().getInt("currentstbindex", 0));
		assertEquals("老爸的车", text(main, R.id.stb_name_textview));

		click(main, R.id.stb);
		waitFor("device list", () -> list(main).getAdapter().getCount() > 1);
		// Long-clicking position 3 (device 1003) and confirming unbinds it. The server clears its
		// user_id, and the list drops to the header plus two devices.
		list(main).getOnItemLongClickListener().onItemLongClick(list(main), null, 3, 0);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("list reloaded", () -> list(main).getAdapter().getCount() == 3);
		assertEquals("1003", server.last("00035").get("stb_id"));
		assertEquals("", server.devices.get("1003").optString("user_id"));
	}

	@Test
	public void addDeviceChecksFieldsAndShowsResults() {
		MainActivity main = listPage();
		click(main, R.id.addButton);
		click(main, R.id.submitbutton);
		assertEquals(string(R.string.stb_name_hint), tip());
		// The ampersand and non-ASCII text must survive the request; row 4 shows the name
		// unchanged.
		setText(main, R.id.id_stb_name, "A&B 新车");
		click(main, R.id.submitbutton);
		assertEquals(string(R.string.stb_imei_hint), tip());
		// The IMEI arrives by the QR-code broadcast, not by typing.
		main.sendBroadcast(new Intent("com.evderen.getQrCode").putExtra("qrcode", "869999999999999"));
		idle();
		assertEquals("869999999999999", text(main, R.id.id_stb_imei));
		click(main, R.id.submitbutton);
		assertEquals(string(R.string.stb_car_num_hint), tip());
		setText(main, R.id.id_car_num, "浙A00001");
		click(main, R.id.submitbutton);
		// The fields are checked in the order name, IMEI, car number, and only a complete form
		// reaches the server.
		waitFor("unknown IMEI", () -> string(R.string.imeiunexist).equals(tip()));
		setText(main, R.id.id_stb_imei, "861234567890004");
		click(main, R.id.submitbutton);
		waitFor("bound", () -> string(R.string.stbexist).equals(tip()));
		JSONObject user = server.users.remove("1"); // the server fails an add for a user it does not know
		setText(main, R.id.id_stb_imei, "861234567890005");
		click(main, R.id.submitbutton);
		waitFor("failed", () -> string(R.string.addstberror).equals(tip()));
		server.users.put("1", user);
		click(main, R.id.submitbutton);
		// "added" returns to the list, whose loading dialog then shows over the tip
		waitFor("list with the new device", () -> list(main) != null && list(main).getAdapter().getCount() == 5);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> string(R.string.addstbok).equals(
				((TextView) d.findViewById(R.id.tips_loading_msg)).getText().toString())));
		assertEquals("在线 A&B 新车", rowText(main, 4));
		// Leaving the add page unregisters the QR-code receiver.
		assertFalse(shadowOf(main.getApplication()).hasReceiverForIntent(new Intent("com.evderen.getQrCode")));
		assertEquals("浙A00001", server.devices.get("1005").optString("stb_carnum"));
	}

	@Test
	public void deviceInfoSavesNameOfChosenDevice() throws Exception {
		MainActivity main = listPage();
		list(main).performItemClick(null, 2, 0);
		idle();
		click(main, R.id.id_stb_info);
		waitFor("info", () -> text(main, R.id.id_stb_imei).equals("861234567890002"));
		assertEquals("老爸的车", text(main, R.id.id_stb_name));
		assertEquals("2030-12-31", text(main, R.id.id_service_time));
		// A name of only a space is refused like an empty one.
		setText(main, R.id.id_stb_name, " ");
		click(main, R.id.submitbutton);
		assertEquals(string(R.string.namenotnull), tip());
		setText(main, R.id.id_stb_name, "爸爸的车");
		setText(main, R.id.id_car_num, "浙A88888");
		click(main, R.id.submitbutton);
		waitFor("saved", () -> string(R.string.editok).equals(tip()));
		waitFor("main page with the new name", () -> main.findViewById(R.id.stb_name_textview) != null
				&& text(main, R.id.stb_name_textview).equals("爸爸的车"));
		assertEquals("浙A88888", server.devices.get("1002").optString("stb_carnum"));
		click(main, R.id.stb);
		waitFor("device list", () -> list(main).getAdapter().getCount() > 1);
		assertEquals("休眠 爸爸的车", rowText(main, 2));
		// The info page must leave the bus once it is closed.
		assertFalse(onBus(FragmentStbInfo.class));
	}
}
