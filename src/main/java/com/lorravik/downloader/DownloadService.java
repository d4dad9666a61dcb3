/*
 * Keeps one DownloadTask and exposes itself through the static service field when created, so
 * other code can call downloadStart and downloadStop. Starting cancels the current task, then runs
 * a new one with the given Bundle from a posted Runnable. Destroying the service cancels the
 * current task.
 */
package com.lorravik.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class DownloadService extends Service {
	public static DownloadService service = null;

	DownloadTask task;
	private Handler handler = new Handler();

	@Override
	public void onCreate() {

		service = this;

	}

	protected void downloadStart(final Bundle b) {
		if (task != null) {
			task.cancel(true);
		}

		task = new DownloadTask();
		handler.post(new Runnable() {
		    @Override
		    public void run() {
		    	try {
		    		task.execute(b);
		    	} catch (Exception e) {
		    	}
		    }
		});
		

	}

	protected void downloadStop() {
		if (task != null) {
			task.cancel(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d("MxLog", "Download Service onDestroy");

		if (task != null) {
			task.cancel(true);
		}

	}

}
