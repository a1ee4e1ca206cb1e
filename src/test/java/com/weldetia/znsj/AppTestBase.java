package com.weldetia.znsj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evderen.utils.Globle;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.simple.eventbus.EventBus;

import server.StandInServer;

/** Shared set-up: the server stand-in on 127.0.0.1, the app pointed at it, and a clean event bus after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		// Both URLs are set before any screen starts, because setup() in start() can send a first
		// request straight away.
		Globle.MobileApi = server.base() + "/service/api.do?";
		Globle.smsurl = server.base() + "/service/smsapi.do?mobile=";
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> c : controllers) {
			// Screens are paused, stopped and destroyed before the bus is cleared, so they
			// unregister and stop their work. An exception from one screen is ignored so the
			// others and the server still get torn down.
			try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
		}
		EventBus.getDefault().unregister(RuntimeEnvironment.getApplication());
		// This clears every subscription by reflection while holding the bus's monitor. Otherwise
		// a screen that never unregistered would receive the next test's events.
		Field subs = EventBus.class.getDeclaredField("subs");
		subs.setAccessible(true);
		synchronized (EventBus.getDefault()) { ((List<?>) subs.get(EventBus.getDefault())).clear(); }
		server.stop();
	}

	protected Context app() { return RuntimeEnvironment.getApplication(); }

	/** Whether something of this type still takes events from the bus (a screen that was left must not). */
	protected boolean onBus(Class<?> type) throws Exception {
		// Each entry in the bus's private "subs" list keeps the registered object in its "target"
		// field.
		Field subs = EventBus.class.getDeclaredField("subs");
		subs.setAccessible(true);
		for (Object s : (List<?>) subs.get(EventBus.getDefault())) {
			Field target = s.getClass().getDeclaredField("target");
			target.setAccessible(true);
			if (type.isInstance(target.get(s))) return true;
		}
		return false;
	}

	protected SharedPreferences prefs() { return app().getSharedPreferences("com.evderen.znsj", Context.MODE_PRIVATE); }

	/** Stores what a login by user 1 (zhangsan / 123456) stores, and skips the first-launch dialog. */
	protected void loggedIn() {
		prefs().edit().putString("user_id", "1").putString("username", "zhangsan").putString("password", "123456")
				.putBoolean("first_alarm", true).commit();
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.add(c);
		return c.get();
	}

	protected <T extends Activity> T start(Class<T> type) { return start(type, new Intent(app(), type)); }

	/** Destroys an activity that start() set up, as Android does after it finishes. */
	protected void destroy(Activity a) {
		// destroy() returns non-null, so the condition holds only for the matching controller.
		// Only that one is torn down, and it is dropped so tearDown does not destroy it a second
		// time.
		controllers.removeIf(c -> c.get() == a && c.pause().stop().destroy() != null);
	}

	/** Starts the activity that the given one asked for last. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity also takes the intent off the queue, so each started screen can
		// be followed only once.
		assertTrue("expected " + type.getSimpleName() + " to start", i != null && type.getName().equals(i.getComponent().getClassName()));
		return start(type, i);
	}

	protected void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	protected void idleFor(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

	/** Runs the main looper until the condition holds (replies come from the server on worker threads). */
	protected void waitFor(String what, BooleanSupplier cond) { waitFor(what, 8000, cond); }

	protected void waitFor(String what, long millis, BooleanSupplier cond) {
		// The deadline uses the wall clock because Robolectric's main looper does not advance by
		// itself.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (cond.getAsBoolean()) return;
			// The condition is checked at least once, after an idle, even when millis is 0.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Waits until the server has had this many requests of the command and their replies are delivered. */
	protected void waitForCmd(String cmdId, int count) { waitForCmd(cmdId, count, 8000); }

	protected void waitForCmd(String cmdId, int count, long millis) {
		// A count alone is not enough, because the reply is handled on threads named "FinalHttp".
		// The wait ends only once none is alive, and the final idle delivers what they posted.
		waitFor("CmdId " + cmdId, millis, () -> server.requests.stream().filter(r -> cmdId.equals(r.get("CmdId"))).count() >= count
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && "FinalHttp".equals(t.getName())));
		idle();
	}

	protected void waitForCmd(String cmdId) { waitForCmd(cmdId, 1); }

	/** The text of the newest tip or wait dialog (LoadingDialog), or null. */
	protected String tip() {
		Dialog d = ShadowDialog.getLatestDialog();
		// This sees only the newest dialog, so an older dialog that is still showing is ignored.
		if (d == null || !d.isShowing()) return null;
		TextView t = d.findViewById(R.id.tips_loading_msg);
		return t == null ? null : t.getText().toString();
	}

	protected String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	protected void setText(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

	protected void click(Activity a, int id) {
		View v = a.findViewById(id);
		// This fails with the view's resource name rather than a NullPointerException. The idle
		// afterwards runs whatever the click posted.
		assertTrue("no view " + a.getResources().getResourceEntryName(id), v != null);
		v.performClick();
		idle();
	}

	protected String string(int id) { return app().getString(id); }
}
