/*
 * Sends a crash report text to the SaveNewError SOAP operation of the common service on a
 * background thread, tagged with ErrorType PhotoArt and the app's version name. It builds the
 * ksoap2 envelope itself rather than going through SendRequest. The reply is never read, and every
 * failure is only logged or printed.
 */
package com.evriza.photoflow.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evriza.photoflow.http.api.WebOperationAddress;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SendErrorReport extends Thread{
	private String NAMESPACE = "http://tempuri.org/";
	private String METHOD_NAME = "SaveNewError";//方法名
	private String URL ;//读取的服务地址
    private String message;
    private Context mContext;
	public SendErrorReport(Context context,String crashReport){
		this.mContext = context;
		this.message = crashReport;
		URL =  WebOperationAddress.rootUrl+WebOperationAddress.commonService;
	}
    @Override
    public void run() {
    		try {
				connectWebServiceGet();
			} catch (Exception e) {
				Log.e("demo", ""+e.getMessage());
			}
    }

    
	private void connectWebServiceGet() throws IOException {
		// Used when the package lookup fails.
		String versionName = "1.0.0";
		try {

			PackageInfo pi=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
		}
		

		SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
		rpc.addProperty("ErrorMessage", message);
		rpc.addProperty("ErrorType", "PhotoArt");
		rpc.addProperty("VersionNumber",versionName);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.implicitTypes = true;
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		(new MarshalBase64()).register(envelope);// 序列化
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(URL);
		transport.debug = true;
		try {
			Log.i("connectWebService", "connectWebService44");
			// The SOAPAction is the namespace followed by SaveNewError. Call failures are printed
			// here, so the catch in run only sees errors thrown before this point.
			transport.call(NAMESPACE+METHOD_NAME, envelope);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
