/*
 * Holds the process-wide state that every screen reads through static fields: the context, the
 * default preferences, the database handler and a settings class whose public static fields are
 * read and written by name through reflection. init(Context, Class) must run first, because nearly
 * every method reads context, prefs or the settings class. setSingleton then publishes the
 * instance and the handler that DbEntry queries go through. The instance adds an app-open counter,
 * ad views gated by the adFreeEnable setting, image loading through the shared ImageLoader, a
 * string-keyed map for handing objects between screens, and intent helpers that fall back when the
 * target app is missing.
 */
package com.lorravik.common;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adwhirl.AdWhirlLayout;
import com.androidquery.AQuery;
import com.appbrain.AppBrain;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;

/**
 * The app singleton: context, preferences, database and settings, plus tracking, ads, image
 * loading and the common ways to start other screens. Settings are the public static fields of
 * the constants class given to init, read and written by name.
 */
public class MxApp {
	/**
	 * The instance other classes call through, as in MxApp.f.trackPageView; it stays null until
	 * setSingleton runs.
	 */
	public static MxApp f;
	public static Context context;
	public static SharedPreferences prefs;
	/**
	 * Assigned only by setSingleton; the static init(Context) passes null here.
	 */
	public static MxDbHandler db;
	public static Gson gson = new Gson();

	/**
	 * Settings are read and written as public static fields of this class. A misspelled name
	 * quietly reads as null, false or 0 from the getters below.
	 */
	protected static Class<?> constants;
	/**
	 * Backs getTag and setTag for as long as the singleton lives, so stored values outlive the
	 * screen that stored them.
	 */
	protected HashMap<String, Object> mTag = new HashMap<String, Object>();
	protected AdWhirlLayout mAds;

	/**
	 * Builds an instance with no settings class and no database handler.
	 */
	public static void init(Context cxt) {
		MxApp app = new MxApp();
		app.init(cxt, null);
		setSingleton(app, null);
	}

	public static void setSingleton(MxApp app, MxDbHandler dbHandler) {
		f = app;
		db = dbHandler;
	}

	/**
	 * context and prefs are assigned before anything can read them. The ImageLoader check matters
	 * because the library keeps one global instance that an earlier call may already have
	 * configured.
	 */
	public void init(Context cxt, Class<?> constantsClass) {
		context = cxt;
		prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
		constants = constantsClass;
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(cxt));
		}
	}

	public static SharedPreferences getPref() {
		return prefs;
	}

	public static String _l(int id) {
		return context.getString(id);
	}

	/**
	 * get(null) works because the field is static. Any failure (unknown name, no settings class,
	 * inaccessible field) gives null instead of an exception.
	 */
	static Object getSetting(String name) {
		try {
			return constants.getField(name).get(null);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getS(String name) {
		Object v = getSetting(name);
		return v == null ? null : v.toString();
	}

	/**
	 * Only a real Boolean true counts, so a missing setting or one of another type reads as false;
	 * a missing adFreeEnable therefore means ads are shown.
	 */
	public static boolean getB(String name) {
		Object v = getSetting(name);
		return v instanceof Boolean && (Boolean) v;
	}

	/**
	 * A missing or non-Integer setting gives 0; with VDOConst, downloaderQueueLimit gives 5.
	 */
	public static int getI(String name) {
		Object v = getSetting(name);
		return v instanceof Integer ? (Integer) v : 0;
	}

	/**
	 * Changes the static field for the rest of the process only; nothing is persisted. A wrong
	 * value type or an unknown name is logged and ignored.
	 */
	public static void set(String name, Object value) {
		try {
			Field field = constants.getField(name);
			field.set(null, value);
		} catch (Exception e) {
			Log.e("MxLog", "setting " + name + ": " + e);
		}
	}

	/* Tracking */

	/**
	 * Counts app opens in the app_open_count preference.
	 */
	public void trackStart(Context ctx) {
		// Read, increment and commit synchronously; a stored 3 becomes 4, and an absent key counts
		// from 0 to 1.
		prefs.edit().putInt("app_open_count", prefs.getInt("app_open_count", 0) + 1).commit();
	}

	public void trackStop() {
		Log.d("MxLog", "track stop");
	}

	/**
	 * Analytics stand-in: the page view goes to the log.
	 */
	public void trackPageView(String page) {
		Log.d("MxLog", "page view: " + page);
	}

	/**
	 * False both when there is no active network (null info) and when one exists but is not
	 * connected.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/* Ads */

	/**
	 * Returns the ad rotator view, or null when the app is ad-free.
	 */
	public AdWhirlLayout adsInit(Activity act) {
		// Callers must check for null before using the result.
		if (getB("adFreeEnable")) return null;
		mAds = new AdWhirlLayout(act, getS("PACKAGE_NAME"));
		// Only the latest layout is kept in mAds, so adsVisible affects only the most recently
		// created ad view.
		mAds.setAdWhirlInterface(new MxAdsInterface(mAds, act));
		return mAds;
	}

	public void adsVisible(boolean visible) {
		if (mAds != null) mAds.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Any exception, including the view with that id not being a LinearLayout, is swallowed and no
	 * ad is added.
	 */
	public void adsProcess(Activity act, int id) {
		try {
			adsProcess(act, (LinearLayout) act.findViewById(id));
		} catch (Exception e) {
		}
	}

	/**
	 * Puts one ad view at the bottom of root, unless ad-free or it already holds one.
	 */
	public void adsProcess(Activity act, LinearLayout root) {
		// The "ads" tag check means repeated calls on the same root add a single ad view. Checking
		// adFreeEnable here also keeps adsInit from handing null to the next lines.
		if (root == null || getB("adFreeEnable") || root.findViewWithTag("ads") != null) return;
		AdWhirlLayout ads = adsInit(act);
		ads.setTag("ads");
		root.addView(ads, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void adsInter(Activity act) {
		if (!getB("adFreeEnable")) AppBrain.getAds().maybeShowInterstitial(act);
	}

	/**
	 * The offer network is part of the store; nothing is offered while ad-free.
	 */
	public void adsOffer(Application app) {
		if (!getB("adFreeEnable")) trackPageView("offer");
	}

	/* Images */

	public void loadImageUrl(ImageView iv, String url) {
		// A null view or a null or empty URL is ignored.
		if (iv == null || url == null || url.length() == 0) return;
		ImageLoader.getInstance().displayImage(url, iv);
	}

	public void loadImageUrl(AQuery aq, int id, String url) {
		loadImageUrl(aq.id(id).getImageView(), url);
	}

	public void loadImageAsset(ImageView iv, String path) {
		ImageLoader.getInstance().displayImage("assets://" + path, iv);
	}

	public void loadImageCacheClear() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	/* Tags shared between screens */

	public Object getTag(String name) {
		return mTag.get(name);
	}

	/**
	 * Returns the value previously stored under that name, or null.
	 */
	public Object setTag(String name, Object value) {
		return mTag.put(name, value);
	}

	/**
	 * The address this device uses to reach the backend (BASE_URL), as the backend sees it; no
	 * packet is sent. 127.0.0.1 when it can't be told.
	 */
	public String getRemoteIpAdress() {
		// Connecting a UDP socket sends nothing, but it makes the system choose the local
		// interface that routes to the host, which getLocalAddress then reports. A URL without an
		// explicit port is treated as port 80. A bad URL, an unresolved host or no route gives the
		// fallback text.
		try {
			URL base = new URL(getS("BASE_URL"));
			DatagramSocket socket = new DatagramSocket();
			socket.connect(InetAddress.getByName(base.getHost()), base.getPort() == -1 ? 80 : base.getPort());
			String ip = socket.getLocalAddress().getHostAddress();
			socket.close();
			return ip;
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	/* Starting screens */

	public void startActivity(Class<?> c, Bundle b, Activity act) {
		Intent i = new Intent(act, c);
		if (b != null) i.putExtras(b);
		act.startActivity(i);
	}

	public void startView(String url, Activity act) {
		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the page in the Facebook app, or on the web when the app is missing.
	 */
	public void startFacebook(String id, String page, Activity act) {
		try {
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + id)));
		} catch (ActivityNotFoundException e) {
			startView("https://www.facebook.com/" + page, act);
		}
	}

	public void startOpenFile(String path, Activity act) {
		File file = new File(path);
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		try {
			act.startActivity(i);
		} catch (ActivityNotFoundException e) {
			MxUtil.showToast(path, act);
		}
	}

	/**
	 * Starts the other app's screen, or its market page when it is not installed.
	 */
	public void startApplicationOrMarket(String pkg, String cls, Activity act) {
		// Uses an explicit package and class target; when that activity is not installed, the
		// market details page for the package opens.
		try {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setClassName(pkg, cls);
			act.startActivity(i);
		} catch (ActivityNotFoundException e) {
			startView("market://details?id=" + pkg, act);
		}
	}

	public String deviceInfo() {
		// Lines are separated by HTML breaks, so the text belongs in an HTML body, such as a
		// feedback message.
		return "<br>App : " + getS("APP_NAME") + " (" + getS("PACKAGE_NAME") + ")"
				+ "<br>Device : " + Build.MANUFACTURER + " " + Build.MODEL
				+ "<br>Android : " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
	}
}
