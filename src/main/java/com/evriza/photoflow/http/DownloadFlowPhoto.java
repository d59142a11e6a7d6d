/*
 * Decodes the response body straight into a Bitmap and saves it with MediaStore.insertImage, using
 * sender as both title and description. One message always follows, with success 1 or -1.
 */
package com.evriza.photoflow.http;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a flow picture and stores it in the device gallery, titled with the sender. The handler
 * gets "success" 1 when it was saved, -1 when the fetch or the save failed.
 */
public class DownloadFlowPhoto extends Thread {
	private String sender;
	private String picUrl;
	private ContentResolver resolver;
	private Handler myHandler;

	public DownloadFlowPhoto(String sender, String url, ContentResolver resolver, Handler handler) {
		this.sender = sender;
		this.picUrl = url;
		this.resolver = resolver;
		this.myHandler = handler;
	}

	public void run() {
		int success = -1;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(picUrl).openConnection();
			InputStream in = conn.getInputStream();
			// decodeStream returns null for data that is not an image, which leaves success at -1.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// insertImage returns the new image's URI string, or null when saving fails.
			if (bitmap != null
					&& MediaStore.Images.Media.insertImage(resolver, bitmap, sender, sender) != null)
				success = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("success", success);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
