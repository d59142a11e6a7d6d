/*
 * Pre-send check run on a worker thread. The constructor joins the receivers' numbers, then run()
 * calls CheckBeforeSend on the common service and always posts exactly one message holding Money
 * and Check, whatever happened. The reply is read as a JSON object with a Check array and a Money
 * string.
 */
package com.evriza.photoflow.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server before a send whether the coins cover the receivers and which receivers are no
 * users. The handler gets "Money" (the server's text, "服务器获取失败" when it cannot be reached)
 * and "Check" (the receivers' numbers to drop).
 */
public class VerificationBeforeSend extends Thread {
	private static final String METHOD_NAME = "CheckBeforeSend";
	private static String URL;
	private String machineID;
	private String userNumber;
	private String receiver_list = "";
	private Handler myHandler;

	public VerificationBeforeSend(Context context, String machineId, String userNum,
			ArrayList<HashMap<String, Object>> receiver, Handler handler) {
		this.machineID = machineId;
		this.userNumber = userNum;
		this.myHandler = handler;
		// Joins the user numbers with ";": receivers "101" and "102" give "101;102".
		for (int i = 0; i < receiver.size(); i++) {
			if (i > 0)
				receiver_list += ";";
			receiver_list += receiver.get(i).get("user_number").toString();
		}
		URL = WebOperationAddress.rootUrl + WebOperationAddress.commonService;
	}

	public void run() {
		// Money keeps this default on every failure, because it is the last thing read from the
		// reply.
		String money = "服务器获取失败";
		ArrayList<String> check = new ArrayList<String>();
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("MachineID", machineID);
			params.put("UserNumber", userNumber);
			params.put("ToUserNumber", receiver_list);
			String result = SendRequest.connectWebServiceReturnString(params, URL, METHOD_NAME);
			JSONObject demoJson = new JSONObject(result);
			JSONArray jsonList = demoJson.getJSONArray("Check");
			for (int j = 0; j < jsonList.length(); j++) {
				check.add(jsonList.getString(j));
			}
			// Check is parsed before Money, so a reply without Money throws here and the catch
			// below empties the list already filled.
			money = demoJson.getString("Money");
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing means a failed check never asks the caller to drop any receiver.
			check.clear();
		}
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("Money", money);
		b.putStringArrayList("Check", check);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
