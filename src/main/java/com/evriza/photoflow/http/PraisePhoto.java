package com.evriza.photoflow.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.http.api.GetResponse;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background praise of one flow photo. The server answers "1" once per user and "0" after that;
 * the GetResponse under AppConstants.SOAP_RESPONSE is successful only for "1".
 */
public class PraisePhoto extends Thread {
	private static final String METHOD_NAME = "PraisePhoto";
	private static String URL;
	private String picId;
	private String userNumber;
	private Handler myHandler;

	public PraisePhoto(String picId, String userNum, Handler handler) {
		this.picId = picId;
		this.userNumber = userNum;
		this.myHandler = handler;
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
	}

	public void run() {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserNumber", userNumber);
			jsonObject.put("ID", picId);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("json", jsonObject.toString());
			result = SendRequest.connectWebServiceReturnString(params, URL, METHOD_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(AppConstants.SOAP_RESPONSE, new GetResponse("1".equals(result), result));
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
