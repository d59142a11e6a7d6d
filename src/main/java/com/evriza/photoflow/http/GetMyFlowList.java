/*
 * Fetches one page of the photos this user has sent from the drift service and stores them
 * locally, with page size and index given by the caller. run splits the service text into the
 * photo array and a count object, writes each photo with its position on the page, and replaces a
 * photo's stored comments with those marked IsVip "1". One message with what 2 carries
 * get_success, the number of photos on this page and the server's total count.
 */
package com.evriza.photoflow.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.db.FlowMessagebase;
import com.evriza.photoflow.db.FlowPhotobase;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * This thread is used to get all photos which has been float by the user.
 * 
 */
public class GetMyFlowList extends Thread {

	private Handler myHandler;
	private String userNumber = "";
	/**
	 * Default page size, kept when the constructor gets zero or a negative pageNumber.
	 */
	private int PAGE = 10;
	private int pageIndex = 0;
	private FlowPhotobase flowPhotobase;
	private FlowMessagebase flowMessagebase;
	private static final String METHOD_NAME = "GetMyPictureList";
	/**
	 * Static, so each constructor call rewrites it for all instances.
	 */
	private static String URL;

	public GetMyFlowList(Context context, String userNum, int pageNumber,
			int pageIndex, Handler handler) {
		this.userNumber = userNum;
		this.pageIndex = pageIndex;
		if (pageNumber > 0)
			this.PAGE = pageNumber;
		myHandler = handler;
		flowPhotobase = new FlowPhotobase(context);
		flowMessagebase = new FlowMessagebase(context);
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;

	}

	public void run() {

		try {
			SoapObject obj = connectWebServiceGet();
			Object soapChilds = obj.getProperty(0);
			String result = soapChilds.toString();

			// The text holds two arrays joined by "],["; e.g. "[{p1},{p2}],[{\"count\":2}]" splits
			// into "[{p1},{p2}]" and, after dropping the last "]", "{\"count\":2}".
			String picListStr = result.substring(0, result.indexOf("],[") + 1);
			String countStr = result.substring(result.indexOf("],[") + 3,
					result.length() - 1);

			JSONObject countJson = new JSONObject(countStr);
			int total_len = countJson.getInt("count");

			Logger.e("getMyFlowPhoto", total_len + " ");
			String tmp = "{\"list\":" + picListStr + "}";
			Logger.e("getMyFlowPhoto", tmp);
			JSONObject demoJson = new JSONObject(tmp);
			JSONArray jsonList = demoJson.getJSONArray("list");
			int count = jsonList.length();
			for (int j = 0; j < count; j++) {
				JSONObject jsonObject = (JSONObject) jsonList.get(j);
				String pic_url = jsonObject.getString("PicUrl");
				String date = jsonObject.getString("SendDate");
				// Same cut as the other lists: the text between "(" and the first "-".
				String take_time = date.substring(date.indexOf("(") + 1,
						date.indexOf("-"));
				String pic_id = jsonObject.getString("ID");
				String z_num = jsonObject.getString("Praise");
				String praised = "0";
				if (jsonObject.has("PraiseState")) {
					praised = jsonObject.getString("PraiseState");
				}
				String followed = "0";
				if (jsonObject.has("Attention")) {
					followed = jsonObject.getString("Attention");
				}
				String message = jsonObject.getString("Messages");
				// Unlike the ranking lists, UserName is required here; a photo without it ends the
				// run with the failure message.
				String sender = jsonObject.getString("UserName");
				String sender_number = jsonObject.getString("UserNumber");
				Logger.e("sender", sender_number);
				HashMap<String, Object> htmp = new HashMap<String, Object>();
				htmp.put("pic_id", pic_id);
				htmp.put("pic_url", pic_url);
				htmp.put("take_time", take_time);
				htmp.put("z_num", z_num);
				htmp.put("praised", praised);
				htmp.put("followed", followed);
				htmp.put("message", message);
				htmp.put("sender", sender);
				htmp.put("sender_number", sender_number);
				htmp.put("Moneys", jsonObject.optInt("Moneys"));
				htmp.put("location", jsonObject.optString("Location"));
				// j + 1 is the photo's 1-based position within this page, not across pages.
				flowPhotobase.InsertFlowItem(htmp, j + 1);
				try {
					JSONArray messObj = jsonObject.getJSONArray("MessageList");

					// Old comments are cleared only after MessageList is found, so a photo without
					// one keeps its stored comments.
					flowMessagebase.ClearTable(pic_id);
					int mess_len = messObj.length();

					for (int i = 0; i < mess_len; i++) {
						JSONObject messItem = (JSONObject) messObj.get(i);
						String content = messItem.getString("Contents");
						String user_num = messItem.getString("UserNumber");
						String user_name = messItem.getString("UserName");
						String c_time = messItem.getString("MesgTime");
						String is_vip = messItem.getString("IsVip");
						String commend_date = c_time.substring(
								c_time.indexOf("(") + 1, c_time.indexOf("-"));

						// commend_date is epoch millis; if it is not a number, com_time keeps the
						// current time.
						long com_time = System.currentTimeMillis();
						try {
							com_time = Long.parseLong(commend_date);
							Logger.e("commend_time", com_time + "");
						} catch (Exception e) {
						}

						if (is_vip.equals("1")) {
							HashMap<String, Object> mtmp = new HashMap<String, Object>();
							mtmp.put("message", content);
							mtmp.put("create_time", com_time + "");
							if (user_name != null && user_name.length() > 0)
								mtmp.put("sender", user_name);
							else
								mtmp.put("sender", user_num);
							flowMessagebase.InsertItem(mtmp, pic_id);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			Message msg = myHandler.obtainMessage();
			msg.what = 2;
			Bundle b = new Bundle();
			b.putBoolean("get_success", true);
			// index is the number of photos on this page, total_length the count the server
			// reported.
			b.putInt("index", count);
			b.putInt("total_length", total_len);

			msg.setData(b);
			myHandler.sendMessage(msg);

		} catch (Exception e) {
			// Failure uses the same what value 2, with get_success false and both counts zero.
			Message msg = myHandler.obtainMessage();
			msg.what = 2;
			Bundle b = new Bundle();
			b.putBoolean("get_success", false);
			b.putInt("index", 0);
			b.putInt("total_length", 0);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}

	}

	private SoapObject connectWebServiceGet() {

		String jsonStr = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserNumber", userNumber);
			jsonObject.put("pageSize", PAGE);
			jsonObject.put("pageIndex", pageIndex);
			jsonStr = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// Used only if building the JSON object throws; this text sends pageSize and pageIndex
			// as quoted strings instead of numbers.
			jsonStr = "{\"UserNumber\":\"" + userNumber + "\",\"pageSize\":\""
					+ PAGE + "\",\"pageIndex\":\"" + pageIndex + "\"}";
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", jsonStr);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
