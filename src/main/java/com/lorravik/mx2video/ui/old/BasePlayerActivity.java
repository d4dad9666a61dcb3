/*
 * Plays one video full screen, found either by an ID passed in the intent or by a URI that is
 * played as it is. init reads the ID through processVideoId. It then either hands the URI straight
 * to QueryTask.onPostExecute (videoPlayerMode) or runs QueryTask, whose background step asks the
 * app's script layer for SD, HD or external links through processVideoData and probes the chosen
 * URL. onPostExecute hands a non-null URL to videoPrepare by posting it to the main looper.
 * videoPrepare plays through a platform MediaPlayer when playing in background, and through the
 * vtm helper otherwise. The URL fields, mVideoUrlMode, mVideoViewPosition and refreshCount are
 * shared by the menu, lifecycle and error paths, and reloadVideo replays cached URLs through the
 * same mQueryTask, so init must have created it first.
 */
package com.lorravik.mx2video.ui.old;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.keyes.youtube.YouTubeUtility;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.mx2video.BaseDbHandler.History;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.VitamioVideoViewHelper;
import com.lorravik.mx2video.VitamioVideoViewHelper.PlayPauseListener;
import com.lorravik.mx2video.VitamioVideoViewHelper.vtmCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Suppresses deprecation warnings, such as those for LayoutParams.FILL_PARENT used in setupView.
 */
@SuppressWarnings("deprecation")
public class BasePlayerActivity extends Activity
{  
  public static final String SCHEME_VIDEO = "mthai";
  
  /**
   * Item IDs for the options menu; onOptionsItemSelected switches on them, so each must stay
   * distinct.
   */
  private static final int MENU_COPYURL = 0;
  private static final int MENU_RELOAD = 1; 
  private static final int MENU_SHARE = 2;
  private static final int MENU_EXIT = 3;
  private static final int MENU_HD = 4;
  private static final int MENU_VITAMIO = 5;

  // Instance variables
  protected View mVideoView;
  protected ProgressBar mProgressBar;
  protected TextView mProgressMessage;
  protected AdWhirlLayout mAds;  
  protected Button lbtnPlayAgain;
  protected Button lbtnClipInfo;
  protected String mMsgInit = VDOApp._l(R.string.player_init);
  protected String mMsgDetect = VDOApp._l(R.string.player_detect);
  protected String mMsgToken = VDOApp._l(R.string.player_token);
  protected String mMsgLoading = "Video loading... \n(Depend on your internet speed)";
  protected String mMsgErrorTitle = VDOApp._l(R.string.player_error_title);
  protected String mMsgError = VDOApp._l(R.string.player_error);
  protected String mTitle = "";
  protected String mVideoId = null;
  protected String mThumbnail = "";
  protected String mVideoUrl = "";
  /**
   * Either "sd" or "hd"; onOptionsItemSelected toggles it, and processVideoData and reloadVideo
   * pick mVideoUrlSD or mVideoUrlHD by it.
   */
  protected String mVideoUrlMode = "sd";
  protected String mVideoUrlHD = "";
  protected String mVideoUrlSD = "";
  /**
   * Non-empty when the API returned an external link; it then takes priority over SD and HD in
   * processVideoData and reloadVideo.
   */
  protected String mVideoUrlEXT = "";
  /**
   * Seeded from the "position" extra, updated on pause and on reload, sought to before vtm
   * playback starts and stored in history.
   */
  protected long mVideoViewPosition = 0;
  /**
   * When true, videoPrepare plays through the platform MediaPlayer, and onPause and onResume leave
   * playback running.
   */
  protected Boolean mPlayInBackground = false;
  protected Boolean mPlayLoop = false;
  /**
   * True when the intent URI is played directly rather than looked up by ID; it hides the HD,
   * share and copy menu items, skips history and makes reloadVideo replay mVideoUrl unchanged.
   */
  protected boolean videoPlayerMode = false;
  protected QueryTask mQueryTask;  
  /**
   * Bound to the main looper, so runnables posted from onPostExecute touch views on the UI thread
   * even when onPostExecute was called from another thread.
   */
  protected Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Lets inner classes and anonymous listeners refer to the activity.
   */
  protected BasePlayerActivity me = this;
  protected LinearLayout lLinLayout;
  protected RelativeLayout lRelLayout; 
  MediaController mediaController;
  MediaPlayer mediaPlayer;  
  
  /*#vitamio start*/
  protected VitamioVideoViewHelper vtm = new VitamioVideoViewHelper();
  /*#vitamio end*/
  protected int isPause = 0;
  /**
   * Counts reloads after server-died or progressive-playback errors; onVideoSeekComplete sets it
   * back to 0 once a seek lands at position 0.
   */
  public int refreshCount = 0;

  @Override
  public void onCreate(Bundle pSavedInstanceState)
  {
    super.onCreate(pSavedInstanceState);
    // requestWindowFeature must run before any content is set, and setupView only sets the content
    // later, in init.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if (Build.VERSION.SDK_INT < 9) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // Being offline only shows a dialog; startup continues.
    if (!VDOApp.f.isOnline()) MxUtil.showDlg(VDOApp._l(R.string.check_connection), this, VDOApp._l(R.string.error_found));
      
    // init and its UI setup run only after this call returns.
    BaseApplication.app.waitInit();
    
    init();
  }

  protected void init() {
    /*#vitamio start*/
    vtm.init(this);
    /*#vitamio end*/
    setupView();
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    mProgressMessage.setText(mMsgInit);
    processVideoId();
    // processVideoId calls finish when the intent holds no ID, so setup stops here.
    if (isFinishing()) return;
    
    // Get video Uri
    Uri tmp = getIntent().getData();
    // Direct mode is chosen when the intent has a URI and either no ID was found or the scheme is
    // not http. For example, an http URI without an id query parameter leaves mVideoId null and
    // plays directly, an http URI with id=5 goes through the lookup, and any other scheme plays
    // directly.
    if (tmp != null && (this.mVideoId == null || !tmp.getScheme().equals("http") ) ) {
      videoPlayerMode = true;
      this.mVideoUrl = this.mVideoUrlSD = this.mVideoUrlHD = getIntent().getData().toString();
      // The task is never executed here; only its onPostExecute is used, now and later by
      // reloadVideo.
      final QueryTask task = mQueryTask = new QueryTask();
      // The http check runs on its own thread, as the main thread may not use the network.
      new Thread(new Runnable() { public void run() {
      if (tmp.getScheme().equals("http")) {
        try {
          HttpURLConnection conn = (HttpURLConnection)new URL( mVideoUrlSD ).openConnection();
          // An HTML response means a web page rather than a media stream, so the activity closes
          // instead of playing it.
          if (conn.getContentType() != null && conn.getContentType().startsWith("text/html")) throw new Exception();
        } catch (Exception e) {
          Log.i(me.getClass().getSimpleName(), "Unable to extract video ID from the intent.  Closing video activity.");
          finish();
          return;
        }
      }
      // Called off the main thread; onPostExecute only posts videoPrepare to the main-looper
      // handler, so the views are still touched on the UI thread.
      task.onPostExecute(mVideoUrlSD);
      } }).start();
    } else {
      VDOApp.f.trackPageView("video/" + mVideoId);
      // doInBackground does not read this argument; processVideoData uses the mVideoId field
      // instead.
      mQueryTask = (QueryTask) new QueryTask().execute(mVideoId);
    }
  }
  
  /**
  * Obtains the video ID from the calling intent, either from its extras or
  * from its data URI.
  */
  protected void processVideoId()
  {
    // Get intent extra
    Bundle extra = getIntent().getExtras();
    // Extras with a "code" key take priority over the data URI.
    if (extra != null && extra.containsKey("code")) {
      this.mTitle       = extra.getString("header");
      this.mVideoId     = extra.getString("code");
      this.mThumbnail   = extra.getString("thumbnail");
      // getInt returns 0 when "position" is absent, so playback then starts from the beginning.
      this.mVideoViewPosition = extra.getInt("position");
      if (extra.containsKey("playInBackground")) {
        // One extra sets both flags, so background playback also loops.
        this.mPlayLoop = this.mPlayInBackground = extra.getBoolean("playInBackground");
      }
      // Keeps the text between the M markers of the last digit-M-text-M-digit match; for example
      // "1MabcM2" becomes "abc", and an ID with no such match stays as it is.
      Matcher m = Pattern.compile("[0-9]M([^M]*)M[0-9]").matcher(this.mVideoId);
      while (m.find()) this.mVideoId = m.group(1);
      return;
    }
    
    // Retrieve the video ID from the intent data.
    Uri lVideoIdUri = getIntent().getData();
    if (lVideoIdUri == null) { 
      Log.i(getClass().getSimpleName(), "No video ID was specified in the intent.  Closing video activity.");
      this.finish();
      return;
    }
    
    String lVideoSchemeStr = lVideoIdUri.getScheme();
    // For schemes other than http, the whole scheme-specific part becomes the ID.
    String lVideoIdStr = lVideoIdUri.getEncodedSchemeSpecificPart();
    if (lVideoIdStr == null) {
      Log.i(getClass().getSimpleName(), "No video ID was specified in the intent.  Closing video activity.");
      this.finish();
    }

    if (lVideoSchemeStr.equals("http")) {
      // For http URIs only the id query parameter is used, and the same marker extraction is
      // applied to it.
      lVideoIdStr = lVideoIdUri.getQueryParameter("id");
      // Without an id the URI itself is played directly (see init).
      if (lVideoIdStr == null || lVideoIdStr.length() < 1) { 
        return;
      }
      Matcher m = Pattern.compile("[0-9]M([^M]*)M[0-9]").matcher(lVideoIdStr);
      while (m.find()) lVideoIdStr = m.group(1);
    }
    this.mVideoId = lVideoIdStr; 
  }
  
  /**
   * Runs on QueryTask's background thread: waits for the script engine, calls api_video with the
   * ID and reads the links out of the returned data object. Returns the URL to play, or null when
   * processExternalLink has sent the link to a browser.
   */
  protected String processVideoData() 
  {
    String lUriStr; 
    // Load Track
    BaseApplication.app.waitJsReady();
    Log.d("MxLog", "api_video('"+mVideoId+"')");
    // Serialising through JsonPrimitive quotes and escapes the ID so that it forms one string
    // literal in the script call; a null ID becomes the text "null" in quotes.
    String lVideoIdLiteral = new JsonPrimitive(String.valueOf(mVideoId)).toString();
    // Throws if the result has no "data" object; doInBackground catches that and shows mMsgError.
    JsonObject o = BaseApplication.app.jsRun("api_video("+lVideoIdLiteral+")", true).get("data").getAsJsonObject(); 
    
    // Clearing all three first means a lookup never keeps links from an earlier one.
    this.mVideoUrlHD = this.mVideoUrlSD = this.mVideoUrlEXT = "";
    if (o.get("video_link_hd") != null) this.mVideoUrlHD = o.get("video_link_hd").getAsString()+""; 
    if (o.get("video_link_sd") != null) this.mVideoUrlSD = o.get("video_link_sd").getAsString()+"";
    if (o.get("video_link_external") != null) this.mVideoUrlEXT = o.get("video_link_external").getAsString()+"";
    
    // An external link wins over SD and HD; title and thumbnail are then not read from the result.
    if (this.mVideoUrlEXT.length() != 0) {
      lUriStr = this.processExternalLink(this.mVideoUrlEXT, true);       
    } else {
      // Each missing quality falls back to the other. With HD "h" and SD empty, both become "h",
      // so either mode finds a URL.
      if (this.mVideoUrlSD.length() == 0) this.mVideoUrlSD = this.mVideoUrlHD;
      if (this.mVideoUrlHD.length() == 0) this.mVideoUrlHD = this.mVideoUrlSD;
      // If both are empty this returns "", which doInBackground still treats as a URL to probe.
      lUriStr = (this.mVideoUrlMode.equals("sd") ? this.mVideoUrlSD : this.mVideoUrlHD); 
      // A title or thumbnail that cannot be read as a string is ignored, keeping the values from
      // the intent.
      try {
        if (o.get("thumbnail") != null) this.mThumbnail = o.get("thumbnail").getAsString();
        if (o.get("title") != null) this.mTitle = o.get("title").getAsString();
      } catch (Exception e) { } 
    } 
    return lUriStr;
  }
  
  /**
   * Tries to turn the link into a direct stream URL with YouTubeUtility, format "18". If that
   * fails and gotoLink is true, it opens the link in a browser, closes this activity and returns
   * null. If gotoLink is false, it returns the link unchanged.
   */
  protected String processExternalLink(String link, Boolean gotoLink) 
  {
    String ret = null; 
    // Any exception from the conversion counts as no result.
    try { ret = YouTubeUtility.calculateYouTubeUrl(link, "18"); } catch (Exception e) { e.printStackTrace(); }
    if (ret == null) {
      if (gotoLink) { 
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        this.startActivity(intent);
        this.finish();
      } else ret = link;
    }
    return ret; 
  }
  
  /**
   * MEDIA_ERROR_SERVER_DIED and MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK reload at the
   * current position while refreshCount is 0 to 3, which allows four retries. The fifth error
   * shows the dialog and then reaches the alert below. Any other code goes straight to the alert.
   */
  protected void onVideoError(int what, int extra) {
    Log.d("MxLog", "Video Error "+what+" "+extra);
    switch (what) {
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
      case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        if (this.refreshCount > 3) {
          MxUtil.showDlg(VDOApp._l(R.string.player_cantplay), me, VDOApp._l(R.string.error_found));
        } else {
          this.refreshCount += 1;
          // Reloading keeps the current position, so playback resumes where it failed.
          this.reloadVideo(true);
          return;
        }
        break;
    }
    
    // When vtm.alert returns false, the activity finishes.
    if (!vtm.alert(this)) finish();
  }
  
  /**
   * A seek landing at 0, such as the one from Play again, clears the retry count; seeks elsewhere
   * keep it.
   */
  protected void onVideoSeekComplete() {
    if (vtm.getCurrentPosition() == 0) {
      this.refreshCount = 0;
    }
    Log.d("MxLog", "Seek to "+vtm.getCurrentPosition());
  }
  
  /**
   * Wires error and seek callbacks on the raw player passed to the prepared callback. The cast
   * follows vtm.enable, so the flag must match the kind of player that vtm created.
   */
  protected void setupMediaPlayer(Object o) {
    if (vtm.enable) { 
      io.vov.vitamio.MediaPlayer pmp = (io.vov.vitamio.MediaPlayer)o; 
      pmp.setOnErrorListener(new io.vov.vitamio.MediaPlayer.OnErrorListener() { 
        @Override
        public boolean onError(io.vov.vitamio.MediaPlayer mp, int what, int extra)
        {
          BasePlayerActivity.this.onVideoError(what, extra);
          return false;
        }
      });
      pmp.setOnSeekCompleteListener(new io.vov.vitamio.MediaPlayer.OnSeekCompleteListener() { 
        @Override
        public void onSeekComplete(io.vov.vitamio.MediaPlayer mp) {
          BasePlayerActivity.this.onVideoSeekComplete(); 
        }
      });
    } else {
      MediaPlayer pmp = (MediaPlayer)o; 
      pmp.setOnErrorListener(new OnErrorListener() { 
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
          BasePlayerActivity.this.onVideoError(what, extra);
          // For the platform MediaPlayer, returning false marks the error as unhandled, so the
          // player goes on to call its completion listener.
          return false;
        }
      });
      pmp.setOnSeekCompleteListener(new OnSeekCompleteListener() { 
        @Override
        public void onSeekComplete(MediaPlayer mp)
        { 
          BasePlayerActivity.this.onVideoSeekComplete(); 
        }
      }); 
    }
  }
  
  /**
  * Sets up the user interface elements for the video view.
  */
  protected void setupView()
  {
    /*Setup linlayout*/
    lLinLayout = new LinearLayout(this) ;
    // Builds the whole view tree in code: a black LinearLayout holding a RelativeLayout for the
    // video, progress bar, ads, message and buttons. The numeric IDs 1 to 8 set here are the
    // anchors that the RelativeLayout.BELOW rules refer to, so they must stay unique and
    // unchanged.
    lLinLayout.setId(1);
    lLinLayout.setOrientation(LinearLayout.VERTICAL); 
    lLinLayout.setGravity(Gravity.CENTER) ;
    lLinLayout.setBackgroundColor(Color.BLACK) ;
    LinearLayout.LayoutParams lLinLayoutParms = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT) ;
    lLinLayout.setLayoutParams(lLinLayoutParms) ;
    // setContentView replaces any earlier tree, so calling setupView again after the Vitamio
    // toggle starts from a fresh layout.
    setContentView(lLinLayout);
    /*Setup linlayout end*/

    /*Setup rellayout*/
    lRelLayout = new RelativeLayout(this) ;
    lRelLayout.setId(2);
    lRelLayout.setGravity(Gravity.CENTER) ;
    lRelLayout.setBackgroundColor(Color.BLACK) ;
    RelativeLayout.LayoutParams lRelLayoutParms = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT) ;
    lRelLayout.setLayoutParams(lRelLayoutParms) ;
    lLinLayout.addView(lRelLayout) ;
    /*Setup rellayout end*/ 

    /*#vitamio start*/
    mVideoView = vtm.setupView(); 
    // vtm.setupView builds the video view for the current engine, so the video view is recreated
    // whenever setupView runs.
    mVideoView.setId(3) ;
    RelativeLayout.LayoutParams lVidViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lVidViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    mVideoView.setLayoutParams(lVidViewLayoutParams);
    lRelLayout.addView(mVideoView) ;
    /*#vitamio end*/
     
    // progress bar view
    mProgressBar = new ProgressBar(this);
    mProgressBar.setIndeterminate(true);
    mProgressBar.setVisibility(View.VISIBLE);
    mProgressBar.setEnabled(true); 
    mProgressBar.setId(4) ;
    RelativeLayout.LayoutParams lProgressBarLayoutParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lProgressBarLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
    mProgressBar.setLayoutParams(lProgressBarLayoutParms);
    lRelLayout.addView(mProgressBar) ;

    // Ads 
    mAds = MxApp.f.adsInit(this);
    // adsInit may return null; the message is then anchored to the progress bar (ID 4) instead of
    // the ads (ID 5).
    if (mAds != null) {
      mAds.setId(5);
      RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) ;
      par.addRule(RelativeLayout.CENTER_HORIZONTAL) ;
      // The ads sit below the progress bar (ID 4).
      par.addRule(RelativeLayout.BELOW, 4);
      par.addRule(RelativeLayout.CENTER_IN_PARENT) ;
      mAds.setLayoutParams(par) ;
      lRelLayout.addView(mAds);
    }
     
    //progress text view
    mProgressMessage = new TextView(this);
    mProgressMessage.setId(6);
    RelativeLayout.LayoutParams lProgressMsgLayoutParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lProgressMsgLayoutParms.addRule(RelativeLayout.CENTER_HORIZONTAL);
    if (mAds != null) lProgressMsgLayoutParms.addRule(RelativeLayout.BELOW, 5);
    else lProgressMsgLayoutParms.addRule(RelativeLayout.BELOW, 4);
    mProgressMessage.setLayoutParams(lProgressMsgLayoutParms);
    mProgressMessage.setTextColor(Color.LTGRAY);          
    mProgressMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
    mProgressMessage.setText("...");
    lRelLayout.addView(mProgressMessage) ;

    //mProgressBar place to bring to front.
    mProgressBar.bringToFront();
    mProgressBar.setVisibility(View.VISIBLE);
    
    // playagain
    Button mButton = new Button(this);
    mButton.setId(7);
    mButton.setText(VDOApp._l(R.string.play_again));
    mButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Restarts from the beginning and hides both buttons again.
        vtm.pause();
        vtm.seekTo(0);  
        vtm.start();
        buttonShow(false);
      }
    });
    RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) ;
    par.addRule(RelativeLayout.CENTER_HORIZONTAL) ;
    // Stacks under the message (ID 6); the clip info button in turn stacks under this one (ID 7).
    par.addRule(RelativeLayout.BELOW, 6);
    par.addRule(RelativeLayout.CENTER_IN_PARENT) ;
    mButton.setLayoutParams(par) ;
    lbtnPlayAgain = mButton;
    lRelLayout.addView(mButton);
    
    // clipinfo
    Button mButton2 = new Button(this);
    mButton2.setId(8);
    mButton2.setText(VDOApp._l(R.string.video_info));
    mButton2.setOnClickListener(new OnClickListener() {
      // Only hides the buttons.
      public void onClick(View v) { buttonShow(false);  }
    });
    RelativeLayout.LayoutParams par2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) ;
    par2.addRule(RelativeLayout.CENTER_HORIZONTAL) ;
    par2.addRule(RelativeLayout.BELOW, 7);
    par2.addRule(RelativeLayout.CENTER_IN_PARENT) ;
    mButton2.setLayoutParams(par2) ;
    lbtnClipInfo = mButton2;
    lRelLayout.addView(mButton2);
    
    // Both buttons start hidden; the vtm completion callback in videoPrepare shows them when a
    // video ends without looping.
    buttonShow(false);
  }
  
  /**
   * Uses GONE rather than INVISIBLE, so hidden buttons take no layout space.
   */
  public void buttonShow(Boolean show) {
    if (show) {
      lbtnClipInfo.setVisibility(View.VISIBLE);
      lbtnPlayAgain.setVisibility(View.VISIBLE);
    } else {
      lbtnClipInfo.setVisibility(View.GONE);
      lbtnPlayAgain.setVisibility(View.GONE);
    }
  }

  @Override
  public void onDestroy() 
  {
    // History is written before cleanup, so it keeps the last position saved by onPause or a
    // reload.
    super.onDestroy();
    
    // Add to history
    addHistory();
    
    // Cancel the query task and stop playback
    if (mQueryTask != null) mQueryTask.cancel(true);
    if (mVideoView != null) vtm.stopPlayback();
    // The platform player exists only after background playback was set up, and its notification
    // is cleared along with it.
    if (mediaPlayer != null) {
      MxUtil.clearNotification(this);
      mediaPlayer.release();
    }
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    mQueryTask = null;   
    mVideoView = null;  
  }

  /**
   * Runs on the main thread through onProgressUpdate; any failure while setting the text is logged
   * and ignored.
   */
  public void updateProgress(String pProgressMsg)
  {
    try {
      this.mProgressMessage.setText(pProgressMsg);
    } catch (Exception e) {
      Log.e(getClass().getSimpleName(), "Error updating video status!", e);
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  protected void onPause()
  {
    // Background playback keeps running while the activity is hidden.
    if (!this.mPlayInBackground) {
      // A duration above 0 means media is loaded; only then is the position saved and written to
      // history.
      if (mVideoView != null && vtm.getDuration() > 0) {
        mVideoViewPosition = vtm.getCurrentPosition();
        vtm.pause();
        addHistory();
      }
      // Set even when nothing was loaded, so onResume knows to reload.
      isPause = 1;
    }
    super.onPause();
  }

  @Override
  protected void onResume()
  { 
    if (!this.mPlayInBackground) {
      // Loaded media simply resumes. Otherwise a saved position after a pause triggers a full
      // reload that keeps that position. Example: the activity opens with position 5000 and is
      // paused before the media loads; on resume, reloadVideo(false) plays again from 5000.
      if (mVideoView != null && vtm.getDuration() > 0) {
        vtm.start();
      } else if (mVideoViewPosition != 0 && isPause == 1) {
        reloadVideo(false);
        this.isPause = 0;
      }
    }
    // Records this activity as the current one in the application object.
    BaseApplication.app.activityNow = this;
    super.onResume();
  }

  /**
  * Displays menu options to the user.
  */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // HD, share and copy need a video ID, so direct-URI mode leaves them out.
    if (!videoPlayerMode) {
      menu.add(0, MENU_HD, 1, VDOApp._l(R.string.player_menu_hd_on))
          .setIcon(android.R.drawable.ic_menu_gallery); 
    }
    
    if (vtm.isVitamioInstalled) {
      // The title names the action a tap performs, based on the current engine.
      menu.add(0, MENU_VITAMIO, 2, vtm.enable ? VDOApp._l(R.string.player_menu_vitamio_off) : VDOApp._l(R.string.player_menu_vitamio_on))
        .setIcon(android.R.drawable.ic_menu_gallery);     
    }
    
    menu.add(0, MENU_RELOAD, 3, VDOApp._l(R.string.reload))
        .setIcon(android.R.drawable.ic_menu_rotate); 
    if (!videoPlayerMode) {
      menu.add(0, MENU_SHARE, 4, VDOApp._l(R.string.clip_share))
        .setIcon(android.R.drawable.ic_menu_share);
      menu.add(0, MENU_COPYURL, 5, VDOApp._l(R.string.clip_copyurl))
        .setIcon(android.R.drawable.ic_menu_edit);
    }
    menu.add(0, MENU_EXIT, 6, VDOApp._l(R.string.exit))
        .setIcon(android.R.drawable.ic_menu_close_clear_cancel); 
    return true;
  }
  
  /**
   * Invokes action when user selects menu option
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch(item.getItemId()) {
      case MENU_RELOAD:
        VDOApp.f.trackPageView("video/"+mVideoId+"/reload");
        reloadVideo(true);
        addHistory();
        MxUtil.showToast(VDOApp._l(R.string.reloading), this);
        break;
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
        // The choice is saved in preferences under "vitamio_enable". The view is then rebuilt for
        // the new engine and the video is reloaded at its current position.
        VDOApp.getPref().edit().putBoolean("vitamio_enable", vtm.enable).commit();
        setupView();
        reloadVideo(true);
        addHistory();
        break;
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
        // Reloading before addHistory lets the history entry hold the position just captured, as
        // in the reload case above.
        reloadVideo(true);
        addHistory();
        break;
      case MENU_SHARE:
        VDOApp.f.trackPageView("video/"+mVideoId+"/share");
        VDOApp.f.shareClip(mTitle, mVideoId, this); 
        break;
      case MENU_COPYURL:
        VDOApp.f.trackPageView("video/"+mVideoId+"/copyurl");
        VDOApp.f.copyClipUrl(mVideoId);
        break;
      case MENU_EXIT:
        finish();
        break;
      // Unknown items return false so the framework can handle them.
      default:
        result = false;
    }
    return result;
  }
  
  /**
   * Replays through mQueryTask.onPostExecute, so init must have set mQueryTask. With save_position
   * false, the stored position is kept, as onResume needs after a pause before loading.
   */
  protected void reloadVideo(boolean save_position) {
    if (save_position) mVideoViewPosition = vtm.getCurrentPosition();
    // Pausing first stops the old stream while the new one prepares.
    if (vtm.isPlaying()) vtm.pause();
    // Shows the loading indicators again; the prepared callbacks hide them once the new stream is
    // ready.
    mProgressBar.setVisibility(View.VISIBLE);
    mProgressMessage.setVisibility(View.VISIBLE);
    if (videoPlayerMode) { 
      mQueryTask.onPostExecute(this.mVideoUrl);
    } else {
      // Picks the cached link for the current mode; a video served through an external link keeps
      // the URL it was converted to. Switching modes never triggers a new lookup.
      if (this.mVideoUrlEXT.length() == 0) this.mVideoUrl = (this.mVideoUrlMode.equals("sd") ? this.mVideoUrlSD : this.mVideoUrlHD);
      mQueryTask.onPostExecute(this.mVideoUrl);
    }
  }
  
  /**
   * Save state to history 
   */
  protected void addHistory() {
    // Direct-URI videos have no ID, so they are never stored.
    if (!videoPlayerMode) VDOApp.db.addHistory(new History(this.mVideoId, this.mTitle, this.mThumbnail, this.mVideoViewPosition)); 
  }
  
  /**
  * Data structure representing a progress update
  */
  private class ProgressUpdateInfo
  {
    /**
    * Constructs a new set of information representing a progress update.
    */
    public ProgressUpdateInfo(String pMsg)
    { 
      mMsg = pMsg;
    }

    public String mMsg;
  }

   /**
   * AsyncTask that retrieves the streamable video URL for the current video
   * and then starts the video playback.
   * <p>If playback cannot be started, an alert dialog is displayed to the user.
   */
  private class QueryTask extends AsyncTask<String, ProgressUpdateInfo, String> {
    private boolean mShowedError = false; 

    /**
    * Fetches the video URL for the current video ID.
    *
    * @param pParams the video ID
    * @return a String containing a URI representing the streamable video
    * @see android.os.AsyncTask#doInBackground(Params[])
    */ 
    @Override
    protected String doInBackground(String... pParams) {
      String lVideoUrlStr = null; 
      if (!isCancelled())
      {
        try
        {
          // publishProgress from this thread delivers the message through onProgressUpdate on the
          // main thread.
          publishProgress(new ProgressUpdateInfo(mMsgToken));
          // Attempt up to 3 times to get a reachable video URL
          for (int i = 1; i <= 3; i++) {
            // Each attempt repeats the whole lookup, not just the probe.
            lVideoUrlStr = processVideoData();      
            // A null URL means processExternalLink sent the link to a browser, so there is nothing
            // to probe.
            if (lVideoUrlStr != null) {
              try {
                // Opening and closing the stream checks that the URL answers; a failure moves on
                // to the next attempt. If all three fail, the URL from the third attempt is still
                // returned and playback is tried anyway.
                new URL(lVideoUrlStr).openConnection().getInputStream().close();
                break;
              } catch (Exception e) { }
            } else break;
          }
        } catch (Exception e) { Log.e(getClass().getSimpleName(), "Error occurred while retrieving information.", e); publishProgress(new ProgressUpdateInfo(mMsgError)); }
      }
      // Stored so that reloadVideo can replay it, notably for external links whose converted URL
      // is not kept anywhere else. A null result, from an exception on the first lookup or from a
      // browser hand-off, leaves the old value.
      if (lVideoUrlStr != null) mVideoUrl = lVideoUrlStr;
      return lVideoUrlStr;
    }
    
    /**
     * Sets up the video player after the streamable video's URI has been
     * retrieved in {@link QueryTask#doInBackground(String...)}
     */
    @Override
    protected void onPostExecute(final String pResultStr) {
      // Besides the AsyncTask callback on the main thread, init's thread and reloadVideo call this
      // directly.
      super.onPostExecute(pResultStr);      
      // A null URL does nothing, which leaves the loading indicators on screen.
      if (pResultStr != null) {
        final Uri pResult = Uri.parse(pResultStr);
        try {
          // Once onDestroy has cancelled the task, a late result is dropped.
          if (!isCancelled()) {
            if (pResult == null) throw new RuntimeException("Invalid NULL Url.");
            // Posting to the main-looper handler lets callers on any thread start playback. A
            // failure inside videoPrepare shows the error alert, whose OK button closes the
            // activity.
            handler.post(new Runnable() { 
              public void run() {
                try {
                  videoPrepare(pResult);
                } catch (Exception e) {
                  Log.e(getClass().getSimpleName(), "Error playing video!", e);
                  if (!mShowedError) showErrorAlert();
                }
              }
            });
          }
        } catch (Exception e) {
          Log.e(getClass().getSimpleName(), "Error playing video!", e);
          if (!mShowedError) showErrorAlert();
        }
      } 
    }
    
    /**
     * Runs on the main thread from the posted runnable. The background path builds a platform
     * MediaPlayer with a MediaController; the other path configures vtm, seeks to the saved
     * position and starts it.
     */
    protected void videoPrepare(Uri pResult) throws Exception {   
      publishProgress(new ProgressUpdateInfo(mMsgLoading));
      // Play Video
      if (mPlayInBackground) { 
        // A player of an earlier reload is let go first.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer(); 
        mediaController = new MediaController(me);
        if (!isCancelled()) {
          // Created on the main thread, since videoPrepare runs there, so runnables posted to it
          // also run on the UI thread.
          final Handler handler = new Handler();
          mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
              mp.start();
              // The controller is attached only after prepare, once the player can report its
              // duration and position.
              mediaController.setAnchorView(mVideoView);
              mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) { }
              });
              
              // Adapter that forwards the controller's buttons to mediaPlayer; buffer percentage
              // is reported as 0, and pausing and seeking in both directions are always allowed.
              mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {
                @Override
                public void start() { mediaPlayer.start(); }
                @Override
                public void pause() { mediaPlayer.pause();  }
                @Override
                public int getDuration() { return mediaPlayer.getDuration();  }
                @Override
                public int getCurrentPosition() { return mediaPlayer.getCurrentPosition(); }
                @Override
                public void seekTo(int i) { mediaPlayer.seekTo(i); }
                @Override
                public boolean isPlaying() { return mediaPlayer.isPlaying(); }
                @Override
                public int getBufferPercentage() { return 0; }
                @Override
                public boolean canPause() { return true; }
                @Override
                public boolean canSeekBackward() { return true;  }
                @Override
                public boolean canSeekForward() { return true; } 
                @Override
                public int getAudioSessionId() { return mediaPlayer.getAudioSessionId(); }
            } );
              if (!isCancelled()) {
                handler.post(new Runnable() { 
                  public void run() {
                    mediaController.setEnabled(true);
                    // 500000 ms keeps the controls up for about 8 minutes 20 seconds.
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

          // The loop listener is added only if looping is on at this point, and it checks
          // mPlayLoop again on each completion.
          if (mPlayLoop) {
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp)
              {
                if (!isCancelled() && mPlayLoop) {
                  mediaPlayer.start(); 
                  mediaPlayer.seekTo(0) ;
                }
              }
            });
          }

          mediaPlayer.setDataSource(pResult.toString());
          // A network stream prepares off the main thread; onPrepared starts playback.
          mediaPlayer.prepareAsync();
          mVideoView.requestFocus(); 
        }
      } else {
        /*#vitamio start*/
        Log.d("MxLog", "Video set url");

        vtm.setVideoURI(pResult);
        if (!isCancelled()) {
          // Ads are hidden while playing and shown on pause; starting playback also hides the
          // end-of-video buttons.
          vtm.setPlayPauseListener(new PlayPauseListener() {
            @Override
            public void onPlay()
            {
              MxApp.f.adsVisible(false);
              buttonShow(false);
            }
            @Override
            public void onPause()
            {
              MxApp.f.adsVisible(true);
            }
          });
          
          vtm.setOnCompletionListener(new vtmCallback() { 
            @Override
            public void callback(Object... o)
            { 
              // Ending without looping shows the Play again and Video info buttons.
              if (!isCancelled()) {
                if (mPlayLoop) {
                  vtm.seekTo(0) ;
                  vtm.start(); 
                } else buttonShow(true);
              }
            }
          }); 

          /*#vitamio end*/

          if (!isCancelled()) {

            vtm.setupMediaController(); 

            mVideoView.setKeepScreenOn(true);

            /*#vitamio start*/

            vtm.setOnErrorListener(new vtmCallback() {
              @Override
              public void callback(Object... o)
              {
                // The callback arguments carry the error codes at positions 1 and 2, which are
                // passed on as what and extra.
                BasePlayerActivity.this.onVideoError((Integer)o[1], (Integer)o[2]);
              }
            });

            vtm.setOnPreparedListener(new vtmCallback() { 
              @Override
              public void callback(Object... o)
              { 
                Log.d("MxLog", "Prepare start"); 
                // o[0] is the raw player object; setupMediaPlayer casts it according to vtm.enable
                // and wires its error and seek callbacks.
                setupMediaPlayer(o[0]);
                if (!isCancelled()) {
                  me.mProgressBar.setVisibility(View.GONE);
                  me.mProgressMessage.setVisibility(View.GONE);
                  Log.d("MxLog", "Prepare end");
                }
              }
            }); 

            /*#vitamio end*/

            if (!isCancelled()) {

              // Add to history before the video starts playing.
              addHistory();

              // Start playback where it was left off, if possible.
              Log.d("MxLog", "Video seek");

              // Seeks only when the view reports that forward seeking is possible; the position
              // comes from the extra, onPause or reloadVideo. The 300 ms sleep that follows blocks
              // the main thread, since this code runs there.
              if (vtm.canSeekForward()) vtm.seekTo(mVideoViewPosition);                
              // Short pause after seeking before starting playback.
              Thread.sleep(300);

              Log.d("MxLog", "Video start");
              vtm.start(); 
              mVideoView.requestFocus(); 
            }
          }
        }
      }  

    }
    
    /**
     * Displays an error alert to the user
     */
    private void showErrorAlert()
    {
      // The dialog cannot be cancelled, so it can only be left by OK, which finishes the activity;
      // any exception while building or showing it is only logged.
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
      } catch (Exception e) {  Log.e(getClass().getSimpleName(), "Problem showing error dialog.", e); }
    }
    
    /**
     * Displays video download status updates to the user
     */
    @Override
    protected void onProgressUpdate(ProgressUpdateInfo... pValues)
    {
      super.onProgressUpdate(pValues);
      // Only the first message of each batch is shown.
      me.updateProgress(pValues[0].mMsg);
    }
  }
}
