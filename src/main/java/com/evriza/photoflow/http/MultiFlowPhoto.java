/*
 * Fire-and-forget upload of an encoded picture with its caption to the drift service's SavePhoto
 * method. The text fields go inside the JSON parameter, while the picture travels beside it as its
 * own PicByte parameter.
 */
package com.evriza.photoflow.http;

import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background upload of an already encoded picture with its text into the flow, sent as
 * SendFlowPhoto sends it (without coordinates). Nothing is reported; the reply is only logged.
 */
public class MultiFlowPhoto extends Thread {
	private static final String METHOD_NAME = "SavePhoto";
	private static String URL;
	private String userNumber;
	private String message_txt;
	private String imgStr;

	public MultiFlowPhoto(String userNum, String mes, String img) {
		// URL is static, so every construction overwrites it for all instances, always with the
		// same value.
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
		userNumber = userNum;
		message_txt = mes;
		imgStr = img;
	}

	@Override
	public void run() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserNumber", userNumber);
			jsonObject.put("Messages", message_txt);
			// Coordinates are sent as empty strings rather than being left out.
			jsonObject.put("latitude", "");
			jsonObject.put("longitude", "");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("json", jsonObject.toString());
			params.put("PicByte", imgStr);
			String result = SendRequest.connectWebServiceReturnString(params, URL, METHOD_NAME);
			// Concatenating with "" turns a null reply into the text "null" in the log.
			Logger.e("multi_flow", result + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
