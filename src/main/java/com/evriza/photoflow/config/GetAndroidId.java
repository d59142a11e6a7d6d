/*
 * Returns the secure ANDROID_ID. When that is null or empty, a new random UUID is made on each
 * call and not stored, so the fallback differs between calls.
 */
package com.evriza.photoflow.config;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device's ANDROID_ID, or a random id when the device has none.
 */
public class GetAndroidId {
	private Context mContext;

	public GetAndroidId(Context context) {
		mContext = context;
	}

	public String getDeviceId() {
		String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = UUID.randomUUID().toString();
		}
		return id;
	}
}
