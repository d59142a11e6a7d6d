// A small stand-in for the ksoap2 library (org.ksoap2), which is not served by any registry.
// Posts an envelope as a SOAP 1.1 request over HttpURLConnection and reads the answer into it.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private final String url;
	private final int timeout;
	/** Set by the app; this stand-in keeps no dumps. */
	public boolean debug;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
		String request = soapEnvelope.write();
		byte[] data = request.getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// A null soapAction is sent here as null in quotes, where ksoap2 sends an empty quoted
		// action.
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
		int status = conn.getResponseCode();
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		byte[] response = in == null ? new byte[0] : in.readAllBytes();
		conn.disconnect();
		if (status >= 400) {
			throw new IOException("HTTP " + status + " from " + url + ": " + new String(response, "UTF-8"));
		}
		soapEnvelope.parse(response);
	}
}
