/*
 * Turns a WebView into a script engine driven from Java. Each call wraps the script in a function
 * that evaluates it and reports back through the android bridge under a fresh id. register stores
 * a Waiter (for blocking calls) or a callback under that id, evaluate sends the script to the main
 * thread, and deliver, reached from MxJsInterface, removes the entry and completes it. The id
 * maps, script list and plugin map are guarded by the instance lock, while page readiness has its
 * own lock.
 */
package com.lorravik.mxjs;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * WebView used as a script engine. The page calls back through an MxJsInterface added under the
 * name "android". Every value handed to Java is a JsonObject holding the script's value under
 * "data". Waits are bounded by WAIT_MS; a failed script, a missing function or a timeout gives
 * null.
 */
public class MxWebView extends WebView {
	public interface MxJsInCallBack {
		void callBack(JsonObject obj);
	}

	/** Name of the bridge object in the page. */
	public static final String JS_NAME = "android";
	/**
	 * Upper bound for each wait, in milliseconds (10 s).
	 */
	static final long WAIT_MS = 10000;

	static Gson gson = new Gson();

	protected Handler handler = new Handler(Looper.getMainLooper());
	protected boolean hidden = false;
	/**
	 * Set under readyLock by readySet, which also wakes waiters; loadUrl clears it on navigation.
	 */
	protected volatile boolean jsReady = false;
	protected final Object readyLock = new Object();

	/**
	 * Ids only grow, so a late answer for a timed-out id finds no entry and is dropped.
	 */
	protected int idNext = 1;
	/**
	 * deliver removes an entry on the first answer for its id, so a second answer to the same id
	 * is ignored.
	 */
	protected Map<Integer, Waiter> waiters = new HashMap<Integer, Waiter>();
	protected Map<Integer, MxJsInCallBack> callbacks = new HashMap<Integer, MxJsInCallBack>();
	/**
	 * A script's index in the list is the id scriptGet takes; nothing is removed, so ids stay
	 * valid.
	 */
	protected List<String> scripts = new ArrayList<String>();
	protected Map<String, Class<?>> plugins = new HashMap<String, Class<?>>();

	static class Waiter {
		/**
		 * Counted down once, by deliver or jsRunBreak; value stays null unless deliver sets it
		 * first.
		 */
		final CountDownLatch latch = new CountDownLatch(1);
		JsonObject value = null;
	}

	public MxWebView(Context context) {
		super(context);
	}

	/**
	 * With hidden true the view is a script engine only: it loads no images.
	 */
	public MxWebView(Context context, boolean hidden) {
		super(context);
		this.hidden = hidden;
	}

	public void init(MxJsInterface jsInterface) {
		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		if (hidden) {
			ws.setLoadsImagesAutomatically(false);
		}
		// Every wrapper calls the bridge by JS_NAME, so it must be registered under that same
		// name.
		addJavascriptInterface(jsInterface, JS_NAME);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage m) {
				Log.d("MxLog", "js: " + m.message() + " (" + m.sourceId() + ":" + m.lineNumber() + ")");
				// Returning true marks the console message as handled once it has been logged.
				return true;
			}
		});
	}

	@Override
	public void loadUrl(String url) {
		// A new page must say ready again.
		if (url != null && !url.startsWith("javascript:")) {
			jsReady = false;
		}
		super.loadUrl(url);
	}

	// ---- running scripts ----

	/** Runs the script and forgets it. */
	public void jsRun(String jscript) {
		// gson.toJson turns the script into a quoted JS string literal, so its quotes and newlines
		// survive: a="x" becomes eval("a=\"x\"").
		evaluate("(function(){try{eval(" + gson.toJson(jscript) + ");}catch(e){" + JS_NAME
				+ ".log('jsRun: '+e);}})();");
	}

	/**
	 * Runs the script and waits for its value: {"data": value}, or null on error or timeout.
	 */
	public JsonObject jsRun(String jscript, Boolean isReturn) {
		// A null or false flag runs the script without waiting and returns null.
		if (isReturn == null || !isReturn) {
			jsRun(jscript);
			return null;
		}
		Waiter w = new Waiter();
		// The waiter is registered before the script is sent, so a fast answer still finds it.
		int id = register(w, null);
		evaluate(wrapResult(id, jscript));
		return await(id, w);
	}

	/** Runs the script; the callback gets {"data": value}, or null when the script fails. */
	public void jsRun(String jscript, MxJsInCallBack callback) {
		int id = register(null, callback);
		evaluate(wrapResult(id, jscript));
	}

	/**
	 * The script names callback_id; the page later calls android.callback(callback_id, json),
	 * which hands {"data": value} to the callback.
	 */
	public void jsRunCallbackId(String jscript, MxJsInCallBack callback) {
		int id = register(null, callback);
		// The wrapper declares callback_id in the function's scope, where eval can read it; the
		// script must pass it on to a later android.callback call. A synchronous script error goes
		// to android.error, and the callback then gets null.
		evaluate(wrapId(id, "callback_id", jscript));
	}

	/**
	 * The script names return_id; waits for the page to call android.callback(return_id, json).
	 * Gives {"data": value}, or null on error, timeout or jsRunBreak.
	 */
	public JsonObject jsRunWaitCallback(String jscript) {
		Waiter w = new Waiter();
		int id = register(w, null);
		// The same wrapper, with return_id. The wait runs at most WAIT_MS from here, however long
		// the page takes.
		evaluate(wrapId(id, "return_id", jscript));
		return await(id, w);
	}

	/** Releases every waiting call; they return null. */
	public void jsRunBreak() {
		List<Waiter> l;
		synchronized (this) {
			// Copy and clear under the lock, then release outside it; each released await returns
			// null. Registered callbacks are left in place.
			l = new ArrayList<Waiter>(waiters.values());
			waiters.clear();
		}
		for (Waiter w : l) {
			w.latch.countDown();
		}
	}

	/** Blocks until the page said ready, at most WAIT_MS. */
	public void waitJsReady() {
		// The deadline is fixed once, so spurious wakeups cannot stretch the total past WAIT_MS.
		// An interrupt returns at once, without readiness.
		long end = System.currentTimeMillis() + WAIT_MS;
		synchronized (readyLock) {
			while (!jsReady) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					Log.e("MxLog", "waitJsReady timeout");
					return;
				}
				try {
					readyLock.wait(left);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Stores a text for the page, which reads it with android.scriptGet(id). */
	public synchronized int jsScriptAdd(String script) {
		scripts.add(script);
		// The first script gets id 0.
		return scripts.size() - 1;
	}

	/**
	 * The page calls android.plugin(name, JSON array of strings); the class's static
	 * JsonObject calc(String[]) answers.
	 */
	public synchronized void pluginAdd(String name, Class<?> c) {
		// Adding again under the same name replaces the earlier class.
		plugins.put(name, c);
	}

	// ---- helpers ----

	protected String wrapResult(int id, String jscript) {
		// undefined becomes null so JSON.stringify always yields JSON text: script "1+2" calls
		// result(id,"3") and the waiter gets {"data":3}. A thrown error calls error and returns
		// before result.
		return "(function(){var r;try{r=eval(" + gson.toJson(jscript) + ");}catch(e){" + JS_NAME + ".error(" + id
				+ ",''+e);return;}" + JS_NAME + ".result(" + id + ",JSON.stringify(r===undefined?null:r));})();";
	}

	protected String wrapId(int id, String idName, String jscript) {
		// Unlike wrapResult, the script's own value is ignored; only an explicit android.callback
		// call answers.
		return "(function(){var " + idName + "=" + id + ";try{eval(" + gson.toJson(jscript) + ");}catch(e){" + JS_NAME
				+ ".error(" + id + ",''+e);}})();";
	}

	protected synchronized int register(Waiter w, MxJsInCallBack cb) {
		int id = idNext++;
		if (w != null)
			waiters.put(id, w);
		if (cb != null)
			callbacks.put(id, cb);
		return id;
	}

	protected JsonObject await(int id, Waiter w) {
		try {
			// On timeout w.value is still null, so null is returned.
			if (!w.latch.await(WAIT_MS, TimeUnit.MILLISECONDS)) {
				Log.e("MxLog", "js wait timeout");
			}
		} catch (InterruptedException e) {
		}
		synchronized (this) {
			// Removing the entry stops a late deliver from filling a waiter that nobody reads.
			waiters.remove(id);
		}
		return w.value;
	}

	/** WebView calls go to the main thread. */
	protected void evaluate(final String js) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// evaluateJavascript exists from API 19; older versions run the script as a
					// javascript: URL through loadUrl.
					if (Build.VERSION.SDK_INT >= 19)
						evaluateJavascript(js, null);
					else
						loadUrl("javascript:" + js);
				} catch (Exception e) {
					Log.e("MxLog", "evaluate: " + e);
				}
			}
		};
		onMain(r);
	}

	/** Runs r now when on the main thread, else posts it there. */
	protected void onMain(Runnable r) {
		// On the main thread the script runs at once; from other threads it is posted and runs in
		// posting order.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			handler.post(r);
	}

	// ---- called through MxJsInterface ----

	/** Hands a value (JSON text) from the page to the waiter or callback of that id. */
	void deliver(int id, String json, boolean ok) {
		JsonObject o = null;
		if (ok) {
			JsonElement e;
			try {
				// A null json, or text that fails to parse, is stored as JSON null, so o is never
				// null when ok is true.
				e = json == null ? JsonNull.INSTANCE : JsonParser.parseString(json);
			} catch (Exception ex) {
				e = JsonNull.INSTANCE;
			}
			o = new JsonObject();
			o.add("data", e);
		}
		Waiter w;
		final MxJsInCallBack cb;
		synchronized (this) {
			// Both entries are removed under the lock, so each id is completed at most once even
			// when result and error race.
			w = waiters.remove(id);
			cb = callbacks.remove(id);
		}
		if (w != null) {
			// The value is set before countDown, and the latch makes it visible to the awaiting
			// thread.
			w.value = o;
			w.latch.countDown();
		}
		if (cb != null) {
			final JsonObject v = o;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						cb.callBack(v);
					} catch (Exception e) {
						Log.e("MxLog", "js callback: " + e);
					}
				}
			};
			// Callbacks always run on the main thread; an exception inside one is logged and does
			// not reach the bridge thread.
			onMain(r);
		}
	}

	void readySet() {
		synchronized (readyLock) {
			jsReady = true;
			readyLock.notifyAll();
		}
	}

	synchronized String scriptGet(int id) {
		// An id outside the list gives null, which reaches the page as null.
		if (id < 0 || id >= scripts.size())
			return null;
		return scripts.get(id);
	}

	String pluginCall(String name, String args) {
		Class<?> c;
		synchronized (this) {
			c = plugins.get(name);
		}
		if (c == null)
			return null;
		try {
			// args must be a JSON array of strings, e.g. '["a","b"]'; null gives an empty array.
			String[] a = args == null ? new String[0] : gson.fromJson(args, String[].class);
			// getDeclaredMethod finds only a calc declared on that class itself, not an inherited
			// one; setAccessible allows a non-public one. invoke with a null target works only for
			// a static method.
			Method m = c.getDeclaredMethod("calc", String[].class);
			m.setAccessible(true);
			// Wrapping in Object[] passes the String array as the single argument instead of
			// spreading it as varargs.
			Object r = m.invoke(null, new Object[] { a });
			// A null answer becomes the text "null". A result that is not a JsonElement throws
			// here, which the catch turns into null.
			return r == null ? "null" : gson.toJson((JsonElement) r);
		} catch (Exception e) {
			Log.e("MxLog", "plugin " + name + ": " + e);
			return null;
		}
	}
}
