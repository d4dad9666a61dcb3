/*
 * Exercises the download queue against the local backend stub. Each test adds entries with
 * addToQueue, then starts, pauses, restarts or picks them again. It waits until the entry reaches
 * the history and checks the bytes on disk, the status, the stored row and the notification. setUp
 * needs the app's script engine ready and a created DownloadService before downloadQueueInit. Each
 * test writes into a fresh directory named with nanoTime, so files left by other tests cannot
 * affect name numbering. The asserted statuses are 0 for waiting, paused or failed-and-kept, 2 for
 * completed and 3 for a missing file.
 */
package com.lorravik.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorravik.common.ui.BaseApplication;
import com.lorravik.downloader.ui.DownloadEntryFragment;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.stubs.BackendServer;
import com.lorravik.test.Wait;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/** The download queue's rules, run through QueueManager, DownloadService and DownloadTask. */
@RunWith(RobolectricTestRunner.class)
public class QueueManagerTest {
	/**
	 * Links under this base come from the stub's normal media route, which honours Range requests.
	 */
	static final String MEDIA = BackendServer.BASE_URL + "media/";
	QueueManager q;
	String dir;

	@BeforeClass
	public static void backend() {
		BackendServer.start();
	}

	@Before
	public void setUp() {
		// Started again for every test as well as once for the class.
		BackendServer.start();
		// Waits up to 15 s for app init and the script engine, which the queue needs when it
		// recomputes links.
		assertTrue(Wait.until(() -> BaseApplication.app.inited && BaseApplication.app.jsEngine != null, 15000));
		// The host creates the service the queue starts; Robolectric does not.
		Robolectric.buildService(DownloadService.class, new Intent()).create().startCommand(0, 1);
		// Initialised only after the service exists. q is read afterwards, so it is the queue this
		// initialisation built.
		VDOApp.f.downloadQueueInit();
		q = VDOApp.f.queue;
		// The trailing slash matters because the tests build file paths by appending names to dir.
		dir = new File(Environment.getExternalStorageDirectory(), "dl" + System.nanoTime()).getPath() + "/";
	}

	/**
	 * Reads the stub's source file so that downloaded bytes can be compared byte for byte.
	 */
	static byte[] media(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/backend/media/" + name).toPath());
	}

	Notification notification(DownloadEntry d) {
		NotificationManager nm = (NotificationManager) VDOApp.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Queue notifications use the id _id + 1000, so entry 5 is looked up as notification 1005.
		return shadowOf(nm).getNotification((int) d._id + 1000);
	}

	static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	boolean done(DownloadEntry d) {
		// An entry counts as finished once it appears in the history list; this polls for up to 15
		// s.
		return Wait.until(() -> q.mHistory.contains(d), 15000);
	}

	@Test
	public void downloadsInQueueOrderAndStartsNextAfterThreeSeconds() throws Exception {
		q.addToQueue(MEDIA + "clip2.mp4", dir, "", "", "");
		q.addToQueue(MEDIA + "clip3.mp4", dir, "", "", "");
		DownloadEntry first = q.mDownloadQueue.get(0), second = q.mDownloadQueue.get(1);
		q.startDownload();
		assertTrue(done(first));
		assertArrayEquals(media("clip2.mp4"), Files.readAllBytes(new File(dir + "clip2.mp4").toPath()));
		// Status 2 marks completion, and 8000 is the size of the clip2 stub.
		assertEquals(2, first._status);
		assertEquals(8000, first._file_size);
		assertEquals(100f, first._download_percent, 0.01f);
		assertEquals(VDOApp._l(R.string.download_completed), title(notification(first)));
		DownloadEntry stored = new DownloadEntry();
		stored.dbGetById(first._id);
		assertEquals(2, stored._status);
		// The completed entry has left the queue, so only the second entry remains.
		assertEquals(Arrays.asList(second), q.mDownloadQueue);
		// the next entry waits 3 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(0, second._status);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(done(second));
		assertTrue(new File(dir + "clip3.mp4").length() == 5000);
	}

	@Test
	public void pauseThenResumeAppendsFromThePartialFileWithRange() throws Exception {
		q.addToQueue(MEDIA + "clip2.mp4", dir, "", "", "");
		DownloadEntry d = q.mDownloadQueue.get(0);
		q.startDownload();
		// Stopping right after starting puts the entry back to status 0 and clears the current
		// download.
		q.stopDownload();
		assertEquals(0, d._status);
		assertEquals(null, q.mCurrentDownload);
		assertEquals(VDOApp._l(R.string.download_paused), title(notification(d)));
		// a partial file of 3000 zero bytes: kept only when the server honours Range
		new File(dir).mkdirs();
		FileOutputStream out = new FileOutputStream(dir + "clip2.mp4.download");
		out.write(new byte[3000]);
		out.close();
		q.startDownload();
		assertTrue(done(d));
		byte[] got = Files.readAllBytes(new File(dir + "clip2.mp4").toPath());
		byte[] want = media("clip2.mp4");
		// The expected file is 3000 zero bytes from the partial followed by the server's bytes
		// from offset 3000 onward. This proves the resume asked for a range and appended to the
		// partial.
		Arrays.fill(want, 0, 3000, (byte) 0);
		assertArrayEquals(want, got);
		// On completion the .download partial is gone, so it became the final file.
		assertTrue(!new File(dir + "clip2.mp4.download").exists());
	}

	@Test
	public void resumeFromServerWithoutRangeStartsOverAndDuplicateNamesGetNumbers() throws Exception {
		new File(dir).mkdirs();
		Files.write(new File(dir + "clip1.mp4").toPath(), new byte[1]);
		// Both clip1.mp4 and clip1-1.mp4 are taken, so the entry must be named clip1-2.mp4.
		Files.write(new File(dir + "clip1-1.mp4").toPath(), new byte[1]);
		// the partial file of the name the download will take
		Files.write(new File(dir + "clip1-2.mp4.download").toPath(), new byte[3000]);
		// The norange route ignores Range, so the 3000-byte partial is thrown away and the whole
		// file is fetched.
		q.addToQueue(BackendServer.BASE_URL + "norange/media/clip1.mp4", dir, "clip1.mp4", "", "");
		DownloadEntry d = q.mDownloadQueue.get(0);
		q.startDownload();
		assertTrue(done(d));
		assertEquals("clip1-2.mp4", d._save_file_name);
		assertArrayEquals(media("clip1.mp4"), Files.readAllBytes(new File(dir + "clip1-2.mp4").toPath()));
		// The file that already held the first name is left at its 1 byte.
		assertEquals(1, new File(dir + "clip1.mp4").length());
	}

	@Test
	public void shortFileFailsTheLengthCheckWithStatusZero() throws Exception {
		q.addToQueue(MEDIA + "clip1_hd.mp4", dir, "", "", "");
		DownloadEntry d = q.mDownloadQueue.get(0);
		// test mode stops after the first chunk
		q.startDownloadTest();
		assertTrue(Wait.until(() -> d._status == 0, 15000));
		assertEquals(VDOApp._l(R.string.download_failed), title(notification(d)));
		assertTrue(notification(d).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("File error"));
		// The partial stays shorter than 12000 bytes, because the download was cut off after the
		// first chunk.
		assertTrue(new File(dir + "clip1_hd.mp4.download").length() < 12000);
		// A failed length check keeps the entry at the head of the queue so it can be retried.
		assertEquals(d, q.mDownloadQueue.get(0));
	}

	@Test
	public void missingFileFailsWithStatusThreeAndRestartRecomputesTheLink() throws Exception {
		// gone.mp4 does not exist on the stub. The last argument is the script expression the
		// queue runs to recompute the link.
		q.addToQueue(MEDIA + "gone.mp4", dir, "rain.mp4", "", "api_video('c3').video_link_sd");
		DownloadEntry d = q.mDownloadQueue.get(0);
		// the queue first recomputes a link it cannot open: make the script fail the first time
		d.data_parsed.addProperty("jsRun", "no_such_function()");
		q.startDownload();
		assertTrue(Wait.until(() -> d._status == 3, 15000));
		assertEquals(VDOApp._l(R.string.download_failed), title(notification(d)));
		// With the working expression restored, restartDownload recomputes the link to clip3.mp4
		// and saves it under the given name rain.mp4.
		d.data_parsed.addProperty("jsRun", "api_video('c3').video_link_sd");
		q.restartDownload();
		assertTrue(done(d));
		assertEquals(MEDIA + "clip3.mp4", d._url_file);
		assertEquals(5000, new File(dir + "rain.mp4").length());
	}

	@Test
	public void chunkedBodyWithNoLengthCompletesAndAResumeFromItStartsOver() throws Exception {
		// The chunked route sends bodies with no Content-Length, so completion cannot rely on a
		// known size.
		String chunked = BackendServer.BASE_URL + "chunked/media/";
		q.addToQueue(chunked + "clip3.mp4", dir, "", "", "");
		DownloadEntry d = q.mDownloadQueue.get(0);
		q.startDownload();
		assertTrue(done(d));
		assertArrayEquals(media("clip3.mp4"), Files.readAllBytes(new File(dir + "clip3.mp4").toPath()));
		// a partial file of 3000 zero bytes: the server sends the whole file again
		Files.write(new File(dir + "clip2.mp4.download").toPath(), new byte[3000]);
		q.addToQueue(chunked + "clip2.mp4", dir, "", "", "");
		// Index 0 again, because the first entry has already left the queue.
		DownloadEntry e = q.mDownloadQueue.get(0);
		q.startDownload();
		assertTrue(done(e));
		assertArrayEquals(media("clip2.mp4"), Files.readAllBytes(new File(dir + "clip2.mp4").toPath()));
	}

	@Test
	public void startingALaterEntryKeepsTheHeadQueuedAndReportsTheFinishedEntry() throws Exception {
		q.addToQueue(MEDIA + "clip2.mp4", dir, "", "", "");
		q.addToQueue(MEDIA + "clip3.mp4", dir, "", "", "");
		DownloadEntry head = q.mDownloadQueue.get(0), d = q.mDownloadQueue.get(1);
		final DownloadEntry[] finished = new DownloadEntry[1];
		// Records the entry passed to onCompleted so the test can check which entry finished.
		q.setInterface(new QueueManager.QueueInterface() {
			public void onStart(DownloadEntry e) {}
			public void onStop(DownloadEntry e) {}
			public void onFail(DownloadEntry e, String msg) {}
			public void onCompleted(DownloadEntry e) { finished[0] = e; }
			public void onDeleted(DownloadEntry e) {}
		});
		// Starts the second entry directly, without going through the head of the queue.
		q.startDownload(d);
		assertTrue(done(d));
		assertEquals(d, finished[0]);
		// The head stays queued and untouched after the other entry completes.
		assertEquals(Arrays.asList(head), q.mDownloadQueue);
	}

	@Test
	public void aCompletedEntryChosenAgainFromHistoryDownloadsAgain() throws Exception {
		q.addToQueue(MEDIA + "clip3.mp4", dir, "", "", "");
		DownloadEntry d = q.mDownloadQueue.get(0);
		q.startDownload();
		assertTrue(done(d));
		// A completed entry from the history is accepted as current. Because clip3.mp4 now exists,
		// the second run saves clip3-1.mp4.
		assertTrue(q.setCurrentDownload(d));
		q.startDownload();
		assertTrue(Wait.until(() -> q.mHistory.contains(d) && new File(dir + "clip3-1.mp4").exists(), 15000));
		assertArrayEquals(media("clip3.mp4"), Files.readAllBytes(new File(dir + "clip3-1.mp4").toPath()));
	}

	@Test
	public void aLinkWithASlashInItsQueryIsNamedFromItsPath() throws Exception {
		// The slash in the query must not affect the name, which comes from the path.
		q.addToQueue(MEDIA + "clip3.mp4?from=a/b", dir, "", "", "");
		DownloadEntry d = q.mDownloadQueue.get(0);
		assertEquals("clip3.mp4", d._save_file_name);
		q.startDownload();
		assertTrue(done(d));
		assertEquals(5000, new File(dir + "clip3.mp4").length());
	}

	@Test
	public void resumeFromNginxWithAnETagStartsOverWithTheCacheHeaders() throws Exception {
		final List<String> asked = new Vector<String>();
		final byte[] body = media("clip3.mp4");
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			asked.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Pragma"));
			x.getResponseHeaders().set("ETag", "\"c3\"");
			x.getResponseHeaders().set("Server", "nginx");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		s.start();
		new File(dir).mkdirs();
		Files.write(new File(dir + "clip3.mp4.download").toPath(), new byte[3000]);
		q.addToQueue("http://127.0.0.1:" + s.getAddress().getPort() + "/clip3.mp4", dir, "", "", "");
		DownloadEntry d = q.mDownloadQueue.get(0);
		q.startDownload();
		assertTrue(done(d));
		s.stop(0);
		assertEquals("GET no-cache", asked.get(asked.size() - 1));
		assertArrayEquals(body, Files.readAllBytes(new File(dir + "clip3.mp4").toPath()));
	}

	@Test
	public void aQueueRowReusingTheHeaderRowShowsItsUrlStatusAndThumbnail() {
		q.addToQueue(MEDIA + "clip3.mp4", dir, "", "", "");
		DownloadEntryFragment.DownloadEntryAdapter a = new DownloadEntryFragment().new DownloadEntryAdapter(VDOApp.context);
		a.setData(Arrays.asList(new DownloadEntry("limit"), q.mDownloadQueue.get(0)));
		ListView list = new ListView(VDOApp.context);
		// Row 1 is built by recycling the view made for row 0. The test checks that a reused view
		// shows the url, status and thumbnail again and gives the title a zero top margin.
		View row = a.getView(1, a.getView(0, null, list), list);
		for (int id : new int[] { R.id.url, R.id.status, R.id.thumbnail })
			assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
		assertEquals(0, ((ViewGroup.MarginLayoutParams) row.findViewById(R.id.title).getLayoutParams()).topMargin);
	}
}
