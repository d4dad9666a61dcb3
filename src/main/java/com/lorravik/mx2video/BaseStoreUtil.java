/*
 * Holds the store's state: two maps of built-in themes keyed by id, and the gold total read from
 * the store_point_total preference. The constructor fills the theme maps and then loads the total,
 * so MxApp.prefs must be set before construction. Store actions only log page views through
 * MxApp.f or show the total in a toast.
 */
package com.lorravik.mx2video;

import android.provider.Settings;

import com.lorravik.common.MxApp;
import com.tapjoy.TapjoyNotifier;

import java.util.HashMap;

/**
 * The store: the themes that ship with the app (in assets/themes) and the user's gold. No
 * payment or offer service is part of this build, so nothing is ever bought or earned: the gold
 * stays at what the preferences hold.
 */
public class BaseStoreUtil {

	public static class ThemeData {
		/**
		 * A data_url of "assets" marks a file packaged in the APK's assets, with filename relative
		 * to that folder.
		 */
		public String title, data_url, filename;

		public ThemeData(String title, String data_url, String filename) {
			this.title = title;
			this.data_url = data_url;
			this.filename = filename;
		}
	}

	public HashMap<String, ThemeData> themeActionbar = new HashMap<String, ThemeData>();
	public HashMap<String, ThemeData> themeBackground = new HashMap<String, ThemeData>();
	public String currencyName = "Gold";
	/**
	 * A copy of the preference value; init reloads it, and nothing here writes it back.
	 */
	public int pointTotal = 0;

	public BaseStoreUtil() {
		updateItem(false);
		init();
	}

	public void init() {
		pointTotal = MxApp.prefs.getInt("store_point_total", 0);
	}

	/**
	 * Lists the themes that can be picked in the settings.
	 */
	public void updateItem(boolean force) {
		// Fixed keys mean a repeated call replaces the same four entries; force has no effect.
		themeActionbar.put("actionbar_blue", new ThemeData("Blue", "assets", "themes/actionbar_blue.png"));
		themeActionbar.put("actionbar_green", new ThemeData("Green", "assets", "themes/actionbar_green.png"));
		themeBackground.put("background_grey", new ThemeData("Grey", "assets", "themes/background_grey.png"));
		themeBackground.put("background_sand", new ThemeData("Sand", "assets", "themes/background_sand.png"));
	}

	public void startStore() {
		MxApp.f.trackPageView("store/open");
		startOfferWall();
	}

	/**
	 * No offer service here: the user is told the current gold instead.
	 */
	public void startOfferWall() {
		com.lorravik.common.MxUtil.showToast(currencyName + " : " + pointTotal, MxApp.context);
	}

	public void updateGold(TapjoyNotifier notifier) {
		// Reloads the total first so the notifier receives the stored value.
		init();
		notifier.getUpdatePoints(currencyName, pointTotal);
	}

	public void userAction(String action, String data) {
		MxApp.f.trackPageView("store/" + action + "/" + data);
	}

	public String getAccount() {
		// The device's ANDROID_ID setting serves as the account string.
		return Settings.Secure.getString(MxApp.context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
