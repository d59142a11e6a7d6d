/*
 * Asks the common service for the user number tied to a machine ID and reports it to the Handler.
 * run always sends one message whose Bundle holds NickName, Number and IsVip. All three are empty
 * strings on an exception, on one fixed literal reply, or when the number comes back empty.
 */
package com.evriza.photoflow.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * This thread is used to get a user's number. The number will be used as user's
 * identification.
 * 
 */
public class GetNumber extends Thread {
	private Handler handler;
	private String machineID;
	private static final String METHOD_NAME = "GetTheNumber";
	private static String URL;
	private String bsq_number = "";
	private String bsq_nickname = "";
	private String bsq_isvip = "";

	public GetNumber(String machineId, Handler handler) {
		this.machineID = machineId;
		this.handler = handler;
		URL = WebOperationAddress.rootUrl + WebOperationAddress.commonService;
		Logger.e("bsq_me getNumber", machineId + "  " + bsq_number);

	}

	public void run() {

		try {
			SoapObject obj = connectWebService();
			Object soapChilds = obj.getProperty(0);
			String result = soapChilds.toString();
			Log.e("return getNumber", "" + result);
			// That exact reply is not parsed as JSON; it clears all three values.
			if (result.equals("生成失败")) {
				bsq_number = "";
				bsq_nickname = "";
				bsq_isvip = "";
			} else {
				Log.e("bsq_num", result);
				JSONObject demoJson = new JSONObject(result);
				bsq_number = demoJson.getString("P");
				bsq_nickname = demoJson.getString("N");
				bsq_isvip = demoJson.getString("IsVip");
				// An empty number voids the rest, so the nickname and VIP flag are cleared with
				// it.
				if (bsq_number.equals("")) {
					bsq_nickname = "";
					bsq_isvip = "";
				}
				Log.e("bsq_nickname", bsq_nickname);
			}
		} catch (Exception e) {
			Log.e("return getNumber", "fail");
			e.getStackTrace();
			bsq_number = "";
			bsq_nickname = "";
			bsq_isvip = "";

		}
		// Reached after both the try and the catch, so the Handler gets a message even when the
		// request throws.
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("NickName", bsq_nickname);
		b.putString("Number", bsq_number);
		b.putString("IsVip", bsq_isvip);
		msg.setData(b);
		handler.sendMessage(msg);

	}

	private SoapObject connectWebService() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineID);
		// TypesID goes out as the integer 2 alongside the machine ID.
		params.put("TypesID", 2);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);

	}

}
