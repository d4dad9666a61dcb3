/*
 * Plays one video or a playlist full screen, either by resolving each entry's URL in a background
 * task or by playing a URL given directly in the intent. init reads the intent, builds a one-entry
 * BasePlaylist when none is passed, and starts a QueryTask. The task's doInBackground picks an SD,
 * HD or external URL for the current entry, and its onPostExecute posts videoPrepare to the
 * main-thread handler. videoPrepare drives either a platform MediaPlayer with a MediaController
 * (play in background) or the VitamioVideoViewHelper view, and completion listeners advance the
 * playlist through reloadVideo. Position, URL mode and playlist index are shared fields read by
 * reloadVideo, addHistory and the menu handlers.
 */
package com.lorravik.mx2video.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.keyes.youtube.YouTubeUtility;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.db.BaseDbHistory;
import com.lorravik.mx2video.BasePlaylist;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.VitamioVideoViewHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseVideoPlayerActivity extends Activity {
	// Menu options
	private static final int MENU_COPYURL = 0;
	private static final int MENU_RELOAD = 1;
	private static final int MENU_SHARE = 2;
	private static final int MENU_EXIT = 3;
	private static final int MENU_HD = 4;
	private static final int MENU_VITAMIO = 5;
	private static final int MENU_NEXT = 6;

	public static final String SCHEME_VIDEO = "";

	/**
	 * Progress and error texts: mMsgToken and mMsgLoading are shown by QueryTask while it resolves
	 * a URL, and mMsgErrorTitle and mMsgError by showErrorAlert.
	 */
	protected String mMsgInit = VDOApp._l(R.string.player_init),
			mMsgDetect = VDOApp._l(R.string.player_detect),
			mMsgToken = VDOApp._l(R.string.player_token),
			mMsgLoading = VDOApp._l(R.string.player_video_loading),
			mMsgErrorTitle = VDOApp._l(R.string.player_error_title),
			mMsgError = VDOApp._l(R.string.player_error);

	/**
	 * Holds the entries to play; init either takes it from the intent's "playlist" tag or builds
	 * it in playlistInit, so later code assumes it is non-null.
	 */
	protected BasePlaylist mPlaylist = null;

	protected String mTitle = "",
			mVideoId = null,
			mVideoType = "",
			mThumbnail = "",
			mVideoUrl = "",
			mVideoUrlMode = "sd",
			mVideoUrlHD = "",
			mVideoUrlSD = "",
			mVideoUrlEXT = "";
	/**
	 * Position in milliseconds where the next videoPrepare seeks to; saved on pause, menu key and
	 * reloads, and reset to 0 when the playlist entry changes.
	 */
	protected long mVideoViewPosition = 0;
	protected Boolean mPlayInBackground = false;
	protected Boolean mPlayLoop = false;
	/**
	 * True when the intent URI is played as is; it hides the HD and share items and stops
	 * addHistory from writing.
	 */
	protected boolean videoPlayerMode = false;

	protected VitamioVideoViewHelper vtm = new VitamioVideoViewHelper();

	protected View mVideoView;
	protected ProgressBar mProgressBar;
	protected TextView mProgressMessage;
	protected AdWhirlLayout mAds;
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected QueryTask mQueryTask;
	protected LinearLayout lLinLayout;
	protected LinearLayout lButtonLayout;

	protected boolean enableHD = true;
	protected boolean enableShare = true;

	/**
	 * Set while jsRunAll is running so processVideoData does not start a second thread for it.
	 */
	protected Boolean jsRunAllRunning = false;

	/**
	 * Runs the playlist's runJsAll on a worker thread; the flag makes a call that finds a run in
	 * progress return without doing anything.
	 */
	protected Runnable jsRunAll = new Runnable() {
		@Override
		public void run() {
			if (jsRunAllRunning == false) {
				jsRunAllRunning = true;
				mPlaylist.runJsAll();
				jsRunAllRunning = false;
			}

		}
	};

	/**
	 * Time in milliseconds of the last handled player error; onVideoError ignores errors less than
	 * 3000 ms after it.
	 */
	protected long reloadErrorLastTime = 0;
	/**
	 * Alias of this for the anonymous and inner classes below.
	 */
	protected BaseVideoPlayerActivity me = this;
	/**
	 * Set to 1 by onPause outside background mode; onResume reads it to schedule one delayed
	 * reload and then clears it.
	 */
	protected int isPause = 0;
	/**
	 * Counts reloads after player errors for the current URL; see onVideoError.
	 */
	public int refreshCount = 0;

	/*
	* Music
	*/
	MediaPlayer mediaPlayer;
	MediaController mediaController;

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		// The window is made title-less and full screen before any content view is set, as
		// requestWindowFeature must come before setContentView in setupView.
		super.onCreate(pSavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Below API 9 the screen is held in landscape; from API 11 the system bar is dimmed, and a
		// failure there is ignored.
		if (Build.VERSION.SDK_INT < 9) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} catch (Exception e) {
			}
		}
		// Being offline only shows a dialog; loading still goes on.
		if (!VDOApp.f.isOnline())
			MxUtil.showDlg(VDOApp._l(R.string.check_connection),
					this, VDOApp._l(R.string.error_found));

		// Blocks until the application has finished its own setup, so init can use the shared app
		// objects.
		BaseApplication.app.waitInit();

		init();
	}

	protected void init() {
		// The helper is initialised with this activity before setupView asks it for the video
		// view.
		vtm.init(this);

		setupView();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mProgressMessage.setText(mMsgInit);

		// Three ways in: a "playlist" extra takes the playlist stored under the "playlist" tag,
		// and closes the activity when none is stored. A "code" extra gives the id, title,
		// thumbnail and start position, where "playInBackground" also turns on looping. Otherwise
		// the id is parsed from the intent URI.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("playlist")) {
			mPlaylist = (BasePlaylist)MxApp.f.getTag("playlist");
			if (mPlaylist != null) {
				mTitle = mPlaylist.mTitle;
				mThumbnail = mPlaylist.mThumbnail;
			} else {
				finish();
				return;
			}
		} else if (extras != null && extras.containsKey("code")) {
			mTitle = extras.getString("header");
			mVideoId = extras.getString("code");
			mThumbnail = extras.getString("thumbnail");
			mVideoViewPosition = extras.getInt("position");
			if (extras.containsKey("playInBackground"))
				mPlayLoop = mPlayInBackground = extras.getBoolean("playInBackground");
		} else {
			// Retrieve the video id from the intent's data.
			processVideoId();
		}
		// Code and URI starts get a one-entry playlist, so the rest of the class can always go
		// through mPlaylist.
		if (mPlaylist == null) {
			playlistInit();
		}

		Uri tmp = getIntent().getData();
		if (tmp != null && (mVideoId == null ||
				!getIntent().getData().getScheme().equals("http"))) {
			videoPlayerMode = true;
			String s = getIntent().getData().toString();
			mVideoUrlSD = mVideoUrlHD = mVideoUrl = s;
			// Play the given URL directly.
			final QueryTask task = mQueryTask = new QueryTask();
			// The http check runs on its own thread, as the main thread may not use the network.
			new Thread(new Runnable() {
				public void run() {
					if (tmp.getScheme().equals("http")) {
						try {
							HttpURLConnection connection = (HttpURLConnection) new URL(mVideoUrlSD).openConnection();
							// String.valueOf turns a null content type into "null", so only an
							// explicit text/html reply closes the activity; such a page is not
							// taken for a video.
							if (String.valueOf(connection.getContentType()).startsWith("text/html"))
								throw new Exception();
						} catch (Exception e) {
							Log.i(me.getClass().getSimpleName(),
									"Unable to extract video ID from the intent.  Closing video activity.");
							finish();
							return;
						}
					}

					// Called directly rather than through execute; onPostExecute posts
					// videoPrepare to the main-thread handler, so calling it from this worker
					// thread still prepares the video on the UI thread.
					task.onPostExecute(mVideoUrlSD);
				}
			}).start();
		} else {

			// Records a page view for this id before resolving.
			VDOApp.f.trackPageView("video/"+mVideoId);

			// Start a task with the youtube service to retrieve the youtube video details.
			mQueryTask = (QueryTask) new QueryTask().execute(mVideoId);
		}
	}

	protected void playlistInit() {
		// The single entry copies the title, id, type and thumbnail read by init; its URLs are
		// filled in later when the playlist scripts run.
		mPlaylist = new BasePlaylist();
		mPlaylist.mPlaylist.add(new BasePlaylist.BaseVideo(
				mTitle,
				mVideoId,
				mVideoType,
				mThumbnail));
	}

	/**
	 * Sets mVideoId from the intent URI. For non-http schemes it is the encoded scheme-specific
	 * part. For http it is the "id" query parameter, narrowed by the pattern when that matches.
	 */
	protected void processVideoId() {
		Uri lVideoIdUri = getIntent().getData();
		if (lVideoIdUri == null) {
			Log.i(getClass().getSimpleName(),
					"No video ID was specified in the intent.  Closing video activity.");
			finish();
			return;
		}

		String lVideoSchemeStr = lVideoIdUri.getScheme();
		String lVideoIdStr = lVideoIdUri.getEncodedSchemeSpecificPart();
		if (lVideoIdStr == null) {
			Log.i(getClass().getSimpleName(),
					"No video ID was specified in the intent.  Closing video activity.");
			finish();
		}
		// With no id parameter mVideoId stays null, which makes init play the URI directly.
		if (lVideoSchemeStr.equals("http")) {
			lVideoIdStr = lVideoIdUri.getQueryParameter("id");
			// Without an id the URI itself is played directly (see init).
			if (lVideoIdStr == null || lVideoIdStr.length() < 1) {
				return;
			}
			// Keeps the text between two M's that have a digit on the outside. For example
			// "1MabcM2" gives "abc". If several matches exist the loop keeps the last one, and
			// with no match the whole parameter is used.
			Pattern pattern = Pattern.compile("[0-9]M([^M]*)M[0-9]");
			Matcher matcher = pattern.matcher(lVideoIdStr);

			while (matcher.find()) {
				lVideoIdStr = matcher.group(1);
			}
		}
		mVideoId = lVideoIdStr;
	}

	/**
	 * Runs on QueryTask's worker thread: runs the current entry's script, copies its URLs into the
	 * fields, then picks the URL to return.
	 */
	protected String processVideoData() {
		mPlaylist.runJsCurrent();

		String lUriStr;

		getDataFromCurrentVideo();

		// An external link counts only when longer than 5 characters, so "abc" is ignored and the
		// SD or HD URL is used instead.
		if(mVideoUrlEXT != null && mVideoUrlEXT.length()>5) {
			lUriStr = processExternalLink(mVideoUrlEXT, false);
		} else {
			if (mVideoUrlMode.equals("sd"))
				lUriStr = mVideoUrlSD;
			else
				lUriStr = mVideoUrlHD;
			Log.d("MxLog", "video url = "+lUriStr);
			// After an SD/HD pick, the remaining playlist entries are processed on another thread
			// unless that is already running.
			if (!jsRunAllRunning)
				new Thread(jsRunAll).start();
		}
		return lUriStr;
	}

	/**
	 * Turns an external link into a playable URL through YouTubeUtility. If that returns null or
	 * throws, gotoLink false hands back the link unchanged; gotoLink true opens mVideoUrlSD in a
	 * browser, closes the activity and returns null.
	 */
	protected String processExternalLink(String link, Boolean gotoLink) {
		String ret = null;

		try {
			ret = YouTubeUtility.calculateYouTubeUrl(link, "18");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ret == null) {
			if (gotoLink) {
				// open browser and exit app
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoUrlSD));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				startActivity(intent);
				finish();
				ret = null;
			} else {
				ret = link;
			}
		}

		return ret;
	}

	/**
	 * Copies the current entry's id and URLs into the activity fields; with no current entry all
	 * four become "", so later length and equality checks still work.
	 */
	protected void getDataFromCurrentVideo() {
		BasePlaylist.BaseVideo video = mPlaylist.current();
		if (video == null) {
			mVideoId = "";
			mVideoUrlHD = "";
			mVideoUrlSD = "";
			mVideoUrlEXT = "";
		} else {
			mVideoId = video.mVideoId;
			mVideoUrlHD = video.mVideoUrlHD;
			mVideoUrlSD = video.mVideoUrlSD;
			mVideoUrlEXT = video.mVideoUrlEXT;
		}
	}

	/**
	 * Throttled by reloadErrorLastTime. For example, an error at 10000 ms is handled, one at 12500
	 * ms is dropped and one at 13000 ms is handled again.
	 */
	protected void onVideoError(int what, int extra) {
		long time = new Date().getTime();
		if (time-reloadErrorLastTime < 3000) return;
		reloadErrorLastTime = time;
		Log.d("MxLog", "Video Error "+what+" "+extra);
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				// Other MEDIA_ERROR_UNKNOWN extras fall through into the retry branch below.
				if (extra == MediaPlayer.MEDIA_ERROR_IO) {
					MxUtil.showDlg(VDOApp._l(R.string.player_cantplay), me, VDOApp._l(R.string.error_found));
					me.reloadVideo(true);
					return;
				}
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				// Retries while refreshCount is 0 through 5, so one URL gets up to six reloads.
				// After that the cannot-play dialog shows, the count starts over and the error goes
				// to vtm.alert. onVideoSeekComplete resets the count on a seek to position 0.
				if (refreshCount <= 5) {
					me.refreshCount++;
					me.reloadVideo(true);
					return;
				} else {
					MxUtil.showDlg(VDOApp._l(R.string.player_cantplay), me, VDOApp._l(R.string.error_found));
					refreshCount = 0;
				}
				break;
		}
		// Reached after the retry limit or for error codes not listed above; if vtm.alert returns
		// false the activity closes.
		if (!vtm.alert(this))
			finish();
	}

	/**
	 * Called from the player's seek-complete listeners; a seek ending at position 0 gives the URL
	 * a fresh set of retries.
	 */
	protected void onVideoSeekComplete() {
		if (vtm.getCurrentPosition() == 0) {
			refreshCount = 0;
		}
		Log.d("MxLog", "Seek to "+vtm.getCurrentPosition());
	}

	/**
	 * Receives the player object from vtm's prepared callback and casts it to the Vitamio or
	 * platform MediaPlayer according to vtm.enable. Both branches send errors to onVideoError and
	 * seeks to onVideoSeekComplete. Returning true from onError marks the error as handled by this
	 * class.
	 */
	protected void setupMediaPlayer(Object mp) {
		if (vtm.enable) {
			io.vov.vitamio.MediaPlayer player = (io.vov.vitamio.MediaPlayer)mp;
			player.setOnErrorListener(new io.vov.vitamio.MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(io.vov.vitamio.MediaPlayer mp, int what, int extra) {
					onVideoError(what, extra);
					return true;
				}
			});
			player.setOnSeekCompleteListener(new io.vov.vitamio.MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(io.vov.vitamio.MediaPlayer mp) {
					onVideoSeekComplete();
				}
			});
		} else {
			MediaPlayer player = (MediaPlayer)mp;
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					onVideoError(what, extra);
					return true;
				}
			});
			player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					onVideoSeekComplete();
				}
			});
		}
	}

	/**
	 * Builds the whole content view in code and sets it as the content view; the MENU_VITAMIO item
	 * calls it again so the view comes from the newly chosen player.
	 */
	protected void setupView() {
		lLinLayout = new LinearLayout(this);
		lLinLayout.setOrientation(LinearLayout.VERTICAL);
		lLinLayout.setGravity(Gravity.CENTER);
		lLinLayout.setBackgroundColor(Color.BLACK);

		LinearLayout.LayoutParams lLinLayoutParms =
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
		lLinLayout.setLayoutParams(lLinLayoutParms);

		setContentView(lLinLayout);

		// Create the layout that will contain the VideoView, Progress bar, and Status message.
		RelativeLayout lRelLayout = new RelativeLayout(this);
		lRelLayout.setGravity(Gravity.CENTER);
		lRelLayout.setBackgroundColor(Color.BLACK);

		RelativeLayout.LayoutParams lRelLayoutParms =
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
		lRelLayout.setLayoutParams(lRelLayoutParms);

		// Add the RelativeLayout as a child to the parent layout.
		lLinLayout.addView(lRelLayout);

		// The video view comes from the helper, so which player backs it depends on vtm.enable at
		// the time of this call.
		mVideoView = vtm.setupView();

		RelativeLayout.LayoutParams lVidViewLayoutParams = new RelativeLayout.LayoutParams( 
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lVidViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideoView.setLayoutParams(lVidViewLayoutParams);
		lRelLayout.addView(mVideoView);

		// Create the progress bar for viewing buffering.
		mProgressBar = new ProgressBar(this);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setEnabled(true);
		// Ids 4, 5 and 6 let the BELOW rules stack views: the ads go below the bar, and the
		// message goes below the ads, or below the bar when no ads view was made.
		mProgressBar.setId(4);

		// Don't forget to add the new progress bar to a layout!
		RelativeLayout.LayoutParams lProgressBarLayoutParms = new RelativeLayout.LayoutParams( 
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lProgressBarLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(lProgressBarLayoutParms);
		lRelLayout.addView(mProgressBar);

		// Create static ads
		mAds = MxApp.f.adsInit(this);

		if (mAds != null) {
			mAds.setId(5);

			RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			par.addRule(RelativeLayout.CENTER_HORIZONTAL);
			par.addRule(RelativeLayout.BELOW, 4);
			par.addRule(RelativeLayout.CENTER_IN_PARENT);
			mAds.setLayoutParams(par);

			lRelLayout.addView(mAds);
		}

		// Create the Status Message text view.
		mProgressMessage = new TextView(this);
		mProgressMessage.setId(6);

		// Don't forget to add the new progress message text view to a layout!
		RelativeLayout.LayoutParams lProgressMsgLayoutParms = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		lProgressMsgLayoutParms.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (mAds != null)
			lProgressMsgLayoutParms.addRule(RelativeLayout.BELOW, 5);
		else
			lProgressMsgLayoutParms.addRule(RelativeLayout.BELOW, 4);
		mProgressMessage.setLayoutParams(lProgressMsgLayoutParms);

		// Set the TextViews text color and font size
		mProgressMessage.setTextColor(Color.LTGRAY);
		mProgressMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		mProgressMessage.setText("...");
		lRelLayout.addView(mProgressMessage);

		// Buttons
		lButtonLayout = new LinearLayout(this);
		lButtonLayout.setOrientation(LinearLayout.VERTICAL);
		lButtonLayout.setGravity(Gravity.CENTER);
		lButtonLayout.setBackgroundColor(Color.BLACK);
		lButtonLayout.setLayoutParams(lLinLayoutParms);
		lRelLayout.addView(lButtonLayout);

		buttonSetup();

		// Brought to the front after the other children, so the bar is drawn above them while
		// loading.
		mProgressBar.bringToFront();
		mProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the play-again button; a click restarts from the playlist's first entry and hides the
	 * button again.
	 */
	public void buttonSetup() {
		buttonShow(false);
		Button mButton = new Button(this);
		mButton.setText(VDOApp._l(R.string.play_again));
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				firstVideo();
				buttonShow(false);
			}
		});
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mButton.setLayoutParams(par);
		lButtonLayout.addView(mButton);
	}
	public void buttonShow(Boolean show) {
		if (show) {
			lButtonLayout.setVisibility(View.VISIBLE);
		} else
			lButtonLayout.setVisibility(View.GONE);
	}


	/**
	 * History is written before the player is stopped, using the last saved position. Then the
	 * pending task is cancelled, the view player is stopped, and the background player is stopped,
	 * with its notification cleared, and released.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		addHistory();
		if (mQueryTask != null)
			mQueryTask.cancel(true);
		if (mVideoView != null) {
			vtm.pause();
			vtm.stopPlayback();
		}
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			MxUtil.clearNotification(this);
			mediaPlayer.stop();
		}
		if (mediaPlayer != null)
			mediaPlayer.release();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mVideoView = null;
	}

	/**
	 * Called from QueryTask.onProgressUpdate; a failure to set the text is only logged.
	 */
	public void updateProgress(String pProgressMsg) {
		try {
			mProgressMessage.setText(pProgressMsg);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Error updating video status!", e);
		}
	}

	/**
	 * Lifecycle passthrough with no extra work.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Menu key: if a video has loaded (duration above 0) its position is saved to history and
	 * playback pauses. Back key pauses and closes. Returning false leaves the event to the default
	 * handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mVideoView != null && vtm.getDuration() > 0) {
				mVideoViewPosition = vtm.getCurrentPosition();
				addHistory();
				vtm.pause();				
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			vtm.pause();
			finish();
		}
		return false;
	}

	/**
	 * Cancels a pending resolve and the playlist scripts, so nothing starts playing while the
	 * activity is hidden. Playback stops with its position saved. Outside background mode the
	 * position also goes to history and isPause marks that onResume must reload.
	 */
	@Override
	protected void onPause() {
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
			if (mPlaylist != null)
				mPlaylist.runJsCancel();
		}
		mQueryTask = null;

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mVideoView != null) {
			mVideoViewPosition = vtm.getCurrentPosition();
			vtm.pause();
			vtm.stopPlayback();
		}
		if (!mPlayInBackground) {
			if (mVideoView != null && vtm.getDuration() > 0) {
				mVideoViewPosition = vtm.getCurrentPosition();
				vtm.pause();
				addHistory();
			}
			isPause = 1;
			try {
				vtm.pause();
			} catch (Exception ex) {}
		}
		super.onPause();
	}

	/**
	 * With a loaded video playback resumes. After a pause with nothing loaded, a reload without
	 * saving position runs 2000 ms later. Background mode skips both. Either way this activity
	 * becomes the app's current activity.
	 */
	@Override
	protected void onResume() {
		if (!mPlayInBackground) {
			if (mVideoView != null && vtm.getDuration() > 0) {
				vtm.start();
			} else if (isPause == 1) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						me.reloadVideo(false);
					}
				}, 2000);
				isPause = 0;
			}
		}
		BaseApplication.app.activityNow = this;
		super.onResume();
	}

	/**
	 * HD and share items are left out in direct-play mode, Vitamio only shows when installed, and
	 * Next only for playlists with more than one entry.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!videoPlayerMode && enableHD)
			menu.add(0, MENU_HD, 1, VDOApp._l(R.string.player_menu_hd_on))
					.setIcon(android.R.drawable.ic_menu_gallery);
		if (vtm.isVitamioInstalled)
			menu.add(0, MENU_VITAMIO, 2,
					vtm.enable ?
							VDOApp._l(R.string.player_menu_vitamio_off) :
							VDOApp._l(R.string.player_menu_vitamio_on))
					.setIcon(android.R.drawable.ic_menu_gallery);
		menu.add(0, MENU_RELOAD, 3, VDOApp._l(R.string.reload))
				.setIcon(android.R.drawable.ic_menu_rotate);
		if (!videoPlayerMode && enableShare) {
			menu.add(0, MENU_SHARE, 4, VDOApp._l(R.string.clip_share))
					.setIcon(android.R.drawable.ic_menu_share);
			menu.add(0, MENU_COPYURL, 5, VDOApp._l(R.string.clip_copyurl))
					.setIcon(android.R.drawable.ic_menu_edit);
		}
		if (mPlaylist.mPlaylist.size() > 1)
			menu.add(0, MENU_NEXT, 6, VDOApp._l(R.string.next_part))
					.setIcon(android.R.drawable.ic_media_next);
		menu.add(0, MENU_EXIT, 7, VDOApp._l(R.string.exit))
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case MENU_RELOAD:
				VDOApp.f.trackPageView("video/"+mVideoId+"/reload");
				reloadVideo(true);
				addHistory();
				MxUtil.showToast(VDOApp._l(R.string.reloading), this);
				break;
			case MENU_SHARE:
				VDOApp.f.trackPageView("video/"+mVideoId+"/share");
				VDOApp.f.shareClip(mTitle, mVideoId, this);
				break;
			case MENU_COPYURL:
				VDOApp.f.trackPageView("video/" + mVideoId + "/copyurl");
				VDOApp.f.copyClipUrl(mVideoId);
				break;
			// Flips between SD and HD, relabels the item and reloads at the current position;
			// reloadVideo re-picks the URL from the new mode.
			case MENU_HD:
				if (mVideoUrlMode.equals("sd")) {
					mVideoUrlMode = "hd";
					item.setTitle(VDOApp._l(R.string.player_menu_hd_off));
					MxUtil.showToast(VDOApp._l(R.string.player_menu_hd_on_desc), this);
				} else {
					mVideoUrlMode = "sd";
					item.setTitle(VDOApp._l(R.string.player_menu_hd_on));
					MxUtil.showToast(VDOApp._l(R.string.player_menu_hd_off_desc), this);
				}
				reloadVideo(true);
				addHistory();
				break;
			// The choice is stored under "vitamio_enable". The view is rebuilt before the reload
			// so the new player gets the URL.
			case MENU_VITAMIO:
				if (vtm.enable) {
					vtm.enable = false;
					item.setTitle(VDOApp._l(R.string.player_menu_vitamio_on));
					MxUtil.showToast(VDOApp._l(R.string.player_menu_vitamio_off_desc), this);
				} else {
					vtm.enable = true;
					item.setTitle(VDOApp._l(R.string.player_menu_vitamio_off));
					MxUtil.showToast(VDOApp._l(R.string.player_menu_vitamio_on_desc), this);
				}
				VDOApp.getPref().edit().putBoolean("vitamio_enable", vtm.enable).commit();
				setupView();
				reloadVideo(true);
				addHistory();
				break;
			case MENU_EXIT:
				finish();
				break;
			// At the last entry Next wraps round to the first entry after a toast.
			case MENU_NEXT:
				VDOApp.f.trackPageView("video/"+mVideoId+"/next");
				if (!nextVideo()) {
					MxUtil.showToast(VDOApp._l(R.string.last_part), this);
					firstVideo();
				}
				addHistory();
				MxUtil.showToast(VDOApp._l(R.string.reloading), this);
				break;
			default:
				handled = false;
				break;
		}

		return (handled);
	}

	/**
	 * Reuses the resolved URL while it still exists and a task object is available. Otherwise it
	 * resolves again from mVideoId. Outside direct-play mode the URL is re-picked from SD/HD per
	 * mVideoUrlMode, and resolved again when that field holds no URL yet or an external link is set.
	 */
	protected void reloadVideo(boolean save_position) {
		// The saved position is what videoPrepare seeks to once the URL is loaded, so false keeps
		// whatever the caller set, such as 0 for a new entry.
		if (save_position)
			mVideoViewPosition = vtm.getCurrentPosition();
		if (vtm.isPlaying())
			vtm.pause();
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressMessage.setVisibility(View.VISIBLE);

		// checkUrlExist is run on the last resolved URL before reuse; a null URL or no task object
		// means resolving from mVideoId again.
		if (mVideoUrl != null && mQueryTask != null && MxUtil.checkUrlExist(mVideoUrl)) {
			if (videoPlayerMode) {
				mQueryTask.onPostExecute(mVideoUrl);
			} else {
				if (mVideoUrlMode.equals("sd") && mVideoUrlSD != null)
					mVideoUrl = mVideoUrlSD;
				else
					mVideoUrl = mVideoUrlHD;
				if (MxUtil.checkUrlExist(mVideoUrl) && (mVideoUrlEXT == null || mVideoUrlEXT.length() <= 5)
						&& mQueryTask != null) {
					Log.d("MxLog", "Play = " + mVideoUrl);
					mQueryTask.onPostExecute(mVideoUrl);
				} else {
					mQueryTask = (QueryTask) new QueryTask().execute(mVideoId);
				}
			}
		} else {
			mQueryTask = (QueryTask) new QueryTask().execute(mVideoId);
		}
	}

	/**
	 * Moves the playlist forward and, only if it moved, loads the new entry from the start;
	 * returns whether it moved.
	 */
	protected boolean nextVideo() {
		boolean moved = false;
		if (mPlaylist.nextVideo()) {
			MxUtil.showToast(mPlaylist.current().mTitle, this);
			getDataFromCurrentVideo();
			mVideoViewPosition = 0;
			reloadVideo(false);
			moved = true;
		}
		return moved;
	}

	protected boolean prevVideo() {
		boolean moved = false;
		if (mPlaylist.prevVideo()) {
			getDataFromCurrentVideo();
			mVideoViewPosition = 0;
			reloadVideo(false);
			moved = true;
		}
		return moved;
	}

	/**
	 * Jumps to index 0 without asking the playlist, then loads that entry from the start.
	 */
	protected void firstVideo() {
		mPlaylist.mPlaylistIndex = 0;
		getDataFromCurrentVideo();
		mVideoViewPosition = 0;
		reloadVideo(false);
	}

	/**
	 * Saves id, title, thumbnail, position and playlist for the history list; duration is passed
	 * as 0 and any database failure is ignored.
	 */
	protected void addHistory() {
		if (videoPlayerMode)
			return;
		long duration = 0;
		try {
			BaseDbHistory history = new BaseDbHistory(mVideoId, mTitle, mThumbnail, duration, mVideoViewPosition,
					mPlaylist);
			history.insertOrUpdate();
		} catch (Exception ex) {
		}
	}

	/**
	 * Wraps one progress message so publishProgress can carry it to the UI thread.
	 */
	private class ProgressUpdateInfo {
		public String mMsg;

		public ProgressUpdateInfo(String pMsg) {
			mMsg = pMsg;
		}
	}

	/**
	 * Resolves a playable URL off the UI thread and hands it to videoPrepare; reloadVideo and init
	 * also call onPostExecute directly to play an already known URL.
	 */
	private class QueryTask extends AsyncTask<String, ProgressUpdateInfo, String> {
		private boolean mShowedError = false;

		// Do the long-running work in here
		@Override
		protected String doInBackground(String... pParams) {
			String lUriStr = null;
			if (isCancelled()) {
				return lUriStr;
			}
			try {
				// Attempts stop early when processVideoData gives null or the URL's stream opens.
				// If all three attempts fail to open, the URL from the third attempt is still
				// returned and played.
				publishProgress(new ProgressUpdateInfo(mMsgToken));
                // Up to three attempts to get a reachable video URL
                for (int i = 1; i <= 3; i++){
                    lUriStr = processVideoData();
                    if (isCancelled()) {
                        return null;
                    }
                    if (lUriStr == null)
                        break;
                    try {
                        URL url = new URL(lUriStr);
                        url.openConnection().getInputStream().close();
                        break;
                    } catch (Exception ex) {
                    }
                }
				publishProgress(new ProgressUpdateInfo(mMsgLoading));
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error occurred while retrieving information.", e);
				publishProgress(new ProgressUpdateInfo(mMsgError));
			}

			// Only a non-null result replaces mVideoUrl, so reloadVideo keeps the last good URL.
			if (lUriStr != null)
				mVideoUrl = lUriStr;

			return lUriStr;
		}

		// This is called each time you call publishProgress()
		@Override
		protected void onProgressUpdate(ProgressUpdateInfo... pValues) {
			super.onProgressUpdate(pValues);
			me.updateProgress(pValues[0].mMsg);
		}

		// This is called when doInBackground() is finished
		@Override
		protected void onPostExecute(String url) {
			super.onPostExecute(url);
			// A null result ends here, leaving the progress bar and message as they were.
			if (url == null) return;

			final Uri pResult = Uri.parse(url);

			try {
				if (isCancelled()) {
					return;
				}

				if (pResult == null) {
					throw new RuntimeException("Invalid NULL Url.");
				}

				// Here we will use a technique to make sure this runs on the UI thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							videoPrepare(pResult);
						} catch (Exception e) {
							Log.e(getClass().getSimpleName(), "Error playing video!", e);
							if (!mShowedError) {
								showErrorAlert();
							}
						}
					}
				});
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error playing video!", e);
				if (!mShowedError) {
					showErrorAlert();
				}
			}
		}

		/**
		 * Must run on the UI thread. It bails out at several points if the task was cancelled
		 * meanwhile, so a load started before onPause does not begin playing.
		 */
		protected void videoPrepare(Uri pResult) throws Exception {
			if (mPlayInBackground) {
			/* Play in Background */
				// A player of an earlier entry or reload is let go first.
				if (mediaPlayer != null) mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				mediaController = new MediaController(me);
				if (isCancelled()) {
					return;
				}
				final Handler handler = new Handler();
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(final MediaPlayer mp) {
						// Once prepared, playback starts and the controller drives the background
						// MediaPlayer. Ads are shown while it is not seeking.
						mp.start();
						mediaController.setAnchorView(mVideoView);
						mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
							@Override
							public void onBufferingUpdate(MediaPlayer mp, int percent) {
							}
						});
						MxApp.f.adsVisible(true);
						mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {
							@Override
							public void start() {
								mediaPlayer.start();
							}

							@Override
							public void pause() {
								mediaPlayer.pause();
							}

							@Override
							public int getDuration() {
								return mediaPlayer.getDuration();
							}

							@Override
							public int getCurrentPosition() {
								return mediaPlayer.getCurrentPosition();
							}

							@Override
							public void seekTo(int pos) {
								mediaPlayer.seekTo(pos);
								MxApp.f.adsVisible(false);
								buttonShow(false);
							}

							@Override
							public boolean isPlaying() {
								return mediaPlayer.isPlaying();
							}

							@Override
							public int getBufferPercentage() {
								return 0;
							}

							@Override
							public boolean canPause() {
								return true;
							}

							@Override
							public boolean canSeekBackward() {
								return true;
							}

							@Override
							public boolean canSeekForward() {
								return true;
							}

							@Override
							public int getAudioSessionId() {
								return mediaPlayer.getAudioSessionId();
							}
						});

						if (!isCancelled()) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									mediaController.setEnabled(true);
									// The timeout is in milliseconds, so the controls stay up for
									// 500 seconds.
									mediaController.show(500000);

									MxUtil.showNotification(R.drawable.ic_launcher, "Now Playing...", mTitle, me);

									mVideoView.requestFocus();
									mProgressBar.setVisibility(View.INVISIBLE);
									mProgressMessage.setVisibility(View.INVISIBLE);
								}
							});
						}
					}
				});
				// Move on to the next video in the playlist, or loop, once playback is done.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Same rule as the view branch below, except that a finished, non-looping
						// playlist just stops without showing the replay button.
						if (mPlaylist.nextVideo()) {
							getDataFromCurrentVideo();
							mVideoViewPosition = 0;
							reloadVideo(false);
						} else if (mPlayLoop) {
							if (mPlaylist.mPlaylistIndex != 0) {
								mPlaylist.mPlaylistIndex = 0;
								getDataFromCurrentVideo();
								mVideoViewPosition = 0;
								reloadVideo(false);
							} else {
								mediaPlayer.start();
								mediaPlayer.seekTo(0);
							}
						}
					}
				});
				// Setup the video to play from the location we were provided
				mediaPlayer.setDataSource(pResult.toString());
				// Prepared off the UI thread; onPrepared starts playback.
				mediaPlayer.prepareAsync();
				mVideoView.requestFocus();
			} else {
			/* Play in View */
				Log.d("MxLog", "Video set url");
				// View mode: listeners are attached after the URI is set, then the player seeks to
				// the saved position and starts.
				vtm.setVideoURI(pResult);
				if (isCancelled()) {
					return;
				}
				vtm.setPlayPauseListener(new VitamioVideoViewHelper.PlayPauseListener() {
					@Override
					public void onPlay() {
						MxApp.f.adsVisible(false);
						buttonShow(false);
					}
					@Override
					public void onPause() {
						MxApp.f.adsVisible(true);
					}
				});
				// Move on to the next video, loop, or show the replay button once playback is done.
				vtm.setOnCompletionListener(new VitamioVideoViewHelper.vtmCallback() {
					@Override
					public void callback(Object ... args) {
						if (isCancelled()) {
							return;
						}
						if (mPlaylist.nextVideo()) {
							getDataFromCurrentVideo();
							mVideoViewPosition = 0;
							reloadVideo(false);
						} else if (mPlayLoop) {
							if (mPlaylist.mPlaylistIndex != 0) {
								mPlaylist.mPlaylistIndex = 0;
								getDataFromCurrentVideo();
								mVideoViewPosition = 0;
								reloadVideo(false);
							} else {
								vtm.start();
								vtm.seekTo(0);
							}
						} else {
							buttonShow(true);
						}
					}
				});
				if (isCancelled()) {
					return;
				}
				vtm.setupMediaController();
				mVideoView.setKeepScreenOn(true);

				vtm.setOnErrorListener(new VitamioVideoViewHelper.vtmCallback() {
					@Override
					public void callback(Object ... args) {
						// args[1] and args[2] are passed to onVideoError as the error's what and
						// extra codes.
						onVideoError((Integer)args[1], (Integer)args[2]);
					}
				});

				vtm.setOnPreparedListener(new VitamioVideoViewHelper.vtmCallback() {
					@Override
					public void callback(Object ... args) {
						Log.d("MxLog", "Prepare start");
						// args[0] is the underlying player, which setupMediaPlayer casts according
						// to vtm.enable.
						setupMediaPlayer(args[0]);
						if (!isCancelled()) {
							me.mProgressBar.setVisibility(View.GONE);
							me.mProgressMessage.setVisibility(View.GONE);
							Log.d("MxLog", "Prepare end");
							MxApp.f.adsVisible(false);
							buttonShow(false);
						}
					}
				});

				if (isCancelled()) {
					return;
				}

				// The entry goes into history as soon as it starts loading, with the position it
				// will resume from.
				addHistory();
				Log.d("MxLog", "Video seek");
				if (vtm.canSeekForward())
					vtm.seekTo(mVideoViewPosition);
				// The 300 ms pause on the UI thread sits between the seek and start.
				Thread.sleep(300);
				Log.d("MxLog", "Video start");
				vtm.start();
				mVideoView.requestFocus();
			}
		}

		/**
		 * Shows a non-cancelable dialog whose only button closes the activity, and hides the
		 * loading bar and message; any failure showing it is logged only.
		 */
		private void showErrorAlert() {
			try {
				AlertDialog.Builder lBuilder = new AlertDialog.Builder(me);
				lBuilder.setTitle(mMsgErrorTitle);
				lBuilder.setCancelable(false);
				lBuilder.setMessage(mMsgError);
				lBuilder.setPositiveButton(VDOApp._l(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface pDialog, int pWhich) {
						me.finish();
					}
				});
				AlertDialog lDialog = lBuilder.create();
				lDialog.show();
				me.mProgressBar.setVisibility(View.GONE);
				me.mProgressMessage.setVisibility(View.GONE);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Problem showing error dialog.", e);
			}
		}
	}
}
