/*
 * Uploads one local picture with its metadata to the FileUploadImage operation for a list of
 * receivers on a background thread, then reports the outcome to the caller's Handler. The
 * constructor reads the name and path from the pic_info map and joins the receivers' user numbers.
 * run encodes the file through PicNetUtil and calls connectWebService_check, whose result depends
 * only on whether the SOAP call returned an object.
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

import org.ksoap2.serialization.SoapObject;

public class UploadImage extends Thread{
	private String TAG = "picture_upload";
	private static final String METHOD_NAME = "FileUploadImage";
	private   static String URL;//读取的服务地址
	private String picName = "";
	private String picPath = "";
	private String machine_id = "";
	private String receiver_list = "";
	private String message_txt = "";
	private HashMap<String, Object>pic_info;
	private PicNetUtil picNetUtil;
	private Handler myHandler;


	public UploadImage(Context context,HashMap<String, Object> tmp,String ma_id ,ArrayList<HashMap<String, Object>> receiver,String mes,Handler handler){
		URL = WebOperationAddress.rootUrl+WebOperationAddress.uploadService;
		myHandler = handler;
		pic_info = tmp;
		picName = pic_info.get("pic_name").toString();
		picPath = pic_info.get("pic_path").toString();
		machine_id = ma_id;
		Logger.e("machine_id", ma_id);
		message_txt = mes;
		picNetUtil = new PicNetUtil(context);
		// receiver must hold at least one entry, since get(0) is read first. Numbers are joined
		// with semicolons, so entries "12", "34" and "56" become "12;34;56".
		receiver_list = receiver.get(0).get("user_number").toString();
		for(int i = 1; i < receiver.size(); i++){
			receiver_list += ";";
			receiver_list += receiver.get(i).get("user_number").toString();
		}
	}
	
    @Override
    public void run() {
    	try {
			// pic_info must hold an orientation entry; its value is used only here, to encode the
			// picture.
			String picString = picNetUtil.bitmapToString(picPath,pic_info.get("orientation").toString());
			if(picString != null){
				boolean isSussess  = connectWebService_check(picString);
				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				// The same fixed text goes with the result whether isSussess is true or false.
				GetResponse response = new  GetResponse(isSussess,"发送失败");
				b.putSerializable(AppConstants.SOAP_RESPONSE, response);
				msg.setData(b);
				myHandler.sendMessage(msg);
			}else{
				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				GetResponse response = new  GetResponse(false,"图片尺寸太大");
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
	
    
	private boolean connectWebService_check(String img) throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machine_id);
		params.put("ToUserNumber", receiver_list);
		params.put("Picname", picName);
		params.put("PicByte", img);
		params.put("Take_time", pic_info.get("create_time"));
		params.put("F_len", pic_info.get("focal_length"));
		params.put("Exposure", pic_info.get("exposure"));
		// Orientation is always sent as 0, whatever pic_info holds.
		params.put("Orientation", 0);
		params.put("Aperture", pic_info.get("aperture"));
		params.put("Camera", pic_info.get("camera"));
		params.put("Iso", pic_info.get("iso"));
		params.put("Message", message_txt);

		boolean success = false;
		// Success means only that a non-null SoapObject came back; its content is not checked.
		SoapObject soapObject = SendRequest.connectWebService(params,URL,METHOD_NAME);
		if (soapObject != null) {
			success = true;
		}
		return success;
	}
}
