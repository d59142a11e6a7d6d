/*
 * Builds a SOAP 1.1 request in the NAMESPACE namespace from a map of named parameters and posts it
 * with ksoap2's HttpTransportSE. connectWebService sends SavePhoto and FileUploadImage down the
 * image path, which adds a timeout and the SOAP encoding style, and every other method down the
 * plain path. connectWebServiceReturnString returns the response as text. Every path catches
 * exceptions and answers null, so callers must treat null as failure.
 */
package com.evriza.photoflow.http.api;

import android.util.Log;

import com.evriza.photoflow.config.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 
 * @project PhotoFlow
 * @description 用于向服务器端发起请求
 * 
 */
public class SendRequest {
	private static final String NAMESPACE = "http://tempuri.org/";

	private static SoapObject sendRequest(SoapObject rpc, String URL,
			String METHOD_NAME) {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// Sets a process-wide system property, so HTTP connection reuse is turned off for every
		// later connection in the app, not just this one.
		System.setProperty("http.keepAlive", "false");
		envelope.bodyOut = rpc;
		// dotNet makes ksoap2 write parameters in the form a .NET ASMX service expects;
		// MarshalBase64 lets byte[] values be sent as base64.
		envelope.dotNet = true;
		new MarshalBase64().register(envelope);
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(URL);
		transport.debug = true;
		SoapObject result = null;
		try {
			Log.i("connectWebService", "connectWebService11");
			// The SOAPAction is NAMESPACE followed by the method name, for example NAMESPACE +
			// "GetAwardTenList".
			transport.call(NAMESPACE + METHOD_NAME, envelope);
			if (envelope.getResponse() != null) {
				// The whole body object is returned, not just the first response value, so callers
				// pick out children with getProperty.
				result = (SoapObject) envelope.bodyIn;
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String sendRequestReturnString(SoapObject rpc, String URL,
			String METHOD_NAME) {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		System.setProperty("http.keepAlive", "false");
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		new MarshalBase64().register(envelope);
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(URL);
		transport.debug = true;
		String result = null;
		try {
			Log.i("connectWebService", "connectWebService22");
			transport.call(NAMESPACE + METHOD_NAME, envelope);
			// Returns the toString of the first response value, or null if there was none or the
			// call threw.
			Object object = envelope.getResponse();
			if (object != null) {
				result = object.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static SoapObject sendRequestWithImg(SoapObject rpc, String URL,
			String METHOD_NAME) {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		System.setProperty("http.keepAlive", "false");
		envelope.implicitTypes = true;
		envelope.setOutputSoapObject(rpc);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		// The second argument is the timeout in milliseconds, 15 seconds here; the other paths use
		// the transport default.
		HttpTransportSE httpTranstation = new HttpTransportSE(URL, 15000);
		httpTranstation.debug = true;
		SoapObject result = null;
		try {
			Log.i("connectWebService", "connectWebService33");
			httpTranstation.call(NAMESPACE + METHOD_NAME, envelope);
			if (envelope.getResponse() != null) {
				result = (SoapObject) envelope.bodyIn;
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("result_fail", e.getMessage() + " : " + e.getStackTrace()
					+ " ");
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return null;
	}

	public static SoapObject connectWebService(HashMap<String, Object> params,
			String URL, String METHOD_NAME) {
		SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
		// Properties are added in HashMap iteration order, which is unspecified, so the SOAP body
		// may list parameters in any order.
		for (Iterator<Entry<String, Object>> iterator = params.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<String, Object> entry = iterator.next();
			String key = entry.getKey();
			Object val = entry.getValue();
			rpc.addProperty(key, val);
		}
		// Method names are matched exactly and case-sensitively.
		if (METHOD_NAME.equals("SavePhoto")
				|| METHOD_NAME.equals("FileUploadImage")) {
			return sendRequestWithImg(rpc, URL, METHOD_NAME);
		} else {
			return sendRequest(rpc, URL, METHOD_NAME);
		}
	}

	public static String connectWebServiceReturnString(
			HashMap<String, Object> params, String URL, String METHOD_NAME) {
		SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
		for (Iterator<Entry<String, Object>> iterator = params.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<String, Object> entry = iterator.next();
			String key = entry.getKey();
			Object val = entry.getValue();
			rpc.addProperty(key, val);
		}
		return sendRequestReturnString(rpc, URL, METHOD_NAME);
	}

}
