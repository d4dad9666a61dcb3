/*
 * Shows the one download that matters right now, with a single button whose action depends on the
 * queue's state. On creation it registers itself as the shared queue's listener and hands the
 * queue its progress bar and progress text, so the queue updates those two views. Each listener
 * callback calls setData, which picks the entry to show and sets `mode`; some callbacks then
 * overwrite the button label and mode. onClick reads `mode` to decide whether to start, restart,
 * stop or open the file.
 */
package com.lorravik.downloader.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.downloader.QueueManager;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.util.Date;

public class CurrentDownloadFragment extends SherlockFragment implements View.OnClickListener, QueueManager.QueueInterface {
    protected View main;
    protected Button button;
    /**
     * Button action set by setData and the callbacks: "last", "empty", "restart", "pause" or
     * "resume"; onClick acts on all but "empty", which does nothing there.
     */
    protected String mode = "last";
    protected DownloadEntry entry = null;
	AQuery aq = null;
	/**
	 * Time in milliseconds of the last accepted click, used by onClick to drop quick repeat taps.
	 */
	long lastClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // No container to attach to, so there is no view to build.
            return null;
        }
        
		// The application must finish initialising before the shared queue is read; the queue is
		// created here only if nothing created it earlier.
		BaseApplication.app.waitInit();
		if (VDOApp.f.queue == null) VDOApp.f.downloadQueueInit();
		// Registering here is what makes onStart, onStop, onCompleted, onFail and onDeleted below
		// get called.
		VDOApp.f.queue.setInterface(this);
        main = inflater.inflate(R.layout.download_current, container, false);
	    aq = new AQuery(main);
	    VDOApp.f.queue.setProgressBar(aq.id(R.id.progressBar).getProgressBar());
	    VDOApp.f.queue.setTextView(aq.id(R.id.txt_progress).getTextView());
	    aq.id(R.id.txt_progress).text("");
	    // The button starts disabled; setData enables it only when there is a file to open or a
	    // download to control.
	    button = aq.id(R.id.button).enabled(false).clicked(this).getButton();
        setData();

        return main;
    }
    
    public void setData() {
    	if (button == null) return;
    	// With no current download and nothing queued, the newest history entry (index 0) is
    	// offered for opening; with no history either, the button stays disabled.
    	if (VDOApp.f.queue.mCurrentDownload == null && VDOApp.f.queue.mDownloadQueue.size() <= 0) {
    		// Empty download queue
    		if (VDOApp.f.queue.mHistory.size() > 0) {
    			entry = VDOApp.f.queue.mHistory.get(0);
    			mode = "last";
    			button.setText(VDOApp._l(R.string.download_open_file));
    			button.setEnabled(true);
    			aq.id(R.id.txt_progress).text(VDOApp._l(R.string.file_size) + " : " + entry.getFileSize());
    		} else {
    			mode = "empty";
    			entry = null;
    			button.setEnabled(false);
    		}
    		
		} else {
			entry = VDOApp.f.queue.mCurrentDownload;
			// A current download that is not paused gets its label from its status: failed means
			// restart, downloading means pause, any other status means resume.
			if (entry != null && entry._status != DownloadEntry.STATUS_PAUSED) {
				if (entry._status == DownloadEntry.STATUS_FAILED){
					button.setText(VDOApp._l(R.string.download_restart));
					mode = "restart";
				} else if (entry._status == DownloadEntry.STATUS_DOWNLOADING) {
					button.setText(VDOApp._l(R.string.download_pause));
					mode = "pause";
				} else {
					button.setText(VDOApp._l(R.string.download_resume));
					mode = "resume";
				}
			} else {
				// A paused current download, or none at all while the queue is non-empty, is shown
				// as resumable; without a current one the first queued entry is displayed.
				if (entry == null) {
					entry = VDOApp.f.queue.mDownloadQueue.get(0);
				}
				button.setText(VDOApp._l(R.string.download_resume));
				mode = "resume";
				aq.id(R.id.txt_progress).text(VDOApp._l(R.string.download_pause));
			}
			button.setEnabled(true);
		}
    	
    	// Set UI
    	aq = new AQuery(main);
    	// The icon width is reset on every call because the no-entry branch below shrinks it to 0.
    	aq.id(R.id.icon).width(80);
    	if (entry == null) {
    		aq.id(R.id.title).text(VDOApp._l(R.string.no_file));
		    aq.id(R.id.url).text("");
		    aq.id(R.id.icon).image(android.R.id.empty).width(0);
		    aq.id(R.id.txt_progress).text("");
			ProgressBar spb = aq.id(R.id.progressBar).getProgressBar();
			spb.setProgress(0);
		} else {
			aq.id(R.id.title).text(entry._save_file_name);
		    aq.id(R.id.url).text(Uri.parse(entry._url_file).getHost());
		    VDOApp.f.loadImageUrl(aq.id(R.id.icon).getImageView(), entry.getImgUrl());
			ProgressBar spb = aq.id(R.id.progressBar).getProgressBar();
			// The bar has 10000 steps so the percentage keeps two decimals: 42.57 percent becomes
			// (int)(42.57 * 100) = 4257.
			spb.setMax(10000);
			spb.setProgress((int) (entry._download_percent * 100.0F));
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null bundle is replaced with an empty one before the superclass saves into it.
        super.onSaveInstanceState(outState == null ? new Bundle() : outState);
        setUserVisibleHint(true);
    }
    
    @Override
	public void onClick(View v) {
		// Taps closer than 700 ms to the last accepted tap are ignored; after a tap at 1000 ms,
		// one at 1500 ms is dropped and one at 1800 ms goes through.
		long curr_time = new Date().getTime();
		if (curr_time - lastClick < 700) return;
		lastClick = curr_time;
		
		// The label and mode switch at once, before the queue reports back through onStart or
		// onStop.
		if (mode == "resume") {
			button.setText(VDOApp._l(R.string.download_pause));
			mode = "pause";
			VDOApp.f.queue.startDownload();
		} else if (mode == "restart") {
			button.setText(VDOApp._l(R.string.download_pause));
			mode = "pause";
			VDOApp.f.queue.restartDownload();
		} else if (mode == "pause") {
			button.setText(VDOApp._l(R.string.download_resume));
			mode = "resume";
			VDOApp.f.queue.stopDownload();
		} else if (mode == "last") {
			VDOApp.f.startOpenFile(entry._save_path + entry._save_file_name, getActivity());
		}
	}

	@Override
	public void onStart(DownloadEntry download) {
		setData();
		// aq is null until onCreateView has run, so the label and text changes are skipped when
		// the callback arrives before the view exists.
		if (aq != null) {
			aq.id(R.id.txt_progress).text(VDOApp._l(R.string.downloading));
			button.setText(VDOApp._l(R.string.download_pause));
			mode = "pause";
		}
	}

	@Override
	public void onStop(DownloadEntry download) {
		setData();
		button.setText(VDOApp._l(R.string.download_resume));
		mode = "resume";
	}

	@Override
	public void onCompleted(DownloadEntry download) {
		setData();
	}

	@Override
	public void onFail(DownloadEntry download, String message) {
		setData();
		if (aq != null) {
			// A failed status offers a restart; any other status leaves the download resumable,
			// and the queue's message is shown after the failure text.
			if (download._status == DownloadEntry.STATUS_FAILED) {
				mode = "restart";
				button.setText(VDOApp._l(R.string.download_restart));	
			} else {
				mode = "resume";
				button.setText(VDOApp._l(R.string.download_resume));	
			}
			aq.id(R.id.txt_progress).text(VDOApp._l(R.string.download_failed) + " : " + message);
		}
	}

	@Override
	public void onDeleted(DownloadEntry download) {
		setData();
	}
}
