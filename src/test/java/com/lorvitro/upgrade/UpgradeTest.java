/*
 * Exercises UpgradeManager and DownloadManager end to end under Robolectric against a local
 * UpgradeServer that serves stubs/releases on a free port. Every call reports through one Handler
 * on the main looper, which copies each message into a queue. next() alternates between running
 * that looper and polling the queue, so the tests read results in order as what/obj pairs. setUp
 * gives each test a fresh server, mounted storage and an empty save folder, and tearDown stops the
 * server.
 */
package com.lorvitro.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import stubs.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/**
	 * Relative paths, so the tests only find their files when run from a working directory that
	 * contains stubs/releases.
	 */
	private static final File RELEASES = new File("stubs/releases");
	private static final File APK = new File(RELEASES, "note-2.0.apk");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) copies the message because the Looper recycles the original once
			// handleMessage returns, which clears its what and obj.
			messages.add(Message.obtain(msg));
		}
	};
	private Application app;
	private HttpServer server;
	private String savePath;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; url() reads the real port back.
		server = UpgradeServer.start(0, RELEASES);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The folder is new and empty for each test, so no file from an earlier download makes a
		// test see FILE_ALREADY_DOWNLOADED. The /upgrade/ subfolder itself is not created here.
		savePath = temp.newFolder().getPath() + "/upgrade/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Waits at most 400 rounds of 50 ms, about 20 seconds. Each round first runs the main looper,
	 * where the Handler moves messages into the queue, and only then polls.
	 */
	private Message next() throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Message msg = messages.poll(50, TimeUnit.MILLISECONDS);
			if (msg != null) {
				return msg;
			}
		}
		throw new AssertionError("no message");
	}

	private Update check() throws InterruptedException {
		UpgradeManager.getInstance().checkAppUpdate(app, url(server, "/upgrade"), UpgradeManager.A_NOTE, handler);
		Message msg = next();
		assertEquals(MessageTypes.NEED_TO_UPGRADE, msg.what);
		return (Update) msg.obj;
	}

	/**
	 * assertEquals compares obj with equals, so path Strings and Integer error codes match by
	 * value, and null matches a message without obj.
	 */
	private void assertMessage(int what, Object obj) throws InterruptedException {
		Message msg = next();
		assertEquals(what, msg.what);
		assertEquals(obj, msg.obj);
	}

	@Test
	public void checkAppUpdate() throws Exception {
		Update update = check();
		assertEquals(2, update.getVersionCode());
		assertEquals("note-2.0", update.getVersionName());
		assertEquals(APK.length(), update.getVersionSize());
		assertEquals("Notes sync between devices.", update.getVersionInfo());
		assertEquals(url(server, "/files/note-2.0.apk"), update.getVersionUrl());

		// Raising the installed package's versionCode to the offered 2 must turn the same check
		// into NO_NEED_TO_UPGRADE with no obj.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		UpgradeManager.getInstance().checkAppUpdate(app, url(server, "/upgrade"), UpgradeManager.A_NOTE, handler);
		assertMessage(MessageTypes.NO_NEED_TO_UPGRADE, null);
	}

	@Test
	public void checkAppUpdateErrors() throws Exception {
		// Against RELEASES the test expects A_DEMO's check to fail as ERROR_HTTP_DATA_ERROR;
		// UpgradeServer answers 404 when no <appid>.properties exists.
		UpgradeManager.getInstance().checkAppUpdate(app, url(server, "/upgrade"), UpgradeManager.A_DEMO, handler);
		assertMessage(MessageTypes.ERROR, MessageTypes.ERROR_HTTP_DATA_ERROR);

		File releases = temp.newFolder();
		// code=two reaches the client as the JSON string "two", not a number. The test expects a
		// parse error rather than an HTTP error for it.
		Files.writeString(new File(releases, "5.properties").toPath(), "code=two\nname=x\ninfo=x\nfile=x\n");
		HttpServer badServer = UpgradeServer.start(0, releases);
		try {
			UpgradeManager.getInstance().checkAppUpdate(app, url(badServer, "/upgrade"), UpgradeManager.A_DEMO, handler);
			assertMessage(MessageTypes.ERROR, MessageTypes.ERROR_PARSE_JSON_ERROR);
		} finally {
			badServer.stop(0);
		}
	}

	@Test
	public void downloadApk() throws Exception {
		Update update = check();
		// The saved file is named after versionName plus .apk inside savePath, for example
		// note-2.0 becomes note-2.0.apk.
		String path = savePath + "note-2.0.apk";
		DownloadManager.getInstance().downloadApk(update, false, savePath, handler);
		assertMessage(MessageTypes.DOWN_SUCCESS, path);
		assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(new File(path).toPath()));

		// With the complete file already on disk, a second call must not download again and
		// reports FILE_ALREADY_DOWNLOADED with the same path.
		DownloadManager.getInstance().downloadApk(update, false, savePath, handler);
		assertMessage(MessageTypes.FILE_ALREADY_DOWNLOADED, path);

		// Once storage reads as removed, the call must fail with ERROR_NO_SDCARD even though the
		// file is present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DownloadManager.getInstance().downloadApk(update, false, savePath, handler);
		assertMessage(MessageTypes.ERROR, MessageTypes.ERROR_NO_SDCARD);
	}

	@Test
	public void downloadApkResumesAndChecksSize() throws Exception {
		Update update = check();
		byte[] release = Files.readAllBytes(APK.toPath());
		File file = new File(savePath, "note-2.0.apk");
		file.getParentFile().mkdirs();
		// Leaves only the first 100 bytes on disk, so the call with true must continue from there
		// and still end with a byte-for-byte copy of the release.
		Files.write(file.toPath(), Arrays.copyOf(release, 100));
		DownloadManager.getInstance().downloadApk(update, true, savePath, handler);
		assertMessage(MessageTypes.DOWN_SUCCESS, file.getPath());
		assertArrayEquals(release, Files.readAllBytes(file.toPath()));

		// One byte more than the real file, so the finished file no longer matches the announced
		// size.
		update.setVersionSize(release.length + 1);
		DownloadManager.getInstance().downloadApk(update, false, savePath, handler);
		assertEquals(MessageTypes.DOWN_FAIL, next().what);

		// a server that ignores Range answers 200 with the whole file
		HttpServer noRangeServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noRangeServer.createContext("/note.apk", exchange -> {
			exchange.sendResponseHeaders(200, release.length);
			exchange.getResponseBody().write(release);
			exchange.close();
		});
		noRangeServer.start();
		update.setVersionSize(release.length);
		try {
			// Truncates to 100 bytes again. Because this server answers 200 with the whole body,
			// the body must replace the partial file; appended after it, the file would be 100
			// bytes too long and the comparison would fail.
			Files.write(file.toPath(), Arrays.copyOf(release, 100));
			update.setVersionUrl(url(noRangeServer, "/note.apk"));
			DownloadManager.getInstance().downloadApk(update, true, savePath, handler);
			assertMessage(MessageTypes.DOWN_SUCCESS, file.getPath());
			assertArrayEquals(release, Files.readAllBytes(file.toPath()));
		} finally {
			noRangeServer.stop(0);
		}
	}

	@Test
	public void cancelDownload() throws Exception {
		final byte[] body = new byte[60000];
		final CountDownLatch cancelled = new CountDownLatch(1);
		HttpServer slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slowServer.createContext("/slow.apk", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			// Sends 6000 of the 60000 bytes, a tenth, then blocks, which is why the first progress
			// value is expected between 1 and 10.
			out.write(body, 0, 6000);
			out.flush();
			try {
				cancelled.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			out.write(body, 6000, body.length - 6000);
			out.close();
		});
		slowServer.start();
		Update update = new Update();
		update.setVersionName("slow");
		update.setVersionUrl(url(slowServer, "/slow.apk"));
		update.setVersionSize(body.length);
		try {
			DownloadManager.getInstance().downloadApk(update, false, savePath, handler);
			Message progress = next();
			assertEquals(MessageTypes.DOWN_DATA_CHANGED, progress.what);
			assertTrue((Integer) progress.obj > 0 && (Integer) progress.obj <= 10);

			// Cancel before releasing the server. The remaining 54000 bytes then arrive after the
			// cancel, so a download that ignored the cancel would complete the file.
			DownloadManager.getInstance().cancelDownload();
			cancelled.countDown();
			// Finds the download thread by any stack frame whose class name starts with
			// DownloadManager's, nested classes included, and joins it so the checks below see its
			// final state.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement frame : thread.getStackTrace()) {
					if (frame.getClassName().startsWith(DownloadManager.class.getName())) {
						thread.join();
						break;
					}
				}
			}
			// Delivers whatever the thread posted before ending; after a cancel, only progress
			// messages are allowed, with no success or failure.
			shadowOf(Looper.getMainLooper()).idle();
			for (Message msg : messages) {
				assertEquals(MessageTypes.DOWN_DATA_CHANGED, msg.what);
			}
			// The partial file stays on disk, longer than zero but shorter than the full 60000
			// bytes.
			long length = new File(savePath, "slow.apk").length();
			assertTrue(length > 0 && length < body.length);
		} finally {
			slowServer.stop(0);
		}
	}

	@Test
	public void checkApkFile() {
		assertTrue(UpgradeManager.getInstance().checkApkFile(app, APK.getPath()));
		// A properties text file must not pass as an APK.
		assertFalse(UpgradeManager.getInstance().checkApkFile(app, new File(RELEASES, "4.properties").getPath()));
	}

	@Test
	public void installApk() {
		UpgradeManager.getInstance().installApk(app, APK.getAbsolutePath());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The install intent must carry a file: URI of the absolute path and the package-archive
		// MIME type.
		assertEquals("file://" + APK.getAbsolutePath(), intent.getData().toString());
		assertEquals("application/vnd.android.package-archive", intent.getType());

		// For a path with no file behind it, no activity may be started.
		UpgradeManager.getInstance().installApk(app, APK.getAbsolutePath() + ".missing");
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
