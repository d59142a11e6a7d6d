/*
 * Reads a version description XML into a map from tag name to trimmed text. Only the five known
 * fields are kept and all other tags are ignored.
 */
package com.evriza.photoflow.update;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 解析服务器上的版本文件
 */
public class ParseXmlUtils {
	private static final List<String> FIELDS = Arrays.asList("versionCode",
			"versionName", "description", "Url", "important");

	public static HashMap<String, String> parseXml(InputStream inStream) throws IOException {
		HashMap<String, String> info = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && FIELDS.contains(parser.getName())) {
					// nextText() reads a text-only element. If a field appears twice, its last
					// value wins.
					info.put(parser.getName(), parser.nextText().trim());
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse error is swallowed, so the fields read before it are still returned.
			e.printStackTrace();
		}
		inStream.close();
		return info;
	}
}
