package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class DevicePagesTest extends AppTestBase {

	private MainActivity mainPage() {
		loggedIn();
		MainActivity main = start(MainActivity.class);
		waitFor("main page", () -> text(main, R.id.stb_name_textview).equals("我的电动车"));
		return main;
	}

	private String cell(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void touch(View v, int action, float y) {
		// The touch is at x 50 with no meta state; the event is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void alarmsListReloadAndLoadMore() {
		MainActivity main = mainPage();
		click(main, R.id.id_alarms);
		ListView list = main.findViewById(R.id.alarms_list_view);
		// This is 10 alarms between the header row and the last row.
		waitFor("newest alarms", () -> list.getAdapter().getCount() == 12);
		assertEquals("0", server.last("00042").get("alarm_id"));
		// Times are in seconds, and the newest alarm is 60 s before the server started.
		long newest = server.startMillis / 1000 - 60;
		assertEquals("我的电动车", cell(list, 1, R.id.stb_name));
		assertEquals("断电报警", cell(list, 1, R.id.alarmname));
		assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(newest * 1000)), cell(list, 1, R.id.alarmtime));
		assertEquals("超速报警", cell(list, 2, R.id.alarmname));

		// A 190 px drag down from the top of the list reloads from alarm_id 0.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 200);
		touch(list, MotionEvent.ACTION_UP, 200);
		waitFor("reload", () -> server.requests.stream().filter(r -> "00042".equals(r.get("CmdId"))).count() == 2);
		waitFor("reloaded", () -> list.getAdapter().getCount() == 12);
		assertEquals("0", server.last("00042").get("alarm_id"));

		// Clicking the last row asks for the next page.
		list.getAdapter().getView(11, null, list).performClick();
		waitFor("older page", () -> list.getAdapter().getCount() == 17);
		// Alarms are 7 minutes apart, so the next page starts from the 10th alarm, at newest -
		// 3780 s. Row 15 is the 15th alarm, at newest - 5880 s.
		assertEquals(String.valueOf(newest - 9 * 7 * 60), server.last("00042").get("alarm_id"));
		assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date((newest - 14 * 7 * 60) * 1000)), cell(list, 15, R.id.alarmtime));
	}

	@Test
	public void notificationAndItsContent() {
		MainActivity main = mainPage();
		click(main, R.id.userloginbutton);
		ListView list = main.findViewById(R.id.notification_list_view);
		waitFor("notifications", () -> list.getAdapter().getCount() == 2);
		assertEquals("系统维护通知", cell(list, 0, R.id.notificationtitle));
		// This list has no header, so position 1 is the second notice.
		list.performItemClick(null, 1, 0);
		idle();
		assertEquals("服务续费提醒", text(main, R.id.notification_title));
		assertEquals(server.notifications.get(1).optString("sendtime"), text(main, R.id.notification_time));
		assertEquals("您的设备服务将于30天后到期，请及时续费。", text(main, R.id.notification_content));
	}

	@Test
	public void orderPageShowsCurrentDevice() {
		MainActivity main = mainPage();
		click(main, R.id.imageView19);
		assertEquals("设备名称：我的电动车", text(main, R.id.order_stb_name));
		assertEquals("IMEI：861234567890001", text(main, R.id.order_stb_imei));
		assertEquals("SIM卡号：14812340001", text(main, R.id.order_stb_card));
	}
}
