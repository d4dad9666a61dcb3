/*
 * Hosts an in-app browser that loads a URL taken from the launching intent, or inline HTML from a
 * "content" extra, and looks for downloadable video on the pages it shows. Each finished page or
 * received title can call urlParse, which passes the URL to the script engine and may offer a
 * download. The download menu item first pulls the page's HTML through the HTMLOUT JavaScript
 * bridge into contentNow. It then runs the callback stored in getHTMLRun, which sends that HTML
 * and the URL to api_video_parse. setUrl, the page callbacks and the menus all share urlNow and
 * urlParsed, and setUrl resets urlParsed so the next page or title event parses again.
 */
package com.lorravik.vdownload.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidquery.AQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorravik.common.MxUtil;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mxjs.MxWebView.MxJsInCallBack;
import com.lorravik.vdownload.DbHistory;
import com.lorravik.vdownload.MyApplication;
import com.lorravik.vdownload.R;
import com.lorravik.vdownload.VDApp;

import java.lang.reflect.Method;

public class WebViewActivity extends SherlockActivity {
	/**
	 * Lets anonymous listeners pass the activity itself, where this would name the inner class.
	 */
	WebViewActivity me = this;
	WebView wv;
	EditText edtUrl;

	/**
	 * Last URL given to either setUrl overload, after processUrl; reload, open-in-browser and
	 * history use it.
	 */
	String urlNow = "";
	/**
	 * Last HTML captured through the HTMLOUT bridge; the download action registers it with the
	 * script engine.
	 */
	String contentNow = "";
	String titleNow = "";
	String baseHost = "";

	/**
	 * Becomes true once urlNow has been parsed, so the same page is not parsed twice; both setUrl
	 * overloads set it back to false.
	 */
	Boolean urlParsed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= 11) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// Must come before super.onCreate and setContentView; it enables the progress bar that
		// setSupportProgress drives.
		requestWindowFeature((long) Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();

		Intent intent = getIntent();
		Uri intentData = intent.getData();
		String intentDataShare = intent.getStringExtra(Intent.EXTRA_TEXT);
		Bundle bExtra = intent.getExtras();
		String url = null;
		String content = null;
		// Source order is the intent data URI, then shared EXTRA_TEXT, then the "url" extra; only
		// the last case sets the title and up navigation.
		if (intentData != null) {
			url = intentData.toString();
		} else if (intentDataShare != null) {
			url = intentDataShare;
		} else {
			url = bExtra.getString("url");
			urlNow = url;
			String title = bExtra.getString("header");
			ab.setTitle(title);
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			titleNow = title;
		}
		// With no URL the "content" extra is loaded as HTML; with neither, the activity finishes
		// before any view is built.
		if (url == null) {
			content = bExtra.getString("content");
			if (content == null) {
				finish();
				return;
			}
		}

		final AQuery $ = new AQuery(this);
		wv = new WebView(this);
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setPluginsEnabled(false);
		ws.setPluginState(PluginState.ON_DEMAND);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		$.id(wv).visible();
		wv.setWebViewClient(new WebViewClient() {
			// Records the URL without loading it again, because returning false lets the WebView
			// carry on with the navigation itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean h = false;
				setUrl(url, false);

				// Direct veoh mp4 links are downloaded instead of opened
				if (url.indexOf("content.veoh.com") != -1 && (url.indexOf(".mp4") != -1)) {
					try {
						VDApp.f.startNewDownload(url, titleNow + ".mp4", "", "", "", me);
					} catch (Exception e) {
					}
					h = true;
				}

				return h;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Refreshes contentNow after every finished page.
				getHTML();

				// A page ending on urlNow is parsed once; any other final URL is parsed on every
				// finish. Example: after setUrl("a"), finishing on "a" parses once and sets the
				// flag, while finishing on "b" parses "b" each time.
				if (urlParsed == false && url.equals(urlNow)) {
					urlParse(urlNow);
					urlParsed = true;
				} else if (!url.equals(urlNow)) {
					urlParse(url);
				}

			}
		});
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				me.setSupportProgressBarVisibility(true);
				// WebView reports 0 to 100, but the action bar progress runs from 0 to 10000, so
				// 50 becomes 5000.
				me.setSupportProgress(progress * 100);
			}

			@Override
			public void onReceivedTitle(WebView view, String sTitle) {
				super.onReceivedTitle(view, sTitle);
				if (sTitle != null && sTitle.length() > 0) {
					me.getSupportActionBar().setTitle(sTitle);
					titleNow = sTitle;
				}

				// The title can arrive before the page finishes, so parsing may start here;
				// setting the flag keeps onPageFinished from repeating it for the same URL.
				if (urlParsed == false) {
					urlParse(urlNow);
					urlParsed = true;
				}
			}
		});
		// processHTML only stores the page; processHTML2 also runs and clears the pending
		// getHTMLRun.
		wv.addJavascriptInterface(new Object() {
			@SuppressWarnings("unused")
			@JavascriptInterface
			public void processHTML(String html) {
				contentNow = html;
			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void processHTML2(final String html) {
				// The bridge calls in on its own thread: the page's HTML is handed on on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
				contentNow = html;

				if (getHTMLRun != null) {
					getHTMLRun.run();
				}
				// Cleared after one run, so that later captures do not repeat the download parse.
				getHTMLRun = null;
					}
				});
			}
		}, "HTMLOUT");

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));

		linearLayout.addView(wv);
		setContentView(linearLayout);

		// This host names the tracked page views for viewing and for downloads.
		baseHost = VDApp.f.getUrlHost(url);
		VDOApp.f.trackPageView("view/" + baseHost);

		VDOApp.f.adsProcess(this, linearLayout);

		if (url != null) {
			setUrl(url);
		} else {
			wv.loadData(content, "text/html", null);
		}

	}

	/**
	 * Set by getHTML(Runnable) and used once by processHTML2; a second request made before the
	 * first returns replaces it.
	 */
	protected Runnable getHTMLRun = null;

	public void getHTML() {
		// Sends the inner markup of the html element, wrapped in a head tag, rather than the outer
		// element.
		wv.loadUrl("javascript:HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	}

	public void getHTML(Runnable r) {
		getHTMLRun = r;
		wv.loadUrl("javascript:HTMLOUT.processHTML2('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	}

	public void setUrl(String url) {
		// The URL is normalised before it is stored, so urlNow and the address field show the
		// processed form.
		url = VDApp.f.processUrl(url);
		urlNow = url;
		urlParsed = false;
		wv.loadUrl(url);
		if (edtUrl != null) {
			edtUrl.setText(url);
		}
	}

	public void setUrl(String url, Boolean load) {
		url = VDApp.f.processUrl(url);

		urlNow = url;
		if (load == true) {
			wv.loadUrl(url);
		}
		if (edtUrl != null) {
			edtUrl.setText(url);
		}

		urlParsed = false;
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String jsEscape(String s) {
		// Backslashes are escaped first so that the ones added for quotes and newlines are not
		// doubled; a'b becomes a\'b, and null becomes the text null.
		return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public void urlParse(final String url) {
		try {
			// A missing or non-object "data" throws and is ignored; the history entry and the two
			// tracked page views happen only when downloadAlert returns true.
			MyApplication.app.jsRun("api_video_parse_url('" + jsEscape(url) + "')", new MxJsInCallBack() {
				@Override
				public void callBack(JsonObject jsObj) {
					try {
						JsonObject jDoc = jsObj.get("data").getAsJsonObject();
						if (VDApp.f.downloadAlert(jDoc, titleNow, me) == true) {
							new DbHistory("", "", titleNow, url, "").insertOrUpdate();

							VDOApp.f.trackPageView("download/" + baseHost);
							VDOApp.f.trackPageView("download-name/" + baseHost + "/" + titleNow);
						}
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem s = menu.add(Menu.NONE, 0x01, Menu.NONE, VDOApp._l(R.string.gotourl));
		s.setIcon(R.drawable.ic_web).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Kept in edtUrl so that setUrl can mirror each new URL into this collapsible field.
		final EditText edt = (EditText) s.setActionView(R.layout.collapsible_edittext).getActionView();
		s.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
		edt.setHint(VDOApp._l(R.string.gotourl));
		edt.setSingleLine(true);
		edt.setImeOptions(EditorInfo.IME_ACTION_SEND);
		edt.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Enter key gives IME_NULL with a KeyEvent, and only ACTION_DOWN counts so one
				// press loads once; event is read only in that case; the listener always consumes
				// the action.
				if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
						|| actionId == EditorInfo.IME_ACTION_SEND) {
					setUrl(v.getText().toString());
				}
				return true;
			}
		});

		edtUrl = edt;
		edtUrl.setText(urlNow);

		s = menu.add(Menu.NONE, 0x02, Menu.NONE, VDOApp._l(R.string.download)).setIcon(R.drawable.ic_download);
		s.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		s.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				try {
					// Fetches fresh HTML first; the callback then registers it with the script
					// engine and passes the returned id with the URL, falling back to urlNow when
					// the WebView reports none.
					getHTML(new Runnable() {
						@Override
						public void run() {
							int sid = MyApplication.app.jsEngine.jsScriptAdd(contentNow);
							String url = wv.getUrl();
							if (url == null || url.length() == 0) {
								url = urlNow;
							}
							MyApplication.app.jsRun("api_video_parse('" + jsEscape(url) + "'," + sid + ")",
									new MxJsInCallBack() {
										@Override
										public void callBack(JsonObject jsObj) {
											try {
												JsonArray j_a_data = jsObj.get("data").getAsJsonArray();
												if (VDApp.f.downloadAlert(j_a_data, titleNow, me) == true) {
													new DbHistory("", "", titleNow, urlNow, "").insertOrUpdate();

													VDOApp.f.trackPageView("download/" + baseHost);
													VDOApp.f.trackPageView("download-name/" + baseHost + "/" + titleNow);
													return;
												}
											} catch (Exception e) {
											}
											// Reached when data is missing, is not an array, or
											// downloadAlert returns false.
											MxUtil.showDlg(VDOApp._l(R.string.no_video_data), me, "Alert");
										}
									});
						}
					});
				} catch (Exception e) {
					Log.d("MxLog", e.toString());
					MxUtil.showDlg(VDOApp._l(R.string.error_found), me, "Alert");
				}
				return false;
			}
		});

		SubMenu sub_new = menu.addSubMenu(Menu.NONE, 0x02, 5, VDOApp._l(R.string.reload));

		sub_new.add(Menu.NONE, Menu.NONE, 0x02, VDOApp._l(R.string.back)).setIcon(R.drawable.ic_back)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@SuppressWarnings("unused")
					public boolean onMenuItemClick(MenuItem item) {
						if (wv.canGoBack()) {
							wv.goBack();
						}
						return false;
					}
				});
		sub_new.add(Menu.NONE, Menu.NONE, 0x02, VDOApp._l(R.string.forward)).setIcon(R.drawable.ic_forward)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@SuppressWarnings("unused")
					public boolean onMenuItemClick(MenuItem item) {
						if (wv.canGoForward()) {
							wv.goForward();
						}
						return false;
					}
				});
		sub_new.add(Menu.NONE, Menu.NONE, 0x02, VDOApp._l(R.string.reload)).setIcon(R.drawable.ic_refresh)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@SuppressWarnings("unused")
					public boolean onMenuItemClick(MenuItem item) {
						// Reloads through setUrl, so urlParsed is reset and the page is parsed
						// again.
						setUrl(urlNow);
						return false;
					}
				});
		sub_new.add(Menu.NONE, Menu.NONE, 0x02, VDOApp._l(R.string.add_favourite)).setIcon(R.drawable.ic_star)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@SuppressWarnings("unused")
					public boolean onMenuItemClick(MenuItem item) {
						VDApp.f.favoriteAdd(wv.getUrl(), titleNow, me);
						return false;
					}
				});
		sub_new.add(Menu.NONE, Menu.NONE, 0x02, VDOApp._l(R.string.fullscreen)).setIcon(R.drawable.ic_fullscreen)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@SuppressWarnings("unused")
					public boolean onMenuItemClick(MenuItem item) {
						// Fullscreen only hides the action bar; onBackPressed shows it again
						// first.
						me.getSupportActionBar().hide();
						return false;
					}
				});
		sub_new.add(Menu.NONE, Menu.NONE, 0x02, VDOApp._l(R.string.open_in_browser)).setIcon(R.drawable.ic_send)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@SuppressWarnings("unused")
					public boolean onMenuItemClick(MenuItem item) {
						VDApp.f.startView(urlNow, me);
						return false;
					}
				});
		sub_new.add(Menu.NONE, Menu.NONE, 0x02, VDOApp._l(R.string.setting)).setIcon(R.drawable.ic_settings)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@SuppressWarnings("unused")
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(me, VDOApp.f.bPreferenceActivity);
						me.startActivity(intent);
						return false;
					}
				});

		// The submenu's own item becomes the always-shown more button that holds the items above.
		s = sub_new.getItem();
		s.setIcon(R.drawable.ic_more);
		s.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first restores a hidden action bar, then steps back through web history, and
		// finishes only when no history is left.
		if (!me.getSupportActionBar().isShowing()) {
			me.getSupportActionBar().show();
		} else {
			if (wv.canGoBack()) {
				wv.goBack();
			} else {
				finish();
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean h = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			h = true;
			break;
		default:
			h = super.onOptionsItemSelected(item);
		}
		return h;
	}

	@Override
	protected void onPause() {
		callHiddenWebViewMethod(wv, "onPause");
		// pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
		// process, not just this one; onResume undoes it.
		wv.pauseTimers();
		super.onPause();
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it; any failure to find or
	 * call it is ignored.
	 */
	private void callHiddenWebViewMethod(WebView wv, String name) {
		if (wv != null) {
			Method method;
			try {
				method = WebView.class.getMethod(name);
				method.invoke(wv);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onResume() {
		callHiddenWebViewMethod(wv, "onResume");
		wv.resumeTimers();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			VDApp.f.adsInter(this);

			// Errors here are ignored, so super.onDestroy always runs.
			wv.loadData("", "text/html", "utf-8");
			wv.destroy();
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
