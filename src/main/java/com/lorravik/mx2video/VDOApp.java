/*
 * Holds the app-wide singleton that the rest of the app uses to open screens, share and report,
 * download clips, apply themes, and show alerts and progress. Static init or fastinit must run
 * first, because they set the static instance f, the database handle and the context that most
 * methods read. Each start method builds an explicit Intent to one of the activity class fields,
 * so those fields must be set before use. Theme methods read the store's theme maps and record the
 * applied choice in preferences.
 */
package com.lorravik.mx2video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.BaseMenuManager;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxDbHandler;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.downloader.QueueManager;
import com.lorravik.downloader.ui.DownloadNewActivity;
import com.lorravik.downloader.ui.DownloaderActivity;
import com.lorravik.mx2video.ui.old.BaseClipListActivity;

import io.vov.vitamio.VitamioInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VDOApp extends MxApp {

	/**
	 * Static instance set by init, fastinit or setSingleton; the dialog callbacks below call back
	 * through it.
	 */
	public static VDOApp f;
	public static BaseDbHandler db;
	public QueueManager queue;
	public BaseStoreUtil store;
	/**
	 * Target classes for the explicit Intents built below; each start method passes one of these
	 * to the Intent constructor.
	 */
	public Class<?> bMainActivity;
	public Class<?> bWebViewActivity;
	public Class<?> bPlayerActivity;
	public Class<?> bPreferenceActivity;
	public Class<?> bClipListActivity;
	public Class<?> bClipListFragment;
	public Class<?> bClipHistoryFragment;	
	public Class<?> bNotifyService;
	public Class<?> bDownloadNewActivity = DownloadNewActivity.class;
	/**
	 * Already URL-encoded, so startGoogleSearch appends it raw after the encoded user query.
	 */
	public String googleQuery = "site:video.mthai.com%2Fplayer.php+-search.php";	
	/**
	 * A single comment WebView kept across calls so startComment can reuse the loaded page instead
	 * of loading it again.
	 */
	protected WebView mCommentWV = null;
	public BaseMenuManager menu = null;
	/**
	 * Null whenever no progress dialog is tracked; the show methods only create one while this is
	 * null.
	 */
	protected ProgressDialog progDailog = null;	
	
	/**
	 * Full start-up: sets the constants class and the database handler, then publishes both
	 * through setSingleton.
	 */
	public static void init(Context cxt) {	
		f = new VDOApp();
		f.init(cxt, VDOConst.class);
		db = new BaseDbHandler(cxt);
		VDOApp.setSingleton(f, db);
	}
	
	/**
	 * Light start-up that only stores the context and publishes a null database, for callers that
	 * need no database.
	 */
	public static void fastinit(Context ctx) {
		f = new VDOApp();
		context = ctx;
		VDOApp.setSingleton(f, null);
	}
	
	/**
	 * Casts to this app's own types, so passing another MxApp or handler subclass throws
	 * ClassCastException; it also mirrors both into the base class.
	 */
	public static void setSingleton(MxApp f, MxDbHandler db) {
		VDOApp.f = (VDOApp) f;
		VDOApp.db = (BaseDbHandler) db;						
		MxApp.setSingleton(f, db);
	}
	
	public static SharedPreferences getPref(){
		return prefs;
	}
	
	/**
	 * Passes the entry's title, code and thumbnail to the player under the keys header, code and
	 * thumbnail.
	 */
	public void startVideoView(ListEntry entry, Activity act) {
			Intent i = new Intent(act, bPlayerActivity);
			i.putExtra("header", entry.getS("title"));
			i.putExtra("code", entry.getS("code"));
			i.putExtra("thumbnail", entry.getS("thumbnail"));			
			act.startActivity(i);
	}
	
	public void startVideoView(ListEntry entry,Bundle b, Activity act) {
			Intent i = new Intent(act, bPlayerActivity);
			i.putExtra("header", entry.getS("title"));
			i.putExtra("code", entry.getS("code"));
			i.putExtra("thumbnail", entry.getS("thumbnail"));			
			// Added after the entry values, so any header, code or thumbnail key in b replaces
			// them.
			i.putExtras(b);
			act.startActivity(i);
	}
	
	/**
	 * Hands the URL to the player as the Intent data instead of as extras.
	 */
	public void startVideoView(String url, Activity act) {
			Intent i = new Intent(act, bPlayerActivity);
			i.setData(Uri.parse(url));
			act.startActivity(i);
	}
	
	public void startClipList(String title, String func, String keyword, Activity act) {
		Intent i = new Intent(act, bClipListActivity);
		i.putExtra("header", title);
		i.putExtra("function", func);
		i.putExtra("keyword", keyword);
		// The sort is always "relate"; in the Bundle overload below, a sort key in b replaces it
		// because putExtras runs last.
		i.putExtra("sort", "relate");
		act.startActivity(i);
	}
	
	public void startClipList(String title, String func, String keyword,Bundle b, Activity act) {
		Intent i = new Intent(act, bClipListActivity);
		i.putExtra("header", title);
		i.putExtra("function", func);
		i.putExtra("keyword", keyword);
		i.putExtra("sort", "relate");
		i.putExtras(b);
		act.startActivity(i);
	}
	
	public void startGoogleSearch(String query, Activity act){
		f.trackPageView("googlesearch/"+query);
		// For example, the query "cat video" is encoded to cat+video and then joined by "+" to
		// googleQuery.
		String url = "https://www.google.com/xhtml/search?q=" + URLEncoder.encode(query) + "+" + googleQuery;
		Intent intent = new Intent(act, bWebViewActivity);
		intent.putExtra("url", url);
		act.startActivity(intent);		
	}
	
	/**
	 * Returns true for any text that starts with letters and a colon, such as "http:" or
	 * "mailto:"; otherwise the text must end in a dot and 2 to 5 letters, or have those followed
	 * by / ? & or :. For example "example.com" and "example.com/x" match, while "hello world" does
	 * not.
	 */
	public Boolean isUrl(String url){
		url = url.trim();
		if(url.matches("(?i)^[a-zA-Z]+:.*")) return true;
		
		Boolean matches = false;
		
		if(!url.matches(".+\\.[a-zA-z]{2,5}$") && !url.matches(".+\\.[a-zA-z]{2,5}[\\/\\?&:]+.*")){
			matches = false;
		}else{
			matches = true;
		}	
		
		return matches;
	}
	
	public String processUrl(String url){
		url = url.trim();
		String processedUrl = "";
		
		if(!isUrl(url)){
			processedUrl = "http://www.google.com/search?q=" + URLEncoder.encode(url);
		}
		else{
			if(!url.matches("^[a-zA-Z]+:.*")){
				processedUrl = "http://" + url;
			}else{
				processedUrl = url;
			}
		}

		return processedUrl;
	}
	
	public void startWebView(String url, Activity act){
		url = processUrl(url);
		f.trackPageView("web/" + url.replace("http://", ""));
		
		Intent intent = new Intent(act, bWebViewActivity);
		intent.putExtra("url", url);
		act.startActivity(intent);
	}
	
	public void shareClip(String title, String code, Activity act){
		String urlcopy = getUrlFromCode(code);
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
		intent.setType("text/plain"); 
		// The shared text is the title, the clip URL built from the code, and the shareText
		// setting, joined by spaces.
		intent.putExtra(android.content.Intent.EXTRA_TEXT, title + " " + urlcopy + " "+ getS("shareText")); 
		act.startActivity(Intent.createChooser(intent, _l(R.string.send_to))); 		
	}
	
	public void copyClipUrl(String code){
		String urlcopy = getUrlFromCode(code);
		
	    // Uses the application context stored at start-up, not an activity, and confirms with a
	    // toast.
	    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	    clipboard.setText(urlcopy);
	    MxUtil.showToast(_l(R.string.clip_copyurl_completed),context);		
	}
	
	/**
	 * Returns true only when the installation check throws nothing; incompatible, missing and any
	 * other failure all give false.
	 */
	public Boolean vitamioInit(Activity act){
		try {
			VitamioInstaller.checkVitamioInstallation(context);
		} catch (VitamioInstaller.VitamioNotCompatibleException e) {
			return false;
		} catch (VitamioInstaller.VitamioNotFoundException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
		return true;		
	}	
	
	/**
	 * Returns true only when Vitamio is missing and the install dialog was shown. It returns false
	 * when Vitamio is installed or incompatible, or when the user earlier chose not to be
	 * reminded.
	 */
	public Boolean vitamioDialog(final Activity act){
		try {
			VitamioInstaller.checkVitamioInstallation(context);
		} catch (VitamioInstaller.VitamioNotCompatibleException e) {
			return false;
		} catch (VitamioInstaller.VitamioNotFoundException e) {
			SharedPreferences settings = MxApp.getPref(); 		
			if(settings.getBoolean("dismiss_vitamio", false)) return false;		
			
			AlertDialog.Builder ad = new AlertDialog.Builder(act);
			ad.setTitle(_l(R.string.info))
			.setMessage(_l(R.string.vitamio_installing_text))
			.setIcon(android.R.drawable.ic_menu_info_details);
		
			ad.setPositiveButton(_l(R.string.install),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							f.trackPageView("/video/vitamio_install");
							// Opens the market listing for the package that VitamioInstaller
							// reports as compatible with the device.
							act.startActivity(new Intent(Intent.ACTION_VIEW, 
							        Uri.parse("market://details?id=" + VitamioInstaller.getCompatiblePackage() )));
						}
					});
		
			ad.setNeutralButton(_l(R.string.dont_remind),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences settings = MxApp.getPref();
							SharedPreferences.Editor edit = settings.edit();
							// Once stored, later calls return false at the check above without
							// showing the dialog.
							edit.putBoolean("dismiss_vitamio", true);
							edit.commit();
							dialog.cancel();
						}
					});
			
			ad.setNegativeButton(_l(R.string.later),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			ad.show();
			return true;
		}
		return false;
	}
	
	/**
	 * The order of the checks matters: armv6 is tested before neon and armv7, so an armv6 CPU with
	 * vfp gets the v6vfp package. An armv7 CPU that lists neon matches the neon branch first, and
	 * only one without neon gets v7vfpv3; anything unmatched keeps the v6 default.
	 */
	public String checkVitamioPackage(){
		String result = "io.vov.vitamio.v6";
		String cpu = MxUtil.readCPUArmVersion();
		if(cpu.indexOf("armv6") != -1){			
			if(cpu.indexOf("vfp") != -1){
				result = "io.vov.vitamio.v6vfp";
			}else{
				result = "io.vov.vitamio.v6";
			}
		}else if(cpu.indexOf("armv5") != -1){
			result = "io.vov.vitamio.v6";
		}else if(cpu.indexOf("neon") != -1){
			result = "io.vov.vitamio";
		}else if(cpu.indexOf("armv7") != -1){
			result = "io.vov.vitamio.v7vfpv3";
		}
		
		return result;
	}
	
	public String getUrlFromCode(String code){
		return "http://www.clips.example/movie/"+code+"M0";
	}	
	
	/**
	 * Creates the queue manager once, but calls init on every call.
	 */
	public void downloadQueueInit() {
		if(queue == null) {
			queue = new QueueManager();
		}		
		queue.init(context,DownloaderActivity.class);
	}
	
	/**
	 * A new store is not initialised here; only a store that already exists is re-initialised.
	 */
	public void storeInit() {
		if(store == null) {
			store = new BaseStoreUtil();
		} else {
			store.init();
		}
	}		
	
	/**
	 * Queries shorter than 3 characters only show an error, so "ab" never starts a search; args
	 * must be non-null.
	 */
	public void startSearch(String query,Bundle args, Activity act){
		if(query.length() < 3) {
			MxUtil.showDlg(_l(R.string.search_enter_more_keyword), act, _l(R.string.error_found));
		} else {
			String page = args.getString("page");
			// When the current screen is already a clip list showing search results, it is reused
			// through forceSearch and the new keyword is written back into args; otherwise a new
			// clip list activity starts.
			if(page != null && page.equals("search") && bClipListActivity.isInstance(act)) {
				args.putString("keyword", query);
				((BaseClipListActivity) bClipListActivity.cast(act)).forceSearch(query);
			} else {
				Intent i = new Intent(act, bClipListActivity);
				i.putExtra("header", _l(R.string.search) + " : " + query);
				i.putExtra("function", "search");
				i.putExtra("keyword", query);
				i.putExtra("sort", "relate");
				act.startActivity(i);
			}
		}
	}	
	
	public void startShare(Activity act) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
		intent.setType("text/plain"); 
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Great android app '"+getS("APP_NAME")+"' ");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "Watch free online anime with 40K+ episode. http://share.example/app"); 
		act.startActivity(Intent.createChooser(intent, "Share")); 
	}
	
	public void startShare(String name, Activity act) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
		intent.setType("text/plain"); 
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I'm watching "+name+" on my android via '"+getS("APP_NAME")+"'.");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "Watch free online anime with 40K+ episode. http://share.example/app"); 
		act.startActivity(Intent.createChooser(intent, "Share")); 
	}
	
	/**
	 * Removes every backslash from the content and wraps it in a body with a dark background
	 * before handing it to the web view as raw content.
	 */
	public void startRawView(String content, Activity act) {
		Intent i = new Intent(act, bWebViewActivity);
		i.putExtra("content", "<body style='background-color: #444'>"+content.replace("\\", "")+"</body>");
		act.startActivity(i);
	}
	
	/**
	 * The first call creates the WebView and loads the comment page with the id in the URL
	 * fragment. Later calls detach the shared WebView from its previous layout, since a view can
	 * have only one parent, then call the page's reset function with the escaped id and scroll to
	 * the top. The dialog fills the whole window.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void startComment(String id, Activity act) {
		final Dialog dialog = new Dialog(act,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		if(mCommentWV == null) {
			mCommentWV = new WebView(act);
			mCommentWV.getSettings().setJavaScriptEnabled(true);
			mCommentWV.loadUrl("http://comments.example/disqus.html#id="+id);
		} else {
			try{
				((LinearLayout)mCommentWV.getParent()).removeView(mCommentWV);
			} catch(Exception ignore) {}
			// escape the id for use inside a JavaScript string literal
			String safeId = id == null ? null : id.replace("\\", "\\\\").replace("'", "\\'");
			mCommentWV.loadUrl("javascript:reset('"+safeId+"');");
			mCommentWV.scrollTo(0, 0);
		} 
		dialog.setCancelable(true);		
		LinearLayout l = new LinearLayout(act);
		l.addView(mCommentWV);
		dialog.setContentView(l);
			
		final Window window = dialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		dialog.show();		
	}	
	
	/**
	 * Returns the chapter with HTML markup and entities turned into plain text.
	 */
	public String stripChapterName(String chapter, String serie){
		chapter = Html.fromHtml(chapter).toString();
		return chapter;
	}	
	
	/**
	 * Only forwards its arguments as extras to the download screen; the jsRun script travels with
	 * the URL.
	 */
	public void startNewDownload(final String url, final String file_name, final String save_path, final String thumbnail, final String jsRun, final Activity act) {
		Intent i = new Intent(act, bDownloadNewActivity);
		i.putExtra("url", url);
		i.putExtra("file_name", file_name);
		i.putExtra("save_path", save_path);
		i.putExtra("thumbnail", thumbnail);
		i.putExtra("jsRun", jsRun);
		act.startActivity(i);
	}
	
	/**
	 * HD and SD go straight to the quality overload. "More.." runs the video API script, lists the
	 * keys of its data.video object in sorted order, and starts a download for the key the user
	 * picks.
	 */
	public void startNewDownloadClip(final ListEntry entry, Activity act) {	
		AlertDialog.Builder builder = new AlertDialog.Builder(act);		
		builder.setTitle("Download");
		builder.setMessage("What quality do you want to download?");
		
		builder.setPositiveButton("HD", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {					
				f.startNewDownloadClip(entry, "hd", act);
			}
		});	
		builder.setNegativeButton("SD", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {					
				f.startNewDownloadClip(entry, "sd", act);
			}
		});		
		builder.setNeutralButton("More..", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				//call api
				final String jsRun = "api_video('"+jsStringContent(entry.getS("code"))+"')";
				try {
					// Any failure in the script call or in the expected data.video shape is caught
					// below, so no quality list appears.
					final JsonObject link = BaseApplication.app.jsRun(jsRun,true).get("data").getAsJsonObject().get("video").getAsJsonObject();
					final Dialog dial = new Dialog(act);
					dial.setContentView(R.layout.custom_context_menu);
					dial.setTitle("Select quality/encode");
										
					final List<String> arr = new ArrayList<String>();
					for(Map.Entry<String, JsonElement> e: link.entrySet()){
						arr.add(e.getKey());
					}
					Collections.sort(arr);
					
					final ListView list = (ListView) dial.findViewById(R.id.list);
					list.setAdapter(new ArrayAdapter<String>(act, R.layout.simplerow, arr));					
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
							String quality = arr.get(position);
							try {
								String jsRun = "api_video('"+jsStringContent(entry.getS("code"))+"').video['"+jsStringContent(quality)+"']";
								String url = link.get(quality).getAsString();
								// The file extension is the first word of the quality key in lower
								// case, so key "MP4 720p" with title "Ep1" gives "Ep1.mp4".
								String filename = entry.getS("title")+"."+quality.split(" ")[0].toLowerCase();
								f.startNewDownload(url, filename, "", entry.getS("thumbnail"), jsRun, act);									
							} catch (Exception e) {
								MxUtil.showToast(_l(R.string.download_failed), act);
							}
							try{dial.dismiss();} catch (Exception e) {}		  
						}
					});						
					dial.show();
				} catch (Exception e) {e.printStackTrace();}	
			}
		});					
		builder.show();
	}
	
	/**
	 * Returns false when quality is null or empty, or when the script call fails; otherwise it
	 * starts the download and returns true. With code "abc" and quality "hd" the script is
	 * api_video('abc').video_link_hd, and the file is always named title.mp4.
	 */
	public boolean startNewDownloadClip(final ListEntry entry, String quality, Activity act) {	
		if(quality != null && quality.length() > 0){
			String url;
			String jsRun = "api_video('"+jsStringContent(entry.getS("code"))+"').video_link_"+quality;				
			try {
				url = BaseApplication.app.jsRun(jsRun,true).get("data").getAsString();
			} catch (Exception e){
				return false;
			}
			String filename = entry.getS("title")+".mp4";
			startNewDownload(url, filename, "", entry.getS("thumbnail"),jsRun, act); 
			return true;	
		}
		return false;
	}
	
	public void startReport(String header, Activity act) {
		// Puts the header in brackets before the app name to form the mail subject, and sends it
		// to the fixed feedback address.
		startReport("["+header+"] "+_l(R.string.app_name),"feedback@app.example",act);
	}
	
	// escape a value for use inside a single-quoted JavaScript string literal
	protected static String jsStringContent(String s) {
		if(s == null) return null;
		// Backslashes are escaped first so the backslashes added for quotes and line breaks are
		// not doubled; for example it's becomes it\'s. Null input returns null.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
	
	/**
	 * Shows the FAQ first; only the Report button opens an email chooser, with the header as
	 * subject, the email as recipient and the device info in the body.
	 */
	public void startReport(final String header,final String email, final Activity act) {
		final AlertDialog.Builder ad = new AlertDialog.Builder(act);
		ad.setTitle(_l(R.string.faq))
		.setMessage(_l(R.string.faq_text))
		.setIcon(android.R.drawable.ic_menu_info_details);
	
		ad.setPositiveButton(_l(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						f.trackPageView("/report/close");
					}
				});
	
		ad.setNegativeButton(_l(R.string.report),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {			
						f.trackPageView("/report/send");
						dialog.cancel();
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					    emailIntent.setType("text/html");
					    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, header);
					    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
					    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Message : <br><br><br><br><br><br>----------------------<br><br> Info "+f.deviceInfo()));
					    act.startActivity(Intent.createChooser(emailIntent, "Email:"));				    
					}
				});
		ad.show();		
	}
	
	/**
	 * Returns one more item than there are themes; slot 0 is "" when val is true and "None"
	 * otherwise. The rest follow HashMap key order, so keys and titles taken from the same
	 * unchanged map line up by index. For example, two themes give an array of length 3.
	 */
	public CharSequence[] getThemeList(String type, Boolean val){
		HashMap<String, BaseStoreUtil.ThemeData> themes;
		if(type.equals("actionbar")){
			themes = store.themeActionbar;
		}else{
			themes = store.themeBackground;
		}
		int size = themes.size()+1;
		Iterator<String> keys = themes.keySet().iterator();
		CharSequence[] res = new CharSequence[size];
		
		if(val){
			res[0] = "";
		}else{
			res[0] = "None";
		}
		
		for(int i=1; keys.hasNext(); i++){
			String key = keys.next();
			
			if(val){
				res[i] = key;
			}else{
				res[i] = themes.get(key).title;
			}
		}
		
		return res;
	}
	
	public void setTheme(Activity act, ActionBar acb, int id){
		setActionBarTheme(act, acb);
		try{
			// A missing view or one that is not a LinearLayout is ignored, so only the action bar
			// theme is applied.
			LinearLayout root = (LinearLayout) act.findViewById(id);
			setBackground(act,root);		
		}catch(Exception ee){}
	}
	
	/**
	 * Returns null when the asset cannot be opened or decoded.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName)
	{
	    AssetManager assetManager = context.getAssets();

	    InputStream istr = null;
	    Bitmap bitmap = null;
	    try {
	        istr = assetManager.open(strName);		        
	        bitmap = BitmapFactory.decodeStream(istr);
	        istr.close();
	    } catch (IOException e) {
	        
	    }

	    return bitmap;
	}
	
	public void setTheme(Activity act, ActionBar acb, LinearLayout root){
		setActionBarTheme(act, acb);
		setBackground(act,root);
	}
	
	public void setActionBarTheme(Activity act, ActionBar acb){
		// Reapplies the action bar theme name saved by the last successful call to the method
		// below.
		setActionBarTheme(prefs.getString("currentThemeActionBar", ""), act, acb);
	}
	
	/**
	 * Names not found in the store change nothing, and the preference is saved only after the
	 * drawable is set. A data_url of "assets" loads the file from the app's assets; any other
	 * value is treated as a directory that holds the file. Top-left gravity places the bitmap at
	 * its own size instead of stretching it.
	 */
	public void setActionBarTheme(String theme_name,Activity act, ActionBar acb){
		if(act != null){
			try{
				BaseStoreUtil.ThemeData data = store.themeActionbar.get(theme_name);
				
				if(data != null){			
					BitmapDrawable b;

						if(data.data_url.equals("assets")){
							b = new BitmapDrawable(act.getResources(), getBitmapFromAsset(act, data.filename));
						}else{
							final String path = data.data_url+"/"+data.filename;
							b = new BitmapDrawable(act.getResources(), path);
						} 

					b.setGravity(Gravity.TOP|Gravity.LEFT);
					acb.setBackgroundDrawable(b);
					prefs.edit().putString("currentThemeActionBar", theme_name).commit();					
				}
			}catch(Exception e){e.printStackTrace();}
		}
	}
	
	public void setBackground(Activity act, LinearLayout root){
		setBackground(prefs.getString("currentThemeBackground", ""), act, root);
	}
	
	/**
	 * Works like setActionBarTheme but on the background map and the root layout, anchoring the
	 * image at the bottom-right and saving the name under currentThemeBackground.
	 */
	public void setBackground(String theme_name,Activity act, LinearLayout root){
		if(root != null){
			try{
				BaseStoreUtil.ThemeData data = store.themeBackground.get(theme_name);
				
				if(data != null){			
					BitmapDrawable b;

						if(data.data_url.equals("assets")){
							b = new BitmapDrawable(act.getResources(), getBitmapFromAsset(act, data.filename));
						}else{
							final String path = data.data_url+"/"+data.filename;
							b = new BitmapDrawable(act.getResources(), path);
						} 

					b.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
					root.setBackgroundDrawable(b);
					prefs.edit().putString("currentThemeBackground", theme_name).commit();					
				}
			}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Fetches a JSON array of alert strings and stops quietly if the reply is not an array.
	 * alert_number marks the first entry not yet collected; alertShow then runs on the UI thread.
	 */
	public void alertFetch(final Activity act) {
		AQuery aq = new AQuery(context);		
		aq.ajax(getS("ALERT_URL"),String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String string, AjaxStatus status) {
				//get messages
				JsonArray o;
				try{
					o = gson.fromJson(string, JsonElement.class).getAsJsonArray();
					if(o == null) return;
				}catch(Exception e){
					return;
				}
				
				
				int id = VDOApp.prefs.getInt("alert_number", 0);
				// For example, with alert_number 2 and [a,b,c,d,null], the text becomes c and d
				// joined by the separator line (null entries are skipped), and alert_number
				// becomes 4. A trailing null is not counted, so a later string at that index is
				// still collected.
				if(id < o.size() && o.get(id) != null && !o.get(id).isJsonNull()){
					String alert = o.get(id).getAsString();
					for(int i=id+1;i<o.size();i++){
						if(!o.get(i).isJsonNull()) alert += "\n---------------------------------------\n"+o.get(i).getAsString();						
					}
					SharedPreferences.Editor edit = getPref().edit();
					edit.putString("alert_text",alert);
					if(o.get(o.size()-1).isJsonNull()){
						edit.putInt("alert_number",o.size()-1);						
					}else{
						edit.putInt("alert_number",o.size());						
					}
					edit.commit();
				}
				act.runOnUiThread(new Runnable() {public void run() {alertShow(act);}});
			}
		});
	}
	
	/**
	 * Shows the stored text only when alert_number has moved past the last number shown, then
	 * records that number so the same alerts are not shown twice.
	 */
	public void alertShow(final Activity act) {
		int alertlastShow = prefs.getInt("alert_last_number", 0);
		int alertnow = prefs.getInt("alert_number", 0);
		String alerttext = prefs.getString("alert_text", "");
		if(alertnow > alertlastShow && alerttext.length() > 0) {
			MxUtil.showDlg(alerttext,act,"New update");
			getPref().edit().putInt("alert_last_number", alertnow).commit();
		}	
	}
	
	/**
	 * Creates the menu manager once; later calls keep the same instance.
	 */
	public void menuInit() {
		if(menu == null) {
			menu = new BaseMenuManager();
		}
	}	
	
	/**
	 * Shows a cancelable spinner only when none is tracked, so repeated calls do not stack
	 * dialogs.
	 */
	public void progressDialogShow(Activity act, String title, String text) {
		if(progDailog == null) {
			progDailog = ProgressDialog.show(act, title, text, true);	
			progDailog.setCancelable(true);
		}
	}	
	
	public void progressDialogShow(Activity act) {
		if(progDailog == null) {
			try {
			progDailog = ProgressDialog.show(act, "", _l(R.string.progress_loading), true);
			progDailog.setCancelable(true);
			} catch(Exception ignore) {}
		}
	}	
	
	/**
	 * Always clears the tracked dialog when there is one, even if dismiss throws, so the next show
	 * can create a new one. Returns whether a dialog was tracked.
	 */
	public boolean progressDialogHide() {
		if(progDailog != null) {
			try {
			if(progDailog.isShowing()) progDailog.dismiss();
			} catch(Exception ignore) {}
			progDailog = null;
			return true;
		}
		return false;	
	}	  
	
	/**
	 * enablePage is stored under both enablePage and paramPageEnable. jsRunArrayField is left out
	 * when null or empty, and the two Boolean flags are unboxed, so they must not be null.
	 */
	public Bundle createFragmentBundle(String type ,String jsRun, String jsRunArrayField, Boolean jsRunWaitCallback, Boolean enablePage) {
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putString("jsRun", jsRun);
		if(jsRunArrayField != null && jsRunArrayField.length() > 0) b.putString("jsRunArrayField", jsRunArrayField);
		b.putBoolean("jsRunWaitCallback", jsRunWaitCallback);
		b.putBoolean("enablePage", enablePage);
		b.putBoolean("paramPageEnable", enablePage);
		return b;
	}
	
	/**
	 * Starts the service class set in bNotifyService; stopNotifyService below stops the same
	 * class.
	 */
	public void startNotifyService(Context ctx){
		ctx.startService(new Intent(ctx, bNotifyService));
	}
	
	public void stopNotifyService(Context ctx){
		ctx.stopService(new Intent(ctx, bNotifyService));
	}
}
