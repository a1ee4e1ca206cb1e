// Stand-in for the app's own server (not reachable from here): a small HTTP server on 127.0.0.1 that answers
// /service/api.do?CmdId=... and /service/smsapi.do?mobile=... from state seeded by server/seed.json, and serves
// the update file that APK_URL names. Seed times are relative to the server's start.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
	static final String[] ALARM_NAMES = {"断电报警", "电压报警", "SOS报警", "防盗报警", "超速报警", "", "", "震动报警", "电子围栏报警", "电子围栏报警", "电门锁开启报警"};
	static final String LIST_FIELDS = "stb_id,stb_name,stb_card,stb_imei,stb_type,reporttime,issleep,sitenum,gpsnum,latitude,longitude";
	static final String STATE = "speed,stb_type,gsmnum,sitenum,battary_per,mileage,today_mileage,stb_gear,break_error,machinery_error,hold_error,ctl_error,stb485_error,guard_state,stb_engin,bluetooth_mac,stb_name";
	static final String SETTINGS = "overspeed,shakealarm,overspeedalarm,cutoffalarm,ecalarm,cutoil,cutele,acc_alarm,battary_levels,shakelevel";
	/** "CmdId param setting": the setting commands and the device field each one stores. */
	static final String[] SETTERS = {"00021 overspeed overspeed", "00022 v battary_levels", "00023 shake shakealarm", "00024 over overspeedalarm",
			"00025 cutoffalarm cutoffalarm", "00026 fencealarm ecalarm", "00033 accalarm acc_alarm", "00034 shakelevel shakelevel"};
	/** "type field value": what 00004 changes on the device. */
	static final String[] EFFECTS = {"12 guard_state 0", "15 guard_state 1", "11 stb_engin 1", "16 stb_engin 0", "14 machinery_error 0"};
	public static final int ALARM_PAGE = 10, TRAIL_PAGE = 50;

	public final long startMillis = System.currentTimeMillis();
	/** Users by user_id (user_id, username, password as md5 hex, u_name, phone, token, hms_token). */
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	/** Devices by stb_id: the protocol's fields plus user_id ("" = unbound), ago (seconds since the last report),
	 * dlat/dlon (step per move) and the settings 00019 shows. */
	public final Map<String, JSONObject> devices = new LinkedHashMap<>();
	/** Track points (latitude, longitude, gpstime, sitenum, gsmnum) and temperature readings by stb_id, oldest first. */
	public final Map<String, List<JSONObject>> tracks = new HashMap<>(), temperatures = new HashMap<>();
	public final List<JSONObject> fences = new ArrayList<>(), alarms = new ArrayList<>(), notifications = new ArrayList<>();
	/** The last SMS code sent to each mobile number. */
	public final Map<String, String> smsCodes = new HashMap<>();
	/** Every request's decoded parameters, in arrival order. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
	public volatile String version;
	/** The bytes served for any /download/....apk. */
	public final byte[] apk = new byte[20000];
	private final Map<String, Long> smsSent = new HashMap<>();
	private final Random random = new Random();
	private HttpServer http;
	private int nextFence;

	StandInServer() throws IOException {
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + 7);
		try {
			load(seed());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public static StandInServer start() throws IOException {
		StandInServer s = new StandInServer();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Server stand-in at " + start().base());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String base() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	/** The parameters of the last request with this CmdId, or null. */
	public Map<String, String> last(String cmdId) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--)
				if (cmdId.equals(requests.get(i).get("CmdId"))) return requests.get(i);
		}
		return null;
	}

	private static JSONObject seed() throws IOException, JSONException {
		InputStream in = StandInServer.class.getResourceAsStream("/server/seed.json");
		if (in == null) in = new FileInputStream("stubs/server/server/seed.json");
		try (InputStream s = in) {
			return new JSONObject(new String(s.readAllBytes(), UTF_8));
		}
	}

	private void load(JSONObject s) throws JSONException {
		version = s.getString("version");
		JSONArray a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) users.put(a.getJSONObject(i).getString("user_id"), a.getJSONObject(i));
		JSONObject def = s.getJSONObject("defaults");
		a = s.getJSONArray("devices");
		for (int i = 0; i < a.length(); i++) {
			JSONObject d = a.getJSONObject(i);
			for (Iterator<String> k = def.keys(); k.hasNext(); ) {
				String key = k.next();
				if (!d.has(key)) d.put(key, def.get(key));
			}
			String id = d.getString("stb_id");
			devices.put(id, d);
			// the trail: one point a minute for "trail" minutes, ending at the device's position and last report
			List<JSONObject> pts = new ArrayList<>();
			int n = d.optInt("trail");
			long end = startMillis - d.getLong("ago") * 1000;
			for (int j = n; n > 0 && j >= 0; j--)
				pts.add(point(d, d.getDouble("latitude") - j * d.optDouble("dlat", 0) + 0.0004 * Math.sin(j / 8.0),
						d.getDouble("longitude") - j * d.optDouble("dlon", 0), end - j * 60000L));
			tracks.put(id, pts);
			// temperature readings: [count, minutes apart, base]
			List<JSONObject> temps = new ArrayList<>();
			JSONArray t = d.optJSONArray("temps");
			for (int j = t == null ? -1 : t.getInt(0) - 1; j >= 0; j--)
				temps.add(new JSONObject().put("gpstime", fmt(startMillis - j * t.getLong(1) * 60000))
						.put("temperature", String.format(Locale.US, "%.1f", t.getDouble(2) + (j % 6) * 0.5 - 1)));
			temperatures.put(id, temps);
		}
		a = s.getJSONArray("fences");
		for (int i = 0; i < a.length(); i++) {
			fences.add(a.getJSONObject(i));
			nextFence = Math.max(nextFence, a.getJSONObject(i).getInt("id"));
		}
		// alarms: "count" of them for the device, "every" minutes apart, the newest a minute before the start
		a = s.getJSONArray("alarms");
		for (int i = 0; i < a.length(); i++) {
			JSONObject g = a.getJSONObject(i);
			String[] types = g.getString("types").split(",");
			for (int j = 0; j < g.getInt("count"); j++)
				alarms.add(new JSONObject().put("stb_id", g.getString("stb_id")).put("alarm_type", types[j % types.length])
						.put("alarm_id", String.valueOf(startMillis / 1000 - 60 - j * g.getLong("every") * 60)));
		}
		a = s.getJSONArray("notifications");
		for (int i = 0; i < a.length(); i++)
			notifications.add(a.getJSONObject(i).put("sendtime", fmt(startMillis - a.getJSONObject(i).getLong("ago") * 60000)));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			requests.add(q);
			String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
			byte[] body;
			if (path.endsWith("/service/api.do")) {
				body = answer(q).toString().getBytes(UTF_8);
			} else if (path.endsWith("/service/smsapi.do")) {
				body = sms(q.getOrDefault("mobile", "")).getBytes(UTF_8);
				type = "text/plain; charset=utf-8";
			} else if (path.startsWith("/download/") && path.endsWith(".apk")) {
				body = apk;
				type = "application/vnd.android.package-archive";
			} else {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null) for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			if (!p.isEmpty()) m.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String fmt(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	static String f6(double v) {
		return String.format(Locale.US, "%.6f", v);
	}

	/** Answers the SMS gateway: seconds since the last code to this number (within 120 s), else "0" and a new code. */
	synchronized String sms(String mobile) {
		long now = System.currentTimeMillis();
		Long sent = smsSent.get(mobile);
		if (sent != null && now - sent < 120000) return String.valueOf((now - sent) / 1000);
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, code);
		smsSent.put(mobile, now);
		System.out.println("[server stand-in] SMS code for " + mobile + ": " + code);
		return "0";
	}

	static JSONObject find(Collection<JSONObject> c, String key, String value) {
		for (JSONObject o : c) if (o.optString(key).equals(value)) return o;
		return null;
	}

	JSONObject point(JSONObject d, double lat, double lon, long millis) throws JSONException {
		return new JSONObject().put("latitude", f6(lat)).put("longitude", f6(lon)).put("gpstime", fmt(millis))
				.put("sitenum", d.optString("sitenum")).put("gsmnum", d.optString("gsmnum"));
	}

	/** Copies the listed fields of o into r; reporttime, gpstime, gpsnum and pre* are computed. */
	JSONObject pick(JSONObject r, JSONObject o, String keys) throws JSONException {
		List<JSONObject> t = tracks.getOrDefault(o.optString("stb_id"), Collections.emptyList());
		for (String k : keys.split(",")) {
			Object v = o.optString(k);
			if (k.equals("gpsnum")) v = o.optString("gsmnum");
			else if (o.has("ago") && (k.equals("reporttime") || k.equals("gpstime"))) v = fmt(System.currentTimeMillis() - o.getLong("ago") * 1000);
			else if (k.startsWith("pre")) v = (t.size() > 1 ? t.get(t.size() - 2) : o).optString(k.substring(3));
			r.put(k, v);
		}
		return r;
	}

	synchronized JSONObject answer(Map<String, String> q) throws JSONException {
		String cmd = q.getOrDefault("CmdId", ""), sid = q.get("stb_id"), uid = q.getOrDefault("user_id", "");
		JSONObject r = new JSONObject().put("CmdId", cmd.startsWith("0") ? "1" + cmd.substring(1) : cmd);
		JSONObject d = devices.get(sid), u = users.get(uid), x;
		JSONArray list = new JSONArray();
		String res = "1", mobile = q.getOrDefault("mobile", "");
		if (sid != null && d == null) return r.put("res", "0");
		switch (cmd) {
		case "00001":
			u = find(users.values(), "username", q.get("username"));
			if (u != null && u.getString("password").equals(q.get("password"))) r.put("user_id", u.getString("user_id"));
			else res = "0";
			break;
		case "00002":
			for (JSONObject o : devices.values())
				if (!uid.isEmpty() && o.getString("user_id").equals(uid)) list.put(pick(new JSONObject(), o, LIST_FIELDS));
			return r.put("list", list);
		case "00003": pick(r, d, STATE); break;
		case "00004":
			for (String e : EFFECTS) {
				String[] f = e.split(" ");
				if (f[0].equals(q.get("type"))) d.put(f[1], f[2]);
			}
			break;
		case "00005": pick(r, d, "hold_error,break_error,machinery_error,lesspress_error,ctl_error"); break;
		case "00006":
			x = find(devices.values(), "stb_imei", q.get("stb_imei"));
			if (x == null) res = "0";
			else if (!x.getString("user_id").isEmpty()) res = "2";
			else if (u == null) res = "3";
			else {
				x.put("user_id", uid).put("stb_name", q.getOrDefault("stb_name", "")).put("stb_carnum", q.getOrDefault("stb_carnum", ""));
				res = "4";
			}
			break;
		case "00008":
			if (u == null) res = "0";
			else pick(r, u, "u_name,username,phone");
			break;
		case "00009":
			if (u != null && u.getString("password").equals(q.get("prepassword"))) u.put("password", q.get("password"));
			else res = "0";
			break;
		case "00010":
			x = find(devices.values(), "stb_imei", q.get("stb_imei"));
			if (find(users.values(), "username", q.get("username")) != null) res = "0";
			else if (x == null) res = "2";
			else if (!x.getString("user_id").isEmpty()) res = "4";
			else if (mobile.isEmpty() || !q.getOrDefault("cryp_code", "").equals(smsCodes.get(mobile))) res = "3";
			else {
				int id = 0;
				for (String k : users.keySet()) id = Math.max(id, Integer.parseInt(k));
				String nid = String.valueOf(id + 1);
				users.put(nid, new JSONObject().put("user_id", nid).put("username", q.get("username")).put("password", q.get("password"))
						.put("u_name", q.getOrDefault("u_name", "")).put("phone", mobile));
				x.put("user_id", nid);
				smsCodes.remove(mobile);
			}
			break;
		case "00011":
			u = find(users.values(), "phone", mobile);
			if (u == null) res = "0";
			else if (!q.getOrDefault("cryp_code", "").equals(smsCodes.get(mobile))) res = "3";
			else {
				u.put("password", q.get("password"));
				smsCodes.remove(mobile);
			}
			break;
		case "00012": pick(r, d, "latitude,longitude"); break;
		case "00014":
			for (JSONObject f : fences) if (f.optString("stb_id").equals(sid)) list.put(pick(new JSONObject(), f, "id,name,latlng"));
			return r.put("list", list);
		case "00015": pick(r, d, "latitude,longitude,reporttime,issleep"); break;
		case "00016":
			if (q.getOrDefault("latlngstr", "").isEmpty()) res = "0";
			else fences.add(new JSONObject().put("id", String.valueOf(++nextFence)).put("stb_id", sid)
					.put("name", q.getOrDefault("fence_name", "")).put("latlng", q.get("latlngstr")));
			break;
		case "00017":
			res = fences.removeIf(f -> f.optString("id").equals(q.get("fence_id")) && f.optString("stb_id").equals(sid)) ? "1" : "0";
			break;
		case "00018": pick(r, d, "prelatitude,prelongitude"); break;
		case "00019": pick(r, d, SETTINGS); break;
		case "00020":
			x = users.get(d.getString("user_id"));
			if (x != null && x.getString("password").equals(q.get("password")))
				d.put("cutoil", q.getOrDefault("iscutoff", "0")).put("cutele", q.getOrDefault("iscutoff", "0"));
			else res = "0";
			break;
		case "00027": pick(r, d, "stb_name,stb_imei,service_time,stb_carnum"); break;
		case "00028": d.put("stb_name", q.getOrDefault("stb_name", "")).put("stb_carnum", q.getOrDefault("stb_carnum", "")); break;
		case "00030":
			// the device's newest alarm
			pick(r, d, "address,stb_name,latitude,longitude,gpstime").put("alarmname", "");
			x = null;
			for (JSONObject a : alarms)
				if (a.getString("stb_id").equals(sid) && (x == null || a.getLong("alarm_id") > x.getLong("alarm_id"))) x = a;
			if (x != null) {
				int type = x.getInt("alarm_type");
				r.put("alarmname", type < ALARM_NAMES.length ? ALARM_NAMES[type] : "").put("gpstime", fmt(x.getLong("alarm_id") * 1000));
			}
			break;
		case "00031": r.put("VERSION_NO", version).put("APK_URL", base() + "/download/znsj"); break;
		case "00032": case "00036":
			if (u == null) res = "0";
			else u.put(cmd.equals("00032") ? "token" : "hms_token", q.getOrDefault("token", ""));
			break;
		case "00035":
			if (d.getString("user_id").isEmpty()) res = "0";
			else d.put("user_id", "");
			break;
		case "00037":
			if (u == null) res = "0";
			else u.remove("token");
			break;
		case "00038":
			for (JSONObject n : notifications) list.put(pick(new JSONObject(), n, "title,sendtime,content"));
			return r.put("list", list);
		case "00039":
			for (JSONObject t : temperatures.get(sid)) list.put(t);
			return r.put("list", list);
		case "00042": {
			long before = Long.MAX_VALUE;
			try {
				before = Long.parseLong(q.getOrDefault("alarm_id", "0"));
			} catch (NumberFormatException ignored) {
			}
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject a : alarms)
				if (a.getString("stb_id").equals(sid) && (before == 0 || a.getLong("alarm_id") < before)) l.add(a);
			l.sort((a, b) -> Long.compare(b.optLong("alarm_id"), a.optLong("alarm_id")));
			for (int i = 0; i < l.size() && i < ALARM_PAGE; i++)
				list.put(pick(new JSONObject(), l.get(i), "alarm_type,alarm_id").put("stb_name", d.getString("stb_name")));
			return r.put("list", list);
		}
		case "00043": {
			// a device that is online and awake moves one step on every poll
			List<JSONObject> t = tracks.get(sid);
			if (d.getString("issleep").equals("0") && d.getLong("ago") < 900) {
				double lat = d.getDouble("latitude") + d.optDouble("dlat", 0.0001), lon = d.getDouble("longitude") + d.optDouble("dlon", 0.0001);
				d.put("latitude", f6(lat)).put("longitude", f6(lon));
				t.add(point(d, lat, lon, System.currentTimeMillis()));
			}
			pick(r, d, "latitude,longitude,reporttime,gpstime,stb_name,sitenum,issleep,prelatitude,prelongitude,gsmnum");
			for (JSONObject p : t)
				if (p.getString("gpstime").compareTo(q.getOrDefault("starttime", "")) >= 0) list.put(pick(new JSONObject(), p, "latitude,longitude"));
			return r.put("list", list);
		}
		case "00044": {
			// the page of points in [starttime, endtime] after currenttime; points of one second stay on one page
			String from = q.getOrDefault("starttime", ""), to = q.getOrDefault("endtime", "9"), after = q.getOrDefault("currenttime", ""), last = null;
			for (JSONObject p : tracks.get(sid)) {
				String t = p.getString("gpstime");
				if (t.compareTo(from) < 0 || t.compareTo(to) > 0 || t.compareTo(after) <= 0) continue;
				if (list.length() >= TRAIL_PAGE && !t.equals(last)) break;
				list.put(pick(new JSONObject(), p, "latitude,longitude,gpstime,sitenum,gsmnum"));
				last = t;
			}
			return r.put("list", list);
		}
		default:
			res = "0";
			for (String s : SETTERS) {
				String[] f = s.split(" ");
				if (f[0].equals(cmd) && d != null && q.containsKey(f[1])) {
					d.put(f[2], q.get(f[1]));
					res = "1";
				}
			}
		}
		return r.put("res", res);
	}
}
