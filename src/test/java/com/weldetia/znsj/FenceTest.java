package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.weldetia.znsj.fragments.FragmentFences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tests of the fences page: listing, deleting and showing a fence, drawing and saving a new one,
 * and the tips shown when the server refuses.
 */
public class FenceTest extends AppTestBase {

	/**
	 * The page is opened only after the device name is filled, which means the device list has
	 * arrived. The server starts with two fences.
	 */
	private MainActivity fences() {
		loggedIn();
		MainActivity main = start(MainActivity.class);
		waitFor("the device list", () -> !text(main, R.id.stb_name_textview).isEmpty());
		click(main, R.id.id_fences);
		listed(main, 2);
		return main;
	}

	/** Waits until the fences list holds this many rows and is laid out. */
	private void listed(MainActivity main, int rows) {
		// The list view does not exist until the fences page is shown, so it is looked up before
		// its adapter is read.
		waitFor(rows + " fences", () -> main.findViewById(R.id.listView) != null
				&& ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount() == rows);
		// The rows are laid out after the adapter count changes. names() reads the child views, so
		// it needs this pause.
		idleFor(50);
	}

	private List<String> names(MainActivity main) {
		ListView list = main.findViewById(R.id.listView);
		List<String> names = new ArrayList<>();
		// Only the laid-out children are read, so any row scrolled out of view would be missing.
		for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.id_fence_name)).getText().toString());
		return names;
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void deleteRow(MainActivity main, int row) {
		ListView list = main.findViewById(R.id.listView);
		// The delete icon opens a confirmation dialog. confirm() presses its positive button.
		list.getChildAt(row).findViewById(R.id.id_fend_delete).performClick();
		idle();
		confirm();
	}

	private AMap map(MainActivity main) { return ((MapView) main.findViewById(R.id.map)).getMap(); }

	/** Taps the map at a screen point and returns where on the map that is. */
	private LatLng tap(MainActivity main, int x, int y) {
		MapView v = main.findViewById(R.id.map);
		// The point is projected before the touch is dispatched, so the returned LatLng is exactly
		// where the map places the tap.
		LatLng p = v.getMap().getProjection().fromScreenLocation(new Point(x, y));
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, make a tap rather than a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		return p;
	}

	@Test
	public void fencesAreListedShownAndDeleted() throws Exception {
		MainActivity main = fences();
		assertEquals(List.of("家", "公司"), names(main));
		deleteRow(main, 1);
		listed(main, 1);
		// Command 00017 is the delete. Row 1 is fence id 2.
		assertEquals("2", server.last("00017").get("fence_id"));
		assertEquals("1001", server.last("00017").get("stb_id"));
		assertEquals("1", server.last("00017").get("user_id"));
		assertEquals(List.of("家"), names(main));

		ListView list = main.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idleFor(100);
		// Opening a fence leaves the page, and FragmentFences is no longer registered on the bus.
		assertFalse(onBus(FragmentFences.class));
		List<LatLng> fence = map(main).getPolygons().get(0).getPoints();
		assertEquals(4, fence.size());
		assertEquals(30.27, fence.get(0).latitude, 1e-9);
		assertEquals(120.15, fence.get(0).longitude, 1e-9);
		assertEquals(30.28, fence.get(2).latitude, 1e-9);
		// A shown fence cannot be edited, so the create and redraw buttons are hidden.
		assertEquals(View.GONE, main.findViewById(R.id.id_createfence_button).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.id_redrawfence_button).getVisibility());
	}

	@Test
	public void fenceIsDrawnAndSaved() throws Exception {
		MainActivity main = fences();
		click(main, R.id.addButton);
		AMap map = map(main);
		// The drawing page starts with only the device marker.
		waitFor("the device marker", () -> map.getMapScreenMarkers().size() == 1);
		JSONObject d = server.devices.get("1001");
		assertEquals(d.getDouble("latitude"), map.getMapScreenMarkers().get(0).getPosition().latitude, 1e-6);
		assertEquals(R.mipmap.ico_stb_online_active, map.getMapScreenMarkers().get(0).getIcon().getResourceId());
		View create = main.findViewById(R.id.id_createfence_button);
		LatLng a = tap(main, 100, 100), b = tap(main, 300, 120);
		// Two points are not an area. Nothing is drawn and saving stays disabled until the third
		// tap.
		assertFalse(create.isEnabled());
		assertTrue(map.getPolygons().isEmpty());
		LatLng c = tap(main, 200, 300);
		assertTrue(create.isEnabled());
		// There is one marker per tapped point plus the device marker: 3 + 1 = 4.
		assertEquals(4, map.getMapScreenMarkers().size());
		assertEquals(List.of(a, b, c), map.getPolygons().get(0).getPoints());

		click(main, R.id.id_createfence_button);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("A&B 学校");
		confirm();
		listed(main, 3);
		// Points are sent as "lon,lat" pairs, longitude first, all joined by commas.
		assertEquals(a.longitude + "," + a.latitude + "," + b.longitude + "," + b.latitude + "," + c.longitude + "," + c.latitude,
				server.last("00016").get("latlngstr"));
		assertEquals("A&B 学校", server.last("00016").get("fence_name"));
		assertEquals(List.of("家", "公司", "A&B 学校"), names(main));
	}

	@Test
	public void redrawStartsOverAndFailuresShowTips() throws Exception {
		MainActivity main = fences();
		// The second fence is removed on the server but still listed, so deleting it there fails.
		server.fences.remove(1);
		deleteRow(main, 1);
		waitFor("the delete failure tip", () -> string(R.string.fencedeleteerror).equals(tip()));

		click(main, R.id.addButton);
		AMap map = map(main);
		waitFor("the device marker", () -> map.getMapScreenMarkers().size() == 1);
		// The taps land at (100,100), (190,150) and (280,100).
		for (int i = 0; i < 3; i++) tap(main, 100 + 90 * i, 100 + 50 * (i % 2));
		click(main, R.id.id_redrawfence_button);
		// Redraw clears the polygon and all markers, then puts the device marker back.
		assertTrue(map.getPolygons().isEmpty());
		waitFor("the device marker again", () -> map.getMapScreenMarkers().size() == 1);
		assertFalse(main.findViewById(R.id.id_createfence_button).isEnabled());

		for (int i = 0; i < 3; i++) tap(main, 100 + 90 * i, 100 + 50 * (i % 2));
		click(main, R.id.id_createfence_button);
		// Without its device the save is refused. Only the one fence left after the earlier
		// removal remains.
		server.devices.remove("1001");
		confirm();
		waitFor("the save failure tip", () -> string(R.string.commitfail).equals(tip()));
		assertEquals(1, server.fences.size());
	}
}
