/*
 * Runs on its own thread to fetch a ranked list of users from the GetAwardTenList SOAP method,
 * keyed by the caller's user number, and copies it into the local FlowHottestUserbase table. run()
 * calls connectWebServiceGet and parses the first response property as a JSON array. It then
 * clears the table and inserts one row per entry. Last, it posts a message to the given Handler
 * whose what field is the success or failure code. Any exception, including a null SOAP result,
 * lands in the failure branch.
 */
package com.evriza.photoflow.http.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.db.FlowHottestUserbase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 *
 * @project PhotoFlow
 * @description 获得最热用户的线程
 *
 */
public class GetHottestUser extends Thread {
	//通用接口方法
	private static final String METHOD_NAME = "GetAwardTenList";
	/**
	 * Static and rewritten by every constructor, so all instances share the last value built from
	 * WebOperationAddress.
	 */
	private static String URL;
	//成功和失败的code码
	public static final int GET_HOTTEST_USER_SUCCESS = 0;
	public static final int GET_HOTTEST_USER_FAILED = 1;
	private String userNumber = "";
	private Handler myHandler;
	private FlowHottestUserbase flowHottestUserbase;

	public GetHottestUser(Context context, String userNum,Handler handler) {
		this.userNumber = userNum;
		this.myHandler = handler;
		this.flowHottestUserbase = new FlowHottestUserbase(context);
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
	}

	@Override
	public void run() {
		try {
			SoapObject obj = connectWebServiceGet();
			/* Get Json list begin */
			Object soapChilds = obj.getProperty(0);
			String tmp = soapChilds.toString();
			// The property text is a bare JSON array; wrapping it, e.g. [{...}] into
			// {"list":[{...}]}, lets JSONObject parse it and getJSONArray pull it back out.
			tmp = "{\"list\":" + tmp + "}";
			JSONObject demoJson = new JSONObject(tmp);
			JSONArray jsonList = demoJson.getJSONArray("list");
			/* Get Json list end */
			int count = jsonList.length();
			//清除所有数据
			this.flowHottestUserbase.ClearTable();
			Log.i("msg","GetAwardTenListcount:"+count);
			for (int j = 0; j < count; j++) {
				// The table is already cleared at this point, so a missing key (getString throws)
				// stops the loop with only the earlier rows stored and a failure message sent.
				JSONObject jsonObject = (JSONObject) jsonList.get(j);
				HashMap<String, Object> htmp = new HashMap<String, Object>();
				String columeName = "ranking";
				String columeValue = jsonObject.getString(columeName);
				htmp.put(columeName, columeValue);
				columeName = "UserName";
				columeValue = jsonObject.getString(columeName);
				htmp.put(columeName, columeValue);
				columeName = "UserNumber";
				columeValue = jsonObject.getString(columeName);
				htmp.put(columeName, columeValue);
				this.flowHottestUserbase.InsertItem(htmp);
			}
			/*
			 * send msg begin
			 */
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(true, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			msg.what = GET_HOTTEST_USER_SUCCESS;
			myHandler.sendMessage(msg);
			/*
			 * send msg end
			 */
		} catch (Exception e) {
			/*
			 * send msg begin
			 */
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(true, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			msg.what = GET_HOTTEST_USER_FAILED;
			myHandler.sendMessage(msg);
			/*
			 * send msg end
			 */
		}
	}

	/**
	 * Get the hottest users serialized as a json string
	 */
	private SoapObject connectWebServiceGet() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The user number is spliced into the JSON text as is and sent as the single SOAP property
		// named json.
		params.put("json", "{\"UserNumber\":\"" + userNumber + "\"}");
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
