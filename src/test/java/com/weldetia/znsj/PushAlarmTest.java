package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.StandInServer.ALARM_PAGE;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.weldetia.znsj.start.ZnsjApplication;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager.ShadowKeyguardLock;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Tests of the push broadcasts that open the alarm screen and of the push token reports.
 */
public class PushAlarmTest extends AppTestBase {

	private Intent pushed(Intent broadcast) {
		// The started activity, or null if none was started.
		app().sendBroadcast(broadcast);
		idle();
		return shadowOf((Application) app()).getNextStartedActivity();
	}

	private AlarmActivity openAlarm(Intent intent) {
		// Opening the alarm screen fetches its details with 00030.
		assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
		AlarmActivity alarm = start(AlarmActivity.class, intent);
		waitFor("alarm details", () -> text(alarm, R.id.id_stb_name_view).length() > 0);
		assertEquals("1001", server.last("00030").get("stb_id"));
		assertEquals("1", server.last("00030").get("user_id"));
		return alarm;
	}

	@Test
	public void jpushNotificationOpensAlarmScreen() throws Exception {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// This notification exists only to show that a push clears it.
		nm.notify(7, new Notification());
		Intent jpush = new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
				.putExtra("cn.jpush.android.EXTRA", "{\"stb_id\":\"x,1001\"}");
		// Logged out, a push starts nothing but still clears the notifications.
		assertNull(pushed(jpush));
		assertEquals(0, shadowOf(nm).size());

		loggedIn();
		Intent intent = pushed(jpush);
		assertEquals("1001", intent.getStringExtra("stb_id"));
		AlarmActivity alarm = openAlarm(intent);
		assertTrue(shadowOf(ZnsjApplication.sound).wasResourcePlayed(R.raw.sound));
		JSONObject newest = server.alarms.get(0);
		assertEquals("断电报警", text(alarm, R.id.id_alarmtype));
		assertEquals("我的电动车", text(alarm, R.id.id_stb_name_view));
		// alarm_id is a Unix time in seconds, so it is multiplied by 1000 for Date.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(newest.getLong("alarm_id") * 1000)),
				text(alarm, R.id.id_alarm_time_view));
		assertTrue(text(alarm, R.id.id_address_view).startsWith("位置 30.27"));
		click(alarm, R.id.id_known);
		assertTrue(alarm.isFinishing());
		ShadowKeyguardLock lock = Shadow.extract(app().getSystemService(KeyguardManager.class).newKeyguardLock("t"));
		// The keyguard stays disabled until the alarm screen is destroyed.
		assertFalse(lock.isEnabled());
		destroy(alarm);
		assertTrue(lock.isEnabled());
		assertFalse(onBus(AlarmActivity.class));

		alarm = openAlarm(intent);
		click(alarm, R.id.id_seeall);
		assertTrue(alarm.isFinishing());
		MainActivity main = next(alarm, MainActivity.class);
		ListView list = main.findViewById(R.id.alarms_list_view);
		// The list must hold exactly one page of alarms, without its header and footer rows.
		waitFor("alarm list", () -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == ALARM_PAGE);
		assertEquals("1001", server.last("00042").get("stb_id"));
	}

	@Test
	public void huaweiMessageOpensAlarmScreenAndTokenOnlyOnHuawei() {
		loggedIn();
		// With ishuawei "0", 00032 is still sent but the Huawei token report 00036 is not.
		prefs().edit().putString("ishuawei", "0").commit();
		start(MainActivity.class);
		idleFor(1000);
		waitForCmd("00032");
		assertNull(server.last("00036"));

		Intent intent = pushed(new Intent("com.huawei.android.push.intent.RECEIVE")
				.putExtra("msg", "防盗报警:x,1001".getBytes(StandardCharsets.UTF_8)));
		assertEquals("no", intent.getStringExtra("isMi"));
		AlarmActivity alarm = openAlarm(intent);
		click(alarm, R.id.id_known);
		assertTrue(alarm.isFinishing());
	}

	@Test
	public void loginOnEmuiReportsHuaweiToken() {
		// The EMUI property makes the login store ishuawei "1".
		ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1");
		LoginActivity login = start(LoginActivity.class);
		setText(login, R.id.usernameEdittext, "zhangsan");
		setText(login, R.id.passwordEdittext, "123456");
		click(login, R.id.loginbutton);
		waitFor("login", () -> shadowOf(login).getNextStartedActivity() != null);
		assertEquals("1", prefs().getString("ishuawei", ""));
		start(MainActivity.class);
		waitForCmd("00036");
		// The reported token must be the one kept in the hms_push_stub preferences.
		String token = app().getSharedPreferences("hms_push_stub", Context.MODE_PRIVATE).getString("token", "");
		assertEquals(token, server.last("00036").get("token"));
		assertEquals("1", server.last("00036").get("user_id"));
	}
}
