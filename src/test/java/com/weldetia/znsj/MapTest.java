package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Text;
import com.evderen.utils.Globle;
import com.evderen.utils.Gps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tests of the live track, the trail playback, the map of all devices and the navigation to the
 * car.
 */
public class MapTest extends AppTestBase {

	private MainActivity main(int device) {
		loggedIn();
		// This is an index into the logged-in user's device list. Index 0 is 1001 and index 2 is
		// 1003.
		prefs().edit().putInt("currentstbindex", device).commit();
		MainActivity main = start(MainActivity.class);
		waitFor("the device list", () -> !text(main, R.id.stb_name_textview).isEmpty());
		return main;
	}

	private AMap map(Activity a) { return ((MapView) a.findViewById(R.id.map)).getMap(); }

	private JSONObject device(String id) { return server.devices.get(id); }

	private LatLng at(JSONObject o) throws Exception { return new LatLng(o.getDouble("latitude"), o.getDouble("longitude")); }

	private void assertAt(LatLng want, LatLng got) {
		// A tolerance of 1e-5 degrees is about 1.1 m of latitude.
		assertEquals(want.latitude, got.latitude, 1e-5);
		assertEquals(want.longitude, got.longitude, 1e-5);
	}

	private int icon(Marker m) { return m.getIcon().getResourceId(); }

	private String window(Marker m, int id) { return ((TextView) m.getInfoWindowView().findViewById(id)).getText().toString(); }

	private int level(Marker m) {
		// The signal level is the resource the signal icon was created from.
		return shadowOf(((ImageView) m.getInfoWindowView().findViewById(R.id.id_gsm_num)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void liveTrackShowsTheDeviceAndFollowsIt() throws Exception {
		MainActivity main = main(0);
		List<JSONObject> track = server.tracks.get("1001");
		// The live track shows points added after it opens, so the first one shown is at index
		// seeded.
		int seeded = track.size();
		click(main, R.id.id_track);
		AMap map = map(main);
		waitFor("the marker", () -> !map.getMapScreenMarkers().isEmpty());
		idle();
		LatLng first = at(track.get(seeded));
		assertEquals(1, map.getMapScreenMarkers().size());
		Marker m = map.getMapScreenMarkers().get(0);
		assertAt(first, m.getPosition());
		assertEquals(R.mipmap.ico_stb_online_active, icon(m));
		assertEquals("我的电动车", window(m, R.id.id_stb_name));
		// The report time is shown as MM-dd HH:mm:ss, without the year.
		assertTrue(window(m, R.id.id_reporttime).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("9", window(m, R.id.id_site_num));
		assertEquals(R.mipmap.fragment_state_sim_level5, level(m));
		// Showing the window again must not reset the level icon.
		m.showInfoWindow(); // shown again, as when the marker is tapped
		assertEquals(R.mipmap.fragment_state_sim_level5, level(m));
		// The address is the coordinates with five decimals. Locale.US keeps the decimal point a
		// dot.
		assertEquals(String.format(Locale.US, "位置 %.5f,%.5f", first.latitude, first.longitude), text(main, R.id.id_address));

		// The route is drawn once a second point arrives. Marker and camera then move to that
		// point.
		waitFor("the route", () -> !map.getPolylines().isEmpty());
		LatLng second = at(track.get(seeded + 1));
		assertAt(second, m.getPosition());
		assertAt(second, map.getCameraPosition().target);
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		assertEquals(2, route.size());
		assertAt(first, route.get(0));
		assertAt(second, route.get(1));
	}

	@Test
	public void liveTrackIconFollowsTheState() throws Exception {
		MainActivity main = main(2);
		click(main, R.id.id_track);
		List<Marker> markers = map(main).getMapScreenMarkers();
		waitFor("the marker", () -> !markers.isEmpty());
		Marker m = markers.get(0);
		assertEquals(R.mipmap.ico_stb_offline, icon(m));
		assertEquals(R.mipmap.fragment_state_sim_level2, level(m));
		// The icon follows the state on a later refresh, not just on open.
		device("1003").put("ago", 30).put("issleep", "1");
		waitFor("the sleeping icon", () -> icon(m) == R.mipmap.ico_stb_online);
	}

	/**
	 * The pickers have no seconds, so times are compared to the minute. The requests add ":00".
	 */
	private static final SimpleDateFormat MINUTE = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/** Opens the date-time picker from a field of the trail page and chooses the time. */
	private void pick(Activity a, int field, Date when) {
		click(a, field);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's custom view holds a ScrollView, then a LinearLayout with the DatePicker
		// first and the TimePicker second.
		LinearLayout box = (LinearLayout) ((ScrollView) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
		Calendar c = Calendar.getInstance();
		c.setTime(when);
		((DatePicker) box.getChildAt(0)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		((TimePicker) box.getChildAt(1)).setHour(c.get(Calendar.HOUR_OF_DAY));
		((TimePicker) box.getChildAt(1)).setMinute(c.get(Calendar.MINUTE));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(MINUTE.format(when), text(a, field));
	}

	private long count(String cmd) { return server.requests.stream().filter(r -> cmd.equals(r.get("CmdId"))).count(); }

	@Test
	public void trailPlaysBackTheChosenRange() throws Exception {
		MainActivity main = main(0);
		click(main, R.id.id_trail);
		AMap map = map(main);
		double lat = device("1001").getDouble("latitude");
		waitFor("the camera at the device", () -> Math.abs(map.getCameraPosition().target.latitude - lat) < 1e-6);
		assertAt(at(device("1001")), map.getCameraPosition().target);
		long now = System.currentTimeMillis();
		// The range is one hour long and ends an hour ago.
		Date from = new Date(now - 2 * 3600000L), to = new Date(now - 3600000L);
		pick(main, R.id.id_start_time, from);
		pick(main, R.id.id_end_time, to);
		click(main, R.id.id_search);
		// Search stays disabled while pages load. It comes back after the empty page that ends the
		// paging.
		assertFalse(main.findViewById(R.id.id_search).isEnabled());
		waitFor("the empty page", () -> main.findViewById(R.id.id_search).isEnabled());

		List<JSONObject> want = new ArrayList<>();
		String lo = MINUTE.format(from) + ":00", hi = MINUTE.format(to) + ":00";
		// Both ends are inclusive. String order matches time order because gpstime has the fixed
		// width yyyy-MM-dd HH:mm:ss.
		for (JSONObject p : server.tracks.get("1001"))
			if (p.getString("gpstime").compareTo(lo) >= 0 && p.getString("gpstime").compareTo(hi) <= 0) want.add(p);
		List<Map<String, String>> pages = new ArrayList<>();
		for (Map<String, String> r : server.requests) if ("00044".equals(r.get("CmdId"))) pages.add(r);
		// Each page starts after the gpstime of the last point received, and pages hold 50 points,
		// so page 2 starts at index 49. Paging ends only on an empty page: the third request, from
		// the last point, gets nothing.
		assertEquals(3, pages.size());
		assertEquals(lo, pages.get(0).get("starttime"));
		assertEquals(hi, pages.get(0).get("endtime"));
		assertEquals("", pages.get(0).get("currenttime"));
		assertEquals(want.get(49).getString("gpstime"), pages.get(1).get("currenttime"));
		assertEquals(want.get(want.size() - 1).getString("gpstime"), pages.get(2).get("currenttime"));
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		assertEquals(want.size(), route.size());
		assertAt(at(want.get(0)), route.get(0));
		assertAt(at(want.get(want.size() - 1)), route.get(want.size() - 1));

		// Playback runs at about 6 points a second. For example, 90 points wait 90 / 6 * 1000 +
		// 500 = 15500 ms.
		idleFor(want.size() / 6 * 1000 + 500);
		JSONObject end = want.get(want.size() - 1);
		Marker window = null;
		for (Marker m : map.getMapScreenMarkers()) if (m.isInfoWindowShown()) window = m;
		assertAt(at(end), window.getPosition());
		assertEquals("我的电动车", window(window, R.id.id_stb_name));
		// substring(5, 19) drops "yyyy-" and keeps MM-dd HH:mm:ss.
		assertEquals(end.getString("gpstime").substring(5, 19), window(window, R.id.id_reporttime));
	}

	@Test
	public void trailRefusesLongRangesAndTellsOfEmptyOnes() throws Exception {
		MainActivity main = main(0);
		click(main, R.id.id_trail);
		long now = System.currentTimeMillis();
		// A 25 h range is refused at once with a tip, and search stays enabled.
		pick(main, R.id.id_start_time, new Date(now - 25 * 3600000L));
		click(main, R.id.id_search);
		assertEquals(string(R.string.timetoolong), tip());
		assertTrue(main.findViewById(R.id.id_search).isEnabled());

		// a range with points, then, while that plays back, one without: the old line goes and its playback stops
		pick(main, R.id.id_start_time, new Date(now - 2 * 3600000L));
		click(main, R.id.id_search);
		waitFor("the first playback", () -> main.findViewById(R.id.id_search).isEnabled());
		idleFor(1000);
		// An empty range must cost exactly one more page request.
		long pages = count("00044");
		pick(main, R.id.id_start_time, new Date(now - 10 * 3600000L));
		pick(main, R.id.id_end_time, new Date(now - 9 * 3600000L));
		click(main, R.id.id_search);
		waitFor("the no-trace tip", () -> string(R.string.notraces).equals(tip()));
		assertTrue(main.findViewById(R.id.id_search).isEnabled());
		assertTrue(map(main).getPolylines().isEmpty());
		assertEquals(pages + 1, count("00044"));
		// If the markers do not move for 3 s, the playback has stopped.
		List<LatLng> stopped = positions(map(main));
		idleFor(3000);
		assertEquals(stopped, positions(map(main)));
	}

	private List<LatLng> positions(AMap map) {
		List<LatLng> l = new ArrayList<>();
		for (Marker m : map.getMapScreenMarkers()) l.add(m.getPosition());
		return l;
	}

	@Test
	public void allDevicesOnOneMap() throws Exception {
		MainActivity main = main(0);
		click(main, R.id.stb);
		// The map of all devices uses the device list, so its reply must be in first.
		waitFor("the device list's reply (its wait dialog closes)", () -> tip() == null);
		device("1003").remove("ago"); // no report time: shown offline
		click(main, R.id.mapbutton);
		AMap map = map(main);
		waitFor("the markers", () -> !map.getTexts().isEmpty());
		// Markers are in list order. 1001 is the selected device, so its icon is the active one.
		String[] ids = {"1001", "1002", "1003"};
		int[] icons = {R.mipmap.ico_stb_online_active, R.mipmap.ico_stb_online, R.mipmap.ico_stb_offline};
		assertEquals(3, map.getMapScreenMarkers().size());
		assertEquals(3, map.getTexts().size());
		MapView view = main.findViewById(R.id.map);
		for (int i = 0; i < 3; i++) {
			Marker m = map.getMapScreenMarkers().get(i);
			Text t = map.getTexts().get(i);
			assertAt(at(device(ids[i])), m.getPosition());
			assertEquals(icons[i], icon(m));
			assertEquals(device(ids[i]).getString("stb_name"), t.getText());
			assertAt(m.getPosition(), t.getPosition());
			Point p = map.getProjection().toScreenLocation(m.getPosition());
			// The camera fits every marker inside the map view.
			assertTrue(p.x >= 0 && p.x <= view.getWidth() && p.y >= 0 && p.y <= view.getHeight());
		}
		assertTrue(map.getCameraPosition().zoom > 10);
	}

	@Test
	public void findCarNavigatesWithTheAMapApp() throws Exception {
		MainActivity main = main(0);
		click(main, R.id.id_find_car);
		// Without the AMap app installed, only a tip is shown.
		assertEquals(string(R.string.installbaidumap), tip());

		PackageInfo amap = new PackageInfo();
		amap.packageName = "com.autonavi.minimap";
		shadowOf(main.getPackageManager()).installPackage(amap);
		click(main, R.id.id_find_car);
		waitFor("the navigation", () -> shadowOf(main).peekNextStartedActivity() != null);
		List<JSONObject> t = server.tracks.get("1001");
		// Navigation goes to the second-to-last track point, passed through Globle.getGaodeOffset.
		JSONObject pre = t.get(t.size() - 2);
		Gps g = Globle.getGaodeOffset(pre.getDouble("latitude"), pre.getDouble("longitude"));
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals("com.autonavi.minimap", i.getPackage());
		Uri u = i.getData();
		assertEquals("androidamap", u.getScheme());
		assertEquals(String.valueOf(g.getWgLat()), u.getQueryParameter("lat"));
		assertEquals(String.valueOf(g.getWgLon()), u.getQueryParameter("lon"));
		// Only the click with the app installed sends 00018.
		assertEquals(1, count("00018"));
	}
}
