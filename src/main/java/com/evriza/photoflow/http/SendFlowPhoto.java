/*
 * Uploads one photo with a text message to the SavePhoto operation on a background thread and
 * hands the server's reply string to the caller's Handler. Both constructors capture the sender,
 * file path, message and orientation, and the second also takes latitude and longitude from a map.
 * run first encodes the file through PicNetUtil.bitmapToString, then sends that encoding as
 * PicByte alongside a JSON string of the other fields.
 */
package com.evriza.photoflow.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.config.PicNetUtil;
import com.evriza.photoflow.http.api.GetResponse;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFlowPhoto extends Thread{
	private static final String METHOD_NAME = "SavePhoto";
	private   static String URL;
	private Handler myHandler;
	private PicNetUtil picNetUtil;
	private String picPath = "";
	private String userNumber = "";
	private String message_txt = "";
	private String orientation = "0";
	private String latitude = "";
	private String longitude = "";
	private ArrayList<HashMap<String, Object>> receiver = new ArrayList<HashMap<String, Object>>();

	public SendFlowPhoto(Context context,String userNum,String picPath,String mes,String orientation,Handler handler){
		URL = WebOperationAddress.rootUrl+WebOperationAddress.driftService;
		myHandler = handler;
		this.picPath = picPath;
		userNumber = userNum;
		message_txt = mes;
		this.orientation = orientation;
		picNetUtil = new PicNetUtil(context);
	}
	
	/**
	 * pic_info must hold an orientation entry, since toString is called on it; a missing longitude
	 * or latitude becomes the text "null" through string concatenation.
	 */
	public SendFlowPhoto(Context context,String userNum,String picPath,String mes,HashMap<String, Object>pic_info,Handler handler){
		URL = WebOperationAddress.rootUrl+WebOperationAddress.driftService;
		myHandler = handler;
		this.picPath = picPath;
		userNumber = userNum;
		message_txt = mes;
		orientation = pic_info.get("orientation").toString();
		longitude = pic_info.get("longitude")+"";
		latitude = pic_info.get("latitude")+"";
		picNetUtil = new PicNetUtil(context);
	}
	
    @Override
    public void run() {
    	try {
			String picString = picNetUtil.bitmapToString(picPath,orientation);
			// A null encoding skips the upload and posts a fixed text as the result instead of a
			// server reply. success is true in both branches, so the handler tells them apart by
			// result.
			if(picString != null){
				String result  = connectWebService_check(picString);
				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				GetResponse response = new  GetResponse();
				response.success = true;
				response.result = result;
				b.putSerializable(AppConstants.SOAP_RESPONSE, response);
				msg.setData(b);
				Logger.e("flow", response.result);
				myHandler.sendMessage(msg);
			}else{
				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				GetResponse response = new  GetResponse();
				response.success = true;
				response.result = "图片尺寸太大";
				b.putSerializable(AppConstants.SOAP_RESPONSE, response);
				msg.setData(b);
				myHandler.sendMessage(msg);
				//发送上传失败的消息
			}
		} catch (IOException e) {
			// An IOException is only printed, and the handler gets no message in that case.
			e.printStackTrace();
		}
    }
    
	private String connectWebService_check(String img) throws IOException {
		String jsonStr; 
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("UserNumber", userNumber);
			jsonObject.put("Messages", message_txt);
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
			jsonStr = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// The fallback string carries only UserNumber and Messages, without the coordinates.
			jsonStr = "{\"UserNumber\":\""+userNumber+"\","+
					  "\"Messages\":\""+message_txt+"\"}";
		}
		Logger.e("flow", jsonObject.toString());
        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("json",jsonStr);	
        params.put("PicByte",img);			
        // The picture travels as a separate PicByte parameter rather than inside the json text.
        return SendRequest.connectWebServiceReturnString(params,URL,METHOD_NAME).toString();
	}
}
