/*
 * Checks a server for a newer app version and installs or validates a downloaded APK.
 * checkAppUpdate starts a thread that POSTs an appid form field, reads the whole response and
 * parses it as JSON into an Update. It compares that Update's versionCode with the installed
 * package's and sends NEED_TO_UPGRADE with the Update, or NO_NEED_TO_UPGRADE. The private helpers
 * report failures through the handler field that checkAppUpdate sets, so that call must come
 * first, and the most recent caller's Handler receives them. installApk and checkApkFile work on a
 * local path, such as the one in a DownloadManager success message.
 */
package com.lorvitro.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class UpgradeManager {

	private static final String TAG = "UpgradeManager";

	// Connection Time-out
	private static final int CONNECT_TIMEOUT = 10000;
	// Socket Time-out
	private static final int DATA_TIMEOUT = 40000;

	public static final int A_MUSIC = 1;
	public static final int A_CALLSTAT = 2;
	public static final int A_SCHEDULE = 3;
	public static final int A_NOTE = 4;
	public static final int A_DEMO = 5;

	private Handler handler = null;

	private static UpgradeManager instance = new UpgradeManager();

	private UpgradeManager() {

	}
	
	public static UpgradeManager getInstance() {
		return instance;
	}

	/**
	 * When getServerVersionInfo returns null, nothing more is sent here, because the helper that
	 * failed has already sent its error.
	 */
	public void checkAppUpdate(final Context context, final String upgradeUrl, final int appid, final Handler handler) {
		this.handler = handler;

		new Thread() {
			public void run() {
				Update update = getServerVersionInfo(upgradeUrl, String.valueOf(appid));

				if (update != null) {
					try {
						PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
						int curVersionCode = packInfo.versionCode;

						// Only a strictly higher server versionCode triggers an upgrade; an equal
						// or lower one gives NO_NEED_TO_UPGRADE.
						if (curVersionCode < update.getVersionCode()) {
							// need to upgrade
							Message msg = new Message();
							msg.what = MessageTypes.NEED_TO_UPGRADE;
							msg.obj = update;
							handler.sendMessage(msg);
						} else {
							// no need to upgrade
							Message msg = new Message();
							msg.what = MessageTypes.NO_NEED_TO_UPGRADE;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						// Reached when the package lookup fails, and reported as ERROR_FILE_ERROR.
						Log.d(TAG, "比较版本异常:" + e.getMessage());
						Message msg = new Message();
						msg.obj = MessageTypes.ERROR_FILE_ERROR;
						msg.what = MessageTypes.ERROR;
						handler.sendMessage(msg);
					}
				}
			}
		}.start();

	}

	public void installApk(Context context, String apkFilePath) {
		try {
			File apkfile = new File(apkFilePath);
			if (!apkfile.exists()) {
				return;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			context.startActivity(i);
		} catch (Exception e) {
			Log.d(TAG, "文件操作异常:" + e.getMessage());
		}
	}

	public boolean checkApkFile(Context context, String apkFilePath) {
		boolean result = false;
		try {
			PackageManager pManager = context.getPackageManager();
			// The result is true only when the package manager can parse the file as an APK; any
			// exception counts as invalid.
			PackageInfo pInfo = pManager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
			if (pInfo == null) {
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	private Update getServerVersionInfo(String url, String appid) {
		Update update = null;
		try {
			String json = getVerjson(url, appid);
			Log.d(TAG, "获取服务器JSON数据:" + json);
			if (json == null) {
				Log.d(TAG, "获取服务器JSON数据为NULL");
				return null;
			}

			JSONObject obj = new JSONObject(json);

			update = new Update();

			// Every field is read as a string and code and size are parsed to int, so a missing
			// key or a non-numeric value throws, sends ERROR_PARSE_JSON_ERROR and returns null.
			update.setVersionCode(Integer.parseInt(obj.getString("code")));
			update.setVersionUrl(obj.getString("url"));
			update.setVersionName(obj.getString("name"));
			update.setVersionSize(Integer.parseInt(obj.getString("size")));
			update.setVersionInfo(obj.getString("info"));

		} catch (Exception e) {
			Message msg = new Message();
			msg.obj = MessageTypes.ERROR_PARSE_JSON_ERROR;
			msg.what = MessageTypes.ERROR;
			handler.sendMessage(msg);

			Log.d(TAG, "解析JSON数据异常:" + e.getMessage());
			return null;
		}
		return update;
	}

	private String getVerjson(String urlStr, String appid) {
		byte[] data = null;
		InputStream is = null;
		String json = null;
		is = httpPost(urlStr, appid);
		if (is == null) {
			return null;
		}
		data = readStream(is);
		if (data == null) {
			return null;
		}
		// Bytes are decoded with the platform default charset.
		json = new String(data);

		return json;
	}

	private InputStream httpPost(String urlStr, String appid) {
		InputStream is = null;
		HttpPost httppost = new HttpPost(urlStr);

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, DATA_TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("appid", appid));

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httppost);
			// Non-200 statuses and exceptions both send ERROR_HTTP_DATA_ERROR and return null;
			// readStream closes the stream returned on success.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
			} else {
				Message msg = new Message();
				msg.obj = MessageTypes.ERROR_HTTP_DATA_ERROR;
				msg.what = MessageTypes.ERROR;
				handler.sendMessage(msg);

				is = null;
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.obj = MessageTypes.ERROR_HTTP_DATA_ERROR;
			msg.what = MessageTypes.ERROR;
			handler.sendMessage(msg);

			is = null;
		}
		return is;

	}

	private byte[] readStream(InputStream inputStream) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			// Reads in 1024-byte chunks until -1, and the input stream is closed on both success
			// and failure.
			while ((len = inputStream.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
			bout.close();
			inputStream.close();
		} catch (Exception e) {
			try {
				inputStream.close();
			} catch (Exception closeException) {
			}
			Message msg = new Message();
			msg.obj = MessageTypes.ERROR_IO_ERROR;
			msg.what = MessageTypes.ERROR;
			handler.sendMessage(msg);
			Log.d(TAG, "JSON数据流转换成String异常:" + e.getMessage());
			return null;
		}
		return bout.toByteArray();

	}

}
