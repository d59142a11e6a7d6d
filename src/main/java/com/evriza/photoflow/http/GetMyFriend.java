/*
 * Syncs the friend list from the friend service into the local ImportListBase on a background
 * thread. The constructor loads the stored friends first, then run fetches the list for the
 * machine ID and, for each friend, inserts it with the last_get value carried over from its stored
 * entry before setting its type and remark. Errors are only printed; no caller is notified.
 */
package com.evriza.photoflow.http;

import android.content.Context;

import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.db.ImportListBase;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * This thread is used to get user's friend list and store it in the local
 * friend database.
 * 
 */
public class GetMyFriend extends Thread {

	/**
	 * Static, so each constructor call rewrites it for all instances.
	 */
	private static String machineID;
	private ImportListBase importListbase;
	private ArrayList<HashMap<String, String>> firend_list;

	private static final String METHOD_NAME = "GetFriend";
	private static String URL;

	public GetMyFriend(Context context, String machineId) {
		firend_list = new ArrayList<HashMap<String, String>>();
		machineID = machineId;
		importListbase = new ImportListBase(context);
		// the stored friends, whose last_get times the fetched list carries over
		firend_list.addAll(importListbase.GetFriendList());
		URL = WebOperationAddress.rootUrl + WebOperationAddress.friendService;
		Logger.e("clear_friend", firend_list.size() + "");

	}

	public void run() {

		try {
			SoapObject obj = connectWebServiceGet();
			Object soapChilds = obj.getProperty(0);
			String result = soapChilds.toString();
			Logger.e("returnFriList", result + "");

			// The service text lacks outer braces, so "\"FriendList\":[...]" is wrapped to parse
			// as an object.
			result = "{" + result + "}";
			JSONObject demoJson = new JSONObject(result);
			JSONArray jsonList = demoJson.getJSONArray("FriendList");
			for (int j = 0; j < jsonList.length(); j++) {
				JSONObject jsonObject = (JSONObject) jsonList.get(j);
				String number = jsonObject.getString("P");
				String nickName = jsonObject.getString("N");
				String remark = jsonObject.getString("R");
				String is_refused = jsonObject.getString("S");
				String type = jsonObject.getString("T");
				
				// A friend with no stored entry gets "" as last_get.
				String last_get = GetLastTime(number);

				Logger.e("clear_time", last_get);

				importListbase
						.insertNewFriend(nickName, number, is_refused, last_get);
				importListbase.UpdateType(number, type);
				importListbase.SetRemarkName(number, remark);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Linear search by number that removes the matched entry, so each stored friend is used at
	 * most once and later lookups scan a shorter list. Returns that entry's last_get, or "" when
	 * nothing matches.
	 */
	private String GetLastTime(String number) {

		for (int i = 0; i < firend_list.size(); i++) {
			HashMap<String, String> hmap = firend_list.get(i);
			String n = hmap.get("number");
			if (n.equals(number)) {
				String s = hmap.get("last_get");
				firend_list.remove(i);
				return s;
			}
		}
		return "";
	}

	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineID);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);

	}

}
