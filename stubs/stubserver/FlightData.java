package stubserver;

// Stands for the data side of the app's servers (flight API, ATC station list, flightradar24 feed
// and click handler): answers their queries from the day's schedule in schedule.csv.

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

class FlightData {
	static final long DAY = 86400000L;
	static final List<String> STATUSES = Arrays.asList("Confirmed", "Retimed", "Delayed", "Landed",
			"Boarding", "Last Call", "Gate Closing", "Gate Closed", "Departed", "Cancelled");

	// C: iata, city, airport, lat, lon, utc offset; A: code, icao, name, enquiry, url, term, agent,
	// checkin; S: id, name, running, freqs; F: board, time, flight, code-shares, city, via, term,
	// belt/aisle, gate, status, delay, aircraft, reg, agent (index 0 is the record type)
	final Map<String, String[]> cities = new LinkedHashMap<String, String[]>();
	final Map<String, String[]> airlines = new LinkedHashMap<String, String[]>();
	final List<String[]> stations = new ArrayList<String[]>();
	final List<String[]> flights = new ArrayList<String[]>();

	FlightData(InputStream in) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line; (line = r.readLine()) != null; ) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split(",", -1);
			if (f[0].equals("C")) cities.put(f[1], f);
			else if (f[0].equals("A")) airlines.put(f[1], f);
			else if (f[0].equals("S")) stations.add(f);
			else if (f[0].equals("F")) flights.add(f);
		}
		r.close();
	}

	// ---- flight API ----

	/** The answer to a decrypted query, or null for an unknown type. */
	synchronized JSONArray answer(Map<String, List<String>> q) throws Exception {
		String type = first(q, "type"), date = first(q, "date"), term = first(q, "term");
		if (type == null) return null;
		if (type.matches("arr|dep|carr|cdep")) return noResult(board(type, date, term, null));
		if (type.equals("search")) return noResult(board(first(q, "table"), date, term, dec(first(q, "search"))));
		if (type.startsWith("history")) return noResult(history(first(q, "table"), date, dec(first(q, "flight")), dec(first(q, "reg"))));
		if (type.equals("airline")) return airlines();
		if (type.equals("suggest")) return suggest(dec(first(q, "search")));
		if (type.equals("mon")) return mon(q.get("flight"));
		return null;
	}

	/** Flight key as FlightSyncTask builds it, "board|date|flight" (or "board|flight"). */
	synchronized void setStatus(String flightKey, String status) {
		String[] k = flightKey.split("\\|");
		for (String[] f : flights) if (f[1].equals(k[0]) && f[3].equals(k[k.length - 1])) f[10] = status;
	}

	List<JSONObject> board(String table, String date, String term, String search) throws JSONException {
		long day = dayStart(date);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String[] f : flights) {
			if (!f[1].equals(table)) continue;
			// Cargo rows have no terminal, so the terminal choice does not hide them.
			if (term != null && !f[7].isEmpty() && !term.equals(f[7])) continue;
			if (search != null && !matches(f, search)) continue;
			rows.add(row(f, day, f[10], f[11]));
		}
		return rows;
	}

	/** The flight (or registration) on the seven days up to date, newest first. */
	List<JSONObject> history(String table, String date, String flight, String reg) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		long day = dayStart(date);
		for (int i = 0; i < 7; i++) {
			for (String[] f : flights) {
				if (!f[1].equals(table)) continue;
				if (reg != null && !reg.isEmpty() ? !f[13].equalsIgnoreCase(reg) : !flightNumbers(f).contains(norm(flight))) continue;
				// Earlier days are over: landed or departed.
				String status = i == 0 ? f[10] : f[1].endsWith("arr") ? "Landed" : "Departed";
				rows.add(row(f, day - i * DAY, status, i == 0 || !f[11].isEmpty() ? f[11] : "0"));
			}
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("time"), a.optLong("time"));
			}
		});
		return rows;
	}

	JSONArray mon(List<String> keys) throws JSONException {
		JSONArray out = new JSONArray();
		if (keys == null) return out;
		for (String key : keys) {
			String[] k = key.split("\\|");
			if (k.length < 3) continue;
			for (String[] f : flights) {
				if (f[1].equals(k[0]) && f[3].equals(k[2])) {
					out.put(row(f, dayStart(k[1]), f[10], f[11]));
					break;
				}
			}
		}
		return out;
	}

	JSONArray suggest(String text) throws JSONException {
		TreeSet<String> hints = new TreeSet<String>();
		String t = text == null ? "" : text.trim().toUpperCase(Locale.ENGLISH);
		if (!t.isEmpty()) {
			for (String[] f : flights) {
				for (String n : flightNumbers(f)) if (n.contains(norm(t))) hints.add(n);
				if (airlineName(f[3]).toUpperCase(Locale.ENGLISH).contains(t)) hints.add(airlineName(f[3]));
				if (city(f[5])[2].toUpperCase(Locale.ENGLISH).contains(t)) hints.add(city(f[5])[2]);
			}
		}
		JSONArray out = new JSONArray();
		for (String h : hints) {
			if (out.length() == 10) break;
			out.put(new JSONObject().put("hint", h));
		}
		return out;
	}

	JSONArray airlines() throws JSONException {
		JSONArray out = new JSONArray();
		for (String[] a : airlines.values()) {
			out.put(new JSONObject().put("code", a[1]).put("airline", a[3]).put("enquiry", a[4]).put("url", a[5])
					.put("term", a[6]).put("agent", a[7]).put("hasCheckin", Integer.parseInt(a[8])));
		}
		return out;
	}

	JSONObject row(String[] f, long day, String status, String delay) throws JSONException {
		boolean in = f[1].endsWith("arr");
		long sched = day + minutes(f[2]) * 60000L;
		String date = formatDate(day), atime = "";
		if (!delay.isEmpty()) {
			long t = sched + Integer.parseInt(delay) * 60000L;
			atime = format("HH:mm", t) + (formatDate(t).equals(date) ? "" : " (" + formatDate(t) + ")");
		}
		StringBuilder via = new StringBuilder();
		for (String v : f[6].split("/")) if (!v.isEmpty()) via.append(via.length() > 0 ? ";" : "").append(city(v)[2]);
		JSONObject o = new JSONObject().put("table", f[1]).put("date", date).put("time", sched).put("flight", f[3])
				.put("slave", f[4].replace('/', ',')).put(in ? "ori" : "dest", city(f[5])[2]).put("citycode", f[5])
				.put("via", via.toString()).put("airline", airlineName(f[3])).put("term", f[7]).put("status", status)
				.put("statusEng", status).put("statid", String.valueOf(STATUSES.indexOf(status) + 1)).put("atime", atime)
				.put("aircraft", f[12]).put("reg", f[13]).put("agent", f[14]);
		if (f[1].equals("arr")) o.put("belt", f[8]);
		if (f[1].equals("dep")) {
			String[] a = airlines.get(f[3].substring(0, 2));
			o.put("aisle", f[8]).put("gate", f[9]).put("hasCheckin", a == null ? 0 : Integer.parseInt(a[8]));
		}
		return o;
	}

	boolean matches(String[] f, String text) {
		String t = text.trim().toUpperCase(Locale.ENGLISH);
		if (t.isEmpty()) return false;
		for (String n : flightNumbers(f)) if (n.contains(norm(t))) return true;
		return airlineName(f[3]).toUpperCase(Locale.ENGLISH).contains(t) || f[5].equals(t)
				|| city(f[5])[2].toUpperCase(Locale.ENGLISH).contains(t);
	}

	List<String> flightNumbers(String[] f) {
		List<String> n = new ArrayList<String>();
		n.add(f[3]);
		for (String s : f[4].split("/")) if (!s.isEmpty()) n.add(s);
		return n;
	}

	String airlineName(String flight) {
		String[] a = airlines.get(flight.substring(0, 2));
		return a == null ? flight.substring(0, 2) : a[3];
	}

	String[] city(String code) {
		String[] c = cities.get(code);
		return c != null ? c : new String[] { "C", code, code, code, "0", "0", "0" };
	}

	// ---- ATC station list ----

	JSONArray stations() throws JSONException {
		JSONArray out = new JSONArray();
		for (String[] s : stations) {
			JSONArray freq = new JSONArray();
			for (String fr : s[4].split("/")) {
				String[] p = fr.split(":");
				freq.put(new JSONObject().put("facility", p[0]).put("freq", p[1]));
			}
			out.put(new JSONObject().put("id", s[1]).put("name", s[2]).put("running", Boolean.parseBoolean(s[3])).put("freq", freq));
		}
		return out;
	}

	// ---- flightradar24 feed and click handler ----

	/** One flight between SIN and its city on one day, flown at 850 km/h plus half an hour. */
	class Leg {
		String[] f, from, to;
		String id;
		long schedDep, schedArr, dep, arr;

		Leg(String[] f, long day) {
			this.f = f;
			boolean in = f[1].endsWith("arr");
			from = in ? city(f[5]) : city("SIN");
			to = in ? city("SIN") : city(f[5]);
			long dur = (long) ((distance(from, to) / 850.0 + 0.5) * 3600000L);
			long sched = day + minutes(f[2]) * 60000L, delay = f[11].isEmpty() ? 0 : Integer.parseInt(f[11]) * 60000L;
			schedDep = in ? sched - dur : sched;
			schedArr = schedDep + dur;
			dep = schedDep + delay;
			arr = schedArr + delay;
			id = String.format("%08x", (f[1] + f[3] + formatDate(day)).hashCode());
		}

		double[] at(long t) {
			// Position, altitude and speed are worked out from the timed great-circle path:
			// altitude climbs 1500 ft per minute from either end up to 37000 ft, and speed follows
			// altitude from 160 to 480 kt. The flightradar24 feed instead reports what each
			// tracked aircraft sends.
			double k = Math.max(0, Math.min(1, (t - dep) / (double) (arr - dep)));
			double[] p = slerp(from, to, k), q = slerp(from, to, Math.min(1, k + 0.001));
			long m = Math.min(t - dep, arr - t) / 60000;
			int alt = (int) Math.max(0, Math.min(37000, m * 1500));
			// lat, lng, track, altitude (ft), speed (kt)
			return new double[] { p[0], p[1], Math.round(bearing(p, k < 1 ? q : p)), alt, 160 + alt * 320 / 37000 };
		}

		String callsign() {
			String[] a = airlines.get(f[3].substring(0, 2));
			return (a == null ? f[3].substring(0, 2) : a[2]) + f[3].substring(2);
		}
	}

	synchronized List<Leg> legs(long now) {
		List<Leg> legs = new ArrayList<Leg>();
		long today = dayStart(formatDate(now));
		for (String[] f : flights) {
			if (f[10].startsWith("Cancel") || !cities.containsKey(f[5])) continue;
			for (int d = -1; d <= 1; d++) legs.add(new Leg(f, today + d * DAY));
		}
		return legs;
	}

	/** The live feed: every flight in the air now, keyed by id, as an array of 19 fields. */
	JSONObject feed(long now) throws JSONException {
		// Carries only flights between SIN and a city of the schedule, on yesterday, today and
		// tomorrow, whereas the flightradar24 feed carries traffic of every airport.
		JSONObject out = new JSONObject();
		int n = 0;
		for (Leg l : legs(now)) {
			if (now < l.dep || now >= l.arr) continue;
			double[] p = l.at(now);
			// The first field is a hash of the registration rather than the aircraft's own
			// transponder address, and several fields hold the same fixed values for every row,
			// where the live feed gives per-aircraft data.
			out.put(l.id, new JSONArray().put(String.format("%06X", l.f[13].hashCode() & 0xffffff)).put(p[0]).put(p[1])
					.put((int) p[2]).put((int) p[3]).put((int) p[4]).put("2000").put("F-WSSS1").put(l.f[12]).put(l.f[13])
					.put(now / 1000).put(l.from[1]).put(l.to[1]).put(l.f[3]).put(0).put(0).put(l.callsign()).put(0)
					.put(l.callsign().substring(0, 3)));
			n++;
		}
		return out.put("full_count", n).put("version", 4);
	}

	/** Details of the flight (number or feed id) in the air now, else of its leg nearest now. */
	JSONObject details(String flight, long now) throws JSONException {
		Leg best = null;
		long bestGap = Long.MAX_VALUE;
		for (Leg l : legs(now)) {
			if (flight == null || !(l.id.equals(flight) || norm(l.f[3]).equals(norm(flight)))) continue;
			long gap = now < l.dep ? l.dep - now : now >= l.arr ? now - l.arr + 1 : 0;
			if (gap < bestGap) {
				best = l;
				bestGap = gap;
			}
		}
		if (best == null) return null;
		Leg l = best;
		JSONArray trail = new JSONArray();
		for (long t = Math.min(now, l.arr); t > l.dep; t -= 300000L) {
			double[] p = l.at(t);
			trail.put(new JSONObject().put("lat", p[0]).put("lng", p[1]).put("hd", (int) p[2]).put("alt", (int) p[3])
					.put("spd", (int) p[4]).put("ts", t / 1000));
		}
		String name = airlineName(l.f[3]);
		return new JSONObject()
				.put("identification", new JSONObject().put("id", l.id)
						.put("number", new JSONObject().put("default", l.f[3])).put("callsign", l.callsign()))
				.put("aircraft", new JSONObject().put("model", new JSONObject().put("code", l.f[12]).put("text", l.f[12]))
						.put("registration", l.f[13]))
				.put("airline", new JSONObject().put("name", name).put("short", name))
				.put("airport", new JSONObject().put("origin", airport(l.from)).put("destination", airport(l.to)))
				.put("time", new JSONObject()
						.put("scheduled", new JSONObject().put("departure", l.schedDep / 1000).put("arrival", l.schedArr / 1000))
						.put("real", new JSONObject().put("departure", now >= l.dep ? l.dep / 1000 : JSONObject.NULL)
								.put("arrival", now >= l.arr ? l.arr / 1000 : JSONObject.NULL))
						.put("estimated", new JSONObject().put("departure", now < l.dep ? l.dep / 1000 : JSONObject.NULL)
								.put("arrival", now < l.arr ? l.arr / 1000 : JSONObject.NULL)))
				.put("trail", trail);
	}

	JSONObject airport(String[] c) throws JSONException {
		double h = Double.parseDouble(c[6]);
		int m = (int) Math.round(Math.abs(h) * 60);
		return new JSONObject().put("name", c[3]).put("code", new JSONObject().put("iata", c[1]))
				.put("position", new JSONObject().put("latitude", Double.parseDouble(c[4])).put("longitude", Double.parseDouble(c[5]))
						.put("region", new JSONObject().put("city", c[2])))
				.put("timezone", new JSONObject().put("offsetHours", String.format(Locale.ENGLISH, "%s%d:%02d", h < 0 ? "-" : "", m / 60, m % 60))
						.put("offset", (int) Math.round(h * 3600)));
	}

	static double[] vec(String[] c) {
		double la = Math.toRadians(Double.parseDouble(c[4])), lo = Math.toRadians(Double.parseDouble(c[5]));
		return new double[] { Math.cos(la) * Math.cos(lo), Math.cos(la) * Math.sin(lo), Math.sin(la) };
	}

	static double angle(String[] a, String[] b) {
		double[] u = vec(a), v = vec(b);
		return Math.acos(Math.max(-1, Math.min(1, u[0] * v[0] + u[1] * v[1] + u[2] * v[2])));
	}

	static double distance(String[] a, String[] b) {
		return angle(a, b) * 6371;
	}

	/** The point at fraction k of the great circle from a to b, as {lat, lng} in degrees. */
	static double[] slerp(String[] a, String[] b, double k) {
		double d = angle(a, b);
		double[] u = vec(a), v = vec(b), p = new double[3];
		for (int i = 0; i < 3; i++) p[i] = d < 1e-9 ? u[i] : (Math.sin((1 - k) * d) * u[i] + Math.sin(k * d) * v[i]) / Math.sin(d);
		return new double[] { Math.toDegrees(Math.atan2(p[2], Math.hypot(p[0], p[1]))), Math.toDegrees(Math.atan2(p[1], p[0])) };
	}

	static double bearing(double[] p, double[] q) {
		double la1 = Math.toRadians(p[0]), la2 = Math.toRadians(q[0]), dl = Math.toRadians(q[1] - p[1]);
		double b = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(la2),
				Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl)));
		return (b + 360) % 360;
	}

	// ---- helpers ----

	static JSONArray noResult(List<JSONObject> rows) throws JSONException {
		return rows.isEmpty() ? new JSONArray().put(new JSONObject().put("MESS", "NO_RESULT")) : new JSONArray(rows);
	}

	static String first(Map<String, List<String>> q, String key) {
		List<String> v = q.get(key);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	/** The app URL-encodes search, flight and reg before Uri.Builder encodes them again. */
	static String dec(String s) throws Exception {
		return s == null ? null : URLDecoder.decode(s, "UTF-8");
	}

	static String norm(String s) {
		return s == null ? "" : s.replace(" ", "").toUpperCase(Locale.ENGLISH);
	}

	static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	static String format(String pattern, long t) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return f.format(t);
	}

	static String formatDate(long t) {
		return format("yyyy-M-d", t);
	}

	/** Midnight GMT+08:00 of a "yyyy-M-d" date; today when the date is missing or bad. */
	static long dayStart(String date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		try {
			return f.parse(date).getTime();
		} catch (Exception e) {
			return dayStart(formatDate(System.currentTimeMillis()));
		}
	}
}
