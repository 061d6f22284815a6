/*
 * Downloads an update APK on a background thread and reports progress and outcome to a caller's
 * Handler. downloadApk stores the Update, save folder, resume flag and Handler in shared fields,
 * then starts mdownApkRunnable, which resolves the target file and calls download. download
 * streams the HTTP body to disk and sends DOWN_DATA_CHANGED percentages. At end of stream it posts
 * DOWN_OVER to the internal mHandler, which checks the file length against the Update size and
 * forwards DOWN_SUCCESS or DOWN_FAIL. Errors reach the caller as ERROR with an ERROR_* code in
 * obj, and cancelDownload stops the copy loop.
 */
package com.lorvitro.upgrade;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadManager {
	private static final String TAG = "DownloadManager";

	private static final int DATA_BUFFER = 8192;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int DATA_TIMEOUT = 40000;
	/**
	 * A progress report needs both more than this many new bytes and more than MIN_PROGRESS_TIME
	 * ms since the last report.
	 */
	public static final int MIN_PROGRESS_STEP = 4096;
	public static final long MIN_PROGRESS_TIME = 2000; // ms

	/**
	 * Written by cancelDownload from another thread and read by the copy loop, hence volatile;
	 * download resets it to false at its start.
	 */
	private volatile boolean interceptFlag = false;
	private Handler handler = null;
	private String savePath = null;
	private boolean append = false;
	private Update update = null;
	private static DownloadManager instance = new DownloadManager();

	private DownloadManager() {
	}
	
	public static DownloadManager getInstance() {
		return instance;
	}

	/**
	 * Built with the no-arg constructor during static initialisation, so it binds to the Looper of
	 * the thread that loads this class; DOWN_OVER is posted here so the size check runs before the
	 * caller hears the outcome.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageTypes.DOWN_OVER:
				File destFile = (File) msg.obj;
				if (destFile != null) {
					// The length must equal the size from the server's version JSON exactly;
					// success sends the absolute path as a String, while failure sends the File
					// object itself.
					if (destFile.exists() && destFile.isFile()) {
						// 校验文件是否正确
						if (destFile.length() == update.getVersionSize()) {
							Log.d(TAG, "校验成功");
							Message message = new Message();
							message.what = MessageTypes.DOWN_SUCCESS;
							message.obj = destFile.getAbsolutePath();
							handler.sendMessage(message);
						} else {
							Log.d(TAG, "校验失败");
							Message message = new Message();
							message.what = MessageTypes.DOWN_FAIL;
							message.obj = destFile.getAbsoluteFile();
							handler.sendMessage(message);
						}
					}
				}
				break;

			default:
				break;
			}
		}

	};

	/**
	 * 
	 * @param urlStr
	 *            to download path
	 * @param file
	 *            for save downloaded file
	 * @param append
	 *            whether to resume into the existing local file
	 * @return downloaded file size
	 */
	private long download(String urlStr, File file, boolean append) {
		// Cleared on every call so a cancel from an earlier download does not stop this one.
		interceptFlag = false;
		int percent = 0;
		long finishedSize = 0;
		long downloadSize = 0;
		long newlySize = 0;
		long lastTimeToUpdate = 0;
		int localSize = 0;
		long newTime = 0;
		// 如果不支持端点续传则删除原来文件
		if (!append && file.exists() && file.isFile()) {
			Log.d(TAG, "不支持断点续传，删除本地文件");
			file.delete();
		}
		// If reading the local size fails, the error is reported but localSize stays 0, so no
		// Range header is sent.
		if (append && file.exists() && file.isFile()) {
			InputStream fis = null;
			try {
				fis = new FileInputStream(file);
				localSize = fis.available();
				Log.d(TAG, "支持断点续传，本地文件大小为：" + localSize);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = MessageTypes.ERROR;
				msg.obj = MessageTypes.ERROR_FILE_ERROR;
				handler.sendMessage(msg);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Message msg = new Message();
						msg.what = MessageTypes.ERROR;
						msg.obj = MessageTypes.ERROR_IO_ERROR;
						handler.sendMessage(msg);
					}
				}
			}
		}
		HttpGet request = new HttpGet(urlStr);
		// Resumes from the local byte count, e.g. 1000 local bytes gives the header bytes=1000-.
		if (localSize > 0) {
			request.addHeader("RANGE", "bytes=" + localSize + "-");
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, DATA_TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpResponse response = httpClient.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "服务器文件返回值：" + responseCode);
			// Only 200 and 206 are accepted; any other status reports ERROR_HTTP_DATA_ERROR and
			// returns 0.
			if (!(responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_PARTIAL_CONTENT)) {
				Message msg = new Message();
				msg.what = MessageTypes.ERROR;
				msg.obj = MessageTypes.ERROR_HTTP_DATA_ERROR;
				handler.sendMessage(msg);
				return downloadSize;
			}
			// 服务器忽略了RANGE，返回完整文件，从头写入
			if (responseCode == HttpStatus.SC_OK) {
				// Without this reset the full body would be appended after the old bytes and the
				// percentage would count localSize twice.
				append = false;
				localSize = 0;
			}

			is = response.getEntity().getContent();

			// This is the length of this response only, so for a 206 it is the remaining bytes;
			// the percentage adds localSize back to both sides.
			finishedSize = response.getEntity().getContentLength();
			Log.d(TAG, "服务器文件大小为：" + finishedSize);
			// use this serving HTTP compression
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

			// With append false the file is truncated; with true, writing continues after the
			// existing bytes.
			fos = new FileOutputStream(file, append);
			byte[] data = new byte[DATA_BUFFER];
			int size = 0;
			// When interceptFlag is set, the loop ends after the current chunk without posting
			// DOWN_OVER, so the caller gets neither success nor failure.
			do {
				size = is.read(data);
				downloadSize += size;
				// 控制下载进度通知的频率
				newTime = System.currentTimeMillis();
				// lastTimeToUpdate starts at 0, so the first report fires as soon as more than
				// 4096 bytes have arrived.
				if (((downloadSize - newlySize) > MIN_PROGRESS_STEP) && ((newTime - lastTimeToUpdate) > MIN_PROGRESS_TIME)) {
					newlySize = downloadSize;
					lastTimeToUpdate = newTime;
					// Example: localSize 1000, finishedSize 9000 and newlySize 3500 give
					// (4500*100)/10000 = 45.
					percent = (int) ((newlySize + localSize) * 100 / (finishedSize + localSize));
					Message msg = new Message();
					msg.what = MessageTypes.DOWN_DATA_CHANGED;
					msg.obj = percent;
					handler.sendMessage(msg);
				}
				// A non-positive read is taken as end of stream: DOWN_OVER goes to mHandler for
				// the length check and the loop breaks.
				if (size > 0) {
					fos.write(data, 0, size);
					fos.flush();
				} else {
					Message msg = new Message();
					msg.what = MessageTypes.DOWN_OVER;
					msg.obj = file;
					mHandler.sendMessage(msg);
					break;
				}
			} while (!interceptFlag);// 循环判断所有数据是否已经下载完成
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = MessageTypes.ERROR;
			msg.obj = MessageTypes.ERROR_HTTP_DATA_ERROR;
			handler.sendMessage(msg);
			return downloadSize;
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = MessageTypes.ERROR;
				msg.obj = MessageTypes.ERROR_IO_ERROR;
				handler.sendMessage(msg);
			}
		}
		return downloadSize;
	}

	public void cancelDownload() {
		interceptFlag = true;
	}

	private Runnable mdownApkRunnable = new Runnable() {

		public void run() {
			String apkFilePath = null;
			String apkName = update.getVersionName() + ".apk";
			// 判断是否挂载了SD卡
			String storageState = Environment.getExternalStorageState();
			// Without mounted external storage apkFilePath stays null and ERROR_NO_SDCARD is sent.
			if (storageState.equals(Environment.MEDIA_MOUNTED)) {
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				// savePath is joined directly to the name, so it must end with a path separator.
				apkFilePath = savePath + apkName;
			}
			// 没有挂载SD卡，无法文件存储
			if (apkFilePath == null || apkFilePath == "") {
				Message msg = new Message();
				msg.what = MessageTypes.ERROR;
				msg.obj = MessageTypes.ERROR_NO_SDCARD;
				handler.sendMessage(msg);
				return;
			}
			File apkFile = new File(apkFilePath);
			// 判断下载文件是否已经存在于本地
			if (apkFile.exists()) {
				// 判断文件大小
				long localSize = apkFile.length();
				// A file already at the expected size is reported as FILE_ALREADY_DOWNLOADED with
				// no network access; a larger one is deleted, and a smaller one is kept for
				// download to resume when append is true.
				if (localSize == update.getVersionSize()) {
					Message msg = new Message();
					msg.what = MessageTypes.FILE_ALREADY_DOWNLOADED;
					msg.obj = apkFile.getAbsolutePath();
					handler.sendMessage(msg);
					return;
				} else if (localSize >= update.getVersionSize()) {
					apkFile.delete();
					Log.d(TAG, "本地文件大于服务器文件大小，删除文件重新下载");
				}
			}
			// 下载文件
			download(update.getVersionUrl(), apkFile, append);
		}

	};

	/**
	 * The runnable and download read these fields on the new thread, and handler receives every
	 * progress, success and error message.
	 */
	public void downloadApk(Update update, boolean append, String savePath, Handler handler) {
		this.update = update;
		this.append = append;
		this.savePath = savePath;
		this.handler = handler;
		new Thread(mdownApkRunnable).start();
	}

}
