/*
 * Runs the whole upgrade flow against the server and appid named by the upgrade.url and
 * upgrade.appid system properties. The check's answer reaches a Handler on the main looper. On
 * NEED_TO_UPGRADE that Handler starts the download and passes itself again, so progress and the
 * result come back to the same switch. A finished or already present file is then checked,
 * installed, and the started activity is printed. The test thread drives the main looper by hand
 * until any end message sets done.
 */
package com.lorvitro.upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * How an app uses the library, with Robolectric as the Android host. With the stub update server running:
 * mvn -B test -Dtest=UpgradeExample -Dupgrade.url=http://127.0.0.1:8080/upgrade -Dupgrade.appid=4
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {

	/**
	 * Set by the Handler on every end message, whether success, no upgrade or failure; the polling
	 * loop at the bottom waits for it.
	 */
	private boolean done = false;

	@Test
	public void upgrade() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final String savePath = Environment.getExternalStorageDirectory() + "/upgrade/";
		// the host's part: storage mounted, as on a device
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("message " + msg.what + ": " + msg.obj);
				switch (msg.what) {
				case MessageTypes.NEED_TO_UPGRADE:
					Update update = (Update) msg.obj;
					System.out.println(update.getVersionName() + " (code " + update.getVersionCode() + ", "
							+ update.getVersionSize() + " bytes): " + update.getVersionInfo());
					DownloadManager.getInstance().downloadApk(update, true, savePath, this);
					break;
				case MessageTypes.DOWN_SUCCESS:
				case MessageTypes.FILE_ALREADY_DOWNLOADED:
					String path = (String) msg.obj;
					System.out.println("checkApkFile: " + UpgradeManager.getInstance().checkApkFile(app, path));
					UpgradeManager.getInstance().installApk(app, path);
					System.out.println("started: " + shadowOf(app).getNextStartedActivity());
					done = true;
					break;
				case MessageTypes.NO_NEED_TO_UPGRADE:
				case MessageTypes.DOWN_FAIL:
				case MessageTypes.ERROR:
					done = true;
					break;
				}
			}
		};
		// System.getProperty and Integer.getInteger give null when the matching -D option is
		// missing.
		UpgradeManager.getInstance().checkAppUpdate(app, System.getProperty("upgrade.url"),
				Integer.getInteger("upgrade.appid"), handler);

		// the host's part: the main looper runs until an end message arrives
		while (!done) {
			// idle() dispatches what is already queued on the main looper. The sleep keeps the
			// loop from spinning while no message has arrived yet.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
