/*
 * Sets up the downloader app's singleton and turns parsed video data into a download choice. init
 * builds the instance, makes it the framework's singleton with a DbHandler, and fills in the
 * screen, fragment and service classes the framework opens; it must run before f is used. The two
 * downloadAlert overloads collect distinct non-empty links with labels, one from a parsed video
 * object and one from a page's link array. Both hand the links to offerDownload, which shows a
 * dialog on the activity's UI thread and starts a new download of the picked link. The URL helpers
 * return an empty string instead of throwing when a link does not parse.
 */
package com.lorravik.vdownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.VDOConst;
import com.lorravik.mx2video.ui.BaseVideoPlayerActivity;
import com.lorravik.mx2video.ui.old.BaseClipListActivity;
import com.lorravik.mx2video.ui.old.BaseClipListFragment;
import com.lorravik.mxjs.MxWebView;
import com.lorravik.vdownload.ui.DownloadNewActivity;
import com.lorravik.vdownload.ui.HistoryFragment;
import com.lorravik.vdownload.ui.MainActivity;
import com.lorravik.vdownload.ui.PreferenceActivity;
import com.lorravik.vdownload.ui.WebViewActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The downloader app's singleton: its database, menus and screens, favourites, and the offer of
 * the video links found on a page.
 */
public class VDApp extends VDOApp {
	/**
	 * Set only by init and null until it has run, so every use of f depends on init being called
	 * first.
	 */
	public static VDApp f;

	public static void init(Context cxt) {
		f = new VDApp();
		// The base init with VDOConst runs first; only after that is the instance registered as
		// the singleton together with its DbHandler.
		f.init(cxt, VDOConst.class);
		VDOApp.setSingleton(f, new DbHandler(cxt));
		// The class fields below tell the shared framework which screens, fragments and service to
		// open for this app.
		f.menu = new MenuManager();
		f.bMainActivity = MainActivity.class;
		f.bWebViewActivity = WebViewActivity.class;
		f.bPlayerActivity = BaseVideoPlayerActivity.class;
		f.bPreferenceActivity = PreferenceActivity.class;
		f.bClipListActivity = BaseClipListActivity.class;
		f.bClipListFragment = BaseClipListFragment.class;
		f.bClipHistoryFragment = HistoryFragment.class;
		f.bNotifyService = NotifyService.class;
		f.bDownloadNewActivity = DownloadNewActivity.class;
	}

	/**
	 * Adds the page to the favourites at the top of the list, with the site's icon. A missing
	 * title becomes the host name.
	 */
	public void favoriteAdd(String url, String title, Activity act) {
		// A null or blank link is ignored silently, with no entry and no toast.
		if (url == null || url.trim().length() == 0) return;
		url = processUrl(url);
		// The host is taken from the processed link. When that link does not parse, the title
		// becomes the empty string that getUrlHost returns.
		if (title == null || title.length() == 0) title = getUrlHost(url);
		new DbFavorite(url, title, getFavion(url)).timeUpdate(false).insertOrUpdate();
		MxUtil.showToast(_l(R.string.add_favourite) + " : " + title, act);
	}

	/**
	 * Keeps the scheme and the whole authority, so a link on port 8080 gives an icon address on
	 * port 8080 with the path /favicon.ico. The icon is not fetched here.
	 */
	public String getFavion(String url) {
		try {
			URL u = new URL(url);
			return u.getProtocol() + "://" + u.getAuthority() + "/favicon.ico";
		} catch (Exception e) {
			return "";
		}
	}

	public String getUrlHost(String url) {
		try {
			return new URL(url).getHost();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Asks the script for the links of a video: api_video_link(type, id), or api_<mode>.video(type,
	 * id) when a mode is given. The callback gets the link object, or null when there is none.
	 */
	public void getVideoLinkMThai(Activity act, String id, String type, String mode, MxWebView.MxJsInCallBack callback) {
		// A missing or empty type falls back to "mthai".
		if (type == null || type.length() == 0) type = "mthai";
		// For plain values, type "mthai" and id "42" give ('mthai','42'). With no mode the script
		// is api_video_link('mthai','42'), and with mode "x" it is api_x.video('mthai','42').
		String args = "('" + jsStringContent(type) + "','" + jsStringContent(id) + "')";
		String script = (mode == null || mode.length() == 0) ? "api_video_link" + args : "api_" + mode + ".video" + args;
		JsonObject result = null;
		// Any failure is swallowed, so the callback gets null. This covers a script error, a
		// missing data member, or data that is not an object.
		try {
			result = BaseApplication.app.jsRun(script, true).get("data").getAsJsonObject();
		} catch (Exception e) {
		}
		// Runs on the calling thread once the script has returned, whether a result was found or
		// not.
		callback.callBack(result);
	}

	/**
	 * Offers the links of one parsed video (video_link_hd, video_link_sd, video_link_external).
	 * Returns false when the object reports an error or holds no link.
	 */
	public boolean downloadAlert(JsonObject video, String title, Activity act) {
		// An error member other than 0 rejects the object. An object with no error member is
		// treated as usable.
		if (video == null || (video.has("error") && video.get("error").getAsInt() != 0)) return false;
		// A non-null title in the data overrides the title the caller passed in.
		if (video.has("title") && !video.get("title").isJsonNull()) title = video.get("title").getAsString();
		String thumbnail = video.has("thumbnail") ? MxUtil.jsonString(video.get("thumbnail")) : "";
		List<String> labels = new ArrayList<String>();
		List<String> urls = new ArrayList<String>();
		// The array order fixes the dialog order as HD, SD, External. Because a link equal to an
		// earlier one is skipped, identical HD and SD links show only HD.
		String[][] fields = { { "video_link_hd", "HD" }, { "video_link_sd", "SD" }, { "video_link_external", "External" } };
		for (String[] field : fields) {
			String url = video.has(field[0]) ? MxUtil.jsonString(video.get(field[0])) : null;
			if (url != null && url.length() > 0 && !urls.contains(url)) {
				labels.add(field[1]);
				urls.add(url);
			}
		}
		return offerDownload(labels, urls, title, thumbnail, act);
	}

	/**
	 * Offers the media links found in a page: each item is a link, or an object with url and
	 * optional title and thumbnail. Returns false when there is none.
	 */
	public boolean downloadAlert(JsonArray links, String title, Activity act) {
		List<String> labels = new ArrayList<String>();
		List<String> urls = new ArrayList<String>();
		String thumbnail = "";
		for (JsonElement e : links) {
			String url, label;
			if (e.isJsonObject()) {
				JsonObject o = e.getAsJsonObject();
				url = MxUtil.jsonString(o.get("url"));
				// An object item without a title is labelled by its link. A plain item is both
				// label and link.
				label = o.has("title") ? MxUtil.jsonString(o.get("title")) : url;
				// Only the first thumbnail found in the array is kept for the download.
				if (thumbnail.length() == 0 && o.has("thumbnail")) thumbnail = MxUtil.jsonString(o.get("thumbnail"));
			} else {
				url = label = MxUtil.jsonString(e);
			}
			// Empty and repeated links are dropped, and the first label seen for a link wins.
			if (url != null && url.length() > 0 && !urls.contains(url)) {
				labels.add(label);
				urls.add(url);
			}
		}
		return offerDownload(labels, urls, title, thumbnail, act);
	}

	/**
	 * Shows the choice on the screen's thread; the pick opens the new-download form.
	 */
	protected boolean offerDownload(final List<String> labels, final List<String> urls, final String title, final String thumbnail, final Activity act) {
		// Nothing to offer means no dialog, and the caller gets false.
		if (urls.size() == 0) return false;
		// The dialog must be built on the UI thread. This method returns true at once, before the
		// user has picked anything.
		act.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(act).setTitle(_l(R.string.download))
						.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String url = urls.get(which);
								String name = DownloadEntry.getFilenameFromUrl(url);
								// A link name with no dot gets the extension mp4. With title "Sea"
								// and a name of "clip", the file is called "Sea.mp4"; with no
								// title, the name from the link is used as it is.
								String ext = name.lastIndexOf('.') == -1 ? "mp4" : DownloadEntry.getExtFromName(name);
								String fileName = (title == null || title.length() == 0) ? name : title + "." + ext;
								startNewDownload(url, fileName, "", thumbnail, "", act);
							}
						}).setNegativeButton(_l(R.string.later), null).show();
			}
		});
		return true;
	}
}
