/*
 * Service whose background loop, started by runMyService, calls VDApp.f.isOnline when the
 * enableNotification preference is on (default true). Between passes it sleeps for
 * notificationTime seconds, defaulting to 21600. onDestroy clears myServiceThread, and the loop
 * compares the current thread with that field, so it exits after its current sleep.
 */
package com.lorravik.vdownload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorravik.common.MxApp;

public class NotifyService extends Service {
	private Thread myServiceThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	

	@Override
	public void onStart(Intent intent, int startId) {
	}


	public void  runMyService(final Context context) {
		myServiceThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Starting the service again replaces the field, which stops any earlier thread at
				// its next check.
				while (Thread.currentThread() == myServiceThread) {
			        try {
			        	if(MxApp.prefs.getBoolean("enableNotification", true))
			        	{
			        		VDApp.f.isOnline();
			        	}
			        	// Seconds times 1000 gives milliseconds, so the default is 21,600,000 ms.
			        	// A non-numeric value throws NumberFormatException, which is not caught
			        	// and ends the thread.
			        	Thread.sleep(Long.parseLong(MxApp.prefs.getString("notificationTime", "21600"))  * 1000);
			        } catch (InterruptedException e) {
			        	e.printStackTrace();
			        }
			    }
			}
		});
		myServiceThread.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		myServiceThread = null;
	}

}
