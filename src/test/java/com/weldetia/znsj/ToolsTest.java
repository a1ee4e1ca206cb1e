package com.weldetia.znsj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.evderen.utils.UpdataService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weldetia.chart.LineChartActivity;
import com.weldetia.chart.LineChartView;
import com.yanzhenjie.permission.PermissionActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Tests of the app's tools: the new-version download, QR scanning of IMEIs, the temperature chart
 * and the push log task.
 */
public class ToolsTest extends AppTestBase {

	private Application application() { return (Application) app(); }

	private MainActivity mainWithDevices() {
		loggedIn();
		MainActivity main = start(MainActivity.class);
		waitFor("device list", () -> main.findViewById(R.id.bluetoothsbutton).getVisibility() == View.VISIBLE);
		return main;
	}

	/** The new-version dialog of a fresh main screen. */
	private AlertDialog versionDialog() {
		// Clears earlier dialogs, so the wait below is met only by a dialog this fresh main screen
		// shows.
		ShadowDialog.reset();
		start(MainActivity.class);
		idleFor(1000);
		waitFor("new version dialog", () -> ShadowDialog.getLatestDialog() != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void newVersionDownloadsAndOpensInstaller() throws Exception {
		loggedIn();
		start(MainActivity.class);
		idleFor(1000);
		waitForCmd("00031");
		// While server.version is unchanged, the version check shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());
		// From here every fresh main screen offers version 2.
		server.version = "2";
		versionDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Declining starts no download service.
		assertNull(shadowOf(application()).getNextStartedService());

		versionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent service = shadowOf(application()).getNextStartedService();
		// The download URL is built from the offered version: base + "/download/znsj_2.apk".
		assertEquals(server.base() + "/download/znsj_2.apk", service.getStringExtra("url"));
		// Robolectric only records started services, so the test runs UpdataService itself with
		// the captured intent to make the download happen.
		Robolectric.buildService(UpdataService.class, service).create().startCommand(0, 1);
		Intent[] install = new Intent[1];
		// A one-slot array lets the lambda keep the intent it polled, because
		// getNextStartedActivity removes it from the queue.
		waitFor("installer", () -> (install[0] = shadowOf(application()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals("znsj_2.apk", apk.getName());
		// The installer is handed the downloaded file, byte for byte what the server serves.
		assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));
	}

	/** A 640x480 NV21 camera frame showing the QR code of the text. */
	private static byte[] frame(String text) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		// NV21 is a full-size Y plane followed by interleaved chroma at half size: 640*480*3/2 =
		// 460800 bytes.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// 128 is neutral chroma; the loop below rewrites only the Y plane.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++) {
				// The 400x400 code is centred: (640-400)/2 = 120 and (480-400)/2 = 40.
				boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
				nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
			}
		return nv21;
	}

	/** Starts the scanner that the activity asked for and shows its camera the code. */
	private void scan(Activity from, String text) throws Exception {
		CaptureActivity capture = next(from, CaptureActivity.class);
		// The field is read by name, so renaming it in CaptureActivity breaks this only at run
		// time.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		// A blank frame holds no code, so the scanner must stay open; only the real code may
		// finish it.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(text));
		assertTrue(capture.isFinishing());
		idle();
	}

	@Test
	public void qrScanFillsImeiOnRegisterAndAddDevice() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.rigisterbutton);
		RegisterActivity register = next(login, RegisterActivity.class);
		click(register, R.id.id_qr_scan);
		scan(register, "861234567890005");
		assertEquals("861234567890005", text(register, R.id.id_reg_imei));

		MainActivity main = mainWithDevices();
		click(main, R.id.stb);
		click(main, R.id.addButton);
		// one tap asks for the camera; a denial opens nothing, a grant opens the scanner
		for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
			click(main, R.id.qrscan);
			PermissionActivity ask = next(main, PermissionActivity.class);
			// The grant or denial comes from the platform permission request that
			// PermissionActivity starts.
			assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(ask).getNextStartedActivity().getAction());
			ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
			assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
			// The grant is recorded before the result is delivered, so checks made while handling
			// it see the camera allowed.
			if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
			ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
			idle();
			assertTrue(ask.isFinishing());
			// Peek rather than take: after the grant the scanner intent must stay queued for
			// scan() below.
			assertEquals(answer == PackageManager.PERMISSION_GRANTED, shadowOf(main).peekNextStartedActivity() != null);
		}
		scan(main, "861234567890006");
		assertEquals("861234567890006", text(main, R.id.id_stb_imei));
	}

	@Test
	public void temperatureButtonOpensChartOfCurrentDevice() throws Exception {
		MainActivity main = mainWithDevices();
		click(main, R.id.main_button_statues);
		waitForCmd("00003");
		click(main, R.id.temperatureview);
		LineChartActivity chart = next(main, LineChartActivity.class);
		LineChartView view = chart.findViewById(R.id.temperature_chart);
		waitFor("readings", () -> !view.getPoints().isEmpty());
		// The chart asks command 00039 for the device selected on the main screen.
		assertEquals("1001", server.last("00039").get("stb_id"));
		assertEquals(server.temperatures.get("1001").size(), view.getPoints().size());
		// The first point's y value is the first reading's temperature.
		assertEquals(Double.parseDouble(server.temperatures.get("1001").get(0).getString("temperature")), view.getPoints().get(0)[1], 0.001);
		assertNull(tip());

		// Device 1002 has no readings, so a tip shows instead of points.
		chart = start(LineChartActivity.class, new Intent(app(), LineChartActivity.class).putExtra("stb_id", "1002"));
		waitFor("no readings tip", () -> string(R.string.no_temperature).equals(tip()));
	}

	/** Runs the push log uploader's queue until no task is left: a worker seen ended has posted its step, so the looper is checked after the workers. */
	private void drain() {
		waitFor("push log tasks", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MiPushLog") && t.isAlive())
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void pushLogTaskCollectsFilesInRangeAndQueuesUpload() throws Exception {
		File logs = new File(app().getExternalFilesDir(null), "MiPushLog"), cache = new File(logs.getParentFile(), ".logcache");
		logs.mkdirs();
		long now = System.currentTimeMillis(), day = 86400000L;
		List<String> inRange = new ArrayList<>();
		// Files are 10, 1 and 2 days old; only 1 and 2 fall in the five-day windows below, and the
		// zip is expected to list them in that order.
		for (int age : new int[]{10, 1, 2}) {
			File f = new File(logs, "log" + age + ".txt");
			Files.write(f.toPath(), ("push log " + age).getBytes());
			f.setLastModified(now - age * day);
			if (age < 5) inRange.add(f.getName());
		}
		com.xiaomi.push.log.b uploader = new com.xiaomi.push.log.b(app());

		// With storage unmounted, no cache directory may be made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		uploader.a("app", "server", new Date(now - 5 * day), new Date(now), 10, false);
		drain();
		assertFalse(cache.exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A window from 50 to 20 days ago holds no file, so nothing is logged.
		uploader.a("app", "server", new Date(now - 50 * day), new Date(now - 20 * day), 10, false);
		drain();
		assertTrue(ShadowLog.getLogsForTag("MiPushLog").isEmpty());

		uploader.a("app", "server", new Date(now - 5 * day), new Date(now), 10, false);
		drain();
		File zip = new File(cache, "log.zip");
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> names.add(e.getName()));
		}
		assertEquals(inRange, names);
		// A single log line is expected, naming the zip.
		assertEquals(1, ShadowLog.getLogsForTag("MiPushLog").size());
		assertTrue(ShadowLog.getLogsForTag("MiPushLog").get(0).msg.contains(zip.getPath()));
	}
}
