/*
 * Turns a SAX parse into callback calls. Each element whose name matches one of thirteen fixed
 * names, ignoring case, runs the matching method of the XuGameControlCallback given at
 * construction, passing the element's text attribute. The callback is the only state, and a null
 * callback lets the parse run with nothing dispatched. Elements with other names, closing tags and
 * character data are ignored, so nesting has no effect and a repeated element fires again each
 * time.
 */
package com.gallero.main;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XuGameControlHandler extends DefaultHandler {
	private final String TAG = "XuGameControlHandler";
	private final String TAG_L1 = "l1";
	private final String TAG_L2 = "l2";
	private final String TAG_R1 = "r1";
	private final String TAG_R2 = "r2";
	private final String TAG_FOUR = "four";
	private final String TAG_A = "a";
	private final String TAG_B = "b";
	private final String TAG_X = "x";
	private final String TAG_Y = "y";
	private final String TAG_START = "start";
	private final String TAG_SELECT = "select";
	private final String TAG_LTHUMB = "lthumb";
	private final String TAG_RTHUMB = "rthumb";
	private final String ATTR_TEXT = "text";
	
	/**
	 * Receives every dispatch; if null, startElement does nothing.
	 */
	private XuGameControlCallback mCallback;
	
	public XuGameControlHandler(XuGameControlCallback callback) {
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
			// A parser without namespace support passes an empty localName and the raw name in
			// qName, so qName is used then; either way the match below sees the element's name.
			if (localName.length() != 0) {
				tag = localName;
			} else {
				tag = qName;
			}
			// Only the first matching branch fires: <L1 text="Jump"/> matches "l1" and calls
			// onL1("Jump"), while an element with no text attribute passes null, as
			// Attributes.getValue returns null for absent names.
			if (tag.equalsIgnoreCase(TAG_A)) {
				mCallback.onA(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_B)) {
				mCallback.onB(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_X)) {
				mCallback.onX(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_Y)) {
				mCallback.onY(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_L1)) {
				mCallback.onL1(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_L2)) {
				mCallback.onL2(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_R1)) {
				mCallback.onR1(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_R2)) {
				mCallback.onR2(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_FOUR)) {
				mCallback.onFour(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_RTHUMB)) {
				mCallback.onRthumb(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_LTHUMB)) {
				mCallback.onLthumb(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_SELECT)) {
				mCallback.onSelect(attributes.getValue(ATTR_TEXT));
			} else if (tag.equalsIgnoreCase(TAG_START)) {
				mCallback.onStart(attributes.getValue(ATTR_TEXT));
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
