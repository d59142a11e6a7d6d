/*
 * Streams the body at the banner URL in 4 KB chunks into a new file in the default temporary
 * directory. It then posts a message with what 1 and the file's absolute path.
 */
package com.evriza.photoflow.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the announcement banner into a temporary file and sends its path to the handler (what
 * 1, "path"). A failed fetch sends nothing.
 */
public class DownloadBannerImage extends Thread {
	private String bannerUrl;
	private Handler myHandler;

	public DownloadBannerImage(String url, Handler handler) {
		this.bannerUrl = url;
		this.myHandler = handler;
	}

	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(bannerUrl).openConnection();
			InputStream in = conn.getInputStream();
			// createTempFile adds a unique part to the name, so each run writes a new file.
			File file = File.createTempFile("banner", ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			Message msg = myHandler.obtainMessage(1);
			Bundle b = new Bundle();
			b.putString("path", file.getAbsolutePath());
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
