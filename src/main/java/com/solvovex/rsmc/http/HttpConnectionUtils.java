/*
 * Runs one blocking POST per call on a new thread and reports to the Handler given at
 * construction. A DID_SUCCEED message carries the reply text in obj, and a DID_ERROR message
 * carries the IOException. HttpHandler unpacks both on the main thread, so callers never wait, and
 * replies to posts made close together may arrive in any order.
 */
package com.solvovex.rsmc.http;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON text on a background thread and hands the reply body, or the
 * failure, to the Handler.
 */
public class HttpConnectionUtils {
	private final Handler handler;

	public HttpConnectionUtils(Handler handler) {
		this.handler = handler;
	}

	public void post(final String url, final String body) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handler.obtainMessage(HttpHandler.DID_SUCCEED, send(url, body)).sendToTarget();
				} catch (IOException e) {
					handler.obtainMessage(HttpHandler.DID_ERROR, e).sendToTarget();
				}
			}
		}).start();
	}

	private static String send(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			// A status other than 200, for example 404, becomes IOException("HTTP 404") and so a
			// DID_ERROR message; the body of such a reply is never read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
