/*
 * Loads and saves gamepad mappings as an XML file, xu_gamepad_maps.xml, with one gamepad element
 * per pad under a gamepads root. parser reads the file into XuGamepad objects through the SAX
 * handler. When local config is on, it reads the app-private file first and then appends external
 * entries that have no matching pad and serial. serialize calls parser, replaces or appends the
 * given pad, and rewrites the whole file. Map slots are stored as attributes named after
 * XuKeyType, XuM2KeyType and XuMotionType constants, so a slot and its attribute are linked by the
 * constant's ordinal.
 */
package com.gallero.gamepad;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Xml;

import com.gallero.util.XuDebug;
import com.gallero.util.XuUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class XuSaxGamePadParser {
	private final String TAG = "XuSaxGamePadParser";
	
	private final String TAG_MAIN = "gamepads";
	private final String TAG_GAMEPAD = "gamepad";
	
	private final String ATTR_NAME = "name";
	private final String ATTR_SERIAL = "serial";
	private final String ATTR_DESCRIPT = "descriptor";
	private final String ATTR_PRODUCT_ID = "xu_product_id_";
	private final String ATTR_SOURCE = "xu_source_";
	
	private final String mDir = "/xu_gamepad/";
	private final String mSaveFileName = "xu_gamepad_maps.xml";
	
	private Context mContext;	
	/**
	 * mGamePads holds the last parse of the external file, mLocalGamePads holds the local file
	 * plus merged entries, and mSaveGamePads points at whichever of the two serialize writes out.
	 */
	private ArrayList<XuGamepad> mGamePads, mLocalGamePads, mSaveGamePads;
	
	// Resolves every external entity to empty content so the parsed file cannot pull in outside data
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};
	
	/**
	 * mLocalGamePads is created only when local config is on, and the code here reads it only
	 * under that same check.
	 */
	public XuSaxGamePadParser(Context context) {
		mContext = context;
		mGamePads = new ArrayList<XuGamepad>();
		if (XuUtil.isUseLocalConfig(mContext))
			mLocalGamePads = new ArrayList<XuGamepad>();
	}

	/**
	 * Only logs whether the external-or-fallback file exists; it changes nothing.
	 */
	public void text() {
		File file = getFile();
		if (file.exists())  
			XuDebug.debug(TAG, "file exit");
		else 
			XuDebug.debug(TAG, "file not exit");
	}	
	
	public void serialize(XuGamepad xuGamepad) {
		// Re-reading first means the file is rewritten from what is on disk plus this pad, not
		// from a list held since an earlier call.
		parser();
		if (XuUtil.isUseLocalConfig(mContext)) 
			mSaveGamePads = mLocalGamePads;
		else 
			mSaveGamePads = mGamePads;
			
		boolean isFind = false;
		for (XuGamepad gamepad : mSaveGamePads) {
			// A pad matches when equalsM holds and the serials are equal; the match is removed and
			// the new pad appended, so saving B' into [A, B, C] gives [A, C, B']. Removing inside
			// the for-each works only because break follows at once; without it the next iteration
			// would throw ConcurrentModificationException.
			if (gamepad.equalsM(xuGamepad) && (gamepad.getSerial() == xuGamepad.getSerial())) {
				XuDebug.debug(TAG, "find");
				isFind = true;
				mSaveGamePads.remove(gamepad);	
				mSaveGamePads.add(xuGamepad);
				break;
			}
		}		
		if (!isFind)
			mSaveGamePads.add(xuGamepad);
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", TAG_MAIN);	

			for (XuGamepad gamepad : mSaveGamePads) {
				serializer.startTag("", TAG_GAMEPAD);
				// Attributes are written in this order: name, xu_source_0 and up, descriptor,
				// xu_product_id_0 and up, serial, then one attribute per map slot.
				serializer.attribute("", ATTR_NAME, "" + gamepad.getName());
				
				if (gamepad.getSources() != null && gamepad.getSources().size() != 0) {
					for (int i = 0; i < gamepad.getSources().size(); i++)
						serializer.attribute("", ATTR_SOURCE + i, "" + gamepad.getSources().get(i));
				}
				
				// The descriptor is written only on releases newer than ICE_CREAM_SANDWICH_MR1;
				// product IDs are written only on releases newer than JELLY_BEAN_MR2 and only when
				// the list is non-empty.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					serializer.attribute("", ATTR_DESCRIPT, gamepad.getDescriptor());
				
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && gamepad.getProductIDs() != null && gamepad.getProductIDs().size() != 0) {
					for (int i = 0; i < gamepad.getProductIDs().size(); i++)
						serializer.attribute("", ATTR_PRODUCT_ID + i, "" + gamepad.getProductIDs().get(i));
				}
				
				serializer.attribute("", ATTR_SERIAL, "" + gamepad.getSerial());
				
				// Slot i is written under the name of constant i, so each map array must have no
				// more entries than its enum has constants, or values()[i] throws.
				for (int i = 0; i < gamepad.pXuKeyMap.length; i++) 
					serializer.attribute("", XuKeyType.values()[i].toString(), "" + gamepad.pXuKeyMap[i]);
				for (int i = 0; i < gamepad.pXuM2KMap.length; i++)
					serializer.attribute("", XuM2KeyType.values()[i].toString(), ""+ gamepad.pXuM2KMap[i]);
				for (int i = 0; i < gamepad.pXuMotionMap.length; i++)
					serializer.attribute("", XuMotionType.values()[i].toString(), ""+ gamepad.pXuMotionMap[i]);	
								
				serializer.endTag("", TAG_GAMEPAD);				
			}	
			
			serializer.endTag("", TAG_MAIN);
			serializer.endDocument();
			
			FileOutputStream out = null;
			try {
				// The whole XML is built in memory before this point, so a serializer exception
				// means the file is not opened at all.
				if (XuUtil.isUseLocalConfig(mContext))
					out = new FileOutputStream(getLocalFile());			
				else 
					out = new FileOutputStream(getFile());
				out.write(writer.toString().getBytes());
				out.flush();
				writer.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// An IOException thrown by close is not caught here and goes to the outer
				// IOException catch.
				if (out != null)
					out.close();
			}
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * In local mode, local [A/1] merged with external [A/1, B/2] gives [A/1, B/2], and the local A
	 * is kept. In external mode, a missing file returns null.
	 */
	public ArrayList<XuGamepad> parser() {
		if (XuUtil.isUseLocalConfig(mContext)) {
			// local
			parserLocal();
			parserExternal();
			// If the external file is missing, this loop walks the mGamePads left from an earlier
			// parse or the constructor. When storage is not mounted, both files are the same path,
			// so every entry matches and nothing is added.
			for (XuGamepad gamepadE : mGamePads) {
				boolean isFind = false;
				for (XuGamepad gamepadL : mLocalGamePads) {
					if (gamepadE.equalsM(gamepadL) && (gamepadE.getSerial() == gamepadL.getSerial())) {
						isFind = true;
						break;
					}
				}		
				if (!isFind)
					mLocalGamePads.add(gamepadE);
			}
			return mLocalGamePads;
		} else {
			// external
			return parserExternal();
		}
	}
	
	private ArrayList<XuGamepad> parserExternal() {
		File file = getFile();
		// A missing file returns null and leaves mGamePads as it was.
		if (!file.exists())	return null;
		XuGamepadHandler gamepadHandler = new XuGamepadHandler();
		try (InputStream in = new FileInputStream(file)) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xreader = sp.getXMLReader();
			xreader.setContentHandler(gamepadHandler);
			xreader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			
			xreader.parse(new InputSource(in));
			// The list is replaced after a full parse. A parse error keeps the entries read before
			// it, so a damaged file loses only what follows the damage; other errors leave the
			// previous list in place.
			mGamePads = gamepadHandler.getResult();
		} catch (IOException e) {			
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
			mGamePads = gamepadHandler.getResult();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return mGamePads;
	}
	
	private ArrayList<XuGamepad> parserLocal() {
		File file = getLocalFile();
		// Works the same way as parserExternal, but on the app-private file and mLocalGamePads; a
		// missing file returns null and keeps the current list.
		if (!file.exists())	return null;
		XuGamepadHandler gamepadHandler = new XuGamepadHandler();
		try (InputStream in = new FileInputStream(file)) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xreader = sp.getXMLReader();
			xreader.setContentHandler(gamepadHandler);
			xreader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			
			xreader.parse(new InputSource(in));
			mLocalGamePads = gamepadHandler.getResult();
		} catch (IOException e) {			
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
			mLocalGamePads = gamepadHandler.getResult();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return mLocalGamePads;
	}	
	
	public File getLocalFile() {
		String currentDir = mContext.getFilesDir().toString() + mDir;
		File file = new File(currentDir);
		// mkdir creates only the last directory level; a false result because the folder already
		// exists is ignored.
		file.mkdir();

		file = new File(currentDir + mSaveFileName);
		return file;
	}	
	
	public File getFile() {
		File file;	
		String currentDir;
		// External storage is used only while it is mounted; otherwise the path equals
		// getLocalFile's, and both modes read and write one file.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			currentDir = Environment.getExternalStorageDirectory().toString() + mDir;
			file = new File(currentDir);
			file.mkdir();
			file = new File(currentDir + mSaveFileName);
		} else {		
			currentDir = mContext.getFilesDir().toString() + mDir;
			file = new File(currentDir);
			file.mkdir();
			file = new File(currentDir + mSaveFileName);
		}
		
		return file;
	}

	/**
	 * Builds one XuGamepad per gamepad element, in document order; the gamepads root and any other
	 * element add nothing.
	 */
	private class XuGamepadHandler extends DefaultHandler {

		private ArrayList<XuGamepad> mArrayList = new ArrayList<XuGamepad>();

		public XuGamepadHandler() {
		}

		public ArrayList<XuGamepad> getResult() {
			return mArrayList;
		}

		public void startDocument() throws SAXException {
			super.startDocument();
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			// localName can be empty when the parser does not report namespaces, so qName is used
			// instead; the tag match ignores case.
			localName = localName.length() != 0 ? localName : qName;
			if (localName.equalsIgnoreCase(TAG_GAMEPAD)) {
				XuGamepad xuGamepad = new XuGamepad(true);
				Vector<Integer> mSource = null;
				Vector<Integer> mProductID = null;
				for (int i = 0; i < atts.getLength(); i++) {
					
					try {
						// Exact names and the source and product prefixes are checked before the enum
						// prefixes. Any remaining name must be a XuKeyType constant, or valueOf
						// throws and the attribute is skipped.
						if (atts.getLocalName(i).equals(ATTR_NAME))
							xuGamepad.setName(atts.getValue(i));
						else if (atts.getLocalName(i).equals(ATTR_SERIAL))
							xuGamepad.setSerial(Integer.parseInt(atts.getValue(i)));
						else if (atts.getLocalName(i).equals(ATTR_DESCRIPT))
							xuGamepad.setDescriptor(atts.getValue(i));
						else if (atts.getLocalName(i).startsWith(ATTR_SOURCE)) {
							// Source and product-ID values are appended in the order the parser
							// reports them; the index in the name is never read, so a lone
							// xu_source_5 becomes the first entry.
							if (mSource == null)
								mSource = new Vector<Integer>();
							mSource.add(Integer.parseInt(atts.getValue(i)));
						} else if (atts.getLocalName(i).startsWith(ATTR_PRODUCT_ID)) {
							if (mProductID == null)
								mProductID = new Vector<Integer>();
							mProductID.add(Integer.parseInt(atts.getValue(i)));
						} else if (atts.getLocalName(i).startsWith("AXIS_"))
							xuGamepad.pXuMotionMap[XuMotionType.valueOf(atts.getLocalName(i)).ordinal()] = Integer.parseInt(atts.getValue(i));
						else if (atts.getLocalName(i).startsWith("MOTION2KEY_"))
							xuGamepad.pXuM2KMap[XuM2KeyType.valueOf(atts.getLocalName(i)).ordinal()] = Integer.parseInt(atts.getValue(i));
						else
							xuGamepad.pXuKeyMap[XuKeyType.valueOf(atts.getLocalName(i)).ordinal()] = Integer.parseInt(atts.getValue(i));
					} catch (IllegalArgumentException e) {
						// A name or number this version does not know, e.g. from another version,
						// is skipped; the other attributes are still read.
					}
				}
				// The lists are set only when at least one matching attribute was read; otherwise
				// the pad keeps what XuGamepad(true) gives it.
				if (mSource != null)
					xuGamepad.setSource(mSource);
				if (mProductID != null)
					xuGamepad.setProductID(mProductID);
				
				// The pad is added even when its name or serial was missing or could not be
				// parsed.
				mArrayList.add(xuGamepad);
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			super.endElement(namespaceURI, localName, qName);
		}

		public void endDocument() throws SAXException {
			super.endDocument();
		}

	}

}
