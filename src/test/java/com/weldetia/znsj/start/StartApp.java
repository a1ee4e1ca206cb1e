package com.weldetia.znsj.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evderen.utils.Globle;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * The start (not part of the test suite): runs the app as Android would, the manifest's application and then
 * LauncherScreen, against the server stand-in on 127.0.0.1, lets the splash pass and saves a screenshot of the
 * MainActivity it opens as target/main-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		// The API URLs point at the local server before any activity starts, so every request
		// reaches it.
		Globle.MobileApi = server.base() + "/service/api.do?";
		Globle.smsurl = server.base() + "/service/smsapi.do?mobile=";
		Activity splash = Robolectric.buildActivity(LauncherScreen.class).setup().get();
		// Two seconds of looper time let the splash start its next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Robolectric only records started activities, so the one the splash asked for is built
		// from the intent's class name.
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Looper time alternates with real sleeps so replies that worker threads post back are
		// handled: 20 rounds give 2 s of looper time.
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); }
		View root = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog has its own window, outside the activity's decor view, so it is drawn centred
		// over the shot.
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of " + main.getClass().getSimpleName() + ": target/main-screen.png (server " + server.base() + ")");
		server.stop();
	}
}
