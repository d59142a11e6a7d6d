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
 * Background follow of another user. CancelFollowUser reuses it with the unfollow method. The
 * result goes to the handler under AppConstants.SOAP_RESPONSE; success means the server answered
 * "1".
 */
public class FollowUser extends Thread {
	private static String URL;
	private String methodName;
	private String userNumber;
	private String toNumber;
	private Handler myHandler;

	public FollowUser(String userNum, String toNumber, Handler handler) {
		this(userNum, toNumber, handler, "AddAttention");
	}

	protected FollowUser(String userNum, String toNumber, Handler handler, String methodName) {
		this.userNumber = userNum;
		this.toNumber = toNumber;
		this.myHandler = handler;
		this.methodName = methodName;
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
	}

	public void run() {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserNumber", userNumber);
			jsonObject.put("ToUserNumber", toNumber);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("json", jsonObject.toString());
			result = SendRequest.connectWebServiceReturnString(params, URL, methodName);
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
