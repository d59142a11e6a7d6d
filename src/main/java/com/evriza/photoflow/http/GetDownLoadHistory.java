/*
 * Fetches a user's download history from the common SOAP service on a background thread and hands
 * it to a Handler. run sends the user number and machine ID through connectWebServiceGet, wraps
 * the returned text in braces so it parses as a JSON object, and copies each "Dlist" entry into a
 * map with readable keys. The list and a has_new flag travel in one message's Bundle, and any
 * exception sends an empty message instead.
 */
package com.evriza.photoflow.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetDownLoadHistory extends Thread {
	private String bsqNumber;
	private String androidId;
	private Handler myHandler;
	private ArrayList<HashMap<String, String>> downlist;
	private static final String METHOD_NAME = "GetMessageInfo";
	/**
	 * Static, so every constructor call rewrites it for all instances.
	 */
	private static String URL;
	private boolean has_new = false;

	public GetDownLoadHistory(Handler handler, String bsqNum, String androidId) {
		this.myHandler = handler;
		this.bsqNumber = bsqNum;
		this.androidId = androidId;
		downlist = new ArrayList<HashMap<String, String>>();
		URL = WebOperationAddress.rootUrl + WebOperationAddress.commonService;

	}

	public void run() {

		try {
			SoapObject obj = connectWebServiceGet();
			Object soapChilds = obj.getProperty(0);
			String result = soapChilds.toString();
			// The service text lacks the outer braces, so "\"Dlist\":[...]" becomes
			// "{\"Dlist\":[...]}".
			result = "{" + result + "}";
			JSONObject demoJson = new JSONObject(result);
			JSONArray jsonList = demoJson.getJSONArray("Dlist");
			int length = jsonList.length();
			for (int j = 0; j < length; j++) {
				JSONObject demoJson1 = (JSONObject) jsonList.get(j);
				String type = demoJson1.getString("T");
				String number = demoJson1.getString("P");
				String name = demoJson1.getString("U");
				String count = demoJson1.getString("C");

				HashMap<String, String> htmp = new HashMap<String, String>();
				htmp.put("type", type);
				htmp.put("name", name);
				htmp.put("number", number);
				htmp.put("count", count);
				// has_new turns true once any entry has type "1" and stays true for the rest of
				// the loop.
				if (type.equals("1")) {
					has_new = true;
				}
				downlist.add(htmp);
			}

			// obtainMessage() leaves what at 0, the same as the failure message, so the receiver
			// tells success apart by the "dlist" key in the data.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable("dlist", downlist);
			b.putBoolean("has_new", has_new);
			msg.setData(b);
			myHandler.sendMessage(msg);

		} catch (Exception e) {
			myHandler.sendEmptyMessage(0);
		}

	}

	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserNumber", bsqNumber);
		params.put("MachineID", androidId);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);

	}

}
