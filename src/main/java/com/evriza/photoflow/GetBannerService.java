/*
 * Fetches the announcement once on a background thread for each start command and parses the JSON
 * reply. Its fields go out as a boardcast_subtitle broadcast, then the service stops itself.
 * Binding is not supported, since onBind returns null.
 */
package com.evriza.photoflow;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.util.HashMap;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * 获取公告，以广播发出后停止
 */
public class GetBannerService extends Service {
	private static final String METHOD_NAME = "GetAnnouncement";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The SOAP call blocks, so it runs off the main thread and onStartCommand returns at once.
		new Thread() {
			@Override
			public void run() {
				try {
					SoapObject obj = SendRequest.connectWebService(new HashMap<String, Object>(),
							WebOperationAddress.rootUrl + WebOperationAddress.commonService, METHOD_NAME);
					String result = obj.getProperty(0).toString();
					Logger.e("return GetAnnouncement", result);
					// Each getString throws when its key is missing, so an incomplete reply sends
					// no broadcast at all.
					JSONObject json = new JSONObject(result);
					String show = json.getString("showImgBanner");
					Intent broadcast = new Intent(ACTION.boardcast_subtitle);
					broadcast.putExtra("publishDate", json.getString("publishDate"));
					// Both "1" and "true" count as showing the banner; any other value, e.g. "0",
					// gives false.
					broadcast.putExtra("showImgBanner", "1".equals(show) || "true".equals(show));
					broadcast.putExtra("bannerImage", json.getString("bannerImage"));
					broadcast.putExtra("bannerUrl", json.getString("bannerUrl"));
					broadcast.putExtra("subtitle", json.getString("subtitle"));
					sendBroadcast(broadcast);
				} catch (Exception e) {
					e.getStackTrace();
				}
				// Reached after both success and failure, so every fetch attempt ends by stopping
				// the service.
				stopSelf();
			}
		}.start();
		// If the process is killed, the system does not restart the service to retry.
		return START_NOT_STICKY;
	}
}
