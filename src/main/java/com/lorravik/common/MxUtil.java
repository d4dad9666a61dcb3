/*
 * Stateless static helpers: toasts and dialogs, notifications on a single channel, MD5 hex
 * digests, reading CPU lines, file-name and size formatting, a URL syntax check, JSON text
 * extraction, and a backup of the default preferences to external storage. The backup pair reads
 * MxApp.getPref and the PACKAGE_NAME setting, so MxApp must be initialized first.
 * loadSharedPreferencesFromFile reads back exactly the serialized map that
 * saveSharedPreferencesToFile wrote.
 */
package com.lorravik.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

/**
 * Small helpers shared by every screen: toasts, dialogs, notifications, file names and sizes,
 * and the preference backup.
 */
public class MxUtil {
	/**
	 * Every notification on API 26+ uses this one channel id; creating it again with the same id
	 * leaves a single channel.
	 */
	static final String CHANNEL_ID = "default";

	public static void showToast(String msg, Context ctx) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showDlg(String msg, Activity act, String title) {
		new AlertDialog.Builder(act).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The "now playing" notification (id 1); a click opens the app.
	 */
	public static void showNotification(int icon, String title, String text, Context ctx) {
		// Id 1 is also the one clearNotification(Context) cancels, so the two pair up.
		showNotification(1, icon, title, text, ctx, null);
	}

	/**
	 * A click opens the activity, or the app when it is null.
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(int id, int icon, String title, String text, Context ctx, Class<?> activity) {
		// With no launch intent for the package, an empty intent is used so PendingIntent creation
		// never gets null.
		Intent i = activity != null ? new Intent(ctx, activity) : ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		if (i == null) i = new Intent();
		// The notification id doubles as the request code, so each id has its own PendingIntent,
		// and FLAG_UPDATE_CURRENT refreshes an earlier one with the same id. FLAG_IMMUTABLE is
		// required on newer platform versions.
		PendingIntent pi = PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		// Channels exist from API 26; older versions use the deprecated one-argument builder,
		// which is why warnings are suppressed.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(ctx, CHANNEL_ID);
		} else {
			b = new Notification.Builder(ctx);
		}
		b.setSmallIcon(icon).setContentTitle(title).setContentText(text).setTicker(title)
				.setContentIntent(pi).setAutoCancel(true);
		nm.notify(id, b.build());
	}

	public static void clearNotification(Context ctx) {
		clearNotification(1, ctx);
	}

	public static void clearNotification(int id, Context ctx) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public static String md5(String s) {
		try {
			// Each byte is masked to 0..255 and printed as two lowercase hex digits, so the
			// 16-byte digest always gives 32 characters. Any failure is rethrown unchecked.
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The processor and features lines of /proc/cpuinfo, lowercased ("" when unreadable).
	 */
	public static String readCPUArmVersion() {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = r.readLine()) != null) {
				// Lines are lowercased before matching, so "Processor" and "processor" both match;
				// "cpu architecture" lines are kept as well.
				String l = line.toLowerCase();
				if (l.startsWith("processor") || l.startsWith("features") || l.startsWith("cpu architecture")) sb.append(l).append('\n');
			}
			r.close();
		} catch (Exception e) {
		}
		return sb.toString();
	}

	/**
	 * Replaces the characters a file name can't hold with "_".
	 */
	public static String encodeFileName(String name) {
		// Replaces backslash, slash, colon, star, question mark, double quote, angle brackets,
		// pipe, CR and LF; e.g. "a/b:c" becomes "a_b_c". Null stays null.
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
	}

	public static String fileSizeToString(long size) {
		// Steps are powers of 1024: 1023 gives "1023 B" and 1536 gives "1.5 KB". String.format
		// uses the default locale, so the decimal separator can vary.
		if (size < 1024) return size + " B";
		if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
		if (size < 1024L * 1024 * 1024) return String.format("%.1f MB", size / (1024.0 * 1024));
		return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
	}

	/**
	 * True when the link is a well-formed URL, so there is something to open.
	 */
	public static boolean checkUrlExist(String url) {
		// Only the syntax is checked, by the URL constructor, which needs a known protocol. No
		// connection is made: "abc" fails for lacking a protocol, while an unreachable http link
		// still passes.
		if (url == null || url.length() == 0) return false;
		try {
			new URL(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The text of a JSON string, or the JSON text of any other value.
	 */
	public static String jsonString(JsonElement e) {
		// Null and JSON null give null. A primitive gives its plain text, so a string comes back
		// without quotes. Objects and arrays give their serialized JSON.
		if (e == null || e.isJsonNull()) return null;
		if (e.isJsonPrimitive()) return e.getAsString();
		return e.toString();
	}

	static File prefsBackupFile() {
		// The file sits in the root of external storage and is named after PACKAGE_NAME plus
		// ".prefs"; with VDOConst that is "com.lorravik.vdownload.prefs".
		return new File(Environment.getExternalStorageDirectory(), MxApp.getS("PACKAGE_NAME") + ".prefs");
	}

	public static boolean saveSharedPreferencesToFile() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(prefsBackupFile()));
			// The values are copied into a HashMap because HashMap is Serializable, and Java
			// serialization writes it.
			out.writeObject(new java.util.HashMap<String, Object>(MxApp.getPref().getAll()));
			out.close();
			return true;
		} catch (Exception e) {
			Log.d("MxLog", e.toString());
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public static boolean loadSharedPreferencesFromFile() {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(prefsBackupFile()));
			Map<String, Object> entries = (Map<String, Object>) in.readObject();
			in.close();
			SharedPreferences.Editor edit = MxApp.getPref().edit();
			// clear comes first so that keys absent from the backup are dropped; at commit the
			// editor applies the clear before the puts. Values of any other type are skipped.
			// Preferences change only on commit, so a read or cast failure returns false and
			// leaves them as they were.
			edit.clear();
			for (Map.Entry<String, Object> e : entries.entrySet()) {
				Object v = e.getValue();
				if (v instanceof Boolean) edit.putBoolean(e.getKey(), (Boolean) v);
				else if (v instanceof Float) edit.putFloat(e.getKey(), (Float) v);
				else if (v instanceof Integer) edit.putInt(e.getKey(), (Integer) v);
				else if (v instanceof Long) edit.putLong(e.getKey(), (Long) v);
				else if (v instanceof String) edit.putString(e.getKey(), (String) v);
				else if (v instanceof Set) edit.putStringSet(e.getKey(), (Set<String>) v);
			}
			return edit.commit();
		} catch (Exception e) {
			Log.d("MxLog", e.toString());
			return false;
		}
	}
}
