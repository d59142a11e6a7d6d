/*
 * Sends the device id, friend number and remark to the AddFriend method and reads Exist and
 * NickName from the JSON reply. One message is always posted, so the handler also hears about
 * failures.
 */
package com.evriza.photoflow.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Background add of a friend by number. The handler gets "Exist" (1 added, -2 no such number, 0
 * failed, also when the server cannot be reached) and the friend's "NickName".
 */
public class AddFriend extends Thread {
	private static final String METHOD_NAME = "AddFriend";
	/**
	 * Static, but each constructor rewrites it with the same friendService address.
	 */
	private static String URL;
	private String machineID;
	private String friendNumber;
	private String remark;
	private Handler myHandler;

	public AddFriend(String machineId, String number, String remark, Handler handler) {
		this.machineID = machineId;
		this.friendNumber = number;
		this.remark = remark;
		this.myHandler = handler;
		URL = WebOperationAddress.rootUrl + WebOperationAddress.friendService;
	}

	public void run() {
		int exist = 0;
		String nickName = "";
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("MachineID", machineID);
			params.put("FriendNumber", friendNumber);
			params.put("Remark", remark);
			String result = SendRequest.connectWebServiceReturnString(params, URL, METHOD_NAME);
			JSONObject demoJson = new JSONObject(result);
			// getInt throws when Exist is missing, leaving exist at 0 and the nickname at "";
			// optString gives "" for a missing NickName.
			exist = demoJson.getInt("Exist");
			nickName = demoJson.optString("NickName");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the catch, so a failed request or parse still reaches the handler.
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("Exist", exist);
		b.putString("NickName", nickName);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
