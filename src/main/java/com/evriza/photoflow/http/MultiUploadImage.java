/*
 * Fire-and-forget upload of an encoded picture to FileUploadImage on the upload service, addressed
 * to several receivers at once. The constructor flattens the receiver list into one string, and
 * run() copies the camera details out of the picture map into flat SOAP parameters.
 */
package com.evriza.photoflow.http;

import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Background upload of an already encoded picture and its camera details to the receivers, sent
 * as UploadImage sends it. Nothing is reported; the outcome is only logged.
 */
public class MultiUploadImage extends Thread {
	private static final String METHOD_NAME = "FileUploadImage";
	private static String URL;
	private String machine_id;
	private HashMap<String, Object> pic_info;
	private String receiver_list;
	private String message_txt;
	private String imgStr;

	public MultiUploadImage(String ma_id, HashMap<String, Object> tmp,
			ArrayList<HashMap<String, Object>> receiver, String mes, String img) {
		URL = WebOperationAddress.rootUrl + WebOperationAddress.uploadService;
		machine_id = ma_id;
		pic_info = tmp;
		message_txt = mes;
		imgStr = img;
		// receiver must hold at least one entry, because the first is read unconditionally.
		// Entries are joined with ";", so "101" and "102" become "101;102".
		receiver_list = receiver.get(0).get("user_number").toString();
		for (int i = 1; i < receiver.size(); i++) {
			receiver_list += ";" + receiver.get(i).get("user_number").toString();
		}
	}

	@Override
	public void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machine_id);
		params.put("ToUserNumber", receiver_list);
		// Keys missing from pic_info are sent as null values. The map is read here in run(), not
		// in the constructor, so changes made to it before start() are sent.
		params.put("Picname", pic_info.get("pic_name"));
		params.put("PicByte", imgStr);
		params.put("Take_time", pic_info.get("create_time"));
		params.put("F_len", pic_info.get("focal_length"));
		params.put("Exposure", pic_info.get("exposure"));
		// Orientation is always sent as 0, whatever the picture map holds.
		params.put("Orientation", 0);
		params.put("Aperture", pic_info.get("aperture"));
		params.put("Camera", pic_info.get("camera"));
		params.put("Iso", pic_info.get("iso"));
		params.put("Message", message_txt);
		SoapObject soapObject = SendRequest.connectWebService(params, URL, METHOD_NAME);
		// Only whether a SOAP object came back is logged.
		Logger.e("multi_upload", (soapObject != null) + "");
	}
}
