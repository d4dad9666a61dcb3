// Stand-in for the YouTube stream-URL helper library, which no registry serves: own code that asks
// a video-info service for the media URL of one video in one format. The service address is the
// setting "youtube.info.url" (default: the backend stand-in on this machine).
package com.keyes.youtube;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class YouTubeUtility {
	private static final String INFO_URL_PROPERTY = "youtube.info.url";
	private static final String DEFAULT_INFO_URL = "http://127.0.0.1:18765/get_video_info";
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int READ_TIMEOUT = 5000;

	private YouTubeUtility() {
	}

	/** The media URL of video id in format fmt (e.g. "18"), or null when there is none. */
	public static String calculateYouTubeUrl(String id, String fmt) {
		return calculateYouTubeUrl(fmt, false, id);
	}

	/**
	 * The media URL of video id in format fmt, or null. With fallback, a video that has no stream
	 * in that format is asked for again without a format (the service's default stream).
	 */
	public static String calculateYouTubeUrl(String fmt, boolean fallback, String id) {
		String videoId = videoId(id);
		if (videoId == null || videoId.length() == 0)
			return null;
		String url = ask(videoId, fmt);
		if (url == null && fallback && fmt != null)
			url = ask(videoId, null);
		return url;
	}

	/** Accepts a bare id or a watch link (?v=ID, or the id as the last path segment). */
	private static String videoId(String idOrLink) {
		if (idOrLink == null)
			return null;
		String s = idOrLink.trim();
		if (s.indexOf("://") < 0)
			return s;
		int q = s.indexOf('?');
		if (q >= 0) {
			String v = formValue(s.substring(q + 1), "v");
			if (v != null && v.length() > 0)
				return v;
			s = s.substring(0, q);
		}
		int hash = s.indexOf('#');
		if (hash >= 0)
			s = s.substring(0, hash);
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		int slash = s.lastIndexOf('/');
		return (slash >= 0 && slash < s.length() - 1 && s.indexOf("://") < slash - 2) ? s.substring(slash + 1) : null;
	}

	/** One GET to the info service; its body is form-encoded and names the stream as "url". */
	private static String ask(String videoId, String fmt) {
		HttpURLConnection conn = null;
		try {
			String base = System.getProperty(INFO_URL_PROPERTY, DEFAULT_INFO_URL);
			StringBuilder q = new StringBuilder(base);
			q.append(base.indexOf('?') < 0 ? '?' : '&');
			q.append("video_id=").append(URLEncoder.encode(videoId, "UTF-8"));
			if (fmt != null && fmt.length() > 0)
				q.append("&fmt=").append(URLEncoder.encode(fmt, "UTF-8"));
			conn = (HttpURLConnection) new URL(q.toString()).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0 && out.size() < 65536)
					out.write(buf, 0, n);
			} finally {
				in.close();
			}
			String url = formValue(out.toString("UTF-8").trim(), "url");
			return (url == null || url.length() == 0) ? null : url;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** The decoded value of key in a form-encoded body (pairs split by '&' or line breaks). */
	private static String formValue(String body, String key) {
		for (String pair : body.split("[&\\r\\n]")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			try {
				if (URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(key))
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
