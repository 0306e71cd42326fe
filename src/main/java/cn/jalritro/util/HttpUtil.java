/*
 * Sends form POSTs to the fixed api base and plain GETs to any URL, both through request, which
 * returns the whole response body as UTF-8 text. post encodes each param and, when one is stored,
 * the api_token read from SharedPreferencesUtil, so SharedPreferencesUtil.init must have run
 * first. Connection failures are logged and rethrown as an IOException with a user-facing message.
 * Any status other than 200 also throws, so callers only ever get the body of a successful reply.
 */
package cn.jalritro.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP for the platform's api and the app's other fixed URLs.
 */
public class HttpUtil {
	public static final String BASE_URL = "http://app.vendor.example/api/";

	/** POSTs params as form fields to BASE_URL + action, with the stored api_token; returns the body. */
	public static String post(String action, Map<String, Object> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// String.valueOf turns a null value into the text "null", which is then sent as is.
			addField(body, entry.getKey(), String.valueOf(entry.getValue()));
		}
		String token = SharedPreferencesUtil.getApiToken();
		// The token is added after the caller's fields; a null or empty token is left out.
		if (!TextUtils.isEmpty(token))
			addField(body, "api_token", token);
		return request(BASE_URL + action, body.toString());
	}

	public static String get(String url) throws IOException {
		return request(url, null);
	}

	private static void addField(StringBuilder body, String name, String value) throws IOException {
		// Only fields after the first get a leading '&', so a=1 then b=2 gives a=1&b=2.
		if (body.length() > 0)
			body.append('&');
		body.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	/** A GET, or a form POST when body is not null. */
	private static String request(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code;
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				// A null body keeps the default GET; an empty string still makes a POST, just with
				// no fields.
				if (body != null) {
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					try (OutputStream out = conn.getOutputStream()) {
						out.write(body.getBytes(StandardCharsets.UTF_8));
					}
				}
				// Asking for the code is what sends the request and waits for the reply, so its
				// failures are caught together with the connect errors.
				code = conn.getResponseCode();
			} catch (IOException e) {
				LogUtil.error(url + ": " + e);
				throw new IOException("网络连接失败，请稍后重试", e);
			}
			// Any status other than 200, e.g. 404, is raised as an error and the body is never
			// read.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("服务器错误(" + code + ")");
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Copies the stream in 8 KB chunks until read returns -1 at end of stream.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			// Runs on every path, including the thrown errors.
			conn.disconnect();
		}
	}
}
