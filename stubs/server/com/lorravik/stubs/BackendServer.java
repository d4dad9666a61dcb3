// Stands in for the app's backend (the script page api.html, the alert list, pages, media and the
// video-info service) on this machine: a small HTTP server on 127.0.0.1:18765 serving stubs/backend/.
// It is not part of the app. Files honour Range (206, so downloads can resume); the same files under
// /norange/ ignore Range, and under /chunked/ also come chunked, with no length.
// /get_video_info?video_id=X&fmt=F answers "url=<media url>" from stubs/backend/video_info.txt.
package com.lorravik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18765;
	public static final String BASE_URL = "http://" + HOST + ":" + PORT + "/";
	/** System property naming the folder served; default stubs/backend under the working dir. */
	public static final String DIR_PROPERTY = "backend.dir";

	private static HttpServer server;

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
			s.createContext("/", new FileHandler(true));
			s.createContext("/norange/", new FileHandler(false));
			s.createContext("/chunked/", new FileHandler(false, true));
			s.createContext("/get_video_info", new VideoInfoHandler());
			ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "backend-stub");
					t.setDaemon(true);
					return t;
				}
			});
			s.setExecutor(pool);
			s.start();
			server = s;
		} catch (BindException e) {
			// Already serving (e.g. started by another class loader of the same test run).
			System.err.println("BackendServer: port " + PORT + " in use, assuming it is already running");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Backend stand-in at " + BASE_URL + " serving " + root().getAbsolutePath());
		Thread.currentThread().join();
	}

	static File root() {
		return new File(System.getProperty(DIR_PROPERTY, "stubs" + File.separator + "backend"));
	}

	static File file(String path) throws IOException {
		File root = root().getCanonicalFile();
		File f = new File(root, path).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath()))
			return null;
		if (f.isDirectory())
			f = new File(f, "index.html");
		return f.isFile() ? f : null;
	}

	static String type(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".html") || n.endsWith(".htm"))
			return "text/html; charset=utf-8";
		if (n.endsWith(".js"))
			return "application/javascript; charset=utf-8";
		if (n.endsWith(".json"))
			return "application/json; charset=utf-8";
		if (n.endsWith(".txt"))
			return "text/plain; charset=utf-8";
		if (n.endsWith(".mp4"))
			return "video/mp4";
		if (n.endsWith(".flv"))
			return "video/x-flv";
		if (n.endsWith(".3gp"))
			return "video/3gpp";
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".ico"))
			return "image/x-icon";
		return "application/octet-stream";
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		OutputStream out = x.getResponseBody();
		out.write(b);
		out.close();
	}

	static class FileHandler implements HttpHandler {
		final boolean range, chunked;

		FileHandler(boolean range) {
			this(range, false);
		}

		FileHandler(boolean range, boolean chunked) {
			this.range = range;
			this.chunked = chunked;
		}

		@Override
		public void handle(HttpExchange x) throws IOException {
			try {
				String path = x.getRequestURI().getPath();
				if (!range)
					path = path.substring(path.indexOf('/', 1));
				File f = file(path);
				if (f == null) {
					send(x, 404, "text/plain", "not found");
					return;
				}
				long len = f.length(), start = 0, end = len - 1;
				int code = 200;
				String r = x.getRequestHeaders().getFirst("Range");
				x.getResponseHeaders().set("Content-Type", type(f.getName()));
				if (range) {
					x.getResponseHeaders().set("Accept-Ranges", "bytes");
					if (r != null && r.startsWith("bytes=") && r.indexOf(',') < 0) {
						String[] p = r.substring(6).trim().split("-", -1);
						try {
							if (p[0].length() == 0) {
								start = Math.max(0, len - Long.parseLong(p[1]));
							} else {
								start = Long.parseLong(p[0]);
								if (p[1].length() > 0)
									end = Math.min(end, Long.parseLong(p[1]));
							}
						} catch (NumberFormatException e) {
							start = 0;
							end = len - 1;
						}
						if (start >= len || start > end) {
							x.getResponseHeaders().set("Content-Range", "bytes */" + len);
							x.sendResponseHeaders(416, -1);
							return;
						}
						code = 206;
						x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
					}
				}
				long n = end - start + 1;
				if ("HEAD".equals(x.getRequestMethod())) {
					x.getResponseHeaders().set("Content-Length", "" + n);
					x.sendResponseHeaders(code, -1);
					return;
				}
				x.sendResponseHeaders(code, chunked ? 0 : n == 0 ? -1 : n);
				RandomAccessFile in = new RandomAccessFile(f, "r");
				OutputStream out = x.getResponseBody();
				try {
					in.seek(start);
					byte[] buf = new byte[8192];
					while (n > 0) {
						int k = in.read(buf, 0, (int) Math.min(buf.length, n));
						if (k < 0)
							break;
						out.write(buf, 0, k);
						n -= k;
					}
				} finally {
					in.close();
					out.close();
				}
			} finally {
				x.close();
			}
		}
	}

	/** video_info.txt lines: "id fmt file", fmt "*" being the default stream of that id. */
	static class VideoInfoHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange x) throws IOException {
			try {
				String id = null, fmt = null;
				String q = x.getRequestURI().getRawQuery();
				if (q != null) {
					for (String pair : q.split("&")) {
						int eq = pair.indexOf('=');
						if (eq <= 0)
							continue;
						String k = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
						String v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
						if (k.equals("video_id"))
							id = v;
						else if (k.equals("fmt"))
							fmt = v;
					}
				}
				String media = id == null ? null : lookup(id, fmt == null || fmt.length() == 0 ? "*" : fmt);
				if (media == null) {
					send(x, 404, "text/plain", "status=fail&reason=unknown+video");
					return;
				}
				send(x, 200, "text/plain", "status=ok&url=" + URLEncoder.encode(BASE_URL + media, "UTF-8"));
			} finally {
				x.close();
			}
		}

		static String lookup(String id, String fmt) throws IOException {
			File f = new File(root(), "video_info.txt");
			if (!f.isFile())
				return null;
			InputStream in = new FileInputStream(f);
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					String[] p = line.trim().split("\\s+");
					if (p.length == 3 && !p[0].startsWith("#") && p[0].equals(id) && p[1].equals(fmt))
						return p[2];
				}
			} finally {
				r.close();
			}
			return null;
		}
	}
}
