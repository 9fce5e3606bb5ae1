/*
 * SAX handler that collects property elements into a map keyed by their name attribute, with the
 * trimmed text content as the value. startElement records the name and turns on text capture,
 * characters appends text to the value, and endElement stores the pair and clears both buffers.
 * Element names match case-insensitively, and a repeated name overwrites the earlier value.
 */
package com.mellebex.android.boxit2;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class PropertiesHandler extends DefaultHandler  {
	private StringBuffer nameBuffer, valueBuffer;
	private boolean inProperty;
	private Map properties;
	
	public PropertiesHandler() {
		inProperty = false;
		nameBuffer = new StringBuffer();
		valueBuffer = new StringBuffer();
		properties = new HashMap();
	}
	
	public final Map getProperties() {
		return properties;
	}
	
	@SuppressWarnings("unchecked")
	public final void characters(char[] ch, int start, int length) {
		if (inProperty) {
			valueBuffer.append(ch, start, length);
		}
	}
	
	public final void endDocument() {
		
	}
	
	@SuppressWarnings("unchecked")
	public final void endElement(String namespaceURI, String localName, String qName) {
		if (qName.equalsIgnoreCase("property")) {
			inProperty = false;
			properties.put(new String(nameBuffer.toString()), new String(valueBuffer.toString().trim()));
			nameBuffer.delete(0, nameBuffer.length());
			valueBuffer.delete(0, valueBuffer.length());
		}
	}
	
	public final void startDocument() {
		
	}
	
	@SuppressWarnings("unchecked")
	public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		if (qName.equalsIgnoreCase("property")) {
			// A missing name attribute makes getValue return null, which StringBuffer appends as
			// the text "null".
			nameBuffer.append(atts.getValue("name"));
			inProperty = true;
		}
	}
}
