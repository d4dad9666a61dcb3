/*
 * Downloads one URL in the background into a ".download" file, resuming from that file's length
 * with a Range header when allowed. Progress and results go to the ResultReceiver passed in the
 * Bundle, using the codes below. It picks a free final name, sends FILE_INFO with the URL, name,
 * folder and expected size, then one UPDATE_PROGRESS per chunk read. When the file length matches
 * the expected size, the file is renamed to its final name and DOWNLOAD_COMPLETED is sent;
 * otherwise DOWNLOAD_FAILED is sent unless cancelled. An exception sends DOWNLOAD_FAILED if bytes
 * arrived, else DOWNLOAD_FAILED_RESTART.
 */
package com.lorravik.downloader;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.lorravik.mx2video.VDOApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Bundle, Integer, String> {
	/**
	 * Host match is a substring search of the host in this text.
	 */
	static final String blackList = "video.mthai.com;";

	public static final int UPDATE_PROGRESS = 8344, DOWNLOAD_FAILED = 8345,
			FILE_NOT_FOUND = 8346, FILE_INFO = 8347, DOWNLOAD_COMPLETED = 8348,
			DOWNLOAD_FAILED_RESTART = 8349;

	@Override
	protected String doInBackground(Bundle... param_array) {
		// The Bundle supplies url_file, save_path, save_file_name, download_restart, receiver and
		// test; test stops after the first chunk.
		Bundle param = param_array[0];
		String fileURL = param.getString("url_file");
		String saveDir = param.getString("save_path");
		String saveFilename = param.getString("save_file_name");
		long downloadResume = 0;
		boolean downloadRestart = param.getBoolean("download_restart", false);
		ResultReceiver receiver = param.getParcelable("receiver");
		boolean test = param.getBoolean("test", false);

		// Folder and name are joined without a separator, so the folder must end with '/'.
		if (saveDir == null || saveDir.length() == 0) {
			saveDir = VDOApp.prefs.getString("downloadFolder",
					DownloadEntry.DEFAULT_PATH);
		}

		boolean downloadStarted = false;

		String _fileName = saveDir + saveFilename + ".download";
		long remoteFileLength;

		try {
			URL u = new URL(fileURL);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();

			// extract file name from URL
			if (saveFilename == null || saveFilename.length() == 0) {
				int querySt = fileURL.lastIndexOf('?');
				if (querySt == -1) {
					saveFilename = fileURL.substring(fileURL.lastIndexOf('/') + 1);
				} else {
					saveFilename = fileURL.substring(
							fileURL.lastIndexOf('/', querySt) + 1, querySt);
				}
			}
			
			// When the final name is taken, numbers are tried in turn: with "a.mp4" present,
			// "a-1.mp4", then "a-2.mp4", until one is free. Only final names are checked, not
			// ".download" files.
			File checkFileExits = new File(saveDir + saveFilename);
			if (checkFileExits.exists()) {
				String ext = "";
				if (saveFilename.lastIndexOf(".") != -1) {
					ext = saveFilename.substring(saveFilename.lastIndexOf(".") + 1);
				}
				int iFileDup = 1;

				while (true) {
					String saveFilename_dup = saveFilename.replace("." + ext, "-" + iFileDup + "." + ext);
					if (saveFilename_dup == saveFilename) {
						saveFilename_dup += "-" + iFileDup;
					}
					checkFileExits = new File(saveDir + saveFilename_dup);
					iFileDup++; // prep for next loop!
					if (!checkFileExits.exists()) {
						saveFilename = saveFilename_dup;
						break;
					}
				}
			}
			
			// new name
			_fileName = saveDir + saveFilename + ".download";

			// make download not resumable
			if (blackList.indexOf(u.getHost()) != -1) {
				downloadRestart = true;
			}

			// detect already exist file
			File file = new File(_fileName);

			if (!downloadRestart) {
				if (file.exists()) {
					downloadResume = file.length();
					Log.d("MxLog", "download Resume at " + downloadResume);
					// Example: a 5000-byte partial file asks for "bytes=5000-".
					conn.setRequestProperty("Range", "bytes=" + downloadResume
							+ "-");
				}
				
			} else {
				Log.d("MxLog", "download Restart");
				downloadResume = 0;
			}

			conn.setUseCaches(false);
			conn.setRequestProperty("Cache-Control","no-store, no-cache, must-revalidate, max-age=0, post-check=0, pre-check=0");
			conn.setRequestProperty("Pragma", "no-cache");
			
			conn.setDoInput(true);
			
			// reset the connection for nginx servers sending an ETag
			if (downloadResume > 0 && conn.getHeaderField("ETag") != null) {
				if (String.valueOf(conn.getHeaderField("Server")).indexOf("nginx") != -1) { // mthai
					conn = (HttpURLConnection) u.openConnection();
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("Cache-Control","no-store, no-cache, must-revalidate, max-age=0, post-check=0, pre-check=0");
					conn.setRequestProperty("Pragma", "no-cache");
					downloadResume = 0;

					Log.d("MxLog", "sever MThai detect = reset connection");
				}
			}

			// check resume support
			if (downloadResume > 0) {
				Log.d("MxLog",
						"sever Accept-Ranges:"
								+ conn.getHeaderField("Accept-Ranges"));
				Log.d("MxLog",
						"sever Content-Range:"
								+ conn.getHeaderField("Content-Range"));

				// Without both headers, the body is taken to be the whole file, so resume is
				// dropped and the output truncated, whether or not the length is known.
				if (conn.getHeaderField("Accept-Ranges") == null
						|| conn.getHeaderField("Content-Range") == null) {
					Log.d("MxLog", "sever not support resume");
					downloadResume = 0;

				}

			}

			// A 5000-byte resume plus a 3000-byte response gives 8000. A total of 0 is reported as
			// FILE_NOT_FOUND. An unknown length (-1) stays -1 until the body has been read.
			remoteFileLength = (conn.getContentLength() == -1) ? -1 : downloadResume
					+ conn.getContentLength();
			Log.d("MxLog", "remote file length : " + remoteFileLength);

			if (remoteFileLength == 0) {
				receiver.send(FILE_NOT_FOUND, null);
				return null;
			}

			Bundle b = new Bundle();
			// getURL() gives the URL the connection actually reached, which can differ from
			// fileURL after a redirect.
			b.putString("url_file", conn.getURL().toString());
			b.putString("save_file_name", saveFilename);
			b.putString("save_path", saveDir);
			b.putLong("file_size", remoteFileLength);
			receiver.send(FILE_INFO, b);

			// make dirs
			(new File(saveDir)).mkdirs();

			// no error!
			InputStream input = new BufferedInputStream(conn.getInputStream());
			// Appends when resuming and truncates when starting at 0.
			OutputStream output = (downloadResume==0)?new FileOutputStream(_fileName):new FileOutputStream(_fileName,true);

			output = new BufferedOutputStream(output, 1024);

			byte data[] = new byte[1024];
			// total counts only this session's bytes; downloadResume counts all the file's bytes
			// and is the value reported as progress.
			int total = 0, count;
			while ((count = input.read(data)) != -1) {

				downloadStarted = true; // begin file downloaded
				downloadResume = downloadResume + count;
				total = total + count;

				Bundle b2 = new Bundle();
				b2.putLong("progress", downloadResume);
				receiver.send(UPDATE_PROGRESS, b2);

				output.write(data, 0, count);

				// The chunk is written before the check, so stopping never drops bytes that were
				// already read.
				if (isCancelled() || test) {
					break;
				}
			}
			// With an unknown length, a body read to its end gives the expected length.
			if (remoteFileLength == -1 && count == -1) remoteFileLength = downloadResume;

			Log.d("MxLog", "download total : " + total);
			Log.d("MxLog","download total + downloaded : "+ downloadResume);

			// close all
			output.close();
			input.close();
		} catch (final Exception e) {
			e.printStackTrace();

			Bundle b = new Bundle();

			// The message is cut to 70 characters plus "..." for display.
			String msg = e.toString();
			if (msg.length() > 70) {
				msg = msg.substring(0, 70) + "...";
			}
			b.putString("reason", msg);
			
			if (downloadStarted) {
				receiver.send(DOWNLOAD_FAILED, b);
			} else {
				receiver.send(DOWNLOAD_FAILED_RESTART, b);
			}
			return null;
		}
		Log.d("MxLog", "Download Service download end");
		File file = new File(_fileName);

		// send result

		if (remoteFileLength == file.length()) {
			file.renameTo(new File(saveDir + saveFilename));
			receiver.send(DOWNLOAD_COMPLETED, null);
		} else if(!isCancelled()) {
			Bundle b = new Bundle();
			b.putString("reason", "File error");
			receiver.send(DOWNLOAD_FAILED, b);

		}

		return null;
	}

	@Override
	protected void onPostExecute(String sDownloaded) {

		// Marks the finished task as cancelled, so isCancelled() reports true afterwards.
		cancel(true);

	}

}
