// Stand-in for the Vitamio decoder plug-in's VideoView, which no registry serves. The plug-in is
// never installed here (VitamioInstaller says so), so this view plays nothing: it constructs and
// takes the calls, and a video it is given is reported to the error listener as not decodable.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {
	private static final int MEDIA_ERROR_UNKNOWN = 1;
	private final MediaPlayer player = new MediaPlayer();
	private MediaController controller = null;
	private Uri uri = null;
	private MediaPlayer.OnErrorListener errorListener = null;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMediaController(MediaController c) {
		controller = c;
	}

	/** No decoder: the error listener hears about it on the main thread. */
	public void setVideoURI(Uri u) {
		uri = u;
		post(new Runnable() {
			public void run() {
				if (uri != null)
					reportError();
			}
		});
	}

	private void reportError() {
		MediaPlayer.OnErrorListener l = errorListener;
		if (l != null)
			l.onError(player, MEDIA_ERROR_UNKNOWN, 0);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		player.setOnPreparedListener(l);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		player.setOnCompletionListener(l);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		errorListener = l;
		player.setOnErrorListener(l);
	}

	/**
	 * Does nothing in this stub, unlike Vitamio's VideoView, which starts playback of the video it
	 * was given.
	 */
	public void start() {
	}

	public void pause() {
	}

	public void stopPlayback() {
		uri = null;
	}

	public boolean isPlaying() {
		return false;
	}

	public boolean canSeekForward() {
		return false;
	}

	public void seekTo(long msec) {
	}

	public long getCurrentPosition() {
		return 0;
	}

	public long getDuration() {
		return -1;
	}
}
