/*
 * Maps SAX element starts named left, right, up, down, enter, menu or back, matched without regard
 * to case, onto the same-named method of the XuGameRemoteControlCallback given at construction,
 * passing the element's text attribute. Other elements, end tags and character data cause nothing,
 * and a null callback turns the whole parse into a no-op.
 */
package com.gallero.main;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XuGameRemoteControlHandler extends DefaultHandler {
	private final String TAG = "XuGameRemoteControlHandler";
	private final String TAG_LEFT = "left";
	private final String TAG_RIGHT = "right";
	private final String TAG_UP = "up";
	private final String TAG_DOWN = "down";
	private final String TAG_ENTER = "enter";
	private final String TAG_BACK = "back";
	private final String TAG_MENU = "menu";
	private final String ATTR_TEXT = "text";
	
	private XuGameRemoteControlCallback mCallback;
	
	public XuGameRemoteControlHandler(XuGameRemoteControlCallback callback) {
		mCallback = callback;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (mCallback != null) {
			String tag = null;
			// An empty localName means the parser is not namespace-aware, so the qualified name
			// stands in; <Menu text="Options"> thus reaches onMenu("Options").
			if (localName.length() != 0) {
				tag = localName;
			} else {
				tag = qName;
			}
			// At most one callback runs per element, and an element lacking the text attribute
			// passes null.
			if (tag.equalsIgnoreCase(TAG_LEFT)) {
				mCallback.onLeft(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_RIGHT)) {
				mCallback.onRight(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_UP)) {
				mCallback.onUp(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_DOWN)) {
				mCallback.onDown(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_ENTER)) {
				mCallback.onEnter(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_MENU)) {
				mCallback.onMenu(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_BACK)) {
				mCallback.onBack(attributes.getValue(ATTR_TEXT));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
	}

}
