/*
 * Parses an XML stream with SAX, passing every parse event to the caller's DefaultHandler, which
 * holds the result. The stream is read fully into bytes first, logged verbatim, then parsed from
 * memory. Any exception is printed and swallowed, so after a failed parse the handler keeps
 * whatever it collected before the error and the caller gets no signal.
 */
package com.nornenex.account;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {

	public static void parse(DefaultHandler handler, InputStream is_xml) {
		try {
			byte[] bytes = NetworkUtil.readBytes(is_xml);
			Log.v("lxs.XMLHelper", "is_xml:" + new String(bytes));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);
			// 不解析外部实体
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			if (is_xml != null)
				xr.parse(new InputSource(new ByteArrayInputStream(bytes)));// 传入SAX输入源
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
