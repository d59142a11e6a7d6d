/*
 * Checks for a newer app build on a background thread. run() reads the installed versionCode, then
 * downloads an update XML whose address comes from the photoflow.update system property, with a
 * default. It parses the XML with ParseXmlUtils into a map and posts a Bundle describing the
 * result to the Handler. getVersionCode and getVersionName read the installed package through the
 * bound Activity. URL and IO errors are printed and no message is sent.
 */
package com.evriza.photoflow.update;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * @func get version from xml and some other information display them on ui
 * 
 */
public class UpdateManualVersion extends Thread {
	private HashMap<String, String> updateInfo = new HashMap<String, String>();// ui回传的信息
	private Activity activity;// 用来绑定ui，使时间异步非阻塞
	private Handler handler;

	public UpdateManualVersion(Activity activity) {
		super();
		this.activity = activity;
	}

	public UpdateManualVersion(Activity activity, Handler handler) {
		super();
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void run() {
		// Falls back to 0 when the package lookup fails, which makes any server version count as
		// newer.
		int clientVersion = getVersionCode();
		Log.e("version", "local" + clientVersion);// 获取本版本的版本号码
		try {
			// get server xml file path
			String xml_url = System.getProperty("photoflow.update", "http://updates.example/XM/PhotoFlowversion2.xml");
			// create url connection
			URL url = new URL(xml_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// create connction
			InputStream xmlInStream = conn.getInputStream();
			if (xmlInStream == null) {
				Log.e("version", "文件数据流错误");
			}
			// parse xml , the result hashmap include a set of info.
			updateInfo = ParseXmlUtils.parseXml(xmlInStream);
			xmlInStream.close();
			conn.disconnect();
			// display the information we got
			Log.i("version", "server:" + updateInfo.get("versionCode"));
			//get server version code
			int serverVersion = Integer.parseInt(updateInfo.get("versionCode"));

			//get important code 
			String must_update = updateInfo.get("important");
			// Filled below with the keys Update, nowVersion, VersionName, description, downUrl and
			// must_update, which the receiving Handler reads.
			Message msg = new Message();
			Bundle b = new Bundle();

			// Only the integer codes are compared; e.g. server 12 against client 11 sets Update
			// true, while 11 against 11 sets it false.
			if (serverVersion > clientVersion) {
				b.putBoolean("Update", true);
			} else {
				// 如果是最新版本
				b.putBoolean("Update", false);
			}
			b.putString("nowVersion", getVersionName());
			b.putString("VersionName", updateInfo.get("versionName"));
			b.putString("description", updateInfo.get("description"));
			String downloadUrl = updateInfo.get("Url");
			b.putString("downUrl", downloadUrl);
			// Only the exact text true marks a forced update; True or a missing value gives false.
			if ("true".equals(must_update)) {
				b.putBoolean("must_update", true);
			} else {
				b.putBoolean("must_update", false); 
			}
			Log.e("update", updateInfo.get("description"));
			msg.setData(b);
			//hand message to the handler, when one was given
			if (handler != null) {
				// With the one-argument constructor no handler is set, so the check runs but
				// reports nothing.
				handler.sendMessage(msg);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @func get the verison code
	 * @return the version code, 0 if the package is not found
	 */
	public int getVersionCode() {
		int versionCode = 0;
		try {
			String packageName = activity.getPackageName();
			versionCode = activity.getPackageManager().getPackageInfo(
					packageName, 0).versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * @func get the versionName
	 * @return we return 1.0.0 ..
	 */
	public String getVersionName() {
		String versionName = "";
		try {
			String packageName = activity.getPackageName();
			versionName = activity.getPackageManager().getPackageInfo(
					packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
