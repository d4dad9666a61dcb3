/*
 * Shows one download entry with one action button, chosen from the shared download queue. The
 * entry is the current download, else the first queued entry, else the newest history entry. The
 * mode string ("last", "empty", "resume", "restart", "pause") sets both the button label and what
 * onClick does. The fragment registers itself as the queue's listener and hands over its progress
 * bar and text view. Each queue callback calls setData and then may override the mode and label.
 */
package com.lorravik.vdownload.ui;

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
import com.lorravik.mx2video.VDOApp;
import com.lorravik.vdownload.R;

import java.util.Date;

public class CurrentDownloadFragment extends SherlockFragment implements View.OnClickListener, QueueManager.QueueInterface{

	protected View main;
	protected Button button;
	
	protected String mode = "last";
	
	protected DownloadEntry entry = null;
	AQuery 		aq = null;
	long lastClick = 0;
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is created, and setData will return early because the button
		// stays null.
		if (container == null) {
			return null;
		}

		// Waits for the application to finish its setup before the queue is touched or created.
		BaseApplication.app.waitInit();
		
		if(VDOApp.f.queue == null)
			VDOApp.f.downloadQueueInit();
		
		VDOApp.f.queue.setInterface(this);
		
		
		main = inflater.inflate(R.layout.download_current, container, false);
		aq = new AQuery(main);
		VDOApp.f.queue.setProgressBar(aq.id(R.id.progressBar).getProgressBar());
		VDOApp.f.queue.setTextView(aq.id(R.id.txt_progress).getTextView());
		aq.id(R.id.txt_progress).text("");
		// The button stays disabled until setData picks a mode that has an action.
		button = aq.id(R.id.button).enabled(false).clicked(this).getButton();
		setData();
		return main;
	}

	public void setData(){
		if (button == null) return;
		// The queue is idle when there is no current download and nothing is queued. Then the
		// first history entry is shown and can be opened, or the view shows "empty" when there is
		// no history.
		if (VDOApp.f.queue.mCurrentDownload == null && VDOApp.f.queue.mDownloadQueue.size() <= 0){
			if (VDOApp.f.queue.mHistory.size() > 0){
				entry = VDOApp.f.queue.mHistory.get(0);
				mode = "last";
				button.setText(VDOApp._l(R.string.download_open_file));
				button.setEnabled(true);
				
				aq.id(R.id.txt_progress).text(VDOApp._l(R.string.file_size) + " : " + entry.getFileSize());
				
			}else{
				mode = "empty";
				entry = null;
				button.setEnabled(false);
			}
			
		}else{
			entry = VDOApp.f.queue.mCurrentDownload;
			// When nothing is running, the first queued entry is shown as paused and can be
			// resumed.
			if (entry == null || entry._status == DownloadEntry.STATUS_PAUSED){
				if (entry == null)
					entry = VDOApp.f.queue.mDownloadQueue.get(0);
				button.setText(VDOApp._l(R.string.download_resume));
				mode = "resume";
				aq.id(R.id.txt_progress).text(VDOApp._l(R.string.download_pause));
			}else if (entry._status == DownloadEntry.STATUS_FAILED){
				button.setText(VDOApp._l(R.string.download_restart));
				mode = "restart";				
			}
			else if (entry._status == DownloadEntry.STATUS_DOWNLOADING){
				button.setText(VDOApp._l(R.string.download_pause));
				mode = "pause";
			}
			else{
				button.setText(VDOApp._l(R.string.download_resume));
				mode = "resume";
			}
			button.setEnabled(true);
		}
		aq = new AQuery(main);
		aq.id(R.id.icon).width(80);
		if (entry == null){
			aq.id(R.id.title).text(VDOApp._l(R.string.no_file));
			aq.id(R.id.url).text("");
			
			aq.id(R.id.icon).image(android.R.id.empty).width(0);
			aq.id(R.id.txt_progress).text("");
			
			ProgressBar p = aq.id(R.id.progressBar).getProgressBar();
			p.setProgress(0);
		}
		else{
			aq.id(R.id.title).text(entry._save_file_name);
			aq.id(R.id.url).text(Uri.parse(entry._url_file).getHost());
			VDOApp.f.loadImageUrl(aq.id(R.id.icon).getImageView(), entry.getImgUrl());
			
			ProgressBar p = aq.id(R.id.progressBar).getProgressBar();
			// The percent is scaled by 100 against a max of 10000, which keeps two decimals; for
			// example, 42.5% gives progress 4250.
			p.setMax(10000);
			p.setProgress((int)(entry._download_percent*100));
		}
	}
	
	@Override  
	public void onSaveInstanceState(Bundle outState)  {  
		// A null outState is swapped for an empty Bundle before it reaches the superclass.
		super.onSaveInstanceState(outState == null ? new Bundle() : outState);
	    setUserVisibleHint(true);
	}	
	
	@Override
	public void onClick(View v) {
		long now = (new Date()).getTime();
		// ignore clicks arriving within 700 ms of the previous one
		if (now-lastClick < 700){
			return;
		}
		lastClick = now;
		// Each mode flips the label and mode at once, before the queue call, so the button shows
		// the next action immediately.
		if (mode =="resume"){
			button.setText(VDOApp._l(R.string.download_pause));
			mode = "pause";
			VDOApp.f.queue.startDownload();
		}else if (mode =="restart"){
			button.setText(VDOApp._l(R.string.download_pause));
			mode = "pause";
			VDOApp.f.queue.restartDownload();
		}else if (mode =="pause"){
			button.setText(VDOApp._l(R.string.download_resume));
			mode = "resume";
			VDOApp.f.queue.stopDownload();
		}else if (mode =="last"){
			// The file path is the saved directory joined directly with the file name.
			VDOApp.f.startOpenFile(entry._save_path+entry._save_file_name, getActivity());
		}
	}

	@Override
	public void onStart(DownloadEntry current) {
		// setData runs first, and then a started download always shows as pausable, whatever
		// setData chose.
		setData();
		if (aq != null){
			aq.id(R.id.txt_progress).text(VDOApp._l(R.string.downloading));
			button.setText(VDOApp._l(R.string.download_pause));
			mode = "pause";
		}
	}

	@Override
	public void onStop(DownloadEntry current) {
		setData();
        button.setText(VDOApp._l(R.string.download_resume));
        mode = "resume";
	}

	@Override
	public void onCompleted(DownloadEntry current) {
		setData();
	}

	@Override
	public void onFail(DownloadEntry current, String reason) {
		setData();
		if (aq != null){
			// A failed entry can be restarted, while any other status is offered as a resume. The
			// reason is appended to the failure text.
			if (current._status == DownloadEntry.STATUS_FAILED){
				mode = "restart";
				button.setText(VDOApp._l(R.string.download_restart));
			}
			else{
				mode = "resume";
				button.setText(VDOApp._l(R.string.download_resume));
			}
			aq.id(R.id.txt_progress).text(VDOApp._l(R.string.download_failed) +" : " + reason);
		}
	}

	@Override
	public void onDeleted(DownloadEntry current) {
		setData();
		
	}
	
}
