package stubserver;

// Stands for the app's servers, which cannot be reached here: the flight API
// (api.app-host.example, api.flightwatch.example, api.flightdata.example: tokens and the
// encrypted "q" queries), the ATC station list (flight.app-host.example/atcwsss.php) and the
// flightradar24 live feed and click handler (data-live.flightradar24.com) and the airport's
// airline logos (apps.changiairportgroup.com/fids/images/, one placeholder shape for every
// airline of the schedule). Runs in-process on 127.0.0.1; com.zalrolia.util.NetworkUtil sends
// every URL here once "sgflight.server" is set.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
	/** The fixed IV of com.zalrolia.util.HybridCipher (part of the protocol). */
	private static final byte[] IV = { -42, 86, 61, -4, -126, 120, 88, -78, -91, -38, 90, -57, -35, -80, -16, -75 };

	private static String base;
	private static FlightData data;
	private static PrivateKey privateKey;
	private static byte[] logo;
	private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

	/** Starts the server once, sets "sgflight.server" and returns its base URL. */
	public static synchronized String start() {
		if (base == null) {
			try {
				data = new FlightData(StubServer.class.getResourceAsStream("schedule.csv"));
				privateKey = KeyFactory.getInstance("RSA").generatePrivate(
						new PKCS8EncodedKeySpec(readAll(StubServer.class.getResourceAsStream("private_key.der"))));
				logo = readAll(StubServer.class.getResourceAsStream("logo.png"));
				final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				server.createContext("/", new HttpHandler() {
					public void handle(HttpExchange ex) {
						serve(ex);
					}
				});
				server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "stubserver");
						t.setDaemon(true);
						return t;
					}
				}));
				// Started from a daemon thread so the dispatcher thread is a daemon too and never
				// keeps the JVM alive.
				Thread starter = new Thread() {
					public void run() {
						server.start();
					}
				};
				starter.setDaemon(true);
				starter.start();
				starter.join();
				base = "http://127.0.0.1:" + server.getAddress().getPort();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("sgflight.server", base);
		return base;
	}

	/** Changes the status of a flight, keyed as FlightSyncTask keys it ("arr|date|SQ317"). */
	public static void setStatus(String flightKey, String status) {
		start();
		data.setStatus(flightKey, status);
	}

	static void serve(HttpExchange ex) {
		int code = 200;
		String body;
		byte[] image = null;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, List<String>> p = parse(ex.getRequestURI().getRawQuery());
			long now = System.currentTimeMillis();
			if (path.equals("/token")) {
				body = UUID.randomUUID().toString();
				tokens.add(body);
			} else if (path.equals("/atcwsss.php")) {
				body = data.stations().toString();
			} else if (path.equals("/zones/fcgi/feed.js")) {
				body = data.feed(now).toString();
			} else if (path.startsWith("/clickhandler")) {
				JSONObject d = data.details(FlightData.first(p, "flight"), now);
				body = d == null ? error("no such flight") : d.toString();
				if (d == null) code = 404;
			} else if (path.matches("/fids/images/(airlines|ftr)/\\w+\\.gif")) {
				String airline = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
				body = error("no such airline");
				// Every airline of the schedule gets the same PNG bytes, sent as image/png though
				// the path names a .gif, whereas the airport's server answers each path with that
				// airline's own image.
				if (data.airlines.containsKey(airline)) image = logo;
				else code = 404;
			} else if (path.equals("/")) {
				Map<String, List<String>> q = null;
				try {
					q = parse(decrypt(FlightData.first(p, "q")));
				} catch (Exception e) {
				}
				JSONArray a = null;
				if (q == null) {
					code = 400;
					body = error("bad query");
				} else if (!tokens.contains(FlightData.first(q, "token"))) {
					code = 403;
					body = error("bad token");
				} else if ((a = data.answer(q)) == null) {
					code = 400;
					body = error("unknown type");
				} else {
					body = a.toString();
				}
			} else {
				code = 404;
				body = error("not found");
			}
		} catch (Exception e) {
			code = 500;
			body = error(String.valueOf(e));
		}
		try {
			byte[] b = image != null ? image : body.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", image != null ? "image/png" : "application/json; charset=utf-8");
			ex.sendResponseHeaders(code, b.length);
			ex.getResponseBody().write(b);
		} catch (Exception e) {
		}
		ex.close();
	}

	/** Undoes FlightUtils.encodeQuery: Base64, then the RSA or RSA+AES layout of HybridCipher. */
	static String decrypt(String q) throws Exception {
		byte[] b = Base64.getDecoder().decode(q);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		if ((b[0] & 0x80) == 0) return new String(rsa.doFinal(b, 1, b.length - 1), "UTF-8");
		int keyLen = (b[1] & 0xff) << 5;
		byte[] key = rsa.doFinal(b, 2, keyLen);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
		return new String(aes.doFinal(b, 2 + keyLen, b.length - 2 - keyLen), "UTF-8");
	}

	/** Splits an encoded query into decoded values; repeated names keep every value. */
	static Map<String, List<String>> parse(String query) throws Exception {
		Map<String, List<String>> m = new HashMap<String, List<String>>();
		if (query == null) return m;
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			if (!m.containsKey(k)) m.put(k, new ArrayList<String>());
			m.get(k).add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static String error(String message) {
		return "{\"error\":" + JSONObject.quote(message) + "}";
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
