/*
 * Downloads two photo rankings from the drift service, the weekly list via GetRankingList and the
 * daily list via GetBonusList, and caches them in four local tables. run first empties all four
 * tables, then loops twice, turning each JSON array into photo rows and, for each photo, storing
 * only its comments with IsVip "1". Pass 0 writes to the flow tables and pass 1 to the daily
 * tables. A single message, with what set to success or failure, reports the outcome to the
 * Handler.
 */
package com.evriza.photoflow.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.db.DailyHottestMessagebase;
import com.evriza.photoflow.db.DailyHottestPhotobase;
import com.evriza.photoflow.db.FlowHottestMessagebase;
import com.evriza.photoflow.db.FlowHottestPhotobase;
import com.evriza.photoflow.http.api.GetResponse;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * This thread is used to get hottest rank of photo flow, which includes the
 * weekly top list and the daily top list.
 * 
 */
public class GetHottestFlowPhoto extends Thread {

	public static final int GET_FLOW_PHOTO_SUCCESS = 0;
	public static final int GET_FLOW_PHOTO_FAILED = 1;
	private Handler myHandler;
	private String userNumber = "";
	private static final String METHOD_NAME_GET_WEEKLY_TOP = "GetRankingList";
	private static final String METHOD_NAME_GET_DAILY_TOP = "GetBonusList";
	/**
	 * Static, so each constructor call rewrites it for all instances.
	 */
	private static String URL;
	private FlowHottestPhotobase flowHottestPhotobase;
	private FlowHottestMessagebase flowHottestMessagebase;
	private DailyHottestPhotobase dailyHottestPhotobase;
	private DailyHottestMessagebase dailyHottestMessagebase;

	public GetHottestFlowPhoto(Context context, String userNum, Handler handler) {

		userNumber = userNum;
		myHandler = handler;
		flowHottestPhotobase = new FlowHottestPhotobase(context);
		flowHottestMessagebase = new FlowHottestMessagebase(context);
		dailyHottestPhotobase = new DailyHottestPhotobase(context);
		dailyHottestMessagebase = new DailyHottestMessagebase(context);
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;

	}

	public void run() {

		try {
			// The tables are emptied before any request, so a failure part way leaves them empty
			// or holding only the rows stored so far.
			flowHottestPhotobase.ClearTable();
			flowHottestMessagebase.ClearTable();
			dailyHottestPhotobase.ClearTable();
			dailyHottestMessagebase.ClearTable();
			
			for (int getType = 0; getType < 2; getType++) {

				SoapObject obj;
				if(getType==0)
					obj = connectWebServiceGetWeekly();
				else
					obj = connectWebServiceGetDaily();
				
				Object soapChilds = obj.getProperty(0);
				String tmp = soapChilds.toString();
				// The service returns a bare JSON array, which is wrapped as {"list":[...]} so
				// getJSONArray can read it.
				tmp = "{\"list\":" + tmp + "}";

				JSONObject demoJson = new JSONObject(tmp);
				JSONArray jsonList = demoJson.getJSONArray("list");
				int count = jsonList.length();
				for (int j = 0; j < count; j++) {
					JSONObject jsonObject = (JSONObject) jsonList.get(j);
					String pic_url = jsonObject.getString("PicUrl");
					String date = jsonObject.getString("SendDate");
					// Keeps the text between the first "(" and the first "-"; e.g.
					// "/Date(1400000000000-0000)/" gives "1400000000000". With no "-", substring
					// throws and the outer catch reports failure.
					String take_time = date.substring(date.indexOf("(") + 1,
							date.indexOf("-"));
					String pic_id = jsonObject.getString("ID");
					String z_num = jsonObject.getString("Praise");
					// PraiseState, Attention and UserName are optional and default to "0", "0" and
					// "" when absent.
					String praised = "0";
					if (jsonObject.has("PraiseState")) {
						praised = jsonObject.getString("PraiseState");
					}
					String followed = "0";
					if (jsonObject.has("Attention")) {
						followed = jsonObject.getString("Attention");
					}
					String message = jsonObject.getString("Messages");
					String sender = "";
					if (jsonObject.has("UserName")) {
						sender = jsonObject.getString("UserName");
					}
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
					// optInt and optString give 0 and "" when Moneys or Location is missing.
					htmp.put("Moneys", jsonObject.optInt("Moneys"));
					htmp.put("location", jsonObject.optString("Location"));
					if(getType==0)
						flowHottestPhotobase.InsertFlowItem(htmp);
					else
						dailyHottestPhotobase.InsertFlowItem(htmp);
					Logger.e("insert flow", pic_id + "  " + z_num + " " + sender);
					// Comments have their own catch, so a photo without MessageList is still kept;
					// a bad comment skips only that photo's remaining comments.
					try {
						JSONArray messObj = jsonObject
								.getJSONArray("MessageList");
						int mess_len = messObj.length();

						for (int i = 0; i < mess_len; i++) {
							JSONObject messItem = (JSONObject) messObj.get(i);
							String content = messItem.getString("Contents");
							String user_num = messItem.getString("UserNumber");
							String user_name = messItem.getString("UserName");
							String c_time = messItem.getString("MesgTime");
							// commend_date is cut the same way, to epoch millis; if it is not a
							// number, com_time keeps the current time.
							String commend_date = c_time.substring(
									c_time.indexOf("(") + 1, c_time.indexOf("-"));
							String is_vip = messItem.getString("IsVip");

							long com_time = System.currentTimeMillis();
							try {
								com_time = Long.parseLong(commend_date);
								Logger.e("commend_time", com_time + "");
							} catch (Exception e) {
							}

							// Only comments with IsVip "1" are stored, and the sender falls back
							// to the user number when the name is empty.
							if (is_vip.equals("1")) {
								HashMap<String, Object> mtmp = new HashMap<String, Object>();
								mtmp.put("message", content);
								mtmp.put("create_time", com_time + "");
								if (user_name != null && user_name.length() > 0)
									mtmp.put("sender", user_name);
								else
									mtmp.put("sender", user_num);
								if(getType==0)
									flowHottestMessagebase.InsertItem(mtmp, pic_id);
								else
									dailyHottestMessagebase.InsertItem(mtmp, pic_id);
							}
						}
					} catch (Exception e) {
					}

				}
			}

			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(true, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			msg.what = GET_FLOW_PHOTO_SUCCESS;
			myHandler.sendMessage(msg);

		} catch (Exception e) {
			// This bundle matches the success case, including a GetResponse built with true, so
			// receivers must rely on msg.what.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(true, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			msg.what = GET_FLOW_PHOTO_FAILED;
			myHandler.sendMessage(msg);
		}

	}
	private SoapObject connectWebServiceGetWeekly() {

		HashMap<String, Object> params = new HashMap<String, Object>();
		// Both requests send one "json" parameter holding only the user number; they differ just
		// in the method name.
		params.put("json", "{\"UserNumber\":\"" + userNumber + "\"}");
		return SendRequest.connectWebService(params, URL,
				METHOD_NAME_GET_WEEKLY_TOP);
	}

	private SoapObject connectWebServiceGetDaily() {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", "{\"UserNumber\":\"" + userNumber + "\"}");
		return SendRequest.connectWebService(params, URL,
				METHOD_NAME_GET_DAILY_TOP);
	}
}
