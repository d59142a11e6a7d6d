package com.evriza.photoflow;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * What other devices do on the stand-in server, made through the app's own SendRequest: users,
 * their photos and calls. Pictures need @GraphicsMode(NATIVE) to be real JPEGs.
 */
public class Seed {

	/** Calls method on service with the given name/value pairs; returns the result text. */
	public static String call(String service, String method, Object... params) throws Exception {
		StubServer.start();
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2)
			map.put((String) params[i], params[i + 1]);
		return SendRequest.connectWebServiceReturnString(map, WebOperationAddress.rootUrl + service, method);
	}

	/** The number the server gives machineId. */
	public static String user(String machineId) throws Exception {
		return new JSONObject(call(WebOperationAddress.commonService, "GetTheNumber", "MachineID", machineId, "TypesID", 2)).getString("P");
	}

	/** Sends a width x height JPEG of one colour into the flow as number; returns the server's "1". */
	public static String photo(String number, String caption) throws Exception {
		JSONObject json = new JSONObject().put("UserNumber", number).put("Messages", caption).put("latitude", "").put("longitude", "");
		return call(WebOperationAddress.driftService, "SavePhoto", "json", json.toString(),
				"PicByte", android.util.Base64.encodeToString(jpeg(40, 30, Color.BLUE), android.util.Base64.NO_WRAP));
	}

	public static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static File jpegFile(File dir, String name, int width, int height) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(width, height, Color.RED));
		}
		return file;
	}
}
