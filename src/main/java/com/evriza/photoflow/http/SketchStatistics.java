/*
 * Sends the given user number, with types set to 1, to the UpUserMode operation of the sketch
 * service on a background thread, and only logs the reply or any error.
 */
package com.evriza.photoflow.http;

import android.util.Log;

import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.io.IOException;
import java.util.HashMap;

public class SketchStatistics extends Thread {
	private static String URL;
	private static final String METHOD_NAME = "UpUserMode";
	private String bsq_number = "";//主用户的数字
	public SketchStatistics(String bsq_number) {
        URL = WebOperationAddress.rootUrl+WebOperationAddress.sketchService;
        this.bsq_number = bsq_number;		
	}
	
    @Override
    public void run() {
    	try {
			String result = connectWebService();
			Log.e("return",""+result);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
    
    /**
     * Logs the number before returning it.
     */
    public String getNumber(){
    	  Log.e("number1",bsq_number);
		return bsq_number;   	
    }
    
	private String connectWebService() throws IOException { 
		Log.i("msg", "UpUserMode");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The JSON is built by hand, so the number is inserted as it stands.
		params.put("json", "{\"UserNumber\":\""+bsq_number+"\",\"types\":\"1\"}");
		return  SendRequest.connectWebServiceReturnString(params,URL,METHOD_NAME);
	}  	
}
