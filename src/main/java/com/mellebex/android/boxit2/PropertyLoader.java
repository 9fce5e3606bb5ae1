/*
 * Parses an XML asset with SAX through a PropertiesHandler and merges the resulting key/value
 * pairs into one Hashtable, which getProperty reads as strings. Loading several files adds their
 * keys, and a later file replaces duplicate keys. Any failure to open or parse is printed.
 */
package com.mellebex.android.boxit2;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class PropertyLoader {
	private Hashtable properties;
	private GameView owner;

	public PropertyLoader(GameView gameView) {
		owner = gameView;
		properties = new Hashtable();
	}

	public final void load(String fileName) {
		InputStream in = null;
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			PropertiesHandler handler = new PropertiesHandler();
			reader.setContentHandler(handler);
			in = owner.openAsset(fileName);
			reader.parse(new InputSource(in));
			// The merge runs only after a parse succeeds, so a failed file adds nothing.
			properties.putAll(handler.getProperties());
		} catch (Exception exception) {
			System.out.println("Exception: " + exception.toString());
		} finally {
			try {
				in.close();
			} catch (Exception exception) {
			}
		}
	}

	public final String getProperty(String key) {
		return properties != null ? (String) properties.get(key) : null;
	}
}
