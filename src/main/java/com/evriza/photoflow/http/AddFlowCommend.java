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
 * Background upload of one comment on a flow photo. The result goes to the handler under
 * AppConstants.SOAP_RESPONSE; success means the server answered "1".
 */
public class AddFlowCommend extends Thread {
	private static final String METHOD_NAME = "AddMessage";
	private static String URL;
	private String userNumber;
	private String picId;
	private String message_txt;
	private Handler myHandler;

	public AddFlowCommend(String userNum, String picId, String mes, Handler handler) {
		this.userNumber = userNum;
		this.picId = picId;
		this.message_txt = mes;
		this.myHandler = handler;
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
	}

	public void run() {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserNumber", userNumber);
			jsonObject.put("ID", picId);
			jsonObject.put("Contents", message_txt);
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
