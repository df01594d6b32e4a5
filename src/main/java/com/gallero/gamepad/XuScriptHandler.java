package com.gallero.gamepad;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * SAX handler for the pair script: collects the text attribute of each element that has one, in
 * document order. Elements without it are skipped.
 */
public class XuScriptHandler extends DefaultHandler {
	private final String ATTR_TEXT = "text";
	private ArrayList<String> mResult = new ArrayList<String>();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		String text = attributes.getValue(ATTR_TEXT);
		if (text != null) {
			mResult.add(text);
		}
	}

	public ArrayList<String> getResult() {
		return mResult;
	}
}
