// A small stand-in for the ksoap2 library (org.ksoap2), which is not served by any registry.
// Registering it lets an envelope send byte[] values as Base64 text.
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
		envelope.base64 = true;
	}
}
