/*
 * Keeps a persistent download queue and history of DownloadEntry records, and runs one entry at a
 * time through DownloadService. A caller runs init first; it loads both lists from the database
 * and starts the service, and later calls then choose mCurrentDownload, usually the head of the
 * queue. resumeDownload resolves a usable link, sometimes on a worker thread, and hands the file
 * details and a DownloadReceiver to the service. The receiver then drives progress, completion and
 * failure back into this object. Status changes go out through a shared ongoing notification,
 * per-entry notifications, optional on-screen views and the QueueInterface callbacks.
 */
package com.lorravik.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QueueManager
{
    /**
     * The limit counts every entry in mDownloadQueue, including the running one. A value of zero
     * or less turns the limit off, because both addToQueue overloads test queue_limit > 0 first.
     */
    public static int queue_limit = MxApp.getI("downloaderQueueLimit");
    //class properies
    public List<DownloadEntry> mDownloadQueue;
    public List<DownloadEntry> mHistory;
    public DownloadEntry mCurrentDownload = null;
    
    protected Context context;
    protected NotificationManager notificationManager;
    protected Notification notification;
    /**
     * Fixed id of the single ongoing progress notification. Per-entry finished, failed and paused
     * notifications use _id + 1000 instead, so entry 7 posts as 1007 and never replaces this one.
     */
    final int notify_id = 6476;
    protected Class<?> pendingActivity;

    private Intent serviceIntent;

    protected QueueInterface inf = null;

    protected ProgressBar progressBar = null;
    protected TextView textView = null;
    
    /**
     * The queue is read oldest first so that get(0) is the next job, and history is read newest
     * first. Either list becomes empty rather than null when the query returns nothing. Passing a
     * null leftActivity keeps any activity set by an earlier call.
     */
    public void init(Context pContext, Class<?> leftActivity)
    {
        // get queue and history DownloadEntries
        mDownloadQueue = new DownloadEntry().dbGet("status != ?  ORDER BY time ASC", new String[] { "2" });
        // History entries are matched by status "2", and the queue takes every other status.
        mHistory = new DownloadEntry().dbGet("status = ?  ORDER BY time DESC", new String[] { "2" });
        if (mDownloadQueue == null) mDownloadQueue = new ArrayList<DownloadEntry>();
        if (mHistory == null) mHistory = new ArrayList<DownloadEntry>();
        // The running download stays the queue entry at the head, as setCurrentDownload keeps it.
        if (mCurrentDownload != null)
        {
            // The loop runs backwards so that removing by index does not skip the element after a
            // match. Any database copy of the running entry is dropped before the live object goes
            // back at index 0.
            for (int i = mDownloadQueue.size() - 1; i >= 0; i--)
                if (mDownloadQueue.get(i)._id == mCurrentDownload._id) mDownloadQueue.remove(i);
            mDownloadQueue.add(0, mCurrentDownload);
        }
        
        context = pContext;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // init download service
        serviceIntent = new Intent(context, DownloadService.class);
        // The service is started only when its static instance is absent, so repeated init calls
        // do not start it again.
        if (DownloadService.service == null)
        {
            context.startService(serviceIntent);
        }

        //check leftActivity param
        if (leftActivity != null)
        {
            pendingActivity = leftActivity;
        }
    }
    
    public void setInterface(QueueInterface i)
    {
        inf = i;
    }
    
    /**
     * The entry is written to the database before it joins the in-memory queue. Nothing starts it,
     * so a caller must still call startDownload.
     */
    public boolean addToQueue(String url_file, String save_path, String save_file_name, String thumbnail, String jsRun)
        {
            if (queue_limit > 0 && mDownloadQueue.size() >= queue_limit)
            {
                MxUtil.showToast(VDOApp._l(R.string.download_queue_limit_exceed), context);
                return false;
            }
            else
            {
                DownloadEntry d = new DownloadEntry(url_file, save_path, save_file_name, thumbnail, jsRun);
                d.dbAdd();
                mDownloadQueue.add(d);
                Log.d("MxLog", "download addtoqueue");
                return true;
            }
        }
    
    /**
     * Works like the other overload, but saves and queues a ready-made entry. Over the limit it
     * shows a toast and returns false without saving.
     */
    public boolean addToQueue(DownloadEntry d)
    {
        if (queue_limit > 0 && mDownloadQueue.size() >= queue_limit)
        {
            MxUtil.showToast(VDOApp._l(R.string.download_queue_limit_exceed), context);
            return false;
        }
        else
        {
            d.dbAdd();
            mDownloadQueue.add(d);
            Log.d("MxLog", "download addtoqueue");
            return true;
        }
    }
    
    /**
     * When nothing is current, the queue head is chosen. The link is always recalculated on a new
     * thread, and resumeDownload then runs through h on the thread that called this method, with
     * the download_restart flag in the bundle. That thread needs a Looper, because Handler() binds
     * to it.
     */
    public void restartDownload()
    {
        // check if has download
        if (mCurrentDownload == null && mDownloadQueue.size() >= 1)
        {
            mCurrentDownload = mDownloadQueue.get(0);
        }

        if (mCurrentDownload != null)
        {
            if (textView != null)
                textView.setText("Restarting download job...");
            
            final Handler h = new Handler();
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // pre-download jobs
                    mCurrentDownload.calculateDownloadLink();
                    // back to ui and trigger on start
                    h.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bundle b = new Bundle();
                            b.putBoolean("download_restart", true);
                            resumeDownload(b);
                            Log.d("MxLog", "download restart");
                        }
                    });
                }
            });
            t.start();
        }
    }
    
    public boolean setCurrentDownload(DownloadEntry d)
    {
        // Returns false when d is already current or is in neither list. An entry taken from
        // history is queued again with status 0, so resumeDownload runs it.
        if (!d.equals(mCurrentDownload))
        {
            // stopDownload pauses the running entry and clears mCurrentDownload before d takes its
            // place.
            if (mCurrentDownload != null) stopDownload();
            if (mHistory.contains(d))
            {
                mHistory.remove(d);
                d._status = DownloadEntry.STATUS_PAUSED;
            }
            else if (mDownloadQueue.contains(d))
            {
                mDownloadQueue.remove(d);
            }
            else
            {
                return false;
            }
            mDownloadQueue.add(0, d);
            mCurrentDownload = d;
            Log.d("MxLog", "download setCurrentDownload");
            return true;
        }
        return false;
    }
    
    /**
     * Takes the queue head only when nothing is current. resumeDownload returns at once if the
     * chosen entry is already downloading or completed, so calling this twice does not start a
     * second transfer.
     */
    public void startDownload()
    {
        if (mCurrentDownload == null && mDownloadQueue.size() >= 1)
        {
            mCurrentDownload = mDownloadQueue.get(0);
        }

        if (mCurrentDownload != null)
        {
            resumeDownload();
            Log.d("MxLog", "download startDownload");
        }
    }
    
    /**
     * Does nothing while another entry is current. d is not added to either list here.
     */
    public void startDownload(DownloadEntry d)
    {
        if (mCurrentDownload == null)
        {
            mCurrentDownload = d;
            resumeDownload();
            Log.d("MxLog", "download startDownload");
        }
    }
    /**
     * Same choice of entry as startDownload, but the bundle carries the "test" flag through to
     * DownloadService.downloadStart.
     */
    public void startDownloadTest()
    {
        // check if has download
        if (mCurrentDownload == null && mDownloadQueue.size() >= 1)
        {
            mCurrentDownload = mDownloadQueue.get(0);
        }

        if (mCurrentDownload != null)
        {
            Bundle b = new Bundle();
            b.putBoolean("test", true);
            resumeDownload(b);
        }
    }
    
    public void resumeDownload()
    {
        resumeDownload(null);
    }
    
    /**
     * Status is set to downloading before the link check, so a second call made while a link is
     * still being resolved hits the guard and returns. Keys are written into the caller's bundle
     * b, not into a copy.
     */
    public void resumeDownload(Bundle b)
    {
        if (mCurrentDownload == null || mCurrentDownload._status == DownloadEntry.STATUS_DOWNLOADING || mCurrentDownload._status == DownloadEntry.STATUS_COMPLETED)
        {
            return;
        }

        if (textView != null)
            textView.setText("Starting download queue...");

        // start download service
        if (DownloadService.service == null) context.startService(serviceIntent);

        showNotification();

        // download parameters
        mCurrentDownload._status = DownloadEntry.STATUS_DOWNLOADING;
        final Bundle b1 = (b == null) ? new Bundle() : b;

        // runnable when download job is ready
        final Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                // just for fail safe
                if (mCurrentDownload != null)
                {
                    // start download with parameters
                    b1.putString("url_file", mCurrentDownload._url_file);
                    b1.putString("save_path", mCurrentDownload._save_path);
                    b1.putString("save_file_name", mCurrentDownload._save_file_name);
                    // The receiver's Handler is created on the thread that runs r, so results from
                    // the service are delivered back on that thread.
                    b1.putParcelable("receiver", new DownloadReceiver(new Handler()));
                    DownloadService.service.downloadStart(b1);

                    // download onstart event
                    if (inf != null)
                        inf.onStart(mCurrentDownload);
                    Log.d("MxLog", "download resumeDownload");
                }
            }
        };
        // validate the download_file_url is direct link or not
        try
        {
            // Opening and closing the stream acts as a probe for a direct link. Any exception,
            // whether a malformed URL or an I/O error, sends the entry through
            // calculateDownloadLink on a worker thread, and r is posted back afterwards.
            URL aURL = new URL(mCurrentDownload._url_file);
            aURL.openConnection().getInputStream().close();
        }
        catch (Exception e)
        {
            // not a direct link, calculate the download link first
            final Handler h = new Handler();
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // pre-download jobs
                    mCurrentDownload.calculateDownloadLink();
                    // back to ui and trigger on start
                    h.post(r);
                }
            });
            t.start();

            return;
        }
        // A direct link needs no resolving, so the download starts at once on the current thread.
        r.run();
    }
    
    /**
     * A restartable failure is marked failed, and any other failure is marked paused.
     * mCurrentDownload is left set in both cases, so a later startDownload or resumeDownload
     * retries the same entry, since neither status is stopped by the guard.
     */
    public void downloadFailed(String reason, boolean restart)
    {
        if (mCurrentDownload != null)
        {
            if (restart)
                mCurrentDownload._status = DownloadEntry.STATUS_FAILED;
            else
                mCurrentDownload._status = DownloadEntry.STATUS_PAUSED;

            notificationManager.cancel(notify_id);

            MxUtil.showNotification((int)mCurrentDownload._id + 1000, R.drawable.ic_launcher, VDOApp._l(R.string.download_failed), reason + " : " + mCurrentDownload._save_file_name, context, pendingActivity);

            if (inf != null)
                inf.onFail(mCurrentDownload, reason);
        }
    }
    
    /**
     * mCurrentDownload is cleared before anything else. The delayed startDownload then picks the
     * new queue head instead of the finished entry, and the receiver ignores late progress.
     */
    public void downloadCompleted()
    {
        if (mCurrentDownload != null)
        {
            // swap download
            DownloadEntry tmp = mCurrentDownload;
            mCurrentDownload = null;
            try
            {
                // get(0) throws on an empty list, which is swallowed. setCurrentDownload keeps
                // the current entry at the head, and the remove of tmp below covers it if it is
                // not there, so another entry at the head stays queued.
                if (mDownloadQueue.get(0) == tmp) mDownloadQueue.remove(0);
            }
            catch (Exception e)
            {}
            try
            {
                mDownloadQueue.remove(tmp);
            }
            catch (Exception e)
            {}

            notificationManager.cancel(notify_id);
            // Uses the per-entry id (_id + 1000), so the completion notice stays after the ongoing
            // one is cancelled above.
            MxUtil.showNotification((int)tmp._id + 1000, R.drawable.ic_launcher, VDOApp._l(R.string.download_completed), tmp._save_file_name, context, pendingActivity);

            // The completed status is saved before the entry moves to the front of history,
            // matching the newest-first order that init loads.
            tmp._status = DownloadEntry.STATUS_COMPLETED;
            tmp.dbUpdate();
            mHistory.add(0, tmp);

            if (DownloadService.service != null)
                DownloadService.service.downloadStop();

            if (inf != null)
                inf.onCompleted(tmp);

            Handler handler = new Handler();
            // After 3000 ms the next queue head starts. If the queue is empty, startDownload does
            // nothing.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    startDownload();
                }
            }, 3000);
            Log.d("MxLog", "download downloadCompleted");
        }
    }

    /**
     * Only an entry that is actually downloading is marked paused and reported through onStop. In
     * every case mCurrentDownload is cleared, but the entry stays in mDownloadQueue, so it can be
     * resumed later.
     */
    public void stopDownload()
    {
        if (mCurrentDownload != null)
        {
            if (textView != null)
                textView.setText("Download paused...");

            if (DownloadService.service != null)
                DownloadService.service.downloadStop();

            notificationManager.cancel(notify_id);

            if (mCurrentDownload._status == DownloadEntry.STATUS_DOWNLOADING)
            {
                mCurrentDownload._status = DownloadEntry.STATUS_PAUSED;

                MxUtil.showNotification((int)mCurrentDownload._id + 1000, R.drawable.ic_launcher, VDOApp._l(R.string.download_paused), mCurrentDownload._save_file_name, context, pendingActivity);

                if (inf != null)
                    inf.onStop(mCurrentDownload);
            }
            mCurrentDownload = null;
        }
    }
    
    /**
     * The paths are built by plain string joining with no separator, so _save_path must end with
     * one. The partial ".download" file is removed even when deleteFile is false. Listeners hear
     * onDeleted before the record itself is deleted.
     */
    public void deleteDownload(DownloadEntry d, boolean deleteFile)
    {
        // if current download
        if (d.equals(mCurrentDownload))
        {
            stopDownload();
            mCurrentDownload = null;
        }

        if (deleteFile)
        {
            File f = new File(d._save_path + d._save_file_name);
            if (f.exists())
                f.delete();
        }

        File f = new File(d._save_path + d._save_file_name + ".download");
        if (f.exists())
            f.delete();

        mDownloadQueue.remove(d);
        mHistory.remove(d);

        if (inf != null)
            inf.onDeleted(d);

        d.delete();
    }

    /**
     * A new ongoing notification is built on each call. Tapping it opens pendingActivity with
     * CLEAR_TOP and SINGLE_TOP; when that is unset, it opens VDOApp.f.bMainActivity.
     */
    public void showNotification()
    {
        if (mCurrentDownload != null)
        {
            int icon = R.drawable.ic_launcher;
            CharSequence tickerText = VDOApp._l(R.string.downloading);
            long when = System.currentTimeMillis();
            notification = new Notification(icon, tickerText, when);
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_progress_notification);
            // what's supposed to happen when the user clicks on the notification
            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (pendingActivity != null)
            {
                notificationIntent.setClass(context.getApplicationContext(), pendingActivity);
            }
            else
            {
                notificationIntent.setClass(context.getApplicationContext(), VDOApp.f.bMainActivity);
            }
            notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_PACKAGE);

            // updating the progress bar information:
            notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_launcher);
            notification.contentView.setTextViewText(R.id.status_text, mCurrentDownload._save_file_name);
            // The progress range is 0 to 10000, which is _download_percent × 100. For example,
            // 37.25 % becomes 3725.
            notification.contentView.setProgressBar(R.id.status_progress, 10000, (int)(mCurrentDownload._download_percent * 100), false);

            notificationManager.notify(notify_id, notification);
        }
    }

    /**
     * Views and the stored notification are updated in place, and the notification is rebuilt only
     * when none exists yet. The label truncates to two decimals: 37.256 % becomes int 3725, then
     * 37.25. The byte count shown is _file_size × percent / 100.
     */
    public void updateNotification()
    {
        if (progressBar != null)
            progressBar.setProgress((int)(mCurrentDownload._download_percent * 100));
        
        if (textView != null)
            textView.setText(((double)((int)(mCurrentDownload._download_percent * 100)) / 100) + " % ( " + MxUtil.fileSizeToString((long)(mCurrentDownload._file_size * mCurrentDownload._download_percent / 100)) + " / " + MxUtil.fileSizeToString(mCurrentDownload._file_size) + " )");

        if (notification == null)
        {
            showNotification();
        }
        else
        {
            notification.contentView.setTextViewText(R.id.status_text, mCurrentDownload._save_file_name);
            notification.contentView.setProgressBar(R.id.status_progress, 10000, (int)(mCurrentDownload._download_percent * 100), false);

            notificationManager.notify(notify_id, notification);
        }
    }

    /**
     * A maximum of 10000 matches the percent × 100 scale used in updateNotification.
     */
    public void setProgressBar(ProgressBar p)
    {
        progressBar = p;
        if (progressBar != null)
        {
            progressBar.setMax(10000);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(false);
        }
    }

    public void setTextView(TextView t)
    {
        textView = t;
    }
    
    /**
     * Callers learn of status changes only through these callbacks. onStart runs from
     * resumeDownload's runnable, and the rest run from the stop, failure, completion and delete
     * methods.
     */
    public interface QueueInterface
    {
        void onStart(DownloadEntry d);
        void onStop(DownloadEntry d);
        void onFail(DownloadEntry d, String msg);
        void onCompleted(DownloadEntry d);
        void onDeleted(DownloadEntry d);
    }

    public ServiceConnection servC = null;
    
    /**
     * This receiver turns result codes from the download task into calls on the queue manager.
     * Every branch except FILE_INFO calls back into its methods.
     */
    public class DownloadReceiver extends ResultReceiver
    {
        public DownloadReceiver(Handler handler)
        {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            super.onReceiveResult(resultCode, resultData);
            // progress update
            if (resultCode == DownloadTask.UPDATE_PROGRESS)
            {
                if (mCurrentDownload != null)
                {
                    long progress = resultData.getLong("progress");
                    // _file_size stays 0 until a FILE_INFO result arrives, so the percent remains
                    // 0 until then.
                    if (mCurrentDownload._file_size == 0)
                    {
                        mCurrentDownload._download_percent = 0;
                    }
                    else
                    {
                        // _download_percent runs 0 to 100, from bytes received over the size
                        // reported by FILE_INFO. For example, 3,725 of 10,000 bytes gives 37.25.
                        // A size of 0 is caught above, so this never divides by zero.
                        mCurrentDownload._download_percent = progress * 100f / mCurrentDownload._file_size;
                    }

                    long time = new Date().getTime();
                    // Views and the notification are redrawn at most once every 4000 ms. Because
                    // lastTime starts at 0, the first progress result always redraws.
                    if (time - lastTime > 4000)
                    {
                        lastTime = time;
                        updateNotification();
                    }
                }
            }
            // download completed
            else if (resultCode == DownloadTask.DOWNLOAD_COMPLETED)
            {
                downloadCompleted();
            }
            // server response with resolved file details
            else if (resultCode == DownloadTask.FILE_INFO)
            {
                if (mCurrentDownload != null)
                {
                    // The service's resolved values replace the queued ones, and the file size
                    // given here becomes the denominator for later progress.
                    mCurrentDownload._url_file = resultData.getString("url_file");
                    mCurrentDownload._save_path = resultData.getString("save_path");
                    mCurrentDownload._save_file_name = resultData.getString("save_file_name");
                    mCurrentDownload._file_size = resultData.getLong("file_size");
                }
            }
            // download failed
            else if (resultCode == DownloadTask.DOWNLOAD_FAILED)
            {
                downloadFailed(resultData.getString("reason"), false);
            }
            // download failed, can be restarted
            else if (resultCode == DownloadTask.DOWNLOAD_FAILED_RESTART)
            {
                downloadFailed(resultData.getString("reason"), true);
            }
            // file not found
            else if (resultCode == DownloadTask.FILE_NOT_FOUND)
            {
                downloadFailed(VDOApp._l(R.string.download_file_not_found), true);
            }
        }
    }

    /**
     * Time in milliseconds of the last redraw. It is shared by all receivers this manager creates,
     * so the throttle spans restarted downloads.
     */
    long lastTime = 0;
    float downloadSpeed = 0f;
}
