/*
 * Settings class handed to MxApp.init: each public static field is a setting, read by name through
 * getS, getB or getI and changed at run time with MxApp.set. Names are matched exactly, so
 * renaming a field turns its reads into null, false or 0.
 */
package com.lorravik.mx2video;

/**
 * The app's settings, read by name through MxApp.getS, getB and getI. BASE_URL and ALERT_URL
 * point at the backend on this machine (see stubs/).
 */
public class VDOConst {
	public static String BASE_URL = "http://127.0.0.1:18765/";
	/**
	 * Computed once when the class loads, so a later MxApp.set of BASE_URL leaves this value as it
	 * was.
	 */
	public static String ALERT_URL = BASE_URL + "alert.json";
	public static String PACKAGE_NAME = "com.lorravik.vdownload";
	public static String APP_NAME = "VDownload";
	public static String shareText = "";
	public static String FACEBOOK_ID = "";
	public static String FACEBOOK_PAGE = "";
	public static String PAYPAL_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&item_number=";
	public static boolean downloaderEnable = true;
	public static int downloaderQueueLimit = 5;
	public static boolean storeEnable = false;
	public static boolean adFreeEnable = false;
	public static boolean TEST_MODE = false;
}
