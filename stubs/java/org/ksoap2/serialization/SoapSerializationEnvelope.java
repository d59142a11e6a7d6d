// A small stand-in for the ksoap2 library (org.ksoap2), which is not served by any registry.
// Writes the outgoing SoapObject in the .NET form (<Method xmlns="namespace"> with one child element
// per parameter, no type attributes) and reads <MethodResponse><MethodResult> back into bodyIn.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * dotNet and implicitTypes are never read here, and write always uses the .NET form without
	 * type attributes, where ksoap2 adds xsi:type attributes unless implicitTypes is set.
	 */
	public boolean dotNet;
	public boolean implicitTypes;
	boolean base64;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The result of the call (property 0 of bodyIn), or null when the response has none. */
	public Object getResponse() {
		SoapObject in = (SoapObject) bodyIn;
		return in == null || in.getPropertyCount() == 0 ? null : in.getProperty(0);
	}

	public String write() {
		SoapObject out = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append('"');
		if (encodingStyle != null) {
			xml.append(" soap:encodingStyle=\"").append(escape(encodingStyle)).append('"');
		}
		xml.append("><soap:Body><").append(out.name).append(" xmlns=\"").append(escape(out.namespace)).append("\">");
		for (int i = 0; i < out.names.size(); i++) {
			Object value = out.values.get(i);
			String text;
			if (value instanceof byte[]) {
				if (!base64) {
					throw new RuntimeException("Cannot serialize byte[] without MarshalBase64");
				}
				text = Base64.getEncoder().encodeToString((byte[]) value);
			} else {
				text = value == null ? "" : value.toString();
			}
			String name = out.names.get(i);
			xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
		}
		xml.append("</").append(out.name).append("></soap:Body></soap:Envelope>");
		return xml.toString();
	}

	/** Reads a response; a SOAP fault or a text that is not XML throws IOException. */
	public void parse(byte[] response) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response));
		} catch (Exception e) {
			throw new IOException("Bad SOAP response: " + e.getMessage(), e);
		}
		NodeList faults = doc.getElementsByTagNameNS(ENV, "Fault");
		if (faults.getLength() > 0) {
			throw new IOException("SOAP fault: " + faults.item(0).getTextContent().trim());
		}
		String method = ((SoapObject) bodyOut).name;
		SoapObject in = new SoapObject(((SoapObject) bodyOut).namespace, method + "Response");
		NodeList responses = doc.getElementsByTagNameNS("*", method + "Response");
		if (responses.getLength() > 0) {
			NodeList results = ((Element) responses.item(0)).getElementsByTagNameNS("*", method + "Result");
			if (results.getLength() > 0) {
				// The result is kept as a plain String, where ksoap2 gives a SoapPrimitive.
				in.addProperty(method + "Result", results.item(0).getTextContent());
			}
		}
		bodyIn = in;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\r", "&#13;");
	}
}
