/*
 * Fetches one page of another user's photos from the web service on a background thread, stores
 * each photo and its VIP comments in two local tables, and reports the outcome to the caller's
 * Handler. The constructor fixes the query (viewer number, owner number, page size and index) and
 * opens both tables. run calls connectWebServiceGet, splits the reply into a photo array and a
 * count object, and writes rows in reply order before posting one message. An exception anywhere
 * outside the per-photo comment block ends in a single message with get_success false.
 */
package com.evriza.photoflow.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.db.FlowSbMessagebase;
import com.evriza.photoflow.db.FlowSbPhotobase;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetSbFlowList extends Thread{
	private static final String METHOD_NAME = "GetMyPictureList";
	/**
	 * Static, so all instances share it; each constructor call reassigns it from
	 * WebOperationAddress.
	 */
	private   static String URL;
	private FlowSbPhotobase flowSbPhotobase;
	private FlowSbMessagebase flowSbMessagebase;
	private String userNumber = "";
	private String userName = "";
	private String myNumber = "";
	/**
	 * Page size sent as pageSize; the constructor keeps 10 when pageNumber is zero or negative.
	 */
	private int PAGE = 10;
	private int pageIndex = 0; 
	private Handler myHandler;
	public GetSbFlowList(Context context,String userNum,String userName,String myNumber,int pageNumber,int pageIndex,Handler handler){
		this.userNumber = userNum;
		this.userName = userName;
		this.myNumber = myNumber;
		if(pageNumber > 0)
			this.PAGE = pageNumber;
		this.pageIndex = pageIndex;
		this.myHandler = handler;
		flowSbPhotobase = new FlowSbPhotobase(context); 
		flowSbMessagebase = new FlowSbMessagebase(context);
		URL = WebOperationAddress.rootUrl+WebOperationAddress.driftService;
	}
	
    @Override
    public void run() {
    	try {
			SoapObject obj = connectWebServiceGet();
			Object soapChilds = obj.getProperty(0);
			String result = soapChilds.toString();
			// The reply is two JSON arrays joined by "],[". For "[{a}],[{"count":5}]" the
			// separator sits at index 4, so picListStr is "[{a}]", and countStr drops the
			// separator and the final bracket, giving {"count":5}. Without the separator the
			// parsing below throws and the failure message is sent.
			String picListStr = result.substring(0,result.indexOf("],[")+1);
			String countStr = result.substring(result.indexOf("],[")+3,result.length()-1);
			JSONObject countJson = new JSONObject(countStr);
			int total_len = countJson.getInt("count");
			// Wraps the bare array in an object so it can be read through getJSONArray.
			String tmp = "{\"list\":"+picListStr+"}";
			JSONObject demoJson = new JSONObject(tmp);
			JSONArray jsonList = demoJson.getJSONArray("list");
			int count = jsonList.length();
			for(int j = 0; j< count; j++){
				JSONObject jsonObject = (JSONObject)jsonList.get(j); 

				String pic_url = jsonObject.getString("PicUrl");
				String date = jsonObject.getString("SendDate");//(1376911538000-0700)/
				// Keeps the digits between "(" and the first "-", so "(1234-0700)" gives "1234". A
				// value with no "-" makes substring throw, which sends the whole page into the
				// failure branch.
				String take_time = date.substring(date.indexOf("(")+1, date.indexOf("-"));
				String pic_id = jsonObject.getString("ID");
				String z_num = jsonObject.getString("Praise");
				String money;
				if(jsonObject.has("Moneys")){
					money = jsonObject.getString("Moneys");
				}else{
					money = "0";
				}
				String location;
				if(jsonObject.has("Location")){
					location = jsonObject.getString("Location");
				}else{
					location = "";
				}
				String praised = "0";
				if(jsonObject.has("PraiseState")){
					//0表示没有点过赞
					praised = jsonObject.getString("PraiseState");
				} 
				String followed = "0";
				if(jsonObject.has("Attention")){
					followed = jsonObject.getString("Attention");
				}
				String message = jsonObject.getString("Messages");
				// The sender name is the one passed to the constructor, not a field of the reply.
				String sender = userName;
				String sender_number = jsonObject.getString("UserNumber");
				HashMap<String, String> htmp = new HashMap<String, String>();
				htmp.put("pic_id", pic_id);
				htmp.put("pic_url", pic_url);
				htmp.put("take_time",take_time);
				htmp.put("z_num", z_num);
				htmp.put("praised", praised);
				htmp.put("followed", followed);
				htmp.put("message", message);
				htmp.put("sender", sender);
				htmp.put("sender_number", sender_number);
				htmp.put("Moneys", money);
				htmp.put("location", location);
				// Rows are written as each photo is parsed, so a later failure leaves the earlier
				// photos of the page already stored.
				flowSbPhotobase.InsertFlowItem(htmp);
				//获取评论项
				try{
					JSONArray messObj = jsonObject.getJSONArray("MessageList");
					// Old comments for this photo are cleared before the new ones are inserted; if
					// a later item throws, only the comments before it remain.
					flowSbMessagebase.ClearTable(pic_id);
					int mess_len = messObj.length();
					for(int i = 0; i < mess_len; i++){
						JSONObject messItem = (JSONObject)messObj.get(i);
						String content = messItem.getString("Contents");
						String user_num = messItem.getString("UserNumber");
						String user_name = messItem.getString("UserName");
						String c_time = messItem.getString("MesgTime");
						String commend_date = c_time.substring(c_time.indexOf("(")+1, c_time.indexOf("-"));
						String is_vip = messItem.getString("IsVip");
						// commend_date is epoch millis; if it is not a number, the comment keeps
						// the current time.
						long com_time = System.currentTimeMillis();
						try{
							com_time = Long.parseLong(commend_date);
		
							Logger.e("commend_time",com_time+"");
						}catch(Exception e){
							
						}
						// Only comments whose IsVip is "1" are stored, and the sender falls back
						// to the user number when the name is empty.
						if(is_vip.equals("1")){
							HashMap<String, Object> mtmp = new HashMap<String, Object> ();
							mtmp.put("message", content);
							mtmp.put("create_time", com_time+"");
							if(user_name != null && user_name.length()>0){
								mtmp.put("sender", user_name);
							}else{
								mtmp.put("sender", user_num);
							}					
							flowSbMessagebase.InsertItem(mtmp,pic_id);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// index is the number of photos in this page and total_length is the count the server
			// reported.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("get_success", true);
			b.putInt("index", count);
			b.putInt("total_length", total_len);
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			// Same keys as the success message, with both numbers set to zero.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("get_success", false);
			b.putInt("index", 0);
			b.putInt("total_length", 0);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
    }
    
	/**
	 * Puts the viewer in UserNumber and the owner in ToUserNumber, then calls GetMyPictureList
	 * through SendRequest with the text as the single json parameter.
	 */
	private SoapObject connectWebServiceGet(){
		String jsonStr;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("UserNumber", myNumber);
			jsonObject.put("ToUserNumber", userNumber);
			jsonObject.put("pageSize", PAGE);
			jsonObject.put("pageIndex", pageIndex);
			jsonStr = jsonObject.toString();

		} catch (JSONException e) {
			e.printStackTrace();
			jsonStr = "{\"UserNumber\":\""+myNumber+"\","+
					  "\"ToUserNumber\":\""+userNumber+"\","+
					  "\",\"pageSize\":\""+PAGE+"\","+
					  "\"pageIndex\":\""+pageIndex+"\"}";
			
		}
        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("json",jsonStr);	
        return  SendRequest.connectWebService(params,URL,METHOD_NAME);
	}
	
}
