package com.evderen.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

/**
 * 下载新版本安装包（extra "url"），下载成功后打开系统安装界面
 */
public class UpdataService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with a null intent, or a start with no url, stops the service at once.
		final String url = intent == null ? null : intent.getStringExtra("url");
		if (url == null || url.length() == 0) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Network I/O runs off the main thread. stopSelf runs after the attempt, whether it worked
		// or not.
		new Thread(new Runnable() {
			public void run() {
				File file = download(url);
				if (file != null) {
					try {
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						// Required to start an activity from a Service context.
						install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(install);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}

	// 下载到应用目录，失败返回null
	private File download(String url) {
		// Falls back to internal files when external app storage is unavailable. A url ending in
		// '/' gives the name update.apk.
		File dir = getExternalFilesDir(null);
		if (dir == null) dir = getFilesDir();
		String name = url.substring(url.lastIndexOf('/') + 1);
		if (name.length() == 0) name = "update.apk";
		File file = new File(dir, name);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// A non-200 reply returns before the file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// Deletes a partly written file, so a truncated package is never offered.
			file.delete();
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
