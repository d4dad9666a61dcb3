/*
 * A form for adding one download. Values come from intent extras, with gaps filled in: the file
 * name is taken from the URL, and the save path from the saved "downloadFolder" preference. The
 * add button builds a DownloadEntry from whatever the text fields hold. If the queue accepts it,
 * the button stores the path as the new default, may start the download, and closes the screen.
 * The cancel button instead opens the URL in a browser, running the jsRun script to get one when
 * the URL field is empty.
 */
package com.lorravik.vdownload.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.vdownload.MyApplication;
import com.lorravik.vdownload.R;
import com.lorravik.vdownload.VDApp;

public class DownloadNewActivity extends SherlockActivity{

	String url = "";
	String fileName = "";
	String filePath = "";
	String thumb = "";
	String jsRun ="";
	/**
	 * Kept so the Runnable in the cancel handler can pass the activity, since this there would
	 * mean the Runnable.
	 */
	DownloadNewActivity me = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.download_new);
		final AQuery aq = new AQuery(this);

		//get parameter
		Bundle b = this.getIntent().getExtras();
		
		//waitDataInit & wait for DownloadQueueInit
		BaseApplication.app.waitInit();
		// Both waits come before any handler reads VDOApp.f.queue.
		VDOApp.f.downloadQueueInit();


		if(b != null){
			url = b.getString("url");
			fileName = b.getString("file_name");
			if(fileName == null || fileName.length() == 0){
				fileName = DownloadEntry.getFilenameFromUrl(url);
			}
			filePath = b.getString("save_path");
			if(filePath == null || filePath.length() == 0){
				filePath = VDOApp.prefs.getString("downloadFolder", DownloadEntry.DEFAULT_PATH);
			}
			thumb = b.getString("thumbnail");
			jsRun = b.getString("jsRun");
		}

		aq.id(R.id.edt_url).text(url);
		aq.id(R.id.edt_filename).text(fileName);
		aq.id(R.id.edt_path).text(filePath);
		if(thumb != null){
			VDOApp.f.loadImageUrl(aq.id(R.id.img_thumbnail).getImageView(), thumb);
		}
		

		//Add to download
		aq.id(R.id.btn_add).clicked(new View.OnClickListener(){
			public void onClick(View v) {
				// String concatenation turns each field's text into a String, and a null text
				// would become "null".
				DownloadEntry d = new DownloadEntry(""+aq.id(R.id.edt_url).getText(), ""+aq.id(R.id.edt_path).getText(), ""+aq.id(R.id.edt_filename).getText(), thumb, jsRun);
				// If the queue rejects the entry, the screen stays open and no message is shown.
				if(VDOApp.f.queue.addToQueue(d )){
					//save to lastPath
					VDOApp.prefs.edit().putString("downloadFolder", ""+aq.id(R.id.edt_path).getText()).commit();
					//start now unless another download is running
					if(aq.id(R.id.chk_download).isChecked()){
						// The new entry is only started when no download is running; otherwise it
						// just waits in the queue.
						if(VDOApp.f.queue.mCurrentDownload == null || VDOApp.f.queue.mCurrentDownload._status != DownloadEntry.STATUS_DOWNLOADING){
							VDOApp.f.queue.setCurrentDownload(d);
							VDOApp.f.queue.startDownload();
						}
					}
					
					
					MxUtil.showToast(VDOApp._l(R.string.download_added), DownloadNewActivity.this);
					finish();
				}
			}
		});
		
		//Cancel
		final Handler h = new Handler();
		aq.id(R.id.btn_cancel).clicked(new View.OnClickListener(){
			public void onClick(View v) {
				// Posting the work to the handler runs it on the main thread after the click
				// callback has returned.
				h.post(new Runnable(){
					public void run() {
						VDApp.f.progressDialogShow(me);
						String url = ""+aq.id(R.id.edt_url).getText();
						// url cannot be null after the concatenation above, so only an empty field
						// leads to running the script.
						if(url == null || url.length() <= 0){
							try{
								// Any failure from the script or in reading its "data" field is
								// swallowed, leaving url empty, so the error toast is shown.
								url = MyApplication.app.jsRun(jsRun, true).get("data").getAsString();
							} catch(Exception e){
								//parse error
							}
						}
						if(url != null && url.length() > 0){
							//open browser
							VDApp.f.startView(url, me);
						} else {
							MxUtil.showToast(VDOApp._l(R.string.error_found), me);
						}
						//close progress
						VDApp.f.progressDialogHide();
					}
				});	
			}
		});
		
	}

}
