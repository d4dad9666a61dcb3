/*
 * Wraps one of two video views behind a single API: a Vitamio-based MxVVideoView when `enable` is
 * true, otherwise the platform-based MxVideoView. Call `init` first, because it sets `enable`.
 * Call `setupView` next, because it creates the view and stores it in `base`. After that, most
 * methods branch on `enable` to reach the matching view. `isPlaying`, `start` and `pause` instead
 * invoke the method by name on `base` through reflection. Listener setters adapt each player's
 * callbacks to the shared `vtmCallback`. Both view subclasses notify a `PlayPauseListener` after
 * their own start and pause.
 */
package com.lorravik.mx2video;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

import com.lorravik.common.MxUtil;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.lang.reflect.Method;

public class VitamioVideoViewHelper {
	/**
	 * Holds the result of `vitamioInit`, while `enable` is true only when Vitamio is installed and
	 * the "vitamio_enable" preference (default true) is on.
	 */
	public Boolean isVitamioInstalled = false;
	public Boolean enable = false;
	public Context context; 
	public MediaController.MediaPlayerControl mediaPlayerControl;
	public MxVideoView oVideo;
	public MxVVideoView vVideo;
	public View base;
	/**
	 * Example: Vitamio installed but the preference is off, so `isVitamioInstalled` is true,
	 * `enable` becomes false and the method returns false. `ctx` must be an Activity because of
	 * the cast.
	 */
	public Boolean init(Context ctx) {
		context = ctx;
		enable = isVitamioInstalled = VDOApp.f.vitamioInit((Activity) ctx);
    	if(isVitamioInstalled && !VDOApp.getPref().getBoolean("vitamio_enable", true)) {
    		enable = false;
    	}
		return enable;
	}
	/**
	 * When Vitamio is installed this only shows the error dialog and returns false; otherwise it
	 * returns whatever `vitamioDialog` returns.
	 */
	public Boolean alert(Context ctx) {
		if(isVitamioInstalled) {
			MxUtil.showDlg(VDOApp._l(R.string.go_use_external_player), (Activity) ctx, "Video error");
			return false;
		} else {
			return VDOApp.f.vitamioDialog((Activity) ctx);
		}		
	}
	/**
	 * Both fields are cleared, so only the view matching the current `enable` is non-null.
	 * `enable` must stay unchanged afterwards, because every later call reads it again to choose
	 * between `vVideo` and `oVideo`.
	 */
	public View setupView() {
		vVideo = null;
		oVideo = null;
        if(enable){
        	vVideo = new MxVVideoView(context);
        	base = vVideo;
        	return vVideo;
        } else {
        	oVideo = new MxVideoView(context);
        	base = oVideo;
        	return oVideo;
        }         
	}
	/**
	 * Looks up a public method with no parameters, by name, on the runtime class of `base`, then
	 * invokes it. Any reflection or invocation exception is printed and the result is null.
	 */
	public Object call(String methodName, Object... args) {
		Object obj = null;
		try {
			Class c = base.getClass();
			Method m = c.getMethod(methodName);
			obj = m.invoke(base, args);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return obj;
	}
	/**
	 * Each branch pairs a view with the controller from the same library: Vitamio's controller for
	 * `vVideo`, the platform controller for `oVideo`. The controller is hidden right after it is
	 * attached.
	 */
	public void setupMediaController() {
        if(enable) {
        	io.vov.vitamio.widget.MediaController lMediaController = new io.vov.vitamio.widget.MediaController(context);
        	vVideo.setMediaController(lMediaController);
        	lMediaController.hide();
        } else {
        	MediaController lMediaController = new MediaController(context);
        	oVideo.setMediaController(lMediaController);
        	lMediaController.hide();
        }
	}
	public void stopPlayback() {
        if(enable)
        	vVideo.stopPlayback();
        else
        	oVideo.stopPlayback();
	}
	public void setVideoURI(Uri uri) {
        if(enable)
        	vVideo.setVideoURI(uri);
        else
        	oVideo.setVideoURI(uri);       	
	}
	public boolean canSeekForward() {
		return (enable) ? vVideo.canSeekForward() : oVideo.canSeekForward();
	}
	/**
	 * The platform view takes an int, so `msec` is cast; values above `Integer.MAX_VALUE` wrap
	 * around.
	 */
	public void seekTo(long msec) {
		if(enable)
			vVideo.seekTo(msec);
		else
			oVideo.seekTo((int) msec);
	}
	/**
	 * The reflected result is unboxed, so a null from a failed `call` raises NullPointerException
	 * here.
	 */
	public boolean isPlaying() {
		return (Boolean) call("isPlaying");
	}
	/**
	 * Going through `base` at runtime reaches the subclass override, so the `PlayPauseListener` is
	 * notified.
	 */
	public void start() {
		call("start");
	}
	public void pause() {
		call("pause");
	}
	public long getCurrentPosition() {
		return (enable) ? vVideo.getCurrentPosition() : oVideo.getCurrentPosition(); 
	}
	public long getDuration() {
		return (enable) ? vVideo.getDuration() : oVideo.getDuration();
	}
	/**
	 * The player argument is passed as Object because it is either Vitamio's or the platform's
	 * MediaPlayer; error callbacks also pass `what` and `extra`.
	 */
	static public interface vtmCallback {
		public void callback(Object... args) ;
	}
	public void setOnPreparedListener(final vtmCallback c) {
		if(enable)
	        vVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {		
				@Override
				public void onPrepared(io.vov.vitamio.MediaPlayer mp) {
						c.callback(mp);
				}
			});
		else
			oVideo.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(android.media.MediaPlayer mp) {
					c.callback(mp);
				}
			});
	}
	public void setOnCompletionListener(final vtmCallback c) {
		if(enable)
			vVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(io.vov.vitamio.MediaPlayer mp) {
					c.callback(mp);
				}
			});
		else
			oVideo.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(android.media.MediaPlayer mp) {
					c.callback(mp);
				}
			});
	}
	public void setPlayPauseListener(PlayPauseListener listener) {
		if(enable)
			vVideo.setPlayPauseListener(listener);
		else
			oVideo.setPlayPauseListener(listener);
	}
	public void setOnErrorListener(final vtmCallback c) {
	    if(enable)
			vVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(io.vov.vitamio.MediaPlayer mp, int what, int extra) {
					c.callback(mp, what, extra);
					// Returning true marks the error as handled; on the platform player a false
					// return would go on to call the completion listener.
					return true;
				}
			});
	    else
	    	oVideo.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
					c.callback(mp, what, extra);
					return true;
				}
			});
	}
	/**
	 * A Vitamio VideoView whose `start` and `pause` call `mListener` after the superclass has
	 * acted. The three constructors mirror the superclass, so the view can be built in code or
	 * inflated.
	 */
	public static class MxVVideoView extends VideoView {

		private PlayPauseListener mListener;

	    public MxVVideoView(Context context) {
	        super(context);
	    }

	    public MxVVideoView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public MxVVideoView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    public void setPlayPauseListener(PlayPauseListener listener) {
	        mListener = listener;
	    }

	    @Override
	    public void pause() {
	        super.pause();
	        if (mListener != null) {
	            mListener.onPause();
	        }
	    }

	    @Override
	    public void start() {
	        super.start();
	        if (mListener != null) {
	            mListener.onPlay();
	        }
	    }
	}
	/**
	 * The platform counterpart of MxVVideoView, with the same listener behaviour after `start` and
	 * `pause`.
	 */
	public static class MxVideoView extends android.widget.VideoView {

	    private PlayPauseListener mListener;

	    public MxVideoView(Context context) {
	        super(context);
	    }

	    public MxVideoView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public MxVideoView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    public void setPlayPauseListener(PlayPauseListener listener) {
	        mListener = listener;
	    }

	    @Override
	    public void pause() {
	        super.pause();
	        if (mListener != null) {
	            mListener.onPause();
	        }
	    }

	    @Override
	    public void start() {
	        super.start();
	        if (mListener != null) {
	            mListener.onPlay();
	        }
	    }
	}
	/**
	 * `onPlay` runs after `start` and `onPause` after `pause`, on whichever thread called those
	 * methods.
	 */
	public interface PlayPauseListener {
	    void onPlay();
	    void onPause();
	}
}
