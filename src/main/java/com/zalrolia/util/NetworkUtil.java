/*
 * Every download blocks the calling thread until the body is read or a timeout fires, so it cannot
 * run on Android's main thread. Each failure, whether a bad URL, a timeout, a non-200 status or an
 * I/O error, collapses into a null return, which requestToken passes on.
 */
package com.zalrolia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network helpers shared by the loaders: connectivity, an HTTP GET that returns the body, and the
 * token of the flight API. When the System property "sgflight.server" is set (for example
 * "http://127.0.0.1:8080"), serverUrl replaces the scheme and host of every URL that download or
 * the Glide image loads fetch; otherwise URLs are used as written.
 */
public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network rather than a crash.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GETs url, with query (already encoded) appended when it is not null. Returns the body of a
	 * 200 answer, or null on any failure.
	 */
	public static String download(String url, String query) {
		HttpURLConnection conn = null;
		try {
			// The host is rewritten before the query is added, so the query never takes part in
			// the match.
			url = serverUrl(url);
			if (query != null) url += (url.contains("?") ? "&" : "?") + query;
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 20 s per read; either timeout throws and ends as null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			// Any status but 200, including other 2xx codes, returns null without reading the
			// body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies until read reports end of stream; the whole body is held in memory.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			in.close();
			// Decodes as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, including early returns and exceptions.
			if (conn != null) conn.disconnect();
		}
	}

	/** url with its scheme and host replaced by "sgflight.server" when that property is set. */
	public static String serverUrl(String url) {
		String server = System.getProperty("sgflight.server");
		return server == null || server.equals("") ? url : url.replaceFirst("^\\w+://[^/?#]*", server);
	}

	/**
	 * Asks the API at baseUrl (ending in "/") for a session token; null when it cannot be had.
	 */
	public static String requestToken(String baseUrl) {
		String token = download(baseUrl + "token", "s=sgflight");
		// Trimming drops surrounding whitespace, such as a trailing newline in the body.
		return token == null ? null : token.trim();
	}
}
