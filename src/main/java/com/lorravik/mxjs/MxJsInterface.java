/*
 * Bridge object the page calls by name. result and callback pass a request id and JSON text on to
 * MxWebView.deliver, error delivers null for its id, ready releases waitJsReady, and scriptGet and
 * plugin read what Java registered. The WebView calls these methods on its own background thread,
 * so each one only hands off to the view's synchronized methods.
 */
package com.lorravik.mxjs;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The object the page calls back through, as "android" (MxWebView.JS_NAME).
 * Values travel as JSON text.
 */
public class MxJsInterface {
	protected Context context;
	protected MxWebView wv;

	public MxJsInterface(Context context, MxWebView wv) {
		this.context = context;
		this.wv = wv;
	}

	/** Value of a jsRun(script, true) or jsRun(script, callback) call. */
	@JavascriptInterface
	public void result(int id, String json) {
		// result and callback behave the same; the id alone decides whether a waiter or a callback
		// gets the value.
		wv.deliver(id, json, true);
	}

	/** Value for a callback_id or return_id. */
	@JavascriptInterface
	public void callback(int id, String json) {
		wv.deliver(id, json, true);
	}

	/** The script of that id failed: its waiter or callback gets null. */
	@JavascriptInterface
	public void error(int id, String message) {
		Log.e("MxLog", "js error: " + message);
		// Passing false makes deliver hand on null instead of a {"data": ...} object.
		wv.deliver(id, null, false);
	}

	/** The page has loaded its functions. */
	@JavascriptInterface
	public void ready() {
		wv.readySet();
	}

	/** Text stored with jsScriptAdd. */
	@JavascriptInterface
	public String scriptGet(int id) {
		return wv.scriptGet(id);
	}

	/** Calls a plugin added with pluginAdd; args is a JSON array of strings, the answer JSON text. */
	@JavascriptInterface
	public String plugin(String name, String args) {
		return wv.pluginCall(name, args);
	}

	@JavascriptInterface
	public void log(String message) {
		Log.d("MxLog", "js: " + message);
	}
}
