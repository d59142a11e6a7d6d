/*
 * Base thread for one-shot drift-service calls. Subclasses pass a method name and alternating
 * key/value strings; run() packs them into one JSON object sent as the single "json" parameter.
 * The handler always receives one message carrying a GetResponse.
 */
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
 * Background call of one Drift method whose only parameter "json" holds the given name/value
 * pairs. The result goes to the handler under AppConstants.SOAP_RESPONSE; success means the
 * server answered "1".
 */
public class DriftCall extends Thread {
	private String methodName;
	private String[] pairs;
	private Handler myHandler;

	protected DriftCall(String methodName, Handler handler, String... pairs) {
		this.methodName = methodName;
		this.myHandler = handler;
		this.pairs = pairs;
	}

	public void run() {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject();
			// Keys sit at even indexes and values at the odd index after each, so
			// ("UserNumber","7","ID","3") gives {"UserNumber":"7","ID":"3"}.
			for (int i = 0; i < pairs.length; i += 2)
				jsonObject.put(pairs[i], pairs[i + 1]);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("json", jsonObject.toString());
			result = SendRequest.connectWebServiceReturnString(params,
					WebOperationAddress.rootUrl + WebOperationAddress.driftService, methodName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		// A JSON failure leaves result null, and a message is still posted with success false. Any
		// reply other than "1", including "0", also counts as failure.
		b.putSerializable(AppConstants.SOAP_RESPONSE, new GetResponse("1".equals(result), result));
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
