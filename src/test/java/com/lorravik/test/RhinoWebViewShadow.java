// Test-only stand-in for the host's JavaScript engine: a Robolectric shadow of android.webkit.WebView
// that runs pages and scripts on Rhino. Other WebView behaviour stays with Robolectric's ShadowWebView.
// Pages are fetched from this machine only (loopback or file: URLs).
package com.lorravik.test;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class RhinoWebViewShadow extends ShadowWebView {
	/**
	 * Contexts run interpreted (optimisation -1) with ES6 syntax and enhanced Java access;
	 * setJavaPrimitiveWrap(false) hands Java strings and numbers to scripts as JavaScript
	 * primitives.
	 */
	static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected boolean hasFeature(Context cx, int feature) {
			return feature == Context.FEATURE_ENHANCED_JAVA_ACCESS || super.hasFeature(cx, feature);
		}

		@Override
		protected void onContextCreated(Context cx) {
			super.onContextCreated(cx);
			cx.setOptimizationLevel(-1);
			cx.setLanguageVersion(Context.VERSION_ES6);
			WrapFactory w = new WrapFactory();
			w.setJavaPrimitiveWrap(false);
			cx.setWrapFactory(w);
		}
	};

	/**
	 * Evaluated into every new scope after __url, __title and __html are set.
	 * getElementsByTagName('html') returns one element whose innerHTML is the page markup, any
	 * other tag an empty array, and console.log discards its arguments.
	 */
	static final String PRELUDE = "var document={URL:__url,title:__title,getElementsByTagName:function(t){"
			+ "return (''+t).toLowerCase()=='html'?[{innerHTML:__html}]:[];}};"
			+ "var location={href:__url};var console={log:function(){}};";
	/**
	 * The lazy body match makes each script element a separate match, with group 1 holding the
	 * attributes and group 2 the inline code. SRC and TYPE read a value with or without quotes,
	 * stopping at a quote, a space or >.
	 */
	static final Pattern SCRIPT = Pattern.compile("<script\\b([^>]*)>(.*?)</script\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);
	static final Pattern TYPE = Pattern.compile("\\btype\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);
	static final Pattern HTML = Pattern.compile("<html\\b[^>]*>(.*)</html\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@RealObject
	WebView view;
	/**
	 * Kept in insertion order; every new page scope gets all of them again, because each load
	 * replaces scope.
	 */
	final Map<String, Object> interfaces = new LinkedHashMap<String, Object>();
	/**
	 * Null until the first page load or eval; newScope replaces it as a whole.
	 */
	ScriptableObject scope;

	/** A Java object seen from the page: only its @JavascriptInterface methods, as on the device. */
	static class Bridge extends NativeJavaObject {
		Bridge(Scriptable scope, Object o) {
			super(scope, o, o.getClass());
		}

		/**
		 * Any public overload with this name that carries the annotation exposes the name, even if
		 * the other overloads lack it.
		 */
		boolean exposed(String name) {
			for (Method m : javaObject.getClass().getMethods())
				if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class))
					return true;
			return false;
		}

		@Override
		public boolean has(String name, Scriptable start) {
			// has and get both hide unannotated members, so scripts see them as undefined.
			return exposed(name) && super.has(name, start);
		}

		@Override
		public Object get(String name, Scriptable start) {
			return exposed(name) ? super.get(name, start) : Scriptable.NOT_FOUND;
		}
	}

	@Implementation
	protected void addJavascriptInterface(Object o, String name) {
		super.addJavascriptInterface(o, name);
		interfaces.put(name, o);
		// With a page already loaded, the interface goes straight into the live scope; otherwise
		// the next newScope adds it from the map.
		if (scope != null) {
			// A Rhino context must be entered on this thread before scope is touched, and it is
			// exited in finally even when put fails.
			FACTORY.enterContext();
			try {
				scope.put(name, scope, new Bridge(scope, o));
			} finally {
				Context.exit();
			}
		}
	}

	@Implementation
	protected void loadUrl(String url) {
		loadUrl(url, null);
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		// javascript: URLs run in the current page scope and neither reload the page nor replace
		// the scope.
		if (url != null && url.startsWith("javascript:")) {
			eval(url.substring("javascript:".length()), null);
			return;
		}
		super.loadUrl(url, headers);
		String html = "";
		// A failed fetch is only logged, so the page loads as empty HTML and the client callbacks
		// still fire.
		try {
			html = fetch(url);
		} catch (Exception e) {
			System.err.println("RhinoWebViewShadow: " + url + ": " + e);
		}
		loadPage(url, html);
	}

	@Implementation
	protected void loadData(String data, String mimeType, String encoding) {
		super.loadData(data, mimeType, encoding);
		loadPage("about:blank", data == null ? "" : data);
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		loadPage(baseUrl == null ? "about:blank" : baseUrl, data == null ? "" : data);
	}

	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		eval(script, callback);
	}

	/**
	 * Follows a page load in order: onPageStarted, a fresh scope, each script in document order,
	 * then progress 100, the title if there is one, and onPageFinished. A script whose type lacks
	 * "javascript" (type="text/template", for example) is skipped; one with no type runs.
	 */
	void loadPage(String url, String html) {
		WebViewClient client = getWebViewClient();
		if (client != null)
			client.onPageStarted(view, url, null);
		Matcher t = TITLE.matcher(html);
		String title = t.find() ? t.group(1).trim() : "";
		newScope(url, html, title);
		Matcher s = SCRIPT.matcher(html);
		while (s.find()) {
			Matcher type = TYPE.matcher(s.group(1));
			if (type.find() && type.group(1).toLowerCase().indexOf("javascript") < 0)
				continue;
			Matcher src = SRC.matcher(s.group(1));
			// Errors in inline scripts are reported under the page URL, fetched scripts under
			// their resolved address; a failed src fetch skips only that script.
			String name = url, code = s.group(2);
			if (src.find()) {
				try {
					name = new URL(new URL(url), src.group(1)).toString();
					code = fetch(name);
				} catch (Exception e) {
					System.err.println("RhinoWebViewShadow: " + src.group(1) + ": " + e);
					continue;
				}
			}
			eval(code, null, name);
		}
		WebChromeClient chrome = getWebChromeClient();
		if (chrome != null) {
			chrome.onProgressChanged(view, 100);
			if (title.length() > 0)
				chrome.onReceivedTitle(view, title);
		}
		if (client != null)
			client.onPageFinished(view, url);
	}

	/** A fresh page scope: window, a minimal document and the added interfaces. */
	void newScope(String url, String html, String title) {
		Matcher m = HTML.matcher(html);
		Context cx = FACTORY.enterContext();
		try {
			scope = cx.initStandardObjects();
			scope.put("window", scope, scope);
			scope.put("__url", scope, url);
			scope.put("__title", scope, title);
			// Only the markup between <html> and </html> is kept; with no html element the whole
			// text is used.
			scope.put("__html", scope, m.find() ? m.group(1) : html);
			cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
			for (Map.Entry<String, Object> e : interfaces.entrySet())
				scope.put(e.getKey(), scope, new Bridge(scope, e.getValue()));
		} finally {
			Context.exit();
		}
	}

	void eval(String js, ValueCallback<String> callback) {
		eval(js, callback, "script");
	}

	/**
	 * The value goes through JSON.stringify, so the callback gets JSON text such as 3 or "x". It
	 * gets "null" when stringify yields no string (undefined or a function) or when the script
	 * throws a RhinoException.
	 */
	void eval(String js, ValueCallback<String> callback, String name) {
		Context cx = FACTORY.enterContext();
		String json = "null";
		try {
			// A script run before any page gets an empty about:blank scope.
			if (scope == null)
				newScope("about:blank", "", "");
			Object r = cx.evaluateString(scope, js, name, 1, null);
			Object j = NativeJSON.stringify(cx, scope, r, null, null);
			if (j instanceof CharSequence)
				json = j.toString();
		} catch (RhinoException e) {
			System.err.println("RhinoWebViewShadow: " + e.getMessage());
		} finally {
			Context.exit();
		}
		// The callback runs synchronously on the calling thread, after the context has been
		// exited.
		if (callback != null)
			callback.onReceiveValue(json);
	}

	/** Reads a page or script from this machine only. */
	static String fetch(String url) throws IOException {
		URL u = new URL(url);
		InputStream in;
		if ("file".equals(u.getProtocol())) {
			in = u.openStream();
		} else {
			String host = u.getHost();
			// Only file: URLs and loopback hosts are read; any other host throws IOException.
			if (!"127.0.0.1".equals(host) && !"localhost".equals(host))
				throw new IOException("not on this machine");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			// Connect and read limits of 3 s and 10 s stop a stalled local server from hanging a
			// test.
			c.setConnectTimeout(3000);
			c.setReadTimeout(10000);
			in = c.getInputStream();
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads until read returns -1, then decodes the whole body as UTF-8.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
