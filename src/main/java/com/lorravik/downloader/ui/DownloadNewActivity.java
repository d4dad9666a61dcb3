/*
 * Form for adding a new download. Fields are prefilled from the intent extras; when the file name
 * or folder extra is missing or empty, the name is derived from the URL and the folder comes from
 * the saved "downloadFolder" preference, or the default path. The add button builds an entry from
 * what the fields hold at that moment and queues it, closing the screen only if the queue accepts
 * it. Cancel closes without queuing anything.
 */
package com.lorravik.downloader.ui;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

public class DownloadNewActivity extends SherlockActivity {
	String url = "";
	String fileName = "";
	String filePath = "";
	String thumb = "";
	String jsRun = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_new);
		final AQuery aq = new AQuery(this);
		Bundle b = getIntent().getExtras();
		
		// The app must finish initialising before the queue is prepared for the add button.
		BaseApplication.app.waitInit();
		VDOApp.f.downloadQueueInit();
		
		if (b != null) {
			url = b.getString("url");
			fileName = b.getString("file_name");
	        if (fileName == null || fileName.length() == 0) fileName = DownloadEntry.getFilenameFromUrl(url);
			filePath = b.getString("save_path");
			if (filePath == null || filePath.length() == 0) 
				filePath = VDOApp.prefs.getString("downloadFolder", DownloadEntry.DEFAULT_PATH);
			thumb = b.getString("thumbnail");
			jsRun = b.getString("jsRun");
		}
		
        aq.id(R.id.edt_url).text(url);
        aq.id(R.id.edt_filename).text(fileName);
        aq.id(R.id.edt_path).text(filePath);
        
        if (thumb != null)
        	VDOApp.f.loadImageUrl(aq.id(R.id.img_thumbnail).getImageView(), thumb);

        aq.id(R.id.btn_add).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Thumbnail and script come from the extras, not from editable fields.
				DownloadEntry download = new DownloadEntry(
						aq.id(R.id.edt_url).getText()+"",
				        aq.id(R.id.edt_path).getText()+"",
				        aq.id(R.id.edt_filename).getText()+"",
				        thumb,
				        jsRun
		        );
				
				// When the queue refuses the entry nothing is saved and the screen stays open.
				if (VDOApp.f.queue.addToQueue(download)) {
					// The folder just used becomes the default for the next form.
					VDOApp.prefs.edit().putString("downloadFolder", aq.id(R.id.edt_path).getText()+"").commit();
					// Starts the new entry at once only when the checkbox is ticked and no current
					// download is in the downloading state, so a running download is not replaced.
					if (aq.id(R.id.chk_download).isChecked() && 
							(VDOApp.f.queue.mCurrentDownload == null || 
									VDOApp.f.queue.mCurrentDownload._status != DownloadEntry.STATUS_DOWNLOADING)) {
						VDOApp.f.queue.setCurrentDownload(download);
						VDOApp.f.queue.startDownload();
					}
					MxUtil.showToast(VDOApp._l(R.string.download_added), DownloadNewActivity.this);
					finish();
				}
			}
		});
        
        aq.id(R.id.btn_cancel).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
