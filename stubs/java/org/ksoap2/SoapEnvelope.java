// A small stand-in for the ksoap2 library (org.ksoap2), which is not served by any registry.
// It keeps only what this app uses: the SOAP 1.1 envelope and its body in and out.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	public Object bodyIn;
	public Object bodyOut;
	public String encodingStyle;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
